/*
 * Calls a database stored procedure named in the constructor. Input values are kept in params
 * under the same names as their declared parameters. The select methods attach a data source,
 * compile the declarations and execute with params, so every parameter must be declared before
 * select.
 */
package com.sky.data;

import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.object.StoredProcedure;

public class SqlProcedure extends StoredProcedure  {
    public Map<String, Object> params = new HashMap<String, Object>(); 
    
	public SqlProcedure(String procedurename) {
		super();
		setFunction(false);
		setSql(procedurename);
	}

	public void setParameter(int type, String key, Object value) {
		params.put(key,value);
		declareParameter(new org.springframework.jdbc.core.SqlParameter(key,type));
	}

	public void outParameter(int type, String key, ResultSetExtractor res) {
		declareParameter(new SqlOutParameter(key,type,res));
	}

	public void outParameter(int type, String key, RowMapper rm) {
		declareParameter(new SqlOutParameter(key,type,rm));
	}

	public Map<String, Object> select( String storage ) throws Exception{
		setJdbcTemplate(new JdbcTemplate(new SqlRepository(storage).getDataSource()));
		// Spring rejects further parameter declarations once compiled.
		compile();
		// The returned map holds output parameters keyed by their declared names.
		return execute(params);
	}
	public Map<String, Object> select( SqlRepository repository ) throws Exception{
		setJdbcTemplate(new JdbcTemplate(repository.getDataSource()));
		compile();
		return execute(params);
	}
}
