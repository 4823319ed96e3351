/*
 * A DataMap that also holds per-request identity fields, which HttpTokener fills in from a token.
 * It builds a DataMessage named by the hq prefix, a dot and a server name, with "POS" as the
 * default server.
 */
package com.sky.http;

import com.sky.data.DataMessage;

import net.prisavex.core.exception.ServiceException;
import net.prisavex.core.exception.reason.ExceptionReason;
import net.prisavex.data.DataMap;

/**
 * 资源汇聚类
 * @see DataMap
 */
public class HttpRequestArgument extends DataMap {
	private static final long serialVersionUID = -11683404318662641L;
	public String login="";
	public String token="";	
	public String aaaa="";	
	public String hq="";	
	public String store="";
	public String lang="";	
	public String remoteAddress="";
	public String business="";
	public String module="";
	public String service="";
	
	public HttpRequestArgument(){}
	public HttpRequestArgument(String key,Object value){
		setParameter(key, value);
	}
	public HttpRequestArgument(int initialCapacity) {
		super(initialCapacity);
	}
	public DataMessage newStorage() throws Exception{		
		return newStorage("POS");
	}
	public DataMessage newStorage(String server) throws Exception{		
		try {		
			// A null or empty server name is rejected with InvalidStorage. The catch below
			// rethrows that ServiceException unchanged.
			if(server==null||server.length()<=0){
				throw new ServiceException(ExceptionReason.InvalidStorage);
			}		
			// For example, hq "1234567890" and server "POS" give "1234567890.POS". Any other
			// failure here becomes InvalidStoreId.
			return new DataMessage(hq+"."+server);
		}catch(ServiceException ex){
			throw ex;
		}catch(Exception ex){
			throw new ServiceException(ExceptionReason.InvalidStoreId);
		}
	}	
}
