/*
 * Sends an HTTP request to a URL and returns the whole response body as one string, decoded with
 * the given charset. A non-blank parameter string is written as a form-encoded request body before
 * the response is read. Otherwise the connection is opened and read with no body.
 */
package com.sky.http;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

public class HttpMessage {
	public static final String RESPONSE_WITER="httpResponseMessage";
	public static final String RESPONSE_EXCEL="excelView";
	public static final String RESPONSE_PRINT="jasperReportView";
	
	//返回内容输出器
	public String writer=HttpMessage.RESPONSE_WITER;		
	//参数
	public HttpRequestArgument argument=new HttpRequestArgument();
	
	public String urlRequester(String url,Charset charset) throws MalformedURLException,
	IOException,Exception
	{
		// Passing null as the parameter means no body is written.
		return urlRequester(url,null,charset);
	}
	public String urlRequester(String url, String param,Charset charset) throws MalformedURLException,
		IOException,Exception
	{
		StringBuilder buff=new StringBuilder();
		BufferedReader br = null;
		try{
			URL u=new URL(url);
			System.out.println("params::"+param);
			URLConnection conn = u.openConnection();
			//Post
			if(param!=null && !param.trim().isEmpty()){
				// This branch runs only for a non-blank param, so a param made only of whitespace
				// is treated the same as null.
				conn.setDoInput(true); //允许读取响应,InputStream     
		        conn.setDoOutput(true); //允许写入请求体,OutputStream     
		        conn.setUseCaches(false); //取消缓存     
		        conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");  //请求参数的MIME类型     		        
		        DataOutputStream out = null;
		        try {
		        	  out = new DataOutputStream(conn.getOutputStream()); 		        	  
			          // writeBytes keeps only the low byte of each char, so param has to be
			          // URL-encoded ASCII already.
			          out.writeBytes(param);//写内容     
			          out.flush();		          		        	  
				} catch (Exception e) {				
					throw e;
				}finally{ 					
					if(out!=null)
						out.close();//关闭流
				}
			}			
			// Asking for the input stream sends the request if it has not been sent yet, and it
			// throws IOException on connection or HTTP failure.
			InputStream is=conn.getInputStream();		
			InputStreamReader isr=new InputStreamReader(is,charset);
			br = new BufferedReader(isr);
			String buf=null;
  			// readLine drops line terminators, so lines are joined with no separator: "a\nb"
  			// becomes "ab".
  			while((buf=br.readLine())!=null){  				
  				buff.append(buf);
  			}
		}catch(MalformedURLException mue){
			throw mue;
		}catch(IOException ioe){
			throw ioe;
		}finally{
			// Closing the reader also closes the connection's input stream, including when reading
			// fails.
			if(br!=null)
				br.close();//关闭流
		}
		return buff.toString();
	}
}
