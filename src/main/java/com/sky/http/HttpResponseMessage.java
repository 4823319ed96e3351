/*
 * Renders the controller model as the response body, as a Spring view scoped to one request.
 * Before serializing, it fills in a default success flag and message and copies any SqlResultMap
 * summary to the top level. The model is turned into JSON with Gson, limited to @Expose fields,
 * and is wrapped as a JSONP call when a valid callback is given.
 */
package com.sky.http;

import com.google.gson.GsonBuilder;
import com.sky.data.SqlResultMap;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.view.AbstractView;

/**
 * JSON数据返回
 */
@Scope("request")
@Component("httpResponseMessage")
public class HttpResponseMessage extends AbstractView {	
		
	public static final String SUCCESS="success";
	public static final String MESSAGE="message";
	public static final String SUMMERY="summary";
	public static final String RECORDS="records";
	
	@Override
	protected void renderMergedOutputModel(Map<String, Object> model,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {				
		Object success = model.get(SUCCESS);
		// The defaults apply only when success is absent, so a model that sets success keeps its
		// own message.
		if(success==null){
			model.put(SUCCESS, true);
			model.put(MESSAGE,"");
		}		
		Object records = model.get(RECORDS);
		if(records!=null && records instanceof SqlResultMap){
			SqlResultMap map=(SqlResultMap)records;
			if(map.summary!=null)
				model.put(SUMMERY, map.summary);			
		}		
		String callback=request.getParameter("callback");		
		//JSON序列化
		String outvalue = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(model);		
		//callback格式数据，仅接受合法的函数名以防脚本注入
		if(callback!=null&&!callback.trim().isEmpty()&&callback.matches("[A-Za-z_$][\\w$.]*")){
			toWrite(response,callback+"("+outvalue+")","text/javascript");
		}else{//文本数据
			toWrite(response,outvalue,"text/html");
		}
	}	  	
	public void toWrite(HttpServletResponse response,String content,String context) throws Exception{
		response.setContentType(context);
		response.setCharacterEncoding("utf-8");
		response.setHeader("Cache-Control", "no-cache");
		// The length is counted in UTF-8 bytes to match the encoding set above, because non-ASCII
		// characters take several bytes.
		response.setContentLength(content.getBytes("utf-8").length);
		response.getWriter().print(content);
	}
}
