/*
 * Renders a Jasper report as the Spring view named by VIEW_NAME, then either streams it to the
 * client or sends it by fax or email. renderMergedOutputModel drives the flow: mergeParam builds
 * one parameter map from the request's JSON "param" and the model, getInstanceExporter fills the
 * compiled .jasper template and picks an exporter and content type, setDownload adds the file
 * headers, and one of exportReport, sendFax or sendEmail writes the output. The view is
 * request-scoped, but the isMakeTempDir flag is static and so is shared by every instance.
 */
package com.sky.core.common.report;

import com.google.gson.Gson;
import com.sky.core.common.configuration.Configure;
import com.sky.http.HttpMessage;
import com.sky.http.HttpResponseMessage;
import com.sky.utils.file.FileUtils;
import com.sky.utils.file.IOUtils;
import com.sky.utils.report.JasperFileItem;
import com.sky.utils.report.JasperReportUtil;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXhtmlExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.prisavex.http.dispatch.service.HostDownloadService;
import net.prisavex.http.services.EmailHostingService;
import net.prisavex.http.services.FaxHostingService;

import org.apache.commons.fileupload.FileItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.multipart.commons.CommonsMultipartFile;
import org.springframework.web.servlet.view.AbstractView;

/**
 * Extends the {@link org.springframework.web.servlet.view.AbstractView} implementation
 */ 
@Scope("request")
@Component("jasperReportView")
public class JasperReportView extends AbstractView {
														 	
	/**
	 * Uses slf4j, while the controller uses log4j directly.
	 */
	private final Logger logger = LoggerFactory.getLogger(JasperReportView.class);
	/**
	 * Receives setDownloadToken calls with the request's "downloadToken" value before and after
	 * each report.
	 */
	@Autowired
	HostDownloadService downloadService;

	/** The name of this view. */
	public static final String VIEW_NAME = "jasperReportView";

	/** The key to use for specifying the title of the invoice. */
	public static final String TITLE = "title";

	/** The key to use for specifying the invoice object. */
	public static final String INVOICE = "invoice";

	/** The key to use for specifying the collection of products. */
	public static final String PRODUCT = "dataSource";
	
	/** 직인 image url. */
	public static final String STAMP_URL = "stamp_url";
	
	/** 보고서에 들어갈 data1,1, param1, param2,3등... */
	public static final String DATA = "data";
	
	/** 보고서 jasper를 참조할 file 명 */
	public static final String JASPER = "jasper";
	
	/** subreport를 지원 하기 위한 subreport가 위치한 디렉토리명.  */
	public static final String SUBREPORT_DIR = "subreportDir";
	
	/** filename setting 명 */
	public static final String FILENAME = "fileName";
	
	/** httpMessage parameter */
	public static final String HTTP_MESSAGE = "httpMessage";
	
	/**
	 * Holds one empty map, so a report with no "dataSource" list still fills exactly one detail
	 * row and prints from its parameters alone.
	 */
	public static final List oneRowTempList = Arrays.asList(new HashMap[] {new HashMap()});
	
	/**
	 * Resolves the .jasper template path built by JasperReportUtil.reportPath into a readable
	 * Resource.
	 */
	@Autowired
	private ResourceLoader resourceloader;
	
	/**
	 * Supplies the report path, image servlet URL, file-name expression, date format and temp
	 * directory used below.
	 */
	@Autowired
	Configure configure;
	
	/**
	 * Sends the exported report as a fax attachment when send_type is "fax".
	 */
	@Autowired
	FaxHostingService faxHostingService;
	
	/**
	 * Sends the exported report as an email attachment when send_type is "email".
	 */
	@Autowired
	EmailHostingService emailHostingService;
	
	/**
	 * Static, so creating the temp report directory is tried only on the first download for this
	 * loaded class, across all requests.
	 */
	private static boolean isMakeTempDir = false;

	protected void renderMergedOutputModel(Map<String,Object> model,
			HttpServletRequest request, HttpServletResponse response) {
		
		//client에서 오는 데이터 와 view로 올라오는 데이터를 merge 및 리포팅.
		Map<String, Object> jasperParam = mergeParam(request, model);
		// Passes false before any work, and the finally block passes true, so the true call
		// happens whether generation succeeds or throws.
		downloadService.setDownloadToken(false, jasperParam.get("downloadToken"));
		try {//리포팅 생성 부분.
			// DATA may still be the JSON string from the client if mergeParam could not turn it
			// into a Map; the cast assumes it is a Map.
			Map<String, Object> data = (Map)jasperParam.get(DATA);
			HttpMessage httpMessage = (HttpMessage)jasperParam.get(HTTP_MESSAGE);
			String format = jasperParam.get("format").toString();
			String fileName = jasperParam.get(FILENAME).toString();
			String jasperReportFile = jasperParam.get(JASPER).toString();
			// Any value other than Boolean TRUE, including a missing key or the string "true",
			// counts as no download.
			Boolean download = Boolean.TRUE.equals(jasperParam.get("download"));
			String sendType = httpMessage.argument.getParamText("send_type");
			String sendValue = httpMessage.argument.getParamText("send_value");
			if(logger.isDebugEnabled()) logger.debug("jasper param:"+jasperParam.toString());
			// Runs before setDownload because it sets the response content type, and the mail
			// senders later read that type back from the response.
			JRExporter exporter = getInstanceExporter(format, request, response, jasperReportFile, data);
			//파일 저장파일명 setting
			setDownload(response, fileName, format, download);
			// Only an empty send_type streams to the client; "fax" or "email" deliver the file and
			// render a result message; any other value writes no body.
			if("".equals(sendType)){
				exportReport(exporter, request, response, download);
			}else if("fax".equals(sendType)){
				sendFax(exporter, httpMessage, request, response, fileName, format, sendValue);
			}else if("email".equals(sendType)){
				sendEmail(exporter, httpMessage, request, response, fileName, format);
			}
			if(logger.isDebugEnabled()) logger.debug("보고서 생성 성공");
		} catch (Exception e) {
			logger.error("보고서 생성중 에러:", e);
			// Wrapped so the unchecked exception leaves renderMergedOutputModel, which declares no
			// checked exceptions.
			throw new RuntimeException(e);
		} finally {
			downloadService.setDownloadToken(true, jasperParam.get("downloadToken"));
		}
		
	}
	
	

	/**
	 * Starts from the client's "jasperParam" map, then copies every model entry over it, so model
	 * values win on duplicate keys.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map<String, Object> mergeParam(HttpServletRequest request, Map<String,Object> map){
		Gson gson = new Gson();
		// Parses the request parameter "param" as JSON; Gson turns objects into maps and JSON
		// numbers into doubles.
		Map<String, Object> param =  (Map<String, Object>)gson.fromJson(request.getParameter("param"), Map.class);
		Map<String, Object> jasperParam =  null;
		if(param.get("jasperParam") != null){
			jasperParam = (Map<String, Object>)param.get("jasperParam");
		}else{
			jasperParam = new HashMap();
		}
		for(Iterator iterator = map.keySet().iterator(); iterator.hasNext();){
			String key = iterator.next().toString();
			jasperParam.put(key, map.get(key));
		}
		//data의 값이 string 형태일 경우 map으로 복구
		if(!(jasperParam.get(DATA) instanceof Map) && jasperParam.get(DATA) instanceof String){
			// Example: a DATA value of the text {"a":1} becomes a Map holding "a" with the double
			// value 1.0.
			jasperParam.put(DATA, gson.fromJson(jasperParam.get(DATA).toString(), Map.class));
		}
		// Taken from the top level of "param", not from "jasperParam", and it replaces any
		// downloadToken key that came before.
		jasperParam.put("downloadToken", param.get("downloadToken"));
		return jasperParam;
	}
	
	private JRExporter getInstanceExporter(String format, HttpServletRequest request, HttpServletResponse response, String jasperReportFile, Map data) throws Exception {
		JRExporter exporter = null;
		//직인
		try{
			// A stamp URL in the data is swapped for the loaded image, so the template gets a
			// BufferedImage under the same key.
			Object urlTemp = data.get(STAMP_URL);
			if(urlTemp != null){
				String stampUrl = data.get(STAMP_URL).toString();
				URL url = new URL(stampUrl);
				// The host is resolved first, so the address checks below use the address the name
				// resolves to at that moment.
				InetAddress address = InetAddress.getByName(url.getHost());
				//내부망(localhost, 사설망)이나 http(s)가 아닌 주소의 직인은 읽지 않는다.
				if(!url.getProtocol().matches("https?") || address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isAnyLocalAddress())
					throw new IIOException("내부 주소의 직인 이미지는 읽지 않습니다:" + stampUrl);
				BufferedImage image =ImageIO.read(url);
				data.put(STAMP_URL, image);
			}
		}catch(IIOException | UnknownHostException e){
			logger.warn("직인 이미지가 URL상에 존재하지 않습니다:"+e.toString());
			data.put(STAMP_URL, null);
		}
		
		// Example: a jasper name "sales" loads reportPath(configure, "sales") + ".jasper".
		Resource resource = resourceloader.getResource(JasperReportUtil.reportPath(configure, jasperReportFile) +".jasper");
		List dataSource = (List)data.get(PRODUCT);
		if(dataSource == null){
			dataSource = oneRowTempList;
		}
		try (
				InputStream jasperReport = resource.getInputStream();){
				// Each element of the list feeds one detail row, and the data map itself is passed
				// to fillReport as the report parameters.
				JRDataSource jRdataSource = new JRBeanCollectionDataSource(dataSource);
				String mimeType = null;
				// The report is filled once here, before the format is checked, so every format
				// exports the same JasperPrint.
				JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, data, jRdataSource);
				if("pdf".equals(format)){
					exporter = new JRPdfExporter();
					mimeType = "application/pdf";
				}else if("html".equals(format)){
					exporter = new JRXhtmlExporter();
					mimeType = "text/html";
					// Images are not written to disk but served through the configured image
					// servlet URL, with the image name added after "?image=".
					exporter.setParameter(JRHtmlExporterParameter.IS_OUTPUT_IMAGES_TO_DIR, Boolean.FALSE);
		  			exporter.setParameter(JRHtmlExporterParameter.IMAGES_URI,configure.JASPER_IMAGESERVLET_URL+"?image=");
					exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);
					// Stores the filled print in the session under the attribute name that
					// Jasper's image servlet reads, so it can serve the images the HTML refers to.
					request.getSession().setAttribute("net.sf.jasperreports.j2ee.jasper_print", jasperPrint);
				}else if("xls".equals(format)){
					exporter = new JRXlsExporter();
					mimeType = "application/vnd.ms-excel";
				}else if("csv".equals(format)){
					mimeType = "text/csv";
					exporter = new JRCsvExporter();
				}else if("docx".equals(format)){
					exporter = new JRDocxExporter();
					mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
				}
				response.setContentType(mimeType);
				exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
				exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, "UTF-8");
			}catch(Exception e){
				// Errors while loading or filling are rethrown unchecked, so
				// renderMergedOutputModel logs them and still resets the download token.
				throw new RuntimeException(e);
			}
		return exporter;
	}
	private void setDownload(HttpServletResponse response, String fileName, String format, Boolean download) throws Exception{
		response.addHeader("Content-Transfer-Encoding", "binary");
		response.setCharacterEncoding("utf-8");
		// download comes from an autoboxed boolean, which is always the cached Boolean.TRUE or
		// FALSE, so the identity test matches equals here.
		if(Boolean.TRUE == download){
			String date = new SimpleDateFormat(configure.JASPER_FILE_DATE_FORMAT).format(new Date());
			// Example: with the expression "$file_$date" and fileName "sales", the name becomes
			// "sales_" followed by the formatted current date.
			fileName = configure.JASPER_FILE_EXPRESSION.replace("$file", fileName).replace("$date", date);
			// Reinterprets the UTF-8 bytes as ISO-8859-1 characters, so a non-ASCII name reaches
			// the header byte for byte.
			fileName = new String(fileName.getBytes("utf-8"), "8859_1");
			response.addHeader("Content-Disposition", "attachment; filename="+fileName+"."+format);
		}
	}
	private void exportReport(JRExporter exporter, HttpServletRequest request, HttpServletResponse response, boolean download){
		if(!download){
			try{
				// Writes straight to the response, so the length is unknown and no Content-Length
				// is set.
				exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, response.getOutputStream());
				exporter.exportReport();
			}catch(IOException e){
				// A failed write is taken as the client having gone away and is only logged; the
				// request still completes normally.
				logger.warn("client와의 연결 종료되어 파일은 전송되지 않음... :"+e.toString());
			}catch(JRException e){
				logger.error("레포트 생성중 에러... :"+e.toString());
				throw new RuntimeException(e);
			}
		}else{
			long time = System.nanoTime();
			// System.nanoTime keeps names distinct between requests; the .pdf suffix is used
			// whatever the format is.
			String tempFile = "jasperPdfTemp_"+time+".pdf";
			File outputFile = null;
			ServletOutputStream out = null;
			BufferedInputStream bis = null;
			try{
				if(!isMakeTempDir){
					isMakeTempDir = true;
					FileUtils.makeDirectory(configure.UPLOAD_TEMP_DIR + "/report");
				}
				outputFile = new File(configure.UPLOAD_TEMP_DIR + "/report",tempFile);
				exporter.setParameter(JRExporterParameter.OUTPUT_FILE, outputFile);
				exporter.exportReport();
				// Exporting to a file first lets the exact byte count be sent as Content-Length
				// before the body.
				response.setContentLength((int)outputFile.length());
				out = response.getOutputStream();
				bis = new BufferedInputStream(new FileInputStream(outputFile));
				FileCopyUtils.copy(bis, out);
				if(logger.isDebugEnabled()) logger.debug("보고서 byte length : "+outputFile.length());
			}catch(IOException e){
				logger.warn("client와의 연결 종료되어 파일은 전송되지 않음... : "+e.toString());
			}catch(Exception e){
				logger.error("레포트 생성중 에러... : "+e.toString());
				throw new RuntimeException(e);
			}finally{
				if(outputFile != null){
					// Runs on success and on failure, so temp files do not build up in the report
					// directory.
					outputFile.delete();
				}
			}
		}
	}
	private void sendFax(JRExporter exporter, HttpMessage httpMessage, HttpServletRequest request, HttpServletResponse response, 
							String fileName, String format, String sendValue) throws Exception {
		// Builds the attachment name the same way setDownload does, but keeps it as plain UTF-8
		// and adds the format extension.
		String date = new SimpleDateFormat(configure.JASPER_FILE_DATE_FORMAT).format(new Date());
		fileName = configure.JASPER_FILE_EXPRESSION.replace("$file", fileName).replace("$date", date);
		fileName = fileName+"."+format;
		ByteArrayOutputStream baos = null;
		ByteArrayInputStream bais = null;
		Map responseMap = null;
		try {
			baos = new ByteArrayOutputStream();
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, baos);
			// Exports fully into memory, so the whole report is held in the byte array before it
			// is faxed.
			exporter.exportReport();
			bais = new ByteArrayInputStream(baos.toByteArray());
			responseMap = new HashMap();
			responseMap.put(FILENAME, fileName);
			// A fresh ByteArrayInputStream reports its whole buffer as available, so this is the
			// report size in bytes.
			responseMap.put("fileLength", bais.available());
			// The content type is the one getInstanceExporter set on the response for this format.
			FileItem fileItem =  new JasperFileItem(baos, fileName, bais.available(), response.getContentType());
			CommonsMultipartFile cmf = new CommonsMultipartFile(fileItem);
			faxHostingService.faxSender(httpMessage.argument, new CommonsMultipartFile[]{cmf});
			// The response body is a rendered map with the file name and length, not the report
			// itself.
			new HttpResponseMessage().render(responseMap, request, response);
		} catch (Exception e) {
			logger.error("Jasper fax전송 실패 : " + e.getMessage());
			responseMap = new HashMap();
			// On failure the client receives success false and the exception message instead of an
			// error status.
			responseMap.put("success", false);
			responseMap.put("message", e.getMessage());
			new HttpResponseMessage().render(responseMap, request, response);
		} finally {
			IOUtils.closeQuietly(baos);
			IOUtils.closeQuietly(bais);
		}
	}
	/**
	 * Works like sendFax, but hands the file to the email service, which reads the message's
	 * recipients from httpMessage.argument.
	 */
	private void sendEmail(JRExporter exporter, HttpMessage httpMessage, HttpServletRequest request, HttpServletResponse response, 
			String fileName, String format) throws Exception {
		String date = new SimpleDateFormat(configure.JASPER_FILE_DATE_FORMAT).format(new Date());
		fileName = configure.JASPER_FILE_EXPRESSION.replace("$file", fileName).replace("$date", date);
		fileName = fileName+"."+format;
		ByteArrayOutputStream baos = null;
		ByteArrayInputStream bais = null;
		Map responseMap = null;
		try {
			baos = new ByteArrayOutputStream();
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, baos);
			exporter.exportReport();
			bais = new ByteArrayInputStream(baos.toByteArray());
			responseMap = new HashMap();
			responseMap.put(FILENAME, fileName);
			responseMap.put("fileLength", bais.available());
			
			FileItem fileItem =  new JasperFileItem(baos, fileName, bais.available(), response.getContentType());
			CommonsMultipartFile cmf = new CommonsMultipartFile(fileItem);
			// An exception thrown here skips the success render and the debug log; the catch block
			// renders success false instead.
			emailHostingService.emailSender(httpMessage.argument, new CommonsMultipartFile[]{cmf});
			new HttpResponseMessage().render(responseMap, request, response);
			if(logger.isDebugEnabled()) logger.debug("Jasper email전송 완료 : " + fileName);
		} catch (Exception e) {
			logger.error("Jasper email전송 실패 : " + e.getMessage());
			responseMap = new HashMap();
			responseMap.put("success", false);
			responseMap.put("message", e.getMessage());
			new HttpResponseMessage().render(responseMap, request, response);
		} finally {
			IOUtils.closeQuietly(baos);
			IOUtils.closeQuietly(bais);
		}
	}
	
}
