/*
 * Parses a JSON array text into a list of rows, feeding each element to SqlResultRow.getResultRow
 * and adding the rows in array order; an optional summary row travels alongside the list.
 */
package com.sky.data;

import java.util.ArrayList;

import net.sf.json.JSONArray;

public class SqlResultMap extends ArrayList<SqlResultRow> {
	private static final long serialVersionUID = -3785329681644707430L;

	
	public static SqlResultMap getResultMap(String plainJSONResultMap) throws Exception{
		try{
			SqlResultMap resultMap = new SqlResultMap();
			JSONArray resultArray = JSONArray.fromObject(plainJSONResultMap);
			for(int i = 0; i<resultArray.size();i++){
				// Each element is handed back as JSON text, so the row parser re-reads it as an
				// object.
				resultMap.add(SqlResultRow.getResultRow(resultArray.getString(i)));	
			}
			return resultMap;
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * Starts null and nothing in this class assigns it, so readers must check for null.
	 */
	public SqlResultRow summary = null;
	
	public SqlResultMap(){
		super();
	}
	public SqlResultMap(SqlResultRow defaultResultRow){
		super(1);
		add(defaultResultRow);
	}
	public SqlResultMap(int capacity){
		super(capacity);
	}
}
