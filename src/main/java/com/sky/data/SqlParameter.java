/*
 * Builds named-parameter SQL text and its bind values in one object, since the class is itself the
 * map of bind names to values. Callers chain fragment methods (query, where, total) that append
 * lines to three buffers, and value methods (assign, insert, update, modify, unique) that record
 * each field once in sqlField with its Assign kind. A getSql method then copies the relevant
 * recorded values into the map and assembles the text: SELECT from the buffers with optional JSON
 * sort and per-dbms paging, or INSERT, UPDATE and DELETE against the table name. Recorded values
 * reach the map only when a getSql method runs, so record them before calling it.
 */
package com.sky.data;

import com.google.gson.Gson;
import com.sky.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.prisavex.core.exception.ServiceException;
import net.prisavex.core.exception.reason.ExceptionReason;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlParameter extends HashMap<String, Object> {
	/** 공통 로거 선언 */
	private final Logger logger = LoggerFactory.getLogger(getClass()); 
	/**
	 * Allowed sort column: a letter or underscore, then letters, digits, '_', '$', '#' or '.', so
	 * a qualified name like A.NAME passes but spaces, quotes, commas and parentheses do not.
	 */
	private static final Pattern SORT_PROPERTY = Pattern.compile("[A-Za-z_][A-Za-z0-9_$#.]*");
	SqlRepository         repository;
	public enum Assign    {assign, insert, update, modify}
	public enum Action    {direct, insert, update, delete, modify; 
		              /**
		               * Maps the value's text to the constant of the same name; null gives null,
		               * and text matching no constant makes Enum.valueOf throw
		               * IllegalArgumentException.
		               */
		              public static Action setValue(Object sqlaction){
		            	if(sqlaction != null){
		            		return Action.valueOf(sqlaction.toString());
		            	}else{
		            		return null;
		            	}
		              }
	}
	/**
	 * SQL 에서 문자열을 입력하고자 할경우 사용 한다.
	 */
	public class direct {
		String value = "";
		public direct(String sqlvalue){
			value = sqlvalue;
		}
	}
	/**
	 * One recorded field: the bind name, its value, and the Assign kind that decides which
	 * generated statement uses it.
	 */
	public class SqlCollecter {
		public String      field;
		public Object      value;
		public Assign    assign;
		public SqlCollecter(String sqlfield, Object sqlvalue, Assign sqlassign){
			assign = Assign.assign;
			field  = sqlfield;
			value  = sqlvalue;
			assign = sqlassign;
		}
	}
	String                       sqlTitle    = "";
	String                       sqlTable    = "";
	/**
	 * 'total' makes getSqlDIRECT emit sqlTotal plus the where text instead of sqlQuery plus the
	 * where text; clear() resets it to 'query'.
	 */
	String                       useQuery    = "query";
	/**
	 * Dialect for the rewriting in getSqlDIRECT; only 'mssql' and 'mysql' trigger rewrites, and
	 * getSqlPAGING overwrites it.
	 */
	String                       dbms        = "oracle";
	StringBuilder                sqlTotal    = new StringBuilder();
	StringBuilder                sqlQuery    = new StringBuilder();
	StringBuilder                sqlWhere    = new StringBuilder();
	/**
	 * Keyed by bind name, so each name is recorded once; HashMap iteration means generated column
	 * lists do not follow call order.
	 */
	Map<String,SqlCollecter>     sqlField    = new HashMap<String,SqlCollecter>();
	public  Action               action      = Action.direct;
	@Override
	public void clear() {
		super.clear();
		sqlTable = "";
		useQuery = "query";
		sqlTotal.setLength(0);
		sqlQuery.setLength(0);
		sqlWhere.setLength(0);
		sqlField.clear();
	}
	public SqlParameter title(String sqltitle){
		sqlTitle = sqltitle;
		return this;
	}
	public SqlParameter table(String sqltable){
		sqlTable = sqltable;
		return this;
	}
	/**
	 * Head of the count query used when useQuery is 'total'; every fragment method ends its line
	 * with CRLF so appended pieces never run together.
	 */
	public SqlParameter total(String sqltotal){
		sqlTotal.append(sqltotal + "\r\n");
		return this;
	}
	public SqlParameter where(String sqlwhere){
		sqlWhere.append(sqlwhere + "\r\n");
		return this;
	}
	/**
	 * Conditional filter: a null value or a blank string drops the fragment entirely, so optional
	 * search fields can be chained without if-tests; any other value goes through binds.
	 */
	public SqlParameter where(String sqlwhere, Object sqlvalue) throws Exception{
		if(sqlvalue != null){
			if(sqlvalue instanceof String){
				if(sqlvalue.toString().trim().length() > 0){
					return binds(sqlWhere, sqlwhere, sqlvalue);
				}
			}else{
				return binds(sqlWhere, sqlwhere, sqlvalue);
			}
		}
		return this;
	}
	/**
	 * With required false the fragment is skipped whatever the value.
	 */
	public SqlParameter where(String sqlquery, Object sqlvalue, Boolean required) throws Exception{
		if(required){
			return where(sqlquery, sqlvalue);
		}
		return this;
	}
	public SqlParameter query(String sqlquery){
		sqlQuery.append(sqlquery + "\r\n");
		return this;
	}
	/**
	 * Same skip rules as where(sql, value), but the text goes to the main query buffer.
	 */
	public SqlParameter query(String sqlquery, Object sqlvalue) throws Exception{
		if(sqlvalue != null){
			if(sqlvalue instanceof String){
				if(sqlvalue.toString().trim().length() > 0){
					return binds(sqlQuery, sqlquery, sqlvalue);
				}
			}else{
				return binds(sqlQuery, sqlquery, sqlvalue);
			}
		}
		return this;
	}
	public SqlParameter query(String sqlquery, Object sqlvalue, Boolean required) throws Exception{
		if(required){
			return query(sqlquery, sqlvalue);
		}
		return this;
	}
	/**
	 * Binds without the null or blank check, so an empty string is still bound.
	 */
	public SqlParameter fixed(String sqlquery, Object sqlvalue) throws Exception{
		return binds(sqlQuery, sqlquery, sqlvalue);
	}
	/**
	 * Copies one fragment into the given buffer and records its bind value; only the first ':'
	 * starts a bind name, which runs until Utils.isParameterSeparator accepts a character, and
	 * later colons are copied as text.
	 */
	public SqlParameter binds(StringBuilder sqlbinds, String sqlquery, Object sqlvalue) throws Exception{
		if(!Utils.isEmpty((sqlquery)) ){
			boolean      isbinding = false;
			String      parameter  = "";
			char[]       statement = sqlquery.toCharArray();
			StringBuffer sqlstring = new StringBuffer();
			int            nextbytes = 0;
			//바인딩 갯수를 확인한다.
			Pattern p = Pattern.compile(":");  
			Matcher m = p.matcher(sqlquery);
			int bindcount = 0;
			for(int index = 0; m.find(index); index = m.end()){ 
			   bindcount ++;
			}
			// Example: 'AND ID IN (:ID)' with {"a","b"} becomes 'AND ID IN (:ID0,:ID1)' and
			// records ID0=a and ID1=b, so a list can feed an IN clause; primitive arrays are boxed
			// through reflection.
			if(bindcount == 1 && sqlvalue.getClass().isArray() ){
				Object[] sqlarray = new Object[java.lang.reflect.Array.getLength(sqlvalue)];	// String[], Integer[], int[] ...
				for(int k = 0; k < sqlarray.length; k++) sqlarray[k] = java.lang.reflect.Array.get(sqlvalue, k);
				if(sqlarray.length > 0){
					for(int i = 0; i < statement.length; ){
						if(statement[i] == ':' && !isbinding){
							int j = i + 1;
							for( ;j < statement.length; j++ ){
								if( Utils.isParameterSeparator(statement[j]) ) break;
							}
							isbinding = true;
							sqlstring.append(statement[i]);
							nextbytes = 0;
							if( j - i > 1 ){
								parameter = sqlquery.substring(i+1, j);
								String bindcomma = "";
								for(int k = 0; k < sqlarray.length; k++){
									String bindparam = parameter + k;
									sqlstring.append(bindcomma + bindparam);
									assign(bindparam,sqlarray[k]);
									bindcomma = ",:";
								}
							}
							// Moves i to the separator so the rest of the text is copied
							// unchanged.
							i+= j - i;
						}else{
							sqlstring.append( statement[i] );
							i += 1;
						}
					}
					sqlbinds.append(sqlstring.toString() + "\r\n"); 
					return this; 
				}else{
					logger.debug("바인딩이 없음");
					throw new ServiceException(ExceptionReason.UnplannedError );
				}
			}else{
				for(int i = 0; i < statement.length; ){
					if(statement[i] == ':' && !isbinding){
						int j = i + 1;
						for( ;j < statement.length; j++ ){
							if( Utils.isParameterSeparator(statement[j]) ) break;
						}
						isbinding = true;
						sqlstring.append(statement[i]);
						nextbytes = 0;
						if( j - i > 1 ){
							parameter = sqlquery.substring(i+1, j);
							sqlstring.append(parameter);
							// When the name ends at a '%', that '%' is removed from the text and
							// added to the value, so 'LIKE :NM%' with 'kim' binds NM='kim%';
							// nextbytes then steps past it.
							if(statement.length - j > 0 && statement[j] == '%'){
								sqlvalue = sqlvalue + "%";
								i += 1;
								nextbytes = 1;
							}
						}
						i+= j - i + nextbytes;
					}else if(statement[i] == '%' && i+1 < statement.length && statement[i+1] == ':'){
						sqlvalue = "%" +sqlvalue;
						i += 1;
					}else{
						sqlstring.append( statement[i] );
						i += 1;
					}
				}
				// A fragment with a bind is appended and its value recorded under the bind name; a
				// name already recorded throws through append.
				if(isbinding && parameter.length() > 0){
					sqlbinds.append(sqlstring.toString() + "\r\n"); 
					return assign(parameter, sqlvalue);
				}else if(sqlvalue instanceof Boolean){
					if( !(Boolean)sqlvalue ){
						return this;
					}else{
						sqlbinds.append(sqlstring.toString() + "\r\n"); 
						return this;
					}
				}else{
					//쿼리 바인딩에 오류가 있음.
					logger.debug("바인딩이 없음");
					throw new ServiceException(ExceptionReason.UnplannedError );
				}
			}
		}else{
			//쿼리가 없음.
			logger.debug("쿼리문이 없음");
			throw new ServiceException(ExceptionReason.UnplannedError );
		}
	}
	/**
	 * Shared store for every value method: a null value or a name already recorded throws
	 * ServiceException, so a bind name carries one value per statement.
	 */
	void append(String key, Object sqlvalue, Assign sqlassign) throws Exception{
		if(sqlvalue != null){
			if(!sqlField.containsKey(key)){
				sqlField.put(key, new SqlCollecter(key,sqlvalue,sqlassign));
			}else{
				logger.error("SqlParameter Append Duplication key = " + key);
				throw new ServiceException(ExceptionReason.UnplannedError);
			}
		}else{
			logger.error("SqlParameter Append value is null key = " + key);
			throw new ServiceException(ExceptionReason.UnplannedError);
		}
	}
	/**
	 * Kind assign: bound by every getSql method but never written as an INSERT column or UPDATE
	 * SET item.
	 */
	public SqlParameter assign(String key,Object sqlvalue) throws Exception{
		append(key,sqlvalue, Assign.assign);
		return this;
	}
	/**
	 * Like insert, but a null or blank string throws instead of being skipped.
	 */
	public SqlParameter unique(String key,Object sqlvalue) throws Exception{
		if(sqlvalue != null){
			if(sqlvalue instanceof String){
				if(sqlvalue.toString().trim().length() <= 0){
					logger.error("SqlParameter Append value is empty key = " + key);
					throw new ServiceException(ExceptionReason.UnplannedError);
				}
			}
			append(key,sqlvalue, Assign.insert);
		}else{
			logger.error("SqlParameter Append value is null key = " + key);
			throw new ServiceException(ExceptionReason.UnplannedError);
		}
		return this;
	}
	/**
	 * Null is skipped silently here, unlike assign, so optional columns simply drop out of the
	 * INSERT.
	 */
	public SqlParameter insert(String key,Object sqlvalue) throws Exception{
		if(sqlvalue != null){
			append(key,sqlvalue, Assign.insert);
		}
		return this;
	}
	public SqlParameter insert(String key,Object sqlvalue,Boolean required)  throws Exception{
		if(required){
			insert(key,sqlvalue);
		}
		return this;
	}
	/**
	 * Kind update: becomes a SET item in getSqlUPDATE and also a column in getSqlINSERT.
	 */
	public SqlParameter update(String key,Object sqlvalue) throws Exception{
		if(sqlvalue != null){
			append(key,sqlvalue, Assign.update);
		}
		return this;
	}
	public SqlParameter update(String key,Object sqlvalue,Boolean required) throws Exception{
		if(required){
			update(key,sqlvalue);
		}
		return this;
	}
	/**
	 * Wraps the value with SQL text in SqlParamText; getSqlUPDATE always writes that text after
	 * '=', while getSqlINSERT binds the wrapper's obj when non-null and writes the text otherwise.
	 */
	public SqlParameter modify(String key,Object sqlvalue, String sql) throws Exception{
		if(sqlvalue != null){
			append(key,new SqlParamText(sqlvalue, sql), Assign.modify);
		}
		return this;
	}
	/**
	 * Sets the dialect for the rewriting in getSqlDIRECT and returns the unpaged query with the
	 * optional sort wrapper.
	 */
	public String getSqlPAGING( String sqlsource, String sort ) throws Exception{
		dbms = sqlsource;
		return getSqlDIRECT(sort);
	}
	/**
	 * Page and rows below 1 are raised to 1. Example page 3, rows 10: Oracle binds PAGING_X=21 and
	 * PAGING_Y=30 as first and last ROWNUM kept; MySQL binds 20 as LIMIT offset and 10 as count;
	 * MS SQL binds 3 and 10 and computes the offset (3-1)*10=20 in the statement.
	 */
	public String getSqlPAGING( String sqlsource, int page, int rows, String sort ) throws Exception{
		try{
			String sqlPaging = "";
			if(page < 1) page = 1;
			if(rows < 1) rows = 1;
			dbms = sqlsource;
			// Oracle passes sort into getSqlDIRECT, so ordering happens inside the wrapper before
			// ROWNUM is applied.
			if("oracle".equals(sqlsource)){
				put("PAGING_X",(page * rows) - ((rows)-1) );
				put("PAGING_Y",(page * rows) );
				sqlPaging =   "SELECT * FROM ( SELECT ROWNUM AS RNO, A.* FROM (" 
						+ getSqlDIRECT(sort) 
						+ " ) A WHERE ROWNUM <= :PAGING_Y ) WHERE RNO >= :PAGING_X ";
			}
			else if("mysql".equals(sqlsource)){
				put("PAGING_X",(page * rows) - ((rows)-1) - 1 );
				put("PAGING_Y",rows);
				String MysqlSort = "";
				// MySQL appends ORDER BY directly before LIMIT instead of using the wrapper; the
				// length rule treats '[]' or 'null' as no sort.
				if( sort != null && sort.length() > 4){
					String sortorder = "";
					String sortcomma = "";
					SqlResultMap map = new Gson().fromJson(sort, SqlResultMap.class);
					for( SqlResultRow row : map){
						sortorder += sortcomma + sortItem(row);
						sortcomma = "," ;
					}
					MysqlSort = " order by " + sortorder;
				}
				sqlPaging = getSqlDIRECT(null) 
				         +  MysqlSort
						 + " limit :PAGING_X , :PAGING_Y ";
			}
			else if("mssql".equals(sqlsource)){
				put("PAGING_X",page);
				put("PAGING_Y",rows);
				String MssqlSort = "";
				// Spaces are removed and case folded so 'ORDER BY' is found as 'orderby'; OFFSET
				// with FETCH needs an ORDER BY in SQL Server, hence 'order by 1' when none exists.
				// The sort argument is not used for MS SQL.
				String Tmp = getSqlDIRECT(null).trim().replace(" ", "").toLowerCase();
				if(!Tmp.contains("orderby")){
					MssqlSort = " order by 1 "; 
				}
				// Text without 'select' is returned unpaged.
				if(Tmp.contains("select")){
				sqlPaging = getSqlDIRECT(null) 
				         +  MssqlSort
						 + " offset( (:PAGING_X - 1) * :PAGING_Y ) rows fetch next :PAGING_Y rows only ";
				}else{
				sqlPaging = getSqlDIRECT(null);
				}
			}else{
				// Any other dialect gets the plain query with no paging and no sort.
				sqlPaging = getSqlDIRECT(null);
			}
			return sqlPaging;
		}catch(Exception ex){
			logger.debug("ERR",ex);
			throw ex;
		}
	}
	public String getSqlDIRECT() throws Exception{
		return getSqlDIRECT(null);
	}
	/**
	 * Turns one sort row into 'property direction', e.g. property NAME with direction desc gives
	 * 'NAME desc'; an empty direction leaves 'NAME ' so the database default applies, and a
	 * property failing SORT_PROPERTY or any other direction throws.
	 */
	private String sortItem(SqlResultRow row) throws Exception{
		String property  = row.getParamText("property");
		String direction = row.getParamText("direction");
		if(property == null || !SORT_PROPERTY.matcher(property.trim()).matches()){
			logger.error("SqlParameter sort property is invalid");
			throw new ServiceException(ExceptionReason.UnplannedError);
		}
		direction = (direction == null) ? "" : direction.trim();
		if(direction.length() > 0 && !"ASC".equalsIgnoreCase(direction) && !"DESC".equalsIgnoreCase(direction)){
			logger.error("SqlParameter sort direction is invalid");
			throw new ServiceException(ExceptionReason.UnplannedError);
		}
		return property.trim() + " " + direction;
	}
	public String getSqlDIRECT(String sort) throws Exception{
		try{
			// Only assign entries are bound here; insert, update and modify values belong to the
			// DML builders.
			for(SqlCollecter row : sqlField.values()){
				if(row.assign == Assign.assign){
					put(row.field,row.value);
				}
			}
			String tmpQuery = sqlQuery.toString();
			String tmpWhere = sqlWhere.toString();
			String tmpTotal = sqlTotal.toString();
			// Each dbo.-prefixed name is first stripped and then every bare name prefixed, so text
			// that already had dbo. is not doubled; substring goes to substr and back so both
			// spellings end as substring, and ' trim' needs its leading space so ltrim and rtrim
			// stay unchanged. nvl becomes isnull, sysdate getdate() and '||' '+'.
			if("mssql".equals(dbms)){
				tmpQuery = tmpQuery.replace( "dbo.to_date", "to_date");
				tmpQuery = tmpQuery.replace( "dbo.to_char", "to_char");
				tmpQuery = tmpQuery.replace( "dbo.lpad", "lpad");
				tmpQuery = tmpQuery.replace( "dbo.rpad", "rpad");
				tmpQuery = tmpQuery.replace( "dbo.trim", "trim");
				tmpQuery = tmpQuery.replace( "substring", "substr");
				tmpQuery = tmpQuery.replace( "nvl", "isnull");
				tmpQuery = tmpQuery.replace( "to_date", "dbo.to_date");
				tmpQuery = tmpQuery.replace( "to_char", "dbo.to_char");
				tmpQuery = tmpQuery.replace( "lpad", "dbo.lpad");
				tmpQuery = tmpQuery.replace( "rpad", "dbo.rpad");
				tmpQuery = tmpQuery.replace( " trim", " dbo.trim");
				tmpQuery = tmpQuery.replace( "substr", "substring");
				tmpQuery = tmpQuery.replace( "sysdate", "getdate()" );
				tmpQuery = tmpQuery.replace( "||", "+");
				tmpWhere = tmpWhere.replace( "dbo.to_date", "to_date");
				tmpWhere = tmpWhere.replace( "dbo.to_char", "to_char");
				tmpWhere = tmpWhere.replace( "dbo.lpad", "lpad");
				tmpWhere = tmpWhere.replace( "dbo.rpad", "rpad");
				tmpWhere = tmpWhere.replace( "dbo.trim", "trim");
				tmpWhere = tmpWhere.replace( "substring", "substr");
				tmpWhere = tmpWhere.replace( "nvl", "isnull");
				tmpWhere = tmpWhere.replace( "to_date", "dbo.to_date");
				tmpWhere = tmpWhere.replace( "to_char", "dbo.to_char");
				tmpWhere = tmpWhere.replace( "lpad", "dbo.lpad");
				tmpWhere = tmpWhere.replace( "rpad", "dbo.rpad");
				tmpWhere = tmpWhere.replace( " trim", " dbo.trim");
				tmpWhere = tmpWhere.replace( "substr", "substring");
				tmpWhere = tmpWhere.replace( "sysdate", "getdate()" );
				tmpWhere = tmpWhere.replace( "||", "+");
				tmpTotal = tmpTotal.replace( "dbo.to_date", "to_date");
				tmpTotal = tmpTotal.replace( "dbo.to_char", "to_char");
				tmpTotal = tmpTotal.replace( "dbo.lpad", "lpad");
				tmpTotal = tmpTotal.replace( "dbo.rpad", "rpad");
				tmpTotal = tmpTotal.replace( "dbo.trim", "trim");
				tmpTotal = tmpTotal.replace( "substring", "substr");
				tmpTotal = tmpTotal.replace( "nvl", "isnull");
				tmpTotal = tmpTotal.replace( "to_date", "dbo.to_date");
				tmpTotal = tmpTotal.replace( "to_char", "dbo.to_char");
				tmpTotal = tmpTotal.replace( "lpad", "dbo.lpad");
				tmpTotal = tmpTotal.replace( "rpad", "dbo.rpad");
				tmpTotal = tmpTotal.replace( " trim", " dbo.trim");
				tmpTotal = tmpTotal.replace( "substr", "substring");
				tmpTotal = tmpTotal.replace( "sysdate", "getdate()" );
				tmpTotal = tmpTotal.replace( "||", "+");
			}
			// Both case forms of ISNULL, NVL, SYSDATE and GETDATE() become ifnull or now(), and
			// '||' becomes a comma.
			if("mysql".equals(dbms)){
				tmpQuery = tmpQuery.replace( "ISNULL", "ifnull");
				tmpQuery = tmpQuery.replace( "isnull", "ifnull");
				tmpQuery = tmpQuery.replace( "NVL", "ifnull");
				tmpQuery = tmpQuery.replace( "nvl", "ifnull");
				tmpQuery = tmpQuery.replace( "SYSDATE", "now()" );
				tmpQuery = tmpQuery.replace( "sysdate", "now()" );
				tmpQuery = tmpQuery.replace( "GETDATE()", "now()" );
				tmpQuery = tmpQuery.replace( "getdate()", "now()" );
				tmpQuery = tmpQuery.replace( "||", ",");
				tmpWhere = tmpWhere.replace( "ISNULL", "ifnull");
				tmpWhere = tmpWhere.replace( "isnull", "ifnull");
				tmpWhere = tmpWhere.replace( "NVL", "ifnull");
				tmpWhere = tmpWhere.replace( "nvl", "ifnull");
				tmpWhere = tmpWhere.replace( "SYSDATE", "now()" );
				tmpWhere = tmpWhere.replace( "sysdate", "now()" );
				tmpWhere = tmpWhere.replace( "GETDATE()", "now()" );
				tmpWhere = tmpWhere.replace( "getdate()", "now()" );
				tmpWhere = tmpWhere.replace( "||", ",");
				tmpTotal = tmpTotal.replace( "ISNULL", "ifnull");
				tmpTotal = tmpTotal.replace( "isnull", "ifnull");
				tmpTotal = tmpTotal.replace( "NVL", "ifnull");
				tmpTotal = tmpTotal.replace( "nvl", "ifnull");
				tmpTotal = tmpTotal.replace( "SYSDATE", "now()" );
				tmpTotal = tmpTotal.replace( "sysdate", "now()" );
				tmpTotal = tmpTotal.replace( "GETDATE()", "now()" );
				tmpTotal = tmpTotal.replace( "getdate()", "now()" );
				tmpTotal = tmpTotal.replace( "||", ",");
			}
			String resultQuery = "";
			// Count query: a trailing ORDER BY is cut from the where text. Example: where
			// 'A=:A\r\norder by X' has 'order ' after the last ')', so the text is cut one
			// character before it, dropping the line break too; with no 'order ' i is -1 and never
			// above j, and an 'order ' followed by ')' belongs to a subquery and stays.
			if("total".equals(useQuery)){
				String totalAdd = tmpWhere;
				int i = tmpWhere.toLowerCase().lastIndexOf("order ");
				int j = tmpWhere.toLowerCase().lastIndexOf(")");
				if( !((i == 0) || i <= j)){
					totalAdd = tmpWhere.substring(0, i-1);
				}
				resultQuery = tmpTotal + totalAdd;
			}else{
				// A JSON sort array wraps the whole query as derived table T and orders it by the
				// checked items, so sort columns must be names visible in the outer select.
				if( sort != null && sort.length() > 4){
					String sortorder = "";
					String sortcomma = "";
					SqlResultMap map = new Gson().fromJson(sort, SqlResultMap.class);
					for( SqlResultRow row : map){
						sortorder += sortcomma + sortItem(row);
						sortcomma = "," ;
					}
					resultQuery = "SELECT * FROM ( " 
							    + tmpQuery + tmpWhere 
							    + " ) T ORDER BY " + sortorder;	// MySQL, MS SQL: a derived table needs an alias
				}else{
					resultQuery = tmpQuery + tmpWhere;
				}
			}
			// Logs the final text and every bind pair, including PAGING values put before this
			// call.
			if(logger.isDebugEnabled()){
				logger.debug("\r\n" + resultQuery);
				Iterator entries = entrySet().iterator();
			    while (entries.hasNext()) {
					Map.Entry thisEntry = (Map.Entry) entries.next();
					logger.debug("KEY = "+(String) thisEntry.getKey()+" VALUE = "+thisEntry.getValue().toString());
				}
			}
			return resultQuery;
		}catch(Exception ex){
			logger.debug("ERR",ex);
			throw ex;
		}
	}
	/**
	 * Insert, update and modify entries become columns; assign entries are only bound. Example:
	 * insert NAME='a' and update AGE=3 on table T give 'INSERT INTO T( NAME,AGE )VALUES(
	 * :NAME,:AGE )', with column order set by HashMap iteration.
	 */
	public String getSqlINSERT() throws Exception{
		StringBuffer column = new StringBuffer();
		StringBuffer assign = new StringBuffer();
		String        comma = "";
		try{
			for(SqlCollecter row : sqlField.values()){
				if(row.assign == Assign.insert || row.assign == Assign.update || row.assign == Assign.modify ){
					// A modify entry binds its obj under the field name when present; otherwise
					// its sql text is written as the value.
					if( row.value instanceof SqlParamText ){
						SqlParamText sqlt = (SqlParamText)row.value;
						column.append(comma + row.field );
						if(sqlt.obj != null){
						assign.append(comma + ":" + row.field);
						put(row.field,sqlt.obj);
						}else{
							assign.append(comma + sqlt.sql);
						}
						comma = ",";
					}else{
						column.append(comma + row.field );
						assign.append(comma + ":" + row.field);
						comma = ",";
						put(row.field,row.value);
					}
				}else if(row.assign == Assign.assign){
					put(row.field,row.value);
				}
			}
			String result = "INSERT INTO "+sqlTable+ "( "+column.toString()+" )VALUES( "+assign.toString()+" )";
			return result;
		}catch(Exception ex){
			logger.debug("ERR",ex);
			throw ex;
		}
	}
	/**
	 * Only update and modify entries enter SET, so insert-only columns are left out; every
	 * recorded value is bound, wrapped ones included, and the where buffer is used without dialect
	 * rewriting.
	 */
	public String getSqlUPDATE() throws Exception{
		StringBuffer column = new StringBuffer();
		String        comma = "";
		try{
			for(SqlCollecter row : sqlField.values()){
				if(row.assign == Assign.update || row.assign == Assign.modify ){
					if( row.value instanceof SqlParamText ){
						column.append(comma + row.field + "=" + ((SqlParamText) row.value).sql );
						comma = ",";
					}else{
						column.append(comma + row.field + "=:" + row.field);
						comma = ",";
					}
				}
				put(row.field,row.value);
			}
			String result = "UPDATE " + sqlTable 
			              + " SET "
			              + column.toString()
			              + " "
			              + sqlWhere.toString();
			return result;
		}catch(Exception ex){
			logger.debug("ERR",ex);
			throw ex;
		}
	}
	/**
	 * Binds every recorded value except SqlParamText wrappers and deletes by the where buffer; an
	 * empty where buffer yields a DELETE with no condition.
	 */
	public String getSqlDELETE() throws Exception{
		try{
			for(SqlCollecter row : sqlField.values()){
				if( !(row.value instanceof SqlParamText)){
					put(row.field,row.value);
				}
			}					    
			String result = "DELETE FROM " + sqlTable + " " + sqlWhere.toString();
			return result;
		}catch(Exception ex){
			logger.debug("ERR",ex);
			throw ex;
		}
	}
}
