/*
 * Exercises the status, pool-monitor, version and download-check endpoints through MockMvc. It
 * also calls the registered HttpMessageAdapter directly to see how request parameters become an
 * HttpMessage. resolve() finds that adapter among the handler adapter's custom argument resolvers
 * and feeds it a mock request. A test that marks a download token invalid restores it in a finally
 * block.
 */
package net.prisavex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.sky.data.DataMessage;
import com.sky.http.HttpMessage;
import com.sky.http.HttpMessageAdapter;
import com.sky.http.HttpTokener;
import com.sky.http.HttpRequestArgument;

import java.io.StringWriter;

import net.prisavex.core.exception.reason.ExceptionReason;
import net.prisavex.http.dispatch.service.HostDownloadControl;
import net.prisavex.http.dispatch.service.HostDownloadService;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

/** Status, pool monitor, version check, download-token check, request handling. */
public class HttpRequestsTest extends WebTestBase {

	@Autowired
	HostDownloadService downloadService;

	/**
	 * Gives access to the custom argument resolvers, among them HttpMessageAdapter.
	 */
	@Autowired
	RequestMappingHandlerAdapter handlerAdapter;

	@Test
	public void serverStatus() throws Exception {
		// The body is the literal text with an unquoted key, so it is compared as a string rather
		// than through jsonPath.
		mvc.perform(get("/tomcat/status.do")).andExpect(content().string("{success:true}"));
	}

	@Test
	public void poolMonitorLogsOpenPools() throws Exception {
		// The select opens the NETHOSTING pool before the monitor runs, so the monitor has that
		// pool to log.
		DataMessage data = new DataMessage("NETHOSTING");
		data.param.query("select 1");
		assertEquals(1, data.selectForInt());
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getRootLogger().addAppender(appender);
		try {
			mvc.perform(get("/tomcat/dbconn.do"));
		} finally {
			// Removed in finally, so later tests do not keep writing into this StringWriter.
			Logger.getRootLogger().removeAppender(appender);
		}
		assertTrue(log.toString(), log.toString().contains("NETHOSTING = 0"));
	}

	@Test
	public void versionCheck() throws Exception {
		String body = mvc.perform(get("/testing/checker.do")).andReturn().getResponse().getContentAsString();
		String rule = "===================================================================";
		// trim drops the trailing line break, so the last element is the closing rule. The pattern
		// also accepts CRLF endings.
		String[] lines = body.trim().split("\\r?\\n");
		assertEquals(rule, lines[0]);
		assertEquals(rule, lines[lines.length - 1]);
		assertTrue(body, body.contains("version : 1.0.0"));
	}

	@Test
	public void downloadTokenCheck() throws Exception {
		String param = "{\"downloadToken\":\"token-check\"}";
		// A token never marked invalid is answered true: records true here, as for the unseen
		// token x below.
		mvc.perform(get("/service/download/check.do").param("param", param)).andExpect(jsonPath("$.records").value(true));
		downloadService.setDownloadToken(false, "token-check");
		try {
			mvc.perform(get("/service/download/check.do").param("param", param)).andExpect(jsonPath("$.records").value(false));
		} finally {
			// Restores the token so that its invalid state does not leak into other tests.
			downloadService.setDownloadToken(true, "token-check");
		}
	}

	@Test
	public void missingParamAnswersJsonError() throws Exception {
		// With no param, the reply is a JSON failure carrying the InvalidParamId message, not an
		// HTTP error.
		mvc.perform(get("/service/download/check.do"))
			.andExpect(jsonPath("$.success").value(false))
			.andExpect(jsonPath("$.message").value(ExceptionReason.InvalidParamId.message));
	}

	@Test
	public void jsonpCallbackWrapsTheAnswer() throws Exception {
		mvc.perform(get("/service/download/check.do").param("param", "{\"downloadToken\":\"x\"}").param("callback", "cb"))
			.andExpect(content().string("cb({\"records\":true,\"success\":true,\"message\":\"\"})"));
	}

	private HttpMessage resolve(MockHttpServletRequest request) throws Exception {
		// Index 0 is check's HttpMessage parameter. The adapter resolves against this parameter
		// with no model or binder factory.
		MethodParameter parameter = new MethodParameter(
				HostDownloadControl.class.getMethod("check", HttpMessage.class, javax.servlet.http.HttpServletResponse.class, java.util.Map.class), 0);
		for (HandlerMethodArgumentResolver resolver : handlerAdapter.getCustomArgumentResolvers()) {
			if (resolver instanceof HttpMessageAdapter) {
				return (HttpMessage) resolver.resolveArgument(parameter, null, new ServletWebRequest(request), null);
			}
		}
		// Reached only when no custom resolver is an HttpMessageAdapter.
		throw new AssertionError("HttpMessageAdapter is not registered");
	}

	@Test
	public void paramTokenAndWriterAreReadIntoTheMessage() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/x.do");
		request.addParameter("param", "{\"a\":\"1\",\"b\":{\"c\":2}}");
		request.addParameter("token", "0S000000011000");
		request.addParameter("writer", "excel");
		HttpMessage http = resolve(request);
		assertEquals("1", http.argument.getParamText("a"));
		// A nested object comes back as its own JSON text.
		assertEquals("{\"c\":2}", http.argument.getParamText("b"));
		assertEquals("", http.argument.store);	// an unencrypted token names no store
		assertEquals("", http.argument.hq);
		// writer=excel selects RESPONSE_EXCEL. Without a writer parameter, the message falls back
		// to RESPONSE_WITER, as the second request shows.
		assertEquals(HttpMessage.RESPONSE_EXCEL, http.writer);

		HttpRequestArgument issued = new HttpRequestArgument();
		// A token issued for S000000022 resolves to store S0000000221000 and to the login it was
		// issued for.
		String token = HttpTokener.issuer("S000000022", "admin", issued);
		request = new MockHttpServletRequest("GET", "/x.do");
		request.addParameter("param", "{}");
		request.addParameter("token", token);
		http = resolve(request);
		assertEquals("S0000000221000", http.argument.store);
		assertEquals("admin", http.argument.login);
		assertEquals(HttpMessage.RESPONSE_WITER, http.writer);
	}
}
