/*
 * Turns an HTTP response body into a Map: the body is decoded with the charset given at
 * construction and parsed as JSON with Jackson. HTTPClient chooses this handler when the requested
 * type's simple name is Map, passing its receive charset here.
 */
package net.prisavex.core.common;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description : HttpClient 4.x 버전의 ResponseHandler. Response의 getContent()한 내용을 지정한 캐릭터셋으로 문자열로 치환하는 작업을 하고 이를 Map으로 리턴한다.
 */

class HTTPClientResponseHandlerMap implements ResponseHandler<Map> {

	private static final Logger LOGGER = LoggerFactory.getLogger(HTTPClientResponseHandlerMap.class);

	String charSet = null;
	
	//생성자를 통해서 Response의 getContent()한 캐릭터셋을 지정한다.
	public HTTPClientResponseHandlerMap(String charSet){
		this.charSet = charSet;
	}

	
	@Override
	public Map handleResponse(final HttpResponse response) throws HttpResponseException, IOException {
		HttpEntity entity = null;
		Map result = null;
		try {
			entity = response.getEntity();
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();

			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("contentLength : {}", entity.getContentLength());
				LOGGER.debug("statusCode : {}", statusCode);
			}
			String content = IOUtils.toString(entity.getContent(), charSet);

			ObjectMapper om = new ObjectMapper();
			// A body that is not a JSON object makes readValue throw an IOException, which
			// HTTPClient rethrows as a RuntimeException; the response is still closed by the
			// finally block.
			result = om.readValue(content, Map.class);

			EntityUtils.consume(entity);

		} finally {
			// The cast relies on the client handing over a CloseableHttpResponse, as a
			// CloseableHttpClient does when it runs a handler.
			IOUtils.closeQuietly((CloseableHttpResponse) response);
		}
		
		return result;
	}
}
