package com.sky.utils.report;

import com.sky.core.common.configuration.Configure;
import com.sky.utils.file.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.export.JRPdfExporter;

import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.StringUtils;

/**
 * 제스퍼리포트 유틸<br/>
 */
public class JasperReportUtil {

	private static final Logger LOGGER = Logger.getLogger(JasperReportUtil.class);
	
	/**
	 * Jrxml을 기반으로 파일형태로 pdf 생성<br/>
	 * 
	 * @param resourceLoader resourceloader
	 * @param configure 환경 변수
	 * @param pdfDir 파일 생성 디렉토리(null일 경우 기본 업로드 디렉토리)
	 * @param jasperMainParam jrxml파일명과 데이터를 가지고 있는 MAP
	 * @return 생성된 pdf 파일
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static File createPDFFile(ResourceLoader resourceLoader, Configure configure, String pdfDir, Map jasperMainParam) throws Exception {
		JRExporter exporter = createJasperExporterCommon(resourceLoader, configure, jasperMainParam);
		
		String fileName = jasperMainParam.get("fileName").toString();
		String date = new SimpleDateFormat(configure.JASPER_FILE_DATE_FORMAT).format(new Date());
		// "$file" is replaced before "$date", so a fileName containing "$date" also gets the date.
		// With an expression of "$file_$date" and a fileName of "invoice", the output is
		// "invoice_" followed by the formatted current time.
		String outputName = configure.JASPER_FILE_EXPRESSION.replace("$file", fileName);
		outputName = outputName.replace("$date", date);
		
		// A null pdfDir falls back to UPLOAD_TEMP_DIR.
		pdfDir = pdfDir == null ? configure.UPLOAD_TEMP_DIR : pdfDir;
		
		try {
			//PDF 생성
			FileUtils.makeDirectory(pdfDir);
			File outputFile = new File(pdfDir, outputName + ".pdf");
			exporter.setParameter(JRExporterParameter.OUTPUT_FILE, outputFile);
			exporter.exportReport();
			if(LOGGER.isDebugEnabled()) {
				LOGGER.debug("파일 이름 : " + outputFile.getName());
				LOGGER.debug("파일 길이 : " + outputFile.length());
		    }
			
			return outputFile;
		}
		catch(Exception e) {
			LOGGER.error("레포트 export중 에러 - " + e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Jrxml을 기반으로 스트림형태로 pdf 생성<br/>
	 * 
	 * @param resourceLoader resourceLoader
	 * @param configure configure 환경 변수
	 * @param jasperMainParam jrxml파일명과 데이터를 가지고 있는 MAP
	 * @return 생성된 pdf 스트림
	 * @throws Exception
	 */
	public static InputStream createPDFStream(ResourceLoader resourceLoader, Configure configure, Map jasperMainParam) throws Exception {
		JRExporter exporter = createJasperExporterCommon(resourceLoader, configure, jasperMainParam);
		
		//PDF 생성
		ByteArrayInputStream bais = null;
		// The whole PDF is held in memory. The returned stream copies the bytes, so closing baos
		// does not affect it.
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();) {
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, baos);
			exporter.exportReport();
			bais = new ByteArrayInputStream(baos.toByteArray());
		}
		catch(Exception e) {
			LOGGER.error("레포트 export중 에러 - " + e.getMessage());
			throw e;
		}
		
		return bais;
	}
	
	/**
	 * JASPER_DIR 안의 보고서 경로. 상위 디렉토리(..)나 리소스 접두어(classpath:, file: 등)가 든 이름은 받지 않는다.
	 * 
	 * @param configure 환경 변수
	 * @param jasperReportFile 보고서 파일명(확장자 제외)
	 * @return JASPER_DIR/보고서 파일명
	 */
	public static String reportPath(Configure configure, String jasperReportFile) {
		String path = StringUtils.cleanPath(jasperReportFile);
		// cleanPath collapses inner segments first, so "a/../../x" becomes "../x" and is caught by
		// the leading ".." checks. Rejecting ":" blocks resource prefixes such as "classpath:" as
		// well as drive letters.
		if(path.contains(":") || path.equals("..") || path.startsWith("../")) {
			throw new IllegalArgumentException("JASPER_DIR 밖의 보고서는 읽을 수 없습니다: " + jasperReportFile);
		}
		return configure.JASPER_DIR + "/" + path;
	}
	
	/**
	 * JRExporter 생성
	 * 
	 * @param resourceLoader resourceLoader
	 * @param configure 환경 변수
	 * @param jasperMainParam jrxml파일명과 데이터를 가지고 있는 MAP
	 * @return JRExporter
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private static JRExporter createJasperExporterCommon(ResourceLoader resourceLoader, Configure configure, Map jasperMainParam) throws Exception {
		// Expected keys are "jasper" (report name), "data" (report parameters, which must also
		// hold a "dataSource" List) and, for file output, "fileName". A missing key fails with
		// NullPointerException.
		Map<String, Object> data = (Map<String, Object>)jasperMainParam.get("data");
		String jasperReportFile = jasperMainParam.get("jasper").toString();

		JasperReport jasperReport = null;
		// The ".jrxml" suffix is appended only after the name has been checked.
		Resource resource = resourceLoader.getResource(reportPath(configure, jasperReportFile) + ".jrxml");
		
		JRExporter exporter = null;
		try(InputStream in = resource.getInputStream()){
			exporter = new JRPdfExporter();

			//Jasper Report 생성
			jasperReport = JasperCompileManager.compileReport(in);
			//데이터 소스 세팅
			List dataSource = (List)data.get("dataSource");
			JRDataSource jRdataSource = new JRBeanCollectionDataSource(dataSource);
			//레포트 프린트 객체 생성
			JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, data, jRdataSource);
			exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
			exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, "UTF-8");
		}
		catch(JRException e) {
			LOGGER.error("레포트 생성중 Jasper 에러 - " + e.getMessage());
			throw e;
		}
		catch(IOException e) {
			LOGGER.error("레포트 생성중 IO 에러 - " + e.getMessage());
			throw e;
		}
		
		return exporter;
	}
}
