package net.prisavex.http.services;

import com.sky.http.HttpMessage;
import com.sky.utils.file.UploadItem;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 이메일 발송 대행 서비스
 */
@Controller
public class EmailHosting {
    
    
    @Autowired
    private EmailHostingService service;

    /**
     * 이메일 발송
     * 
     * @param http <code>HttpMessage</code> 객체입니다.
     * @param model <code>Map</code> 객체입니다.
     * @return <code>String</code> 객체입니다.
     * @throws Exception
     */
    @RequestMapping( value = "/services/email/sender.do" )
    public String emailSender(HttpMessage http, Map<String,Object> model, UploadItem file) throws Exception {
        model.put( "records", service.emailSender( http.argument, file.getFiles() )  );
        return http.writer;
    }
}
