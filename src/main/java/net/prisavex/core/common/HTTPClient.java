package net.prisavex.core.common;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description : HttpClient 4.x 버전을 활용한 Static 클래스 (post, get 메소드 사용)
 */
public class HTTPClient  {

	private static final Logger LOGGER = LoggerFactory.getLogger(HTTPClient.class);

	private static final String DEFAULT_SEND_CHARSET = "UTF-8"; 			//get, post에서 보내는 파라미터들의 문자셋
	private static final String DEFAULT_RECEIVE_CHARSET = "UTF-8";			//get, post에서 받아오는 결과의 문자셋


	/***********************************************************************************************
	* post방식으로 API를 호출 한다.
	 * 문자셋은 기본적으로 UTF-8  만이 세팅된다.
	 * @param url 호출할 API의 URL
	 * @param params post방식으로 넘길 파라미터 셋
	 * @param responseType 리턴받을 파라미터의 타입 Map, String, InputStream
	 * @return responseType
	 * @throws RuntimeException http 호출 시 발생하는 예외
	 **********************************************************************************************/
	public static <T> T post(String url, Map<String, String> params, 
			Class<T> responseType
			) throws RuntimeException {
		List<NameValuePair> paramList = convertParam(params);
		return post(url, paramList, DEFAULT_SEND_CHARSET, DEFAULT_RECEIVE_CHARSET, responseType);
	}
	
	/***********************************************************************************************
	* post방식으로 API를 호출 한다.
	 * 문자셋은 유저가 지정한다.
	 * @param url API를 호출할 API의 URL
	 * @param params post방식으로 넘길 파라미터 셋
	 * @param sendCharset 인자값들을 보낼 때 인코딩에 사용할 문자셋
	 * @param receiveCharset 결과값들을 받아 올 때 디코딩에 사용할 문자셋
	 * @param responseType 리턴받을 파라미터의 타입 Map, String, InputStream
	 * @return T responseType 파라미터
	 * @throws RuntimeException http호출시 발생하는 예외
	 **********************************************************************************************/
	public static <T> T post(String url, Map<String, String> params, String sendCharset, String receiveCharset,
			Class<T> responseType ) throws RuntimeException {
		List<NameValuePair> paramList = convertParam(params);
		return post(url, paramList, sendCharset, receiveCharset, responseType);
	}
	
	
	/***********************************************************************************************
	* post방식으로 API를 호출 한다.
	* NameValuePair로 파라미터를 전달 받고
	* 문자셋은 기본적으로 UTF-8 만이 세팅된다.
	 * @param url API를 호출할 API의 URL
	 * @param paramList post 방식으로 넘길 파라미터셋
	 * @param responseType 리턴받을 파라미터의 타입 Map, String, InputStream
	 * @return T responseType 파라미터
	 * @throws RuntimeException http호출시 발생하는 예외
	 **********************************************************************************************/
	public static <T> T post(String url, List<NameValuePair> paramList, 
			Class<T> responseType
			) throws RuntimeException {
		return post(url, paramList, DEFAULT_SEND_CHARSET, DEFAULT_RECEIVE_CHARSET, responseType);
	}

	
	/***********************************************************************************************
	* post방식으로 API를 호출한다.
	* 문자셋은 파라미터 인자값으로 전달받는다.
	 * @param url API를 호출할 URL
	 * @param paramList post방식으로 넘길 파라미터셋 
	 * @param sendCharset 인자값들을 보낼때 인코딩할 문자셋
	 * @param receiveCharset 결과값을 받아올때 디코딩할 문자셋
	 * @param responseType 리턴받을 파라미터의 타입 Map, String, InputStream
	 * @return T responseType 파라미터
	 * @throws RuntimeException http호출시 발생하는 예외
	 **********************************************************************************************/
	public static <T> T post(String url, List<NameValuePair> paramList, String sendCharset, String receiveCharset,
			Class<T> responseType ) throws RuntimeException {
		CloseableHttpClient httpclient = HttpClients.createDefault();
		
		HttpPost httpPost  = new HttpPost(url);
		CloseableHttpResponse response = null;
		T result = null;
		try {
			UrlEncodedFormEntity uef = new UrlEncodedFormEntity(paramList, sendCharset);
			httpPost.setEntity(uef);
			ResponseHandler<T> responseHandler = (ResponseHandler<T>) getResponseHandler(responseType, receiveCharset);
			result = httpclient.execute(httpPost, responseHandler);
		} catch (UnknownHostException uhe) {
			throw new RuntimeException("연결할수없는 Host입니다.");
		} catch (IOException e) {
			throw new RuntimeException("서버와의 IO작업중 예외가 발생했습니다.");
		 }finally {
			 IOUtils.closeQuietly(response);
			 IOUtils.closeQuietly(httpclient);
		 }
		
		return result;
	}
	
	/***********************************************************************************************
	* get방식으로 데이터를 전달 받는다.
	* 문자셋은 기본적으로 UTF-8 만이 설정된다.
	 * @param url API를 호출할 URL
	 * @param params 파라미터셋
	 * @param responseType 리턴받을 파라미터의 타입 Map, String, InputStream
	 * @return
	 * @throws RuntimeException http호출시 발생하는 예외
	 **********************************************************************************************/
	public static <T> T get(String url, Map<String, String> params, 
			Class<T> responseType
			) throws RuntimeException {
		List<NameValuePair> paramList = convertParam(params);
		return get(url, paramList, DEFAULT_SEND_CHARSET, DEFAULT_RECEIVE_CHARSET, responseType);
	}

	/**
	 * get방식으로 데이터를 전달 받는다.
	 * 문자셋은 유저가 지정한다.
	 * @param url : API를 호출할 URL
	 * @param params 파라미터셋
	 * @param sendCharset 인자값들을 보낼때 인코딩할 문자셋
	 * @param receiveCharset 결과값을 받아올때 디코딩할 문자셋
	 * @param responseType 리턴받을 파라미터의 타입 Map, String, InputStream
	 * @return
	 * @throws RuntimeException http호출시 발생하는 예외
	 **********************************************************************************************/
	public static <T> T get(String url, Map<String, String> params, String sendCharset, String receiveCharset,
			Class<T> responseType
			) throws RuntimeException {
		List<NameValuePair> paramList = convertParam(params);
		return get(url, paramList, sendCharset, receiveCharset, responseType);
	}
	
	/***********************************************************************************************
	* get방식으로 데이터를 전달 받는다.
	* 문자셋은 기본적으로 UTF-8 만이 설정된다.
	 * @param url : API를 호출할 URL
	 * @param paramList NameValuePair타입 리스트 파라미터 셋
	 * @param responseType 리턴받을 파라미터의 타입 Map, String, InputStream
	 * @return
	 * @throws RuntimeException http호출시 발생하는 예외
	 **********************************************************************************************/
	public static <T> T get(String url, List<NameValuePair> paramList, 
			Class<T> responseType
			) throws RuntimeException {
		return get(url, paramList, DEFAULT_SEND_CHARSET, DEFAULT_RECEIVE_CHARSET, responseType);
	}
	
	
	/***********************************************************************************************
	* get방식으로 API를 호출한다.
	* 인자값들을 보낼때 인코딩 할 문자셋과, 결과값을 받아 올 때 
	* 디코딩을 위한 문자셋을 지정할 수 있다.
	* 
	 * @param url : API를 호출할 URL
	 * @param paramList NameValuePair타입 리스트 파라미터 셋
	 * @param sendCharset 인자값들을 보낼때 인코딩할 문자셋
	 * @param receiveCharset 결과값을 받아올때 디코딩할 문자셋
	 * @param responseType 리턴받을 파라미터의 타입 Map, String, InputStream
	 * @return
	 * @throws RuntimeException http호출시 발생하는 예외
	 **********************************************************************************************/
	public static <T> T get(String url, List<NameValuePair> paramList, String sendCharset, String receiveCharset,
			Class<T> responseType
			) throws RuntimeException {
		CloseableHttpClient httpclient = HttpClients.createDefault();
		
		if(paramList != null) {
			url += "?" + URLEncodedUtils.format(paramList, sendCharset);
		}
		
		HttpGet httpGet = new HttpGet(url);
		CloseableHttpResponse response = null;
		T result = null;
		try {
			ResponseHandler<T> responseHandler = (ResponseHandler<T>) getResponseHandler(responseType, receiveCharset);
			result = httpclient.execute(httpGet, responseHandler);
		} catch (UnknownHostException uhe) {
			throw new RuntimeException("연결할수없는 Host입니다.");
		} catch (IOException e) {
			throw new RuntimeException("서버와의 IO작업중 예외가 발생했습니다.");
		 }finally {
			 IOUtils.closeQuietly(response);
			 IOUtils.closeQuietly(httpclient);
		 }
		
		return result;
	}
	
	/***********************************************************************************************
	* responseType 매개변수에 지정된 값에 따라서 ResponseHandler에 대입될 구현체를 결정한다.
	* 
	 * @param responseType 결과값 Map, String, InputStream중 하나여야 한다.
	 * @param receiveCharset 결과값을 받아올때 디코딩할 문자셋
	 * @return
	 **********************************************************************************************/
	private static <T> T getResponseHandler(Class<T> responseType, String receiveCharset) {
		T responseHandler = null;
		
		if(responseType.getSimpleName().equals("Map")) {
			responseHandler = (T) new HTTPClientResponseHandlerMap(receiveCharset);
			
		} else if (responseType.getSimpleName().equals("String")) {
			responseHandler = (T) new HTTPClientResponseHandlerString(receiveCharset);
			
		} else if (responseType.getSimpleName().equals("InputStream")) {
			responseHandler = (T) new HTTPClientResponseHandlerByteArrayStream();
		}
		
		return responseHandler;
	}
	
	/***********************************************************************************************
	* Map타입의 파라미터들을 List<NameValuePair>타입으로 변환한다.
	 * @param params 변환하고자 하는 파라미터들
	 * @return
	 **********************************************************************************************/
	private static List<NameValuePair> convertParam(Map<String, String> params)  {
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		
		Iterator<String> keys = params.keySet().iterator();
		
		while(keys.hasNext()) {
			String key = keys.next();
			paramList.add(new BasicNameValuePair(key, params.get(key).toString()));
		}
		
		return paramList;
	}
}
