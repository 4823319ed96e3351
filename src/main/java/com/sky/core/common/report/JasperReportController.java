package com.sky.core.common.report;

import com.sky.http.HttpMessage;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.prisavex.http.dispatch.control.DefaultControlHandler;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/***************************************************************
 * Jasper report의 흐름
 * 1. return값으로 Jasper의 viewName인 jasperReportView를 return한다
 * 2. model값과 request, response값을 가지고 JasperReportView의 renderMergedOutputModel를 수행한다
 * 3. 생성된 Exporter를 이용하여 reporting을 수행한다.
 * */
@Controller
public class JasperReportController extends DefaultControlHandler {
	
	Logger logger = Logger.getLogger(getClass());

	@RequestMapping("/common/report/jasperReport.do")
	public String jasperReport(HttpMessage http,
			HttpServletRequest request, HttpServletResponse response, Map model) throws Exception {
		// HttpMessage, request, response, model의 값은 필요한 데이터를 가지고있다.
		model.put(JasperReportView.HTTP_MESSAGE, http);
		// Names the jasperReportView bean, which merges this model with the request's JSON "param"
		// and renders the report. The HttpMessage goes along because the view reads send_type and
		// send_value from it.
		return JasperReportView.VIEW_NAME;
	}
	
}
