/*
 * Posts SMS, MMS, fax and e-mail requests through MockMvc and checks the result where it lands:
 * the send tables, the fax file folder or a GreenMail inbox. One SMTPS server on port 3465 serves
 * the whole class between @BeforeClass and @AfterClass. Tests tell their mail apart by recipient
 * domain. records, startSmtps, emailArguments and faxDocument also build requests and read results
 * for DownloadTest.
 */
package net.prisavex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sky.utils.report.JasperFileItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import net.prisavex.core.common.SMTPClient;
import net.prisavex.core.thirdparty.encrypt.AES;
import net.prisavex.data.DataMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

/** E-mail, fax and SMS/MMS sending, and SMTPClient. */
public class SendingTest extends WebTestBase {

	/**
	 * Shared by every test in the class. It also receives the SMTPClient test's SMTPS mail.
	 */
	static GreenMail smtps;

	/** An SMTPS server on loopback that knows the account of {@link #emailArguments}. */
	static GreenMail startSmtps(int port) {
		GreenMail server = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
		// The login matches the api_user that emailArguments encodes. The password the tests pass
		// decides whether login succeeds.
		server.setUser("sender@localhost", "sender@localhost", "secret");
		server.start();
		return server;
	}

	@BeforeClass
	public static void startSmtp() {
		smtps = startSmtps(3465);
	}

	@AfterClass
	public static void stopSmtp() {
		smtps.stop();
	}

	static String records(String storId, String attribute, String dispatch, String... addresses) {
		StringBuilder tels = new StringBuilder();
		for (String address : addresses) {
			// Entries are comma-joined. For example, two addresses give two receiver objects under
			// the same group.
			tels.append(tels.length() == 0 ? "" : ",").append("{\"receive\":\"kim\",\"address\":\"").append(address).append("\"}");
		}
		// The outer stor_id is storId plus 1000. The one record group carries the given attribute,
		// dispatch and a fixed schedule.
		return "{\"stor_id\":\"" + storId + "1000\",\"records\":[{\"provider\":\"1\",\"stor_id\":\"" + storId + "\",\"dispatch\":\"" + dispatch
				+ "\",\"schedule\":\"20270101120000\",\"attribute\":\"" + attribute + "\",\"content\":\"hello\",\"callback\":\"0212345678\""
				+ ",\"accounts\":\"acc\",\"subject\":\"subj\",\"method\":\"1\",\"records\":[" + tels + "]}]}";
	}

	@Test
	public void smsRowPerReceiverSentNow() throws Exception {
		DB.update("delete from sdk_sms_send where user_id = 'TSMS000001'");
		mvc.perform(post("/services/sms/sender.do").param("param", records("TSMS000001", "0", "0", "01011112222", "01033334444")))
			.andExpect(jsonPath("$.success").value(true));
		// Ordering by dest_info makes the row order fixed. dest_info is the receiver name, a
		// caret, then the address.
		List<Map<String, Object>> rows = DB.queryForList("select * from sdk_sms_send where user_id = 'TSMS000001' order by dest_info");
		assertEquals(2, rows.size());
		assertEquals("kim^01011112222", rows.get(0).get("dest_info"));
		assertEquals("hello", rows.get(0).get("sms_msg"));
		// With dispatch 0, send_date is a 14-digit stamp rather than the group's schedule.
		assertTrue(String.valueOf(rows.get(0).get("send_date")).matches("\\d{14}"));
	}

	@Test
	public void mmsRowScheduled() throws Exception {
		DB.update("delete from sdk_mms_send where user_id = 'TMMS000001'");
		mvc.perform(post("/services/sms/sender.do").param("param", records("TMMS000001", "1", "1", "01055556666")))
			.andExpect(jsonPath("$.success").value(true));
		Map<String, Object> row = DB.queryForMap("select * from sdk_mms_send where user_id = 'TMMS000001'");
		// With attribute 1 the row goes to the MMS table. With dispatch 1 it keeps the schedule as
		// its send_date.
		assertEquals("20270101120000", row.get("send_date"));
		assertEquals("hello", row.get("mms_msg"));
	}

	@Test
	public void smsWithoutContentIsRefused() throws Exception {
		DB.update("delete from sdk_sms_send where user_id = 'TSMS000002'");
		// Without content the request fails and no row is written.
		mvc.perform(post("/services/sms/sender.do").param("param", records("TSMS000002", "0", "0", "010").replace("\"content\":\"hello\",", "")))
			.andExpect(jsonPath("$.success").value(false));
		assertEquals(0, DB.queryForObject("select count(*) from sdk_sms_send where user_id = 'TSMS000002'", Integer.class).intValue());
	}

	/** The fax document written for the fax agent under attach_file, deleted once read. */
	static byte[] faxDocument(Object attachFile) throws Exception {
		File file = new File("/storage/daemons/mcsagent/file/fms/send", String.valueOf(attachFile));
		try {
			return Files.readAllBytes(file.toPath());
		} finally {
			// Deleted in finally, so the file goes even when reading fails.
			file.delete();
		}
	}

	@Test
	public void faxRowPerReceiverOfEachGroupWithTheDocument() throws Exception {
		DB.update("delete from sdk_fms_send where user_id = 'TFAX000001'");
		String first = records("TFAX000001", "0", "1", "0311112222"), second = records("TFAX000001", "0", "1", "0313334444");
		// Cutting first's closing ]} and appending second after its first [ puts both record
		// groups in one records array.
		String groups = first.substring(0, first.length() - 2) + "," + second.substring(second.indexOf("[") + 1);
		mvc.perform(multipart("/services/fax/sender.do", groups, "doc.pdf", "%PDF-1.4".getBytes()))
			.andExpect(jsonPath("$.success").value(true));
		List<Map<String, Object>> rows = DB.queryForList("select * from sdk_fms_send where user_id = 'TFAX000001' order by dest_info");
		assertEquals(2, rows.size());
		assertEquals("kim^0311112222", rows.get(0).get("dest_info"));
		assertEquals("kim^0313334444", rows.get(1).get("dest_info"));
		assertTrue(String.valueOf(rows.get(0).get("attach_file")).matches("\\d{14}78\\.pdf"));
		assertEquals("20270101120000", rows.get(0).get("send_date"));
		// The stored document matches the upload byte for byte.
		assertEquals("%PDF-1.4", new String(faxDocument(rows.get(0).get("attach_file")), StandardCharsets.ISO_8859_1));
	}

	/** The e-mail arguments: the SMTP account AES.random-encoded in service.security. */
	static String emailArguments(String host, int port, String password, String toEmail) throws Exception {
		// The account travels encrypted in service.security. The returned text has no outer
		// braces, so callers can splice it into a larger object.
		String security = AES.random("{\"api_host\":\"" + host + "\",\"api_port\":" + port + ",\"api_user\":\"sender@localhost\",\"api_pswd\":\"" + password + "\"}", AES.SCOPE.encode);
		return "\"service\":{\"security\":\"" + security + "\"},\"emailSendInfo\":{\"toEmail\":\"" + toEmail
				+ "\",\"title\":\"Hello\",\"contents\":\"Body text\",\"cc\":\"\"}";
	}

	static String emailParam(String password, String toEmail) throws Exception {
		return "{" + emailArguments("127.0.0.1", 3465, password, toEmail) + "}";
	}

	@Test
	public void emailWithAttachmentReachesTheServer() throws Exception {
		mvc.perform(multipart("/services/email/sender.do", emailParam("secret", "att@localhost"), "견적서.txt", "attached".getBytes(StandardCharsets.UTF_8)))
			.andExpect(jsonPath("$.success").value(true));
		// Filtering by recipient keeps mail from other tests on the shared server out of the
		// count.
		MimeMessage[] mails = smtps.getReceivedMessagesForDomain("att@localhost");
		assertEquals(1, mails.length);
		assertEquals("Hello", mails[0].getSubject());
		Multipart parts = (Multipart) mails[0].getContent();
		assertEquals("attached", GreenMailUtil.getBody(parts.getBodyPart(1)));
		// The Korean file name arrives MIME-encoded, so decodeText restores it.
		assertEquals("견적서.txt", MimeUtility.decodeText(parts.getBodyPart(1).getFileName()));
	}

	@Test
	public void emailWithoutFilesIsSent() throws Exception {
		mvc.perform(multipart("/services/email/sender.do", emailParam("secret", "plain@localhost"), null, null))
			.andExpect(jsonPath("$.success").value(true));
		MimeMessage[] mails = smtps.getReceivedMessagesForDomain("plain@localhost");
		assertEquals(1, mails.length);
		assertEquals("Body text", GreenMailUtil.getBody(mails[0]));
	}

	@Test
	public void emailRefusedByTheServerFails() throws Exception {
		// The server refuses the wrong password, so the request answers failure.
		mvc.perform(multipart("/services/email/sender.do", emailParam("wrong", "refused@localhost"), null, null))
			.andExpect(jsonPath("$.success").value(false));
		// the server's certificate is for 127.0.0.1: under another host name it is not trusted
		mvc.perform(multipart("/services/email/sender.do", "{" + emailArguments("localhost", 3465, "secret", "refused@localhost") + "}", null, null))
			.andExpect(jsonPath("$.success").value(false));
		// Neither refused request delivers a message.
		assertEquals(0, smtps.getReceivedMessagesForDomain("refused@localhost").length);
	}

	@Test
	public void smtpClientSendsOverStartTlsAndSmtps() throws Exception {
		// Port 587 takes the client's path other than SMTPS, so this server speaks plain SMTP.
		GreenMail smtp = new GreenMail(new ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.setUser("client@localhost", "client@localhost", "pw");
		smtp.start();
		try {
			DataMap map = new DataMap();
			map.setParameter("smtphost", "127.0.0.1");
			map.setParameter("host_conn_port", "587");
			map.setParameter("smtpuser", "client@localhost");
			map.setParameter("smtppswd", "pw");
			map.setParameter("username", "client@localhost");
			map.setParameter("toEmail", "to@localhost");
			map.setParameter("title", "From client");
			map.setParameter("contents", "text");
			// A null file array sends the mail without attachments.
			new SMTPClient().emailSender(map, null);
			MimeMessage[] mails = smtp.getReceivedMessages();
			assertEquals(1, mails.length);
			assertEquals("From client", mails[0].getSubject());

			// any other port is SMTPS, trusting the server's own certificate; the file keeps its Korean name
			map.setParameter("host_conn_port", "3465");
			// Switching port and account sends this mail to the class's SMTPS server.
			map.setParameter("smtpuser", "sender@localhost");
			map.setParameter("smtppswd", "secret");
			ByteArrayOutputStream document = new ByteArrayOutputStream();
			document.write("%PDF-1.4".getBytes(StandardCharsets.ISO_8859_1));
			// 8 is the byte length of the document written above.
			new SMTPClient().emailSender(map, new CommonsMultipartFile[] {new CommonsMultipartFile(new JasperFileItem(document, "견적서.pdf", 8, "application/pdf"))});
			mails = smtps.getReceivedMessagesForDomain("to@localhost");
			assertEquals(1, mails.length);
			assertEquals("견적서.pdf", MimeUtility.decodeText(((Multipart) mails[0].getContent()).getBodyPart(1).getFileName()));
			// The certificate does not match localhost, so the send throws with the client's fixed
			// message.
			map.setParameter("smtphost", "localhost");
			try {
				new SMTPClient().emailSender(map, null);
				org.junit.Assert.fail("a certificate for another host name");
			} catch (Exception e) {
				assertEquals("SMTP서버의 Host주소 또는 Port를 점검해 주십시오.", e.getMessage());
			}
		} finally {
			smtp.stop();
		}
	}
}
