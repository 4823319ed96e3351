/*
 * Holds a SQL string with an optional object that stays null unless supplied.
 */
package com.sky.data;

public class SqlParamText{
	
	public Object obj = null;
	public String sql; 
	
	public SqlParamText(String sql) {
		this.sql = sql;
	}
	
	public SqlParamText(Object obj,String sql) {
		this.obj = obj;
		this.sql = sql;
	}

}
