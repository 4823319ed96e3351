/*
 * Builds one row from a JSON object text, storing each key's value as a string; the constructors
 * pass straight through to DataMap's.
 */
package com.sky.data;

import java.util.Iterator;

import net.sf.json.JSONObject;
import net.prisavex.data.DataMap;

public class SqlResultRow extends DataMap {
	private static final long serialVersionUID = -347893309145267744L;

	
	public static SqlResultRow getResultRow(String plainJSONResultRow) throws Exception{
		try{
			SqlResultRow resultRow = new SqlResultRow();
			JSONObject resultObject = JSONObject.fromObject(plainJSONResultRow);
			for (Iterator<?> iterator = resultObject.keySet().iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				// Values go through toString, so a number 5 becomes "5", and nested objects or
				// arrays become their JSON text.
				resultRow.put(key, resultObject.get(key).toString());	
			}
			return resultRow;
		}catch(Exception e){
			throw e;
		}
	}
	
	public SqlResultRow(){
		super();
	}
	public SqlResultRow(String column, Object value){
		super(column, value);
	}
	public SqlResultRow(int capacity){
		super(capacity);
	}
}
