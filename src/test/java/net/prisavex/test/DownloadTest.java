/*
 * Tests the Excel and Jasper report endpoints through MockMvc, then reads back what they produce
 * with POI, ExcelParser, a GreenMail inbox or the fax table. excel() posts the EXCEL request and
 * returns the workbook bytes, which two tests share. report() and jasper() build and post report
 * requests. Each successful download is followed by a check that its download token is still
 * answered true. The mail and fax tests reuse the server, argument and record helpers of
 * SendingTest.
 */
package net.prisavex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.icegreen.greenmail.util.GreenMail;
import com.sky.core.common.configuration.Configure;
import com.sky.sdk.core.thirdparty.microsoft.excel.ExcelParser;
import com.sky.sdk.core.thirdparty.microsoft.excel.ExcelParserHandler;
import com.sky.utils.report.JasperReportUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import net.prisavex.http.dispatch.service.HostDownloadService;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;

/** Excel and report downloads, reports sent on, ExcelParser, JasperReportUtil. */
public class DownloadTest extends WebTestBase {

	/**
	 * Used only to ask whether a download token is still valid after a request.
	 */
	@Autowired
	HostDownloadService downloadService;

	/**
	 * Passed to JasperReportUtil, which builds reports outside a request.
	 */
	@Autowired
	Configure configure;

	/**
	 * The header has two levels: Name spans both header rows (A1:A2), and Money groups Amt and
	 * State (B1:C1). Data therefore starts at row index 2: the before row at 2, the two records at
	 * 3 and 4, and the after row at 5, which is six rows in all. The lookup column maps "1" to
	 * "ok" and "2" to "no".
	 */
	static final String EXCEL = "{\"downloadToken\":\"excel-token\",\"excelParam\":{\"fileName\":\"list\",\"sheetName\":\"S1\","
			+ "\"header\":[{\"text\":\"Name\",\"dataIndex\":\"name\"},{\"text\":\"Money\",\"columns\":["
			+ "{\"text\":\"Amt\",\"dataIndex\":\"amt\",\"xtype\":\"numericcolumn\",\"format\":\"0,000\"},"
			+ "{\"text\":\"State\",\"dataIndex\":\"st\",\"xtype\":\"lookupcolumn\",\"lookupValue\":[[\"1\",\"ok\",\"red\"],[\"2\",\"no\"]]}]}],"
			+ "\"records\":[{\"name\":\"a\",\"amt\":1234,\"st\":\"1\"},{\"name\":\"b\",\"amt\":5,\"st\":\"2\"}],"
			+ "\"beforeRows\":[{\"name\":\"before\"}],\"afterRows\":[{\"name\":\"after\"}],"
			+ "\"headerStyle\":{\"fontSize\":10,\"fontName\":\"Arial\",\"fontColor\":[0,0,0],\"backgroundColor\":[200,200,200],\"fontAlign\":\"center\",\"fontWeight\":\"bold\"},"
			+ "\"rowsStyle\":{\"fontSize\":10,\"fontName\":\"Arial\",\"fontAlign\":\"left\",\"fontWeight\":\"normal\"}}}";

	/**
	 * Fails unless the reply is an attachment named fileName, an underscore, 14 digits and .xlsx,
	 * in quotes.
	 */
	private byte[] excel() throws Exception {
		MockHttpServletResponse response = mvc.perform(post("/service/download/excel.do").param("param", EXCEL).header("User-Agent", "test"))
				.andReturn().getResponse();
		assertTrue(response.getHeader("Content-Disposition").matches("attachment; filename=\"list_\\d{14}\\.xlsx\""));
		return response.getContentAsByteArray();
	}

	/** The files under a folder that this JVM still holds open (Linux). */
	static List<String> openFiles(String folder) throws Exception {
		// Each entry under /proc/self/fd is a symbolic link to whatever that descriptor has open.
		// Where the folder is absent, listFiles returns null and the loop throws
		// NullPointerException.
		List<String> open = new ArrayList<String>();
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				String target = Files.readSymbolicLink(fd.toPath()).toString();
				// This is a prefix match, so passing one file's canonical path finds only that
				// file. The link targets are resolved paths, so callers must pass canonical ones.
				if (target.startsWith(folder)) open.add(target);
			} catch (java.io.IOException e) {
				// closed meanwhile
			}
		}
		return open;
	}

	@Test
	public void excelDownload() throws Exception {
		// Counts POI's streaming sheet spool files in the temp folder before and after the
		// download. An equal count means the export left no spool file behind.
		java.io.FilenameFilter sheets = (dir, name) -> name.startsWith("poi-sxssf-sheet");
		File spool = new File(System.getProperty("java.io.tmpdir"));
		int spooled = spool.list(sheets).length;
		XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(excel()));
		assertEquals(spooled, spool.list(sheets).length);
		Sheet sheet = book.getSheet("S1");
		// Row 0 holds the top header level and row 1 the sub-header, as the two-level header in
		// EXCEL makes them.
		assertEquals("Name", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("Money", sheet.getRow(0).getCell(1).getStringCellValue());
		assertEquals("Amt", sheet.getRow(1).getCell(1).getStringCellValue());
		assertEquals("State", sheet.getRow(1).getCell(2).getStringCellValue());
		List<String> merged = new ArrayList<String>();
		for (int i = 0; i < sheet.getNumMergedRegions(); i++) merged.add(sheet.getMergedRegion(i).formatAsString());
		// containsAll lets the sheet hold other merged regions as well. The list is printed as the
		// failure message.
		assertTrue(merged.toString(), merged.containsAll(Arrays.asList("A1:A2", "B1:C1")));
		assertEquals("before", sheet.getRow(2).getCell(0).getStringCellValue());
		// The amount is stored as a number. The 0,000 format changes only how it is shown, so 1234
		// reads back as exactly 1234.0.
		assertEquals(1234.0, sheet.getRow(3).getCell(1).getNumericCellValue(), 0);
		assertEquals("ok", sheet.getRow(3).getCell(2).getStringCellValue());
		assertEquals("no", sheet.getRow(4).getCell(2).getStringCellValue());
		assertEquals("after", sheet.getRow(5).getCell(0).getStringCellValue());
		assertTrue(downloadService.check(new com.sky.http.HttpRequestArgument("downloadToken", "excel-token")));
	}

	@Test
	public void excelParserReadsRowsSheetsAndHandlers() throws Exception {
		byte[] xlsx = excel();
		// With no sheet selector, each row comes back as a map from cell reference to formatted
		// value: six rows, from the header down to the after row.
		List<HashMap<String, String>> rows = ExcelParser.read(new ByteArrayInputStream(xlsx), null);
		assertEquals(6, rows.size());
		assertEquals("Name", rows.get(0).get("A1"));
		// Row index 3 is sheet row 4, so the State lookup for the first record sits at C4.
		assertEquals("ok", rows.get(3).get("C4"));
		assertEquals(6, ExcelParser.read(new ByteArrayInputStream(xlsx), new Object[] {"S1"}).size());
		// The workbook has the single sheet S1, so sheet index 1 yields no rows while index 0 or
		// the name S1 yields all six.
		assertEquals(0, ExcelParser.read(new ByteArrayInputStream(xlsx), new Object[] {1}).size());
		final List<String> cells = new ArrayList<String>();
		ExcelParser.read(new ByteArrayInputStream(xlsx), new Object[] {0}, new ExcelParserHandler() {
			public void startRow(int rowNum) {}
			public void endRow() {}
			public void cell(String cellReference, String formattedValue) {
				cells.add(sheetName + "!" + cellReference + "=" + formattedValue);
			}
		});
		// The handler sees the sheet name and the last row, whose A cell is after (A6).
		assertTrue(cells.toString(), cells.contains("S1!A6=after"));
		// The same bytes are written to disk to cover reading by path. openFiles then proves that
		// reading that path leaves no descriptor open.
		File file = new File("target/rows.xlsx");
		Files.write(file.toPath(), xlsx);
		ExcelParser.read(file.getPath(), null, new ExcelParserHandler() {
			public void startRow(int rowNum) {}
			public void endRow() {}
			public void cell(String cellReference, String formattedValue) {}
		});
		assertEquals(Arrays.asList(), openFiles(file.getCanonicalPath()));
		try {
			// A stream that is not a workbook must surface as a RuntimeException rather than an
			// empty list.
			ExcelParser.read(new ByteArrayInputStream("not a workbook".getBytes()), null);
			org.junit.Assert.fail("no rows from a stream that is not a workbook");
		} catch (RuntimeException e) {
			// the caller is told
		}
	}

	/**
	 * extra is spliced after jasperParam's closing brace, so it adds top-level keys next to
	 * jasperParam. Callers pass "" or text that starts with a comma.
	 */
	static String report(String format, boolean download, String extra) {
		return "{\"downloadToken\":\"report-token\",\"jasperParam\":{\"jasper\":\"invoice\",\"format\":\"" + format + "\",\"fileName\":\"inv\",\"download\":" + download
				+ ",\"data\":{\"title\":\"Invoice title\",\"dataSource\":[{\"item\":\"apple\",\"amount\":3},{\"item\":\"pear\",\"amount\":4}]}}" + extra + "}";
	}

	/**
	 * Returns the response without checking its status. Callers judge by body and headers.
	 */
	private MockHttpServletResponse jasper(String param) throws Exception {
		return mvc.perform(post("/common/report/jasperReport.do").param("param", param)).andReturn().getResponse();
	}

	@Test
	public void reportFormats() throws Exception {
		MockHttpServletResponse pdf = jasper(report("pdf", false, ""));
		assertTrue(pdf.getContentAsString().startsWith("%PDF"));
		// With download false, no Content-Disposition is set. With true (the html case), an
		// unquoted attachment name is used: inv_, 8 digits and the extension.
		assertNull(pdf.getHeader("Content-Disposition"));
		MockHttpServletResponse html = jasper(report("html", true, ""));
		assertTrue(html.getHeader("Content-Disposition").matches("attachment; filename=inv_\\d{8}\\.html"));
		assertTrue(html.getContentAsString().contains("Invoice title"));
		assertTrue(jasper(report("csv", false, "")).getContentAsString().contains("apple"));
		byte[] xls = jasper(report("xls", false, "")).getContentAsByteArray();
		// Java bytes are signed, so the mask is needed; without it the first xls byte would read
		// as -48 and never equal 0xD0.
		assertEquals(0xD0, xls[0] & 0xFF);
		// A docx is a zip container, so its first two bytes are PK. ISO-8859-1 maps each byte to
		// one char.
		assertTrue(new String(jasper(report("docx", true, "")).getContentAsByteArray(), 0, 2, StandardCharsets.ISO_8859_1).equals("PK"));
		// Dropping the download key entirely still yields an inline PDF.
		assertTrue(jasper(report("pdf", false, "").replace(",\"download\":false", "")).getContentAsString().startsWith("%PDF"));
		assertTrue(downloadService.check(new com.sky.http.HttpRequestArgument("downloadToken", "report-token")));
		try {
			// An unknown jasper name makes perform throw. The token must still be answered true
			// afterwards.
			jasper(report("pdf", false, "").replace("\"invoice\"", "\"missing\""));
			org.junit.Assert.fail("a report that cannot be made is not answered as a success");
		} catch (Exception e) {
			assertTrue(downloadService.check(new com.sky.http.HttpRequestArgument("downloadToken", "report-token")));
		}
	}

	@Test
	public void reportSentByEmail() throws Exception {
		// Uses port 3466 so that it does not collide with the 3465 server SendingTest keeps for
		// its whole class.
		GreenMail smtps = SendingTest.startSmtps(3466);
		try {
			String extra = ",\"send_type\":\"email\"," + SendingTest.emailArguments("127.0.0.1", 3466, "secret", "report@localhost");
			mvc.perform(post("/common/report/jasperReport.do").param("param", report("pdf", false, extra)))
				.andExpect(org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath("$.fileName").value(
						org.hamcrest.CoreMatchers.startsWith("inv_")));
			MimeMessage[] mails = smtps.getReceivedMessages();
			assertEquals(1, mails.length);
			Multipart parts = (Multipart) mails[0].getContent();
			// Body part 1 is the attached report. ISO-8859-1 keeps its bytes one to one, so %PDF
			// survives.
			assertTrue(IOUtils.toString(parts.getBodyPart(1).getInputStream(), "ISO-8859-1").startsWith("%PDF"));
		} finally {
			smtps.stop();
		}
	}

	@Test
	public void reportSentByFax() throws Exception {
		// Clears earlier rows for this user so that the later queryForMap finds only this run's
		// row.
		DB.update("delete from sdk_fms_send where user_id = 'TRPT000001'");
		String fax = SendingTest.records("TRPT000001", "0", "0", "0311112222");
		// records returns one JSON object. Cutting its outer braces leaves its members to splice
		// in as top-level keys.
		String extra = ",\"send_type\":\"fax\"," + fax.substring(1, fax.length() - 1);
		mvc.perform(post("/common/report/jasperReport.do").param("param", report("pdf", false, extra)))
			.andExpect(org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath("$.fileLength").exists());
		Map<String, Object> row = DB.queryForMap("select * from sdk_fms_send where user_id = 'TRPT000001'");
		assertTrue(String.valueOf(row.get("attach_file")).matches("\\d{14}78\\.pdf"));
		assertEquals("%PDF", new String(SendingTest.faxDocument(row.get("attach_file")), 0, 4, StandardCharsets.ISO_8859_1));
	}

	@Test
	public void pdfFromJrxml() throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("title", "Util");
		// One empty map gives the report a single detail row with no fields.
		data.put("dataSource", Arrays.asList(new HashMap<String, Object>()));
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("jasper", "invoice");
		param.put("fileName", "util");
		param.put("data", data);
		File dir = new File("target/pdf-util");
		File pdf = JasperReportUtil.createPDFFile(wac, configure, dir.getPath(), param);
		// createPDFFile writes into the given folder, naming the file fileName, an underscore, 8
		// digits and .pdf.
		assertEquals(dir.getCanonicalFile(), pdf.getParentFile().getCanonicalFile());
		assertTrue(pdf.getName().matches("util_\\d{8}\\.pdf") && pdf.length() > 0);
		InputStream stream = JasperReportUtil.createPDFStream(wac, configure, param);
		assertEquals("%PDF", new String(IOUtils.toByteArray(stream), 0, 4, StandardCharsets.ISO_8859_1));
	}
}
