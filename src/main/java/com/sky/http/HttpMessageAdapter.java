/*
 * Builds an HttpMessage for any handler parameter of that type, as a Spring argument resolver. It
 * records the client IP, then copies each key of the JSON in the "param" request parameter into
 * the argument map as a string, then passes the "token" parameter to HttpTokener with the same
 * map. The ReleaseParam and ReleaseToken annotations on the parameter skip the matching step. A
 * "writer" value of "excel" switches the output mode.
 */
package com.sky.http;

import com.sky.utils.IpUtil;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;
import net.prisavex.core.common.annotation.ReleaseParam;
import net.prisavex.core.common.annotation.ReleaseToken;
import net.prisavex.core.exception.ServiceException;
import net.prisavex.core.exception.reason.ExceptionReason;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * 传入参数适配器，url=?param={to:JSON}&token={to:AES}
 */
public class HttpMessageAdapter implements HandlerMethodArgumentResolver{

	@Override
	public boolean supportsParameter(MethodParameter parameter) {
		return parameter.getParameterType().equals(HttpMessage.class);
	}

	@Override
	public Object resolveArgument(MethodParameter parameter,
			ModelAndViewContainer mavContainer,
			NativeWebRequest webRequest,
			WebDataBinderFactory binderFactory) throws Exception,ServiceException
	{
		HttpMessage http=new HttpMessage();
		try{		
			//获取IP
			try {
				http.argument.remoteAddress=IpUtil.getRemoteIp((HttpServletRequest)webRequest.getNativeRequest());
			} catch (Exception e) {
				throw e;
			} 			
			//获取参数 如果不是免参数
			if(!parameter.hasParameterAnnotation(ReleaseParam.class)){
				String param=webRequest.getParameter("param");
				// A value of length 0 or 1 is rejected here, so "{" fails at this point while "{}"
				// passes and adds no keys.
				if(param==null||param.length()<=1){
					throw new ServiceException(ExceptionReason.InvalidParamId);
				}			
				//成功解析JSON
				JSONObject json=JSONObject.fromObject(param);
				Iterator<?> it=json.keySet().iterator();
				while(it.hasNext()){
					String key=(String)it.next();
					// Values are stored through toString, so the number 5 becomes "5" and a nested
					// object is kept as its JSON text.
					http.argument.put(key, json.get(key).toString());		
				}
			}
			//解析TOKEN 如果不是免TOKEN
			if(!parameter.hasParameterAnnotation(ReleaseToken.class)){			
				String token=webRequest.getParameter("token");
				// A token of ten characters or fewer is ignored without any error.
				if(token!=null && token.length()>10){
					HttpTokener.parser(token, http.argument);
				}
			}
			//定制输出结果
			String writer=webRequest.getParameter("writer");
			if(writer!=null && !writer.trim().isEmpty()){
				if("excel".equals(writer)){
					http.writer=HttpMessage.RESPONSE_EXCEL;
				}
			}											
			return http;								
		}catch(ServiceException ex){
			// A ServiceException is rethrown unchanged so that its reason, such as InvalidParamId,
			// reaches the caller.
			throw ex;		
		}catch(Exception e){
			// Any other failure, including malformed JSON in "param", is reported as
			// InvalidRequest.
			throw new ServiceException(ExceptionReason.InvalidRequest);
		}		
	}
}
