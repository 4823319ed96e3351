/*
 * Maps /service/download/excel.do to the view name held in HttpMessage.RESPONSE_EXCEL without
 * reading its arguments, so the response body is produced wherever that view name is resolved.
 */
package net.prisavex.http.hostings;

import com.sky.http.HttpMessage;

import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class ExcelDownloadControl {
    @RequestMapping(value="/service/download/excel.do")
    public String exportExcel( HttpMessage http, HttpServletResponse response, Model model ) throws Exception {
        return HttpMessage.RESPONSE_EXCEL;
    }
}
