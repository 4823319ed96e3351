package net.prisavex.http.services;

import com.sky.http.HttpMessage;
import com.sky.utils.file.UploadItem;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 팩스 발송 대행 서비스
 */
@Controller
public class FaxHosting {
    
    
    @Autowired
    private FaxHostingService service;

    /**
     * 팩스 발송
     * 
     * @param http <code>HttpMessage</code> 객체입니다.
     * @param model <code>Map</code> 객체입니다.
     * @return <code>String</code> 객체입니다.
     * @throws Exception
     */
    @RequestMapping( value = "/services/fax/sender.do" )
    public String faxSender(HttpMessage http, Map<String,Object> model, UploadItem file) throws Exception {
        
        model.put( "records", service.faxSender( http.argument, file.getFiles() )  );
        return http.writer;
    }

}
