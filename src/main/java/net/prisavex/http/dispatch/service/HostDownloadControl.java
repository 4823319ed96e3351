/*
 * Serves /service/download/check.do by asking HostDownloadService whether the request's download
 * token is still pending. It puts the boolean result under "records" in the model and returns the
 * view name held in http.writer.
 */
package net.prisavex.http.dispatch.service;

import com.sky.http.HttpMessage;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class HostDownloadControl {

    @Autowired
    private HostDownloadService service;

    /* 다운로드 토큰의 다운로드 완료 여부를 확인합니다. */
    @RequestMapping("/service/download/check.do")
    public String check(HttpMessage http, HttpServletResponse response, Map<String,Object> model) throws Exception {

        model.put("records",this.service.check(http.argument));

        return http.writer;
    }
}
