/*
 * Spring exception resolver that turns any handler exception into a response view carrying
 * success=false and a message. A ServiceException message is passed through to the client. Any
 * other exception is replaced by a fixed Korean notice to contact the system administrator.
 */
package net.prisavex.http.dispatch;

import com.sky.http.HttpResponseMessage;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.prisavex.core.exception.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

/**
 * HTTP 예외 대리자 Class
 *
 */
public final class DispatchExceptionDelegate implements HandlerExceptionResolver {
	final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * 예외 처리 (interface method)
	 */
	@Override
	public ModelAndView resolveException(final HttpServletRequest request, HttpServletResponse response, Object handler,
			final Exception ex) {
		// Returning null from the catch block tells Spring this resolver did not handle the
		// exception, so the next resolver in the chain is tried.
		try {
			// Writes the full stack trace to standard error before any response is built.
			ex.printStackTrace();

			// The anonymous view captures ex, so the message is chosen when the view renders, not
			// when the resolver returns.
			return new ModelAndView(new HttpResponseMessage() {
				@Override
				protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response)
						throws Exception {
					String message;
					if (ex instanceof ServiceException) {
						message = ex.getMessage();
					} else {
						message = "시스템 관리자에게 문의 하시기 바랍니다.";
					}

					model.put("success", false);
					model.put("message", message);

					// Hands the model, now holding the two entries, to HttpResponseMessage for the
					// actual writing.
					super.renderMergedOutputModel(model, request, response);
				}
			});

		} catch (Exception exception) {
			/*
			 * 심각한 시스템 오류 발생
			 */
			return null;
		}
	}
}
