package net.prisavex.core.common;

import com.sky.data.SqlResultMap;

import java.io.InputStream;
import java.util.Properties;

import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import net.prisavex.data.DataMap;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;
import org.springframework.mail.MailAuthenticationException;
import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

/**
 * @description : 메일보내기
 */
public class SMTPClient {

	private static final Logger LOGGER = Logger.getLogger(SMTPClient.class);

	private static final String MESSAGE_ENCODING = "utf-8";

	/****************************************************************
	* JavaMail API를 이용하는 메소드
	* 문자 인코딩 및 첨부파일 기능을 지원
	 * @param dataMap 
	 * @param commonsMultipartFile 
	 * @return
	 * @throws Exception
	 ***************************************************************/
	public SqlResultMap emailSender(DataMap dataMap, CommonsMultipartFile[] commonsMultipartFile) throws Exception {

		JavaMailSenderImpl smtp = new JavaMailSenderImpl();
		MimeMessage message = smtp.createMimeMessage();
		
		boolean isDebug = LOGGER.isDebugEnabled();

		String host = dataMap.getParamText("hostname");
		// The value is parsed through double so text like "587.0" is accepted. The fraction is
		// truncated, so "465.9" gives 465. Non-numeric text throws NumberFormatException.
		int port = (int)Double.parseDouble(dataMap.getParamText("host_conn_port"));
		String user = dataMap.getParamText("username");
		String email = dataMap.getParamText("toEmail");
		String title = dataMap.getParamText("title");
		String contents = dataMap.getParamText("contents");
		String cc = dataMap.getParamText("cc"); //참조

		
		/**
		 * 발신자의 SMTP 서버의 인증(Authentication)이 필요할 경우 JavaMmailSender 인스턴스를 구한 후
		 * java.util.Properties 인스턴스를 생성하여 아래의 기본 항목의 설정이 필수 이다.
		 * Properties prop = new Properties();
		 * prop.setProperty("mail.smtp.auth", "true");
		 */
		Properties props = new Properties();
		props.put("mail.smtp.auth", "true");
		props.put("mail.debug", String.valueOf(isDebug));
		
		
		/**
		 * OpenSSL 사용하는 상황일 경우
		 * 상황 1. 네이버와 같은 587 port를 사용하는 SMTP서버의 경우
		 * -SMTP 프로토콜을 일반 소켓할당하여 연결
		 * -STARTTLS를 이용하여 SSL 프로토콜로 전환
		 * prop.put("mail.smtp.starttls.enable","true");
		 * 
		 * 상황 2. 구글과 같은 465 port를 사용하는 SMTP서버의 경우
		 * -SMTP 서버 접속과 동시에 SSL 연결을 시작
		 * prop.put("mail.smtp.ssl.enable", "true");
		 * prop.put("mail.smtp.ssl.trust", "smtp.gmail.com");
		 */
		if(port == 587) {
			// Only port 587 upgrades a plain connection with STARTTLS. Every other port, such as
			// 465 or 25, starts SSL on connect.
			props.put("mail.smtp.starttls.enable", "true");
		} else {
			props.put("mail.smtp.ssl.enable", "true");
		}
		props.put("mail.smtp.ssl.checkserveridentity", "true");	// 서버 인증서는 JVM 의 trust store 와 호스트명으로 확인한다.
		
		smtp.setJavaMailProperties(props);
		smtp.setProtocol("smtp");
		
		// The server contacted comes from smtphost, smtpuser and smtppswd. hostname is only
		// logged, and username becomes the From address.
		smtp.setHost(dataMap.getParamText("smtphost"));
		smtp.setPort(port);
		smtp.setUsername(dataMap.getParamText("smtpuser"));
		smtp.setPassword(dataMap.getParamText("smtppswd"));
		smtp.setDefaultEncoding(MESSAGE_ENCODING);

		boolean isMultiPart = false; //첨부파일 유무에 따른 2가지 메시지 생성방법중 하나를 선택
		if(commonsMultipartFile != null && commonsMultipartFile.length > 0) {
			isMultiPart = true; //첨부파일이 있을때만 multipart를 적용한다.
		}
		// Multipart mode must be fixed when the helper is built, because addAttachment throws on a
		// non-multipart helper.
		MimeMessageHelper messageHelper = new MimeMessageHelper(message, isMultiPart, MESSAGE_ENCODING);

		//첨부파일을 메시지에 추가한다.
		if(isMultiPart) {
			for(CommonsMultipartFile cmf : commonsMultipartFile) {
				FileItem fileItem = cmf.getFileItem();
				// 파일의 이름을 가져온다
				String fileName = fileItem.getName(); 
				// 파일의 inputstream 을 가져온다
				InputStream fileStream = fileItem.getInputStream();
				// messageHelper 는 Spring Framework 의 MailSender 에서 제공되는 클래스
				messageHelper.addAttachment(fileName, new ByteArrayDataSource(fileStream, cmf.getContentType()));
				fileStream.close();
			}
		}

		messageHelper.setFrom(user);                 //발신자가 누구인지 셋팅
		messageHelper.setTo(email.split(",")); 		  //수신자
		if(!"".equals(title) ) {                        //제목셋팅
			messageHelper.setSubject(title);     
		} else {
			// An empty title is sent as a single space instead of an empty subject.
			messageHelper.setSubject(" ");
		}     	

		//참조 셋팅
		if(cc != null && !"".equals(cc) ) {
			messageHelper.setCc(cc.split(","));       
		}          	

		boolean isHtml = false; //html 메일 여부
		if(contents != null && !"".equals(contents) ) {       
			messageHelper.setText(contents, isHtml);         
		} else {
			messageHelper.setText(" ", isHtml);
		}

		if(isDebug) LOGGER.debug("host:"+host+", port:"+port+", user:"+user+", 보내는사람:"+user+", 받는사람:"+email);
		if(isDebug) LOGGER.debug("이메일 전송중 ...");

		// Only authentication and send failures are turned into these messages. Other
		// MailException types propagate as thrown.
		try {
			//실제 메일전송
			smtp.send(message);

			if(isDebug) LOGGER.debug("이메일 전송완료");
		} catch(MailAuthenticationException mae) {
			throw new Exception("SMTP서버의 ID 또는 PW를 점검해 주십시오.");
		} catch(MailSendException mse) {
			throw new Exception("SMTP서버의 Host주소 또는 Port를 점검해 주십시오.");
		}

		// This always returns null, so callers detect success only by the absence of an exception.
		return null;
	}
}
