/*
 * Wraps one pooled JDBC data source, chosen by a storage identity, and runs SQL built by
 * SqlParameter through Spring's NamedParameterJdbcTemplate, returning result maps, single rows,
 * scalars or update counts. The data source is looked up on first use and cached, and that lookup
 * also records the pool's provider, which the paging and count queries depend on. A repository can
 * open a local Spring transaction and enlist other repositories, each with its own transaction.
 * commit and rollback walk the enlisted repositories in reverse order before finishing their own
 * transaction, so setTransaction must run before addTransaction.
 */
package com.sky.data;

import com.sky.core.db.pooling.ConnectionPoolManager;
import com.sky.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import net.prisavex.core.connection.DatabasePool;
import net.prisavex.core.connection.HostProperty;
import net.prisavex.core.exception.ServiceException;
import net.prisavex.core.exception.reason.ExceptionReason;
import net.prisavex.data.mapper.SqlResultMapperMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class SqlRepository {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	public static final String CONFIDENCE = "CONFIDENCE";
	public static final String NETHOSTING = "NETHOSTING";
	public static final String NETMIGRATE = "NETMIGRATE";
	public static final String TAXHOSTING = "TAXHOSTING";
	public static final String ZIPHOSTING = "ZIPHOSTING";
	public static final String POSHOSTING = "POSHOSTING";


	HostProperty property;
	/**
	 * Stays empty when built from a HostProperty, so getPoolName then returns an empty string.
	 */
	String identity = "";
	String provider = "";
	DataSource datasource = null;
	/**
	 * Non-null means a transaction is open; commit and rollback reset it to null.
	 */
	Transaction transaction = null;
	/**
	 * Repositories enlisted by addTransaction, in the order added.
	 */
	List<SqlRepository> repositorys = new ArrayList<SqlRepository>();

	public SqlRepository(String identity){
		this.identity = identity;
		this.property = new HostProperty(identity);
	}
	public String getPoolName(){
		return this.identity;
	}
	public SqlRepository(HostProperty property){
		this.property = property;
	}
	public boolean isTransaction(){
		if(transaction != null) return true;
		return false;
	}
	/**
	 * Calling it again while a transaction is open does nothing. It fails through getDataSource
	 * when the identity is empty.
	 */
	public void setTransaction() throws Exception{
		try{
			if(transaction == null){
				transaction = new Transaction(getDataSource());
				transaction.setTransaction();
			}
		}catch(Exception e){
			logger.error("setTransaction exception = " + identity);
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * Skips this repository and any already enlisted one, compared by reference. The other
	 * repository's transaction is started before it is added, so if its start fails it is never
	 * enlisted.
	 */
	public void addTransaction(SqlRepository repository) throws Exception{
		try{
			if(transaction != null){
				if(repository == this) return;
				for (SqlRepository repo : repositorys){
					if (repository == repo) {
						return;
					}
				}
				logger.debug("addTransaction = " + this.property.getIdentity() + " > " + repository.property.getIdentity());
				repository.setTransaction();
				repositorys.add(repository);
			}else{
				throw new Exception("setTransaction 을 먼저 수행 하시기 바랍니다. ");
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.error("addTransaction exception = " + repository.property.getIdentity());
			throw e;
		}
	}
	/**
	 * With enlisted A, B, C, this commits C, then B, then A, then its own transaction. If one
	 * child fails, rollback() undoes the rest. Children already committed have a null transaction,
	 * so their rollback does nothing. Without an open transaction the call does nothing.
	 */
	public void commit() throws SQLException, Exception{
		try{
			if(isTransaction()){
				int cnt = repositorys.size();
				try{
					for(int i=cnt; i>0; i--){
						logger.debug("commit = " + this.property.getIdentity() + " > " + repositorys.get(i-1).property.getIdentity());
						repositorys.get(i-1).commit();
					}
				}catch(Exception e){
					rollback();	//커밋하지 못한 나머지와 이 트랜잭션은 롤백한다.
					throw e;
				}
				try{
					transaction.commit();
				}finally{
					transaction = null;
					if(cnt > 0)repositorys.clear();
				}
				logger.debug("commit = " + identity);
			}
		}catch(Exception e){
			logger.debug(this.property.getIdentity() + "/" + e.toString());
			throw e;
		}
	}
	/**
	 * Children are rolled back in reverse order of enlistment. The own rollback sits in finally,
	 * so it still runs when a child's rollback throws.
	 */
	public void rollback() throws SQLException, Exception{
		try {
			if(isTransaction()){
				int cnt = repositorys.size();
				try{
					for(int i=cnt; i>0; i--){
						logger.debug("rollback = " + this.property.getIdentity() + " > " + repositorys.get(i-1).property.getIdentity());
						repositorys.get(i-1).rollback();
					}
				}catch(Exception e){
					throw e;
				}finally{
					transaction.rollback();
					transaction = null;
					if(cnt > 0)repositorys.clear();
				}
				logger.debug("rollback = " + this.property.getIdentity());
			}
		}catch(Exception e){
			logger.debug(this.property.getIdentity() + "/" + e.toString());
			throw e;
		}
	}
	/**
	 * The provider recorded here is what the paging queries read later.
	 */
	public DataSource getDataSource() throws Exception{
		if(datasource != null)
			return datasource;

		if(Utils.isEmpty(property.getIdentity())){
			logger.debug(ExceptionReason.InvalidStorage.message +" : " + identity);
			throw new ServiceException(ExceptionReason.InvalidStorage);
		}

		datasource = ConnectionPoolManager.getInstance().getDataSource(property);
		property.setProvider(((DatabasePool)datasource).getProvider());

		return datasource;
	}
	/**
	 * A new template is built on each call over the cached data source. Spring's
	 * DataSourceTransactionManager binds its connection to the current thread, so queries on the
	 * same thread take part in an open transaction.
	 */
	public NamedParameterJdbcTemplate getRepository() throws Exception{
		try{
			return new NamedParameterJdbcTemplate(getDataSource());
		}catch(Exception e){
			throw e;
		}
	}
	public SqlResultMap selectForMap(SqlParameter paramsMap, String sort) throws Exception{
		try{
			NamedParameterJdbcTemplate _NamedParameterJdbcTemplate = getRepository();
			SqlResultMap rtnResultMap = _NamedParameterJdbcTemplate.query(paramsMap.getSqlPAGING(property.getProvider(), sort), paramsMap, new SqlResultMapperMap());
			// The summary "maxsize" is the number of rows returned; for example 25 rows gives
			// maxsize 25.
			SqlResultRow rtnSummaryRow = new SqlResultRow("maxsize", rtnResultMap.size());
			rtnResultMap.summary = rtnSummaryRow;
			return rtnResultMap;
		}catch(Exception e){
			throw e;
		}
	}
	public SqlResultMap selectForMap(SqlParameter paramsMap, int page, int rows, boolean isCount, String sort) throws Exception{
		try{
			NamedParameterJdbcTemplate _NamedParameterJdbcTemplate = getRepository();
			SqlResultMap rtnResultMap = _NamedParameterJdbcTemplate.query(paramsMap.getSqlPAGING(property.getProvider(), page, rows, sort), paramsMap, new SqlResultMapperMap());
			// The total count runs only for the oracle, mysql and mssql providers; for any other
			// provider the summary is left as it is.
			if(isCount == true)
			{
				if("oracle".equals(property.getProvider())){
					paramsMap.useQuery = "total";
					try{
						rtnResultMap.summary = selectForRow(paramsMap);
					}finally{
						// The parameter object is shared, so useQuery is put back to "query" even
						// if the count query fails.
						paramsMap.useQuery = "query";
					}
				}else if("mysql".equals(property.getProvider())){
					paramsMap.useQuery = "total";
					try{
						rtnResultMap.summary = selectForRow(paramsMap);
					}finally{
						paramsMap.useQuery = "query";
					}
				}
				else if("mssql".equals(property.getProvider())){
					paramsMap.useQuery = "total";
					try{
						rtnResultMap.summary = selectForRow(paramsMap);
					}finally{
						paramsMap.useQuery = "query";
					}
				}
			}
			return rtnResultMap;
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
	/**
	 * Returns the first row, or null when there are no rows.
	 */
	public SqlResultRow selectForRow(SqlParameter paramsMap) throws Exception{
		SqlResultRow rtnResultRow = null;

		SqlResultMap results = selectForMap(paramsMap, null);
		if(results.size() > 0){
			rtnResultRow = results.get(0);
		}
		return rtnResultRow;
	}
	public String selectForStr(SqlParameter paramsMap) throws Exception{
		try{
			// Spring's queryForObject throws unless exactly one row comes back; a null value in
			// that row becomes "".
			String rtnMessage = getRepository().queryForObject(paramsMap.getSqlDIRECT(), paramsMap, String.class);
			if(rtnMessage == null){
				rtnMessage = "";
			}
			return rtnMessage;
		}catch(Exception e){
			throw e;
		}
	}
	public int selectForInt(SqlParameter paramsMap) throws Exception{
		try{
			return getRepository().queryForInt(paramsMap.getSqlDIRECT(), paramsMap);
		}catch(Exception e){
			throw e;
		}
	}
	public int execute(String sqlString) throws Exception{
		// The empty SqlParameter supplies no named values.
		return getRepository().update(sqlString, new SqlParameter());
	}
	public int execute(SqlParameter paramsMap) throws Exception{
		try{
			switch(paramsMap.action){
			case insert: return getRepository().update(paramsMap.getSqlINSERT(), paramsMap);
			case update: return getRepository().update(paramsMap.getSqlUPDATE(), paramsMap);
			case delete: return getRepository().update(paramsMap.getSqlDELETE(), paramsMap);
			// Works as an upsert: it runs the UPDATE first and, if it touches 0 rows, returns the
			// INSERT's count instead.
			case modify:
				int updateResult =  getRepository().update(paramsMap.getSqlUPDATE(), paramsMap);
				if(updateResult < 1){
					return getRepository().update(paramsMap.getSqlINSERT(), paramsMap);
				}else{
					return updateResult;
				}
			// Any other action runs the direct SQL.
			default: return getRepository().update(paramsMap.getSqlDIRECT(), paramsMap);
			}
		}catch(Exception e){
			logger.error(e.toString());
			// Each parameter key and value is logged at debug level before the exception is
			// rethrown.
			Iterator<Map.Entry<String, Object>> iterator = paramsMap.entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry<String, Object> obj = iterator.next();
				logger.debug("KEY = " + obj.getKey() + " VALUE = " + String.valueOf(obj.getValue()));
			}
			throw e;
		}

	}
	/**
	 * Holds one Spring transaction manager and status for one data source.
	 */
	private class Transaction {
		public TransactionStatus status;
		public DataSourceTransactionManager manager;
		public Transaction(DataSource dataSource){
			this.manager = new DataSourceTransactionManager(dataSource);
		}
		public Transaction setTransaction(){
			DefaultTransactionDefinition def = new DefaultTransactionDefinition();
			// Joins an existing transaction if there is one, uses READ_COMMITTED isolation and
			// times out after 60 seconds.
			def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
			def.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
			def.setTimeout(60);
			status = manager.getTransaction(def);
			return this;
		}
		public void commit(){
			manager.commit(status);
		}
		public void rollback(){
			manager.rollback(status);
		}
	}
}
