package net.prisavex.http.dispatch;

import com.sky.core.db.pooling.ConnectionPoolManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.prisavex.core.common.annotation.ReleaseParam;
import net.prisavex.core.common.annotation.ReleaseToken;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
/**
 * Tomcat 상태를 확인 하기 위해 사용되는 Class
 * 
 */
public class Tomcat {

	/**
	 * Tomcat Server 상태 실시간 체크 method.<br>
	 * 정상 일경우 {success:true} 고정 값 Return
	 *
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	@RequestMapping("/tomcat/status.do")
	public void tomcatStatus(@ReleaseToken @ReleaseParam HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			String contentType = "text/html";
			String content = "{success:true}";
			response.setContentType(contentType);
			response.setCharacterEncoding("utf-8");
			response.setHeader("Cache-Control", "no-cache");
			response.setContentLength(content.getBytes("utf-8").length);
			response.getWriter().print(content);
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Java Connection Pools Monit (Admin).<br>
	 * 콘솔 창에 DB 사용 Pool 현황을 출력해 준다.
	 */
	@RequestMapping("/tomcat/dbconn.do")
	public void tomcatDbconn(@ReleaseToken @ReleaseParam HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			ConnectionPoolManager pool = ConnectionPoolManager.getInstance();
			pool.consoleWritePools();
		} catch (Exception ex) {
			throw ex;
		}
	}
}
