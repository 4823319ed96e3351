package net.prisavex.http.services;

import com.sky.http.HttpMessage;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 문자 발송 대행 서비스
 */
@Controller
public class SmsHosting {
    
    
    @Autowired
    private SmsHostingService service;

    /**
     * 문자 발송
     * 
     * @param http <code>HttpMessage</code> 객체입니다.
     * @param model <code>Map</code> 객체입니다.
     * @return <code>String</code> 객체입니다.
     * @throws Exception
     */
    @RequestMapping( value = "/services/sms/sender.do" )
    public String smsSender(HttpMessage http, Map<String,Object> model) throws Exception {
        
        model.put( "records", service.smsSender( http.argument )  );
        
        return http.writer;
    }
}
