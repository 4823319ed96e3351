/*
 * Unit tests that run without the web context, against the HTTP client, file, AES, token, IP,
 * DataMap, text and TreeHash utilities. echoServer gives the HTTP client a real peer on a free
 * loopback port, which each test stops in finally. File tests work in a fresh temp directory.
 */
package net.prisavex.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sky.data.SqlResultMap;
import com.sky.data.SqlResultRow;
import com.sky.http.HttpMessage;
import com.sky.http.HttpRequestArgument;
import com.sky.http.HttpTokener;
import com.sky.utils.IpUtil;
import com.sky.utils.TreeHash;
import com.sky.utils.file.FileUtils;
import com.sky.utils.file.UploadResult;
import com.sky.utils.report.JasperFileItem;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.prisavex.core.common.HTTPClient;
import net.prisavex.core.common.StringUtil;
import net.prisavex.core.exception.ServiceException;
import net.prisavex.core.thirdparty.encrypt.AES;
import net.prisavex.data.DataMap;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

/** HTTP client, files, encryption and tokens, IP addresses, data maps and text. */
public class PartsTest {

	/** An HTTP server on loopback that answers the method and the sent parameters as JSON. */
	private static HttpServer echoServer() throws Exception {
		// Port 0 lets the system pick a free port, which the test reads back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			// GET echoes the raw query, which is null when there is none and then prints as
			// "null". Other methods echo the body. Values are not JSON-escaped, so only plain
			// values can be echoed.
			String sent = "GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getRawQuery()
					: IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
			byte[] body = ("{\"method\":\"" + exchange.getRequestMethod() + "\",\"sent\":\"" + sent + "\"}").getBytes(StandardCharsets.UTF_8);
			// Sending the exact length lets the client read the body to its end.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void httpClientAndUrlRequester() throws Exception {
		HttpServer server = echoServer();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
			Map<String, String> params = new HashMap<String, String>();
			params.put("name", "김 a");
			Map<?, ?> map = HTTPClient.get(url, params, Map.class);
			assertEquals("GET", map.get("method"));
			// Form encoding: the Korean character is three UTF-8 bytes, EA B9 80, each
			// percent-escaped, and the space becomes +.
			assertEquals("name=%EA%B9%80+a", map.get("sent"));
			assertEquals("{\"method\":\"POST\",\"sent\":\"name=%EA%B9%80+a\"}", HTTPClient.post(url, params, String.class));
			InputStream stream = HTTPClient.post(url, params, InputStream.class);
			assertTrue(IOUtils.toString(stream, StandardCharsets.UTF_8).contains("POST"));
			// Without data, urlRequester sends a GET with no query, so sent is "null". With "a=1"
			// it POSTs that body.
			assertEquals("{\"method\":\"GET\",\"sent\":\"null\"}", new HttpMessage().urlRequester(url, StandardCharsets.UTF_8));
			assertEquals("{\"method\":\"POST\",\"sent\":\"a=1\"}", new HttpMessage().urlRequester(url, "a=1", StandardCharsets.UTF_8));
		} finally {
			server.stop(0);
		}
		try {
			// Nothing listens on port 1, so the connection fails. The client turns this into a
			// RuntimeException with its fixed message.
			HTTPClient.get("http://127.0.0.1:1/none", new HashMap<String, String>(), String.class);
			fail();
		} catch (RuntimeException e) {
			assertEquals("서버와의 IO작업중 예외가 발생했습니다.", e.getMessage());
		}
	}

	private static CommonsMultipartFile upload(String name, String content) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(content.getBytes(StandardCharsets.UTF_8));
		// The declared size is the UTF-8 byte count, not the character count.
		return new CommonsMultipartFile(new JasperFileItem(bytes, name, bytes.size(), "text/plain"));
	}

	@Test
	public void fileUploadsAndEncodings() throws Exception {
		File dir = Files.createTempDirectory("upload").toFile();
		UploadResult forced = FileUtils.upload(upload("a.txt", "one"), dir.getPath(), "forced.txt");
		assertEquals(new File(dir, "forced.txt"), forced.getUploadFile());
		assertEquals("one", FileUtils.readFileToString(forced.getUploadFile()));
		// With rename true, a second file of the same name is stored as same_ followed by digits.
		// With false, the same name is overwritten, so the file then reads second.
		FileUtils.upload(upload("same.txt", "first"), dir.getPath(), true);
		File renamed = FileUtils.upload(upload("same.txt", "second"), dir.getPath(), true).getUploadFile();
		assertTrue(renamed.getName(), renamed.getName().matches("same_\\d+\\.txt"));
		assertEquals("second", FileUtils.readFileToString(FileUtils.upload(upload("same.txt", "second"), dir.getPath(), false).getUploadFile()));
		try {
			// A name with .. must fail and must not create a file beside the upload folder.
			FileUtils.upload(upload("x.txt", "escape"), dir.getPath(), "../escape.txt");
			fail();
		} catch (Exception e) {
			assertFalse(new File(dir.getParentFile(), "escape.txt").exists());
		}
		assertEquals(Arrays.asList("a", "b"), FileUtils.readLines(upload("lines.txt", "a\nb")));
		// A null folder stores the upload in java.io.tmpdir.
		File temp = FileUtils.upload(upload("t.txt", "temp"), null, false).getUploadFile();
		assertEquals(new File(System.getProperty("java.io.tmpdir")).getCanonicalFile(), temp.getParentFile().getCanonicalFile());
		assertTrue(FileUtils.fileDelete(temp));
		assertFalse(FileUtils.fileDelete(temp));
		// fileDelete is true once and false when the file is gone. It is also false for dir, which
		// still holds files.
		assertFalse(FileUtils.fileDelete(dir));

		// A long text gives the encoding detector enough bytes to tell EUC-KR from UTF-8.
		String korean = "한글 텍스트 파일입니다. 인코딩을 찾습니다. 가나다라마바사 아자차카타파하 대한민국 서울특별시";
		File euckr = new File(dir, "euckr.txt");
		Files.write(euckr.toPath(), (korean + "\n둘째 줄").getBytes("EUC-KR"));
		assertEquals("EUC-KR", FileUtils.getEncodingName(euckr));
		// readLines decodes with the detected encoding, so both lines come back intact.
		assertEquals(Arrays.asList(korean, "둘째 줄"), FileUtils.readLines(euckr));
		File utf8 = new File(dir, "utf8.txt");
		Files.write(utf8.toPath(), korean.getBytes(StandardCharsets.UTF_8));
		assertEquals("UTF-8", FileUtils.getEncodingName(utf8.getPath()));
		assertEquals(korean, FileUtils.readFileToString(utf8));
		FileUtils.makeDirectory(dir.getPath() + "/x/y");
		assertTrue(new File(dir, "x/y").isDirectory());
	}

	@Test
	public void aesAndTokens() throws Exception {
		String plain = "{\"api_host\":\"127.0.0.1\",\"name\":\"한글\"}";
		assertEquals(plain, AES.decode(AES.encode(plain)));
		String random = AES.random(plain, AES.SCOPE.encode);
		// Two encodings of the same text differ, yet each decodes back with SCOPE.decode.
		assertFalse(random.equals(AES.random(plain, AES.SCOPE.encode)));
		assertEquals(plain, AES.random(random, AES.SCOPE.decode));

		HttpRequestArgument issued = new HttpRequestArgument();
		String token = HttpTokener.issuer("S123456789", "login01", issued);
		HttpRequestArgument parsed = new HttpRequestArgument();
		assertTrue(HttpTokener.parser(token, parsed));
		// The store is the issued id followed by 1000, and hq is the id itself.
		assertEquals("S1234567891000", parsed.store);
		assertEquals("S123456789", parsed.hq);
		assertEquals("login01", parsed.login);
		// Text that is not an issued token parses as false.
		assertFalse(HttpTokener.parser("9abc", parsed));
	}

	@Test
	public void ipAddresses() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setRemoteAddr("10.1.1.1");
		assertEquals("10.1.1.1", IpUtil.getRemoteIp(request));
		request.addHeader("X-Forwarded-For", "8.8.8.8, 10.0.0.1");
		// From a private remote address, the leftmost public address in X-Forwarded-For is taken.
		assertEquals("8.8.8.8", IpUtil.getRemoteIp(request));
		request = new MockHttpServletRequest();
		request.addHeader("X-Forwarded-For", "10.1.2.3, 198.51.100.9, 10.0.0.1");
		assertEquals("198.51.100.9", IpUtil.getRemoteIp(request));
		request = new MockHttpServletRequest();
		request.addHeader("X-Forwarded-For", "10.1.2.3, 198.51.100.9");
		assertEquals("198.51.100.9", IpUtil.getRemoteIp(request));
		// the header is taken from a proxy on a private address only, not from a client on the internet
		request.setRemoteAddr("203.0.113.5");
		assertEquals("203.0.113.5", IpUtil.getRemoteIp(request));

		assertTrue(IpUtil.betweenIpBandwidth(new String[] {"1.1.1.1", "192.168.10.0/24"}, "192.168.10.200"));
		assertTrue(IpUtil.betweenIpBandwidth(new String[] {"1.1.1.1"}, "1.1.1.1"));
		assertFalse(IpUtil.betweenIpBandwidth(new String[] {"1.1.1.1", "192.168.10.0/24"}, "192.168.11.1"));
		// For /24 with true, the range runs from the network address .0 to the broadcast address
		// .255.
		assertEquals("192.168.10.0,192.168.10.255", IpUtil.getIpRange("192.168.10.10/24", -1, true));
		assertEquals("192.168.10.9,192.168.10.10", IpUtil.getIpRange("192.168.10.10/30", 5, false));
		// Without a prefix length there is no range, so the result is null.
		assertNull(IpUtil.getIpRange("192.168.10.10", 5, false));
		// 20 one-bits are 8 + 8 + 4, and the third octet 11110000 is 240. getSubnetMaskBit
		// reverses this.
		assertEquals("255.255.240.0", IpUtil.getSubnetMask("10.0.0.0/20"));
		assertEquals(20, IpUtil.getSubnetMaskBit("255.255.240.0"));
		assertTrue(IpUtil.validIp("10.0.0.1/8"));
		assertFalse(IpUtil.validIp("256.0.0.1"));
		// 192·2^24 + 168·2^16 + 10·256 + 10 = 3232238090. This exceeds the int range, hence long.
		assertEquals(3232238090L, IpUtil.getInetAtoN("192.168.10.10"));
		assertEquals("192.168.10.10", IpUtil.getInetNtoA(3232238090L));
	}

	@Test
	public void dataMapsAndText() throws Exception {
		DataMap map = new DataMap();
		map.setParameter("rows", "[{\"a\":\"1\"},{\"a\":\"2\",\"b\":[1,2]}]");
		map.setParameter("row", "{\"a\":\"x\"}");
		map.setParameter("list", "[\"p\",\"q\"]");
		map.setParameter("empty", "", "default");
		map.setParameter("code", "002");
		map.setParameter("text", "abcdef");
		map.setParameter("number", 7);
		// getParameter parses stored JSON text into the requested type: a list of rows, one row or
		// a String array.
		SqlResultMap rows = map.getParameter("rows", SqlResultMap.class);
		assertEquals("[1,2]", rows.get(1).getParamText("b"));
		assertEquals("x", map.getParameter("row", SqlResultRow.class).getParamText("a"));
		assertArrayEquals(new String[] {"p", "q"}, map.getParameter("list", String[].class));
		// A missing array is empty, but a missing SqlResultMap throws "required [ none ]
		// parameter". Text that is not JSON throws Invalid Request.
		assertArrayEquals(new String[0], map.getParameter("none", String[].class));
		try {
			map.getParameter("none", SqlResultMap.class);
			fail();
		} catch (ServiceException e) {
			assertEquals("required [ none ] parameter", e.getMessage());
		}
		try {
			map.getParameter("text", SqlResultMap.class);
			fail();
		} catch (ServiceException e) {
			assertEquals("Invalid Request", e.getMessage());
		}
		// setParameter with a default stores the default when the value is empty.
		assertEquals("default", map.getParameter("empty"));
		assertEquals("dflt", map.getParameter("none", "dflt"));
		assertEquals("abcdef", map.fixParameter("text"));
		assertEquals("7", map.fixParamText("number"));
		// fixParameter rejects a missing key and a blank value alike with Invalid Request.
		for (String key : new String[] {"none", "blank"}) {
			map.setParameter("blank", "");
			try {
				map.fixParameter(key);
				fail(key);
			} catch (ServiceException e) {
				assertEquals("Invalid Request", e.getMessage());
			}
		}
		// The lookup list is bracketed code,label pairs. An unmatched code gives "".
		assertEquals("갤럭시", map.lookupString("code", "[001,아이폰],[002,갤럭시]"));
		assertEquals("", map.lookupString("code", "[003,x]"));
		// The start is 1-based: position 2 of abcdef with length 3 is bcd. With a charset, the
		// count is in bytes: 2 bytes give ab.
		assertEquals("bcd", map.getParamCopy("text", 2, 3));
		assertEquals("ab", map.getParamCopy("text", 2, StandardCharsets.UTF_8));

		// UTF-8 Hangul takes 3 bytes, so a limit of 4 keeps one syllable. In EUC-KR each takes 2:
		// 3 bytes keep one, and 5 keep two plus a.
		assertEquals("한", StringUtil.cutstring("한글abc", 4, StandardCharsets.UTF_8));
		assertEquals("한", StringUtil.cutstring("한글abc", 3, Charset.forName("EUC-KR")));
		assertEquals("한글a", StringUtil.cutstring("한글abc", 5, Charset.forName("EUC-KR")));
		assertEquals("ab", StringUtil.cutstring("abc", 2));
		// Each non-ASCII character counts as the given width: 2 + 2 + 3 = 7. A lone space counts
		// 0.
		assertEquals(7, StringUtil.chkByte("한글abc", 2));
		assertEquals(0, StringUtil.chkByte(" ", 2));

		TreeHash root = new TreeHash("root");
		TreeHash folder = new TreeHash("folder");
		folder.parent = "root";
		folder.leaf = false;
		TreeHash emptyFolder = new TreeHash("emptyFolder");
		emptyFolder.parent = "root";
		emptyFolder.leaf = false;
		TreeHash leaf = new TreeHash("leaf");
		leaf.parent = "folder";
		root.add(folder);
		root.add(emptyFolder);
		// add places each node under the node whose id matches its parent, even when called on
		// root. That puts leaf under folder.
		root.add(leaf);
		assertEquals(2, root.records.size());
		assertEquals("leaf", root.records.get(0).records.get(0).id);
		// clean drops non-leaf nodes without children, so emptyFolder goes and folder stays.
		root.clean();
		assertEquals(1, root.records.size());
		assertEquals("folder", root.records.get(0).id);
	}
}
