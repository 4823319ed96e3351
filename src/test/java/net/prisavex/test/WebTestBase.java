/*
 * Base class for Spring web tests. The runner loads the servlet context from the webapp directory
 * and injects the web application context, and a fresh MockMvc is built from it before each test.
 * Subclasses send requests through mvc, including hand-built multipart POSTs, and check results
 * directly through the shared JdbcTemplate.
 */
package net.prisavex.test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/** The shipped web configuration, with MockMvc and a plain JDBC view of the database for checks. */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration("file:src/main/webapp/WEB-INF/spring/servlet-context.xml")
public abstract class WebTestBase {

	/**
	 * Static, so every test class shares it outside the Spring context; DriverManagerDataSource
	 * opens a new unpooled connection for each use.
	 */
	public static final JdbcTemplate DB = new JdbcTemplate(
			new DriverManagerDataSource("jdbc:mysql://127.0.0.1:3306/nethosting?useSSL=false", "hosting", "hosting"));

	@Autowired
	protected WebApplicationContext wac;

	protected MockMvc mvc;

	@Before
	public void setUpMvc() {
		// Runs before each test after injection, so each test gets a new MockMvc over the same
		// cached context.
		mvc = MockMvcBuilders.webAppContextSetup(wac).build();
	}

	/** A multipart POST with one file part "files", parsed by the configured CommonsMultipartResolver. */
	protected static RequestBuilder multipart(final String url, final String param, final String fileName, final byte[] content) {
		return new RequestBuilder() {
			@Override
			public MockHttpServletRequest buildRequest(javax.servlet.ServletContext servletContext) {
				// The body holds a "param" field, then an optional "files" part, then the closing
				// delimiter, with CRLF line ends as multipart/form-data requires.
				String boundary = "----testboundary";
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				StringBuilder head = new StringBuilder()
						.append("--").append(boundary).append("\r\n")
						.append("Content-Disposition: form-data; name=\"param\"\r\n\r\n").append(param).append("\r\n");
				// With a null fileName only the param field is sent and content is never read, so
				// content may then be null.
				if (fileName != null) {
					head.append("--").append(boundary).append("\r\n")
						.append("Content-Disposition: form-data; name=\"files\"; filename=\"").append(fileName).append("\"\r\n")
						.append("Content-Type: application/octet-stream\r\n\r\n");
				}
				// UTF-8 bytes keep non-ASCII param or filename text consistent with the utf-8
				// encoding set on the request.
				body.write(head.toString().getBytes(StandardCharsets.UTF_8), 0, head.toString().getBytes(StandardCharsets.UTF_8).length);
				if (fileName != null) {
					body.write(content, 0, content.length);
					// This CRLF ends the file data before the next delimiter and is not part of
					// the file.
					body.write('\r');
					body.write('\n');
				}
				// The trailing "--" marks the final delimiter.
				byte[] tail = ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
				body.write(tail, 0, tail.length);
				MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "POST", url);
				request.setContentType("multipart/form-data; boundary=" + boundary);
				request.setCharacterEncoding("utf-8");
				request.setContent(body.toByteArray());
				return request;
			}
		};
	}
}
