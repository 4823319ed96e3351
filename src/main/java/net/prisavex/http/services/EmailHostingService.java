/*
 * Sends one SMTP message per call. The host, port and credentials come from the "security" field
 * of the JSON "service" parameter: that field is passed through AES.random in decode scope, and
 * the result is parsed as JSON. Recipients, subject, body and cc come from the JSON
 * "emailSendInfo" parameter. Each call builds and configures a new JavaMailSenderImpl, adds any
 * uploaded files as attachments, and rethrows authentication or send failures as plain Exceptions
 * with Korean messages.
 */
package net.prisavex.http.services;

import com.google.gson.Gson;
import com.sky.data.SqlResultMap;
import com.sky.http.HttpRequestArgument;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import net.prisavex.core.thirdparty.encrypt.AES;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;
import org.springframework.mail.MailAuthenticationException;
import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

/**
 * 이메일 발송 대행 서비스
 */
@Service
public class EmailHostingService {
    
    private static final Logger LOGGER = Logger.getLogger(EmailHostingService.class);
    
    private static final String MESSAGE_ENCODING = "utf-8";

    /**
     * Both parameters must hold valid JSON, and emailSendInfo must contain toEmail. A null or
     * empty file array sends a plain single-part message. The method always returns null.
     */
    public SqlResultMap emailSender( HttpRequestArgument arg, CommonsMultipartFile[] commonsMultipartFile ) throws Exception {
        JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
        MimeMessage  message = mailSender.createMimeMessage();
        boolean isDebug = LOGGER.isDebugEnabled();
        
        Map<String,Object> serviceInfo = new Gson().fromJson( arg.getParamText( "service" ), Map.class );
        String security = (String) serviceInfo.get( "security" );
        
        String decodeAddressParam = AES.random( security, AES.SCOPE.decode );
        String emailSendInfoParam = arg.getParamText( "emailSendInfo" );
        
        Map<String,Object> mailInfo = new Gson().fromJson( decodeAddressParam, Map.class );
        Map<String,Object> emailSendInfo = new Gson().fromJson( emailSendInfoParam, Map.class );
        
        if(isDebug) {
            LOGGER.debug( "address(decode): host=" + mailInfo.get("api_host") + ", user=" + mailInfo.get("api_user") );
            LOGGER.debug( "emailSendInfo:" + emailSendInfo.toString() );
        }
        
        String  email_host = mailInfo.get("api_host").toString();
        // Gson parses untyped JSON numbers as Double, so a port of 465 arrives as 465.0; parsing
        // its text as a double and casting gives 465. A port given as the string "465" gives the
        // same result.
        int     email_port = ((int) Double.parseDouble( mailInfo.get("api_port").toString() ));
        String  email_user = (String) mailInfo.get("api_user");
        String  email_pswd = (String) mailInfo.get("api_pswd");
        Properties props = new Properties();
        
        props.put( "mail.smtp.auth", "true" );
        props.put( "mail.debug", isDebug + "" );
        // Port 587 upgrades a plain connection with STARTTLS. Every other port, for example 465,
        // uses SSL from the start of the connection.
        if( email_port == 587 )
            props.put( "mail.smtp.starttls.enable", "true" );
        else
            props.put( "mail.smtp.ssl.enable", "true" );
        props.put( "mail.smtp.ssl.checkserveridentity", "true" );	// 서버 인증서는 JVM 의 trust store 와 호스트명으로 확인한다.
        
        mailSender.setJavaMailProperties( props );
        mailSender.setProtocol( "smtp" );
        mailSender.setHost( email_host );
        mailSender.setPort( email_port );
        mailSender.setUsername( email_user );
        mailSender.setPassword( email_pswd );
        mailSender.setDefaultEncoding( MESSAGE_ENCODING );
        
        boolean isMultiPart = false;
        
        if( commonsMultipartFile != null && commonsMultipartFile.length > 0 ) {
            isMultiPart = true;
        }
        
        // The multipart flag must be decided before the helper is built, because a helper that is
        // not multipart does not accept attachments.
        MimeMessageHelper messageHelper = new MimeMessageHelper( message, isMultiPart, MESSAGE_ENCODING );
        if( isMultiPart )
            for( CommonsMultipartFile cmf : commonsMultipartFile ) {

                FileItem fileItem    = cmf.getFileItem();
                String fileName      = fileItem.getName();
                InputStream fileStream =  fileItem.getInputStream();

                // ByteArrayDataSource reads the whole upload into memory, so the stream can be
                // closed right afterwards. The attachment name is the file name that FileItem
                // reports.
                messageHelper.addAttachment( fileName, new ByteArrayDataSource(fileStream, cmf.getContentType()) );
                fileStream.close();
            }
        
        String toEmail = (String) emailSendInfo.get( "toEmail" );
        String title = (String) emailSendInfo.get( "title" );
        String contents = (String) emailSendInfo.get( "contents" );
        String cc = (String) emailSendInfo.get( "cc" );
        
        messageHelper.setFrom(email_user);
        messageHelper.setTo( toEmail.split(",") );
        
        // A toEmail of exactly "errorTest" throws a RuntimeException after the message is built
        // and before any connection is made.
        if(toEmail.equals("errorTest")) throw new RuntimeException("errorTest");
        
        // A missing or empty subject or body is replaced with a single space. The body is always
        // plain text, because isHtml stays false.
        if( title != null && ! "".equals(title) ) messageHelper.setSubject( title );
        else messageHelper.setSubject( " " );
        
        if( cc != null && ! "".equals(cc) ) messageHelper.setCc( cc.split(",") );
        
        boolean isHtml = false;
        if( contents != null && !"".equals( contents ) ) messageHelper.setText( contents, isHtml );
        else messageHelper.setText( " ", isHtml );
        
        if(isDebug) {
            LOGGER.debug( "host:" + email_host + ", "
                + "port:" + email_port + ", "
                + "user:" + email_user + ", "
                + "pswd:****, "
                + "보내는사람:" + email_user + ", "
                + "받는사람:" + toEmail);
            LOGGER.debug( "이메일 전송중 ..." );
        }
        
        try {
            
            mailSender.send(message);
            
            if(isDebug) LOGGER.debug( "이메일 전송완료" );
            
        } catch (MailAuthenticationException exception) {    
            // Both catches replace the Spring exception with a plain Exception that carries a
            // message for the user and not the original cause. Other MailException types propagate
            // unchanged.
            throw new Exception("SMTP서버의 ID 또는 PW를 점검해 주십시오.");
        } catch( MailSendException exception ) {
            throw new Exception("SMTP서버의 Host주소 또는 Port를 점검해 주십시오.");
        }
        
        return null;
    }
}
