/*
 * Buffers an HTTP response body in memory and returns it as an InputStream; HTTPClient chooses
 * this handler when the caller asks for InputStream. The body is copied into a byte array before
 * the response is closed in the finally block, so the returned stream stays readable after the
 * connection is gone. The status code is only logged, so error responses come back as streams too.
 */
package net.prisavex.core.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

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
 * @description : HttpClient 4.x 버전의 ResponseHandler. Response의 getContent()한 내용을 바이트 배열로 복사하여 InputStream으로 리턴한다.
 */
class HTTPClientResponseHandlerByteArrayStream implements ResponseHandler<InputStream> {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(HTTPClientResponseHandlerByteArrayStream.class);

	@Override
	public InputStream handleResponse(final HttpResponse response) throws HttpResponseException, IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteArrayInputStream bais = null;
		
		HttpEntity entity = null;
		try {
			entity = response.getEntity();
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();

			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("contentLength : {}", entity == null ? 0 : entity.getContentLength());
				LOGGER.debug("statusCode : {}", statusCode);
			}
			if(entity != null) IOUtils.copy(entity.getContent(), baos);	// 204 등 본문이 없으면 빈 스트림
			// Reading from this copy rather than from entity.getContent() is what keeps the result
			// valid once the response below is closed.
			bais = new ByteArrayInputStream(baos.toByteArray());
			EntityUtils.consume(entity);

		} finally {
			IOUtils.closeQuietly((CloseableHttpResponse) response);
		}
		
		return bais;
	}
}
