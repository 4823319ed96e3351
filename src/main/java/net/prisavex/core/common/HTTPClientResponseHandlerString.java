/*
 * Turns an HTTP response body into a String decoded with the charset given at construction;
 * HTTPClient chooses this handler when the requested type's simple name is String. The status code
 * is only logged, so an error page comes back as text like any other body.
 */
package net.prisavex.core.common;

import java.io.IOException;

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
 * @description : HttpClient 4.x 버전의 ResponseHandler. Response의 getContent()한 내용을 지정한 캐릭터셋으로 문자열로 치환하는 작업을 한다.
 */
class HTTPClientResponseHandlerString implements ResponseHandler<String> {

	private static final Logger LOGGER = LoggerFactory.getLogger(HTTPClientResponseHandlerString.class);

	String charSet = null;
	
	//생성자를 통해서 Response의 getContent()한 캐릭터셋을 지정한다.
	public HTTPClientResponseHandlerString(String charSet){
		this.charSet = charSet;
	}

	
	@Override
	public String handleResponse(final HttpResponse response) throws HttpResponseException, IOException {
		HttpEntity entity = null;
		String result = null;
		try {
			entity = response.getEntity();
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();

			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("contentLength : {}", entity == null ? 0 : entity.getContentLength());
				LOGGER.debug("statusCode : {}", statusCode);
			}

			result = entity == null ? "" : IOUtils.toString(entity.getContent(), charSet);	// 204 등 본문이 없으면 빈 문자열

			// EntityUtils.consume returns at once for a null entity, so the no-body case reaches
			// the return without an exception.
			EntityUtils.consume(entity);

		} finally {
			// Closing here releases the connection whether or not decoding failed.
			IOUtils.closeQuietly((CloseableHttpResponse) response);
		}
		
		return result;
	}
}
