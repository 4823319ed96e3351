/*
 * Renders a model as an .xlsx download through Spring's view mechanism, using Apache POI's
 * streaming workbook. A JSON request parameter describes the sheet: file and sheet names, header
 * columns, styles and rows, and non-null model entries override it. Rows are laid out under a one-
 * or two-row header, with cell styles cached by name and each column's width grown to its widest
 * value. The workbook is written to a temporary file, streamed to the response under a
 * Content-Disposition name, and the file is deleted; the download token is set false before the
 * work and true again in the finally block.
 */
package com.sky.core.common.excel;

import com.google.gson.Gson;
import com.sky.core.common.configuration.Configure;
import com.sky.utils.file.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.prisavex.http.dispatch.service.HostDownloadService;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.servlet.view.AbstractView;

/**
 * Request scope gives every request its own instance, which matters because rendering keeps
 * per-export state in instance fields: the lists, the workbook, the style cache and the width map.
 */
@Scope("request")
@Component("excelView")
public class ExcelView extends AbstractView
{

	private final Logger logger = LoggerFactory.getLogger(ExcelView.class);

    @Autowired
    Configure configure;
    
    @Autowired
    HostDownloadService downloadService;
    
	/**
	 * VIEW_NAME matches the bean name; ROWS is the key under which both the JSON parameters and
	 * the model carry the data rows.
	 */
	public static final String VIEW_NAME = "excelView";
	public static final String ROWS = "records";
	/**
	 * Upper bound for setColumnWidth in adjustCellWidth; any computed width above it is clamped to
	 * this value.
	 */
	private final int maxCellWidth = 65280;

	private String fileName = null;
	private String sheetName = null;
	/**
	 * Header column descriptors as maps (text, dataIndex, xtype, align, format, lookupValue,
	 * font_color, or a columns list for a group), read by both header and cell building so both
	 * follow the same column order.
	 */
	private List headerList = null;
	/**
	 * Row list after before and after rows are merged in; each element is a map keyed by a
	 * column's dataIndex.
	 */
	private List rowsList = null;
	private Map headerStyle = null;
	private Map rowsStyle = null;

	/**
	 * Set in buildExcelDocument and used by every style and cell method, so those may only run
	 * after it.
	 */
	private Workbook workbook = null;
	private Sheet worksheet = null;
	private DataFormat dataFormat = null;
	/**
	 * Guards the temp directory creation to once per instance.
	 */
	private boolean isMakeTempDir = false;
	
	private static final String CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	
	
	/**
	 * Template for the download name; setFileNameToResponse replaces $file with the title and
	 * $date with the current time formatted by excelFileDateFormat.
	 */
	@Value("#{system['exceldownload.file.expression']}")
	private String  excelFileExp;
	
	@Value("#{system['exceldownload.file.dateformat']}")
	private String excelFileDateFormat;

	/**
	 * Column index to the largest estimated text width, filled by setColumnMaxWidth for each data
	 * cell and read once by adjustCellWidth.
	 */
	private Map<Integer, Float> maxColumnWidthMap = new HashMap<Integer, Float>();

	/**
	 * Styles keyed by name such as "default", "numericcolumn-amount-3" or "lookupcolumn-status-A";
	 * each name is built once, so settings not encoded in the name come from the first cell that
	 * created it.
	 */
	protected Map<String, XSSFCellStyle> cellStyleCache = new HashMap<String, XSSFCellStyle>();

	/**
	 * Scratch map the numeric and lookup builders fill (fontColor, fontAlign, dataFormat) before
	 * asking getRowCellStyle for a style; entries are overwritten per call, never cleared.
	 */
	protected Map<String, Object> cellStyleConfig = new HashMap<String, Object>();

	/**
	 * White font for row cells when rowsStyle gives no fontColor.
	 */
	protected List DEFAULT_FONT_COLOR = Arrays.asList(255, 255, 255);
	
	/**
	 * Key of the token both in the JSON parameter and in excelParam, handed to downloadService.
	 */
	public static final String DOWNLOAD_TOKEN = "downloadToken";

	/**
	 * The xlsx MIME type is fixed here; render sets it on the response again after the document is
	 * built.
	 */
	public ExcelView(){
	    
	    setContentType(CONTENT_TYPE);
	}
	/**
	 * Returning true makes AbstractView prepare the response for a file download before
	 * renderMergedOutputModel runs.
	 */
	@Override
	protected boolean generatesDownloadContent(){
	    return true;
	}
	
	/**
	 * Builds the workbook, writes it to a temp file under UPLOAD_TEMP_DIR/excel, sets the content
	 * length from that file and copies it to the servlet output. An IOException is only logged as
	 * a warning, so the request ends without an error; any other exception is wrapped in a
	 * RuntimeException. The finally block runs in every case, disposing the workbook, deleting the
	 * file and setting the token back to true.
	 */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected final void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response)
	{
	    
	    Map<String, Object> excelParam = initParam(request, model);
	    
        downloadService.setDownloadToken(false, excelParam.get(DOWNLOAD_TOKEN));
		// SXSSFWorkbook keeps only a window of rows in memory and spills the rest to its own temp
		// files, which dispose() in the finally block removes.
		SXSSFWorkbook workbook = new SXSSFWorkbook();

		File outputFile = null;
		try{
			buildExcelDocument(excelParam, workbook, request, response);
			response.setContentType(getContentType());
			
			// nanoTime in the name keeps concurrent exports from writing to the same file.
			long time = System.nanoTime();
			String tempFile = "excelTemp_" + time + ".xlsx";
			
			//temp dir 없으면 경우 생성한다.
			if( !isMakeTempDir ){
			    isMakeTempDir = true;
			    
			    FileUtils.makeDirectory(configure.UPLOAD_TEMP_DIR + "/excel");
			}
			
			//업로드 temp 디렉토리에 엑셀 파일을 생성한다.
			outputFile = new File(configure.UPLOAD_TEMP_DIR + "/excel", tempFile);

			// try-with-resources closes the stream before length() is read, so the length covers
			// the whole workbook.
			try(FileOutputStream fos = new FileOutputStream(outputFile)){
				workbook.write(fos);
			}
			
			// The length comes from the file on disk, which is why the workbook is written to a
			// file first instead of straight to the response.
			response.setContentLength((int) outputFile.length());
			ServletOutputStream out = response.getOutputStream();
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(outputFile));
			FileCopyUtils.copy(bis, out);

			if(logger.isDebugEnabled()){
				logger.debug("excel byte length : " + outputFile.length());	
			}
		}
		catch (IOException e){
			//다운로드도중 클라이언트와의 연결이 종료된 경우 
			//이경우는 정상적으로 처리하기 위해서 경고메시지만을 출력한다.
			logger.warn("client와의 연결 종료되어 파일은 전송되지 않음... : " + e.getMessage());
		}
		catch (Exception e){
			logger.error("엑셀생성중 에러",e);
			throw new RuntimeException(e);
		}
		finally{
			workbook.dispose();	// SXSSF 임시 파일을 지운다.
			// outputFile is still null when the failure came before the temp file was named.
			if(outputFile != null){
				outputFile.delete();
			}
			downloadService.setDownloadToken(true, excelParam.get(DOWNLOAD_TOKEN));
		}

	}

	/**
	 * Copies the merged parameters into fields, creates the sheet, then builds header, rows,
	 * widths and response headers in that order; widths must follow rows because createRows fills
	 * maxColumnWidthMap. fileName, sheetName, header, records, headerStyle and rowsStyle must be
	 * present, since toString or size on a null value throws.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void buildExcelDocument(Map<String, Object> excelParam, Workbook workbook, HttpServletRequest request, HttpServletResponse response) throws Exception
	{

		fileName = excelParam.get("fileName").toString();
		sheetName = excelParam.get("sheetName").toString();
		headerList = (List)excelParam.get("header");
        rowsList = (List)excelParam.get(ROWS); //포인터만 선언 한다.

        //beforeRows
        List beforeRows = (List)excelParam.get("beforeRows");
        // Example: rows [r1, r2] with beforeRows [b1] and afterRows [a1] become [b1, r1, r2, a1];
        // the passed list itself is changed, so it must be mutable.
        if(beforeRows != null) {
            //rowsList의 Index 0에 추가한다.
            rowsList.addAll(0, beforeRows);
        }
        
        //afterRows
        List afterRows = (List)excelParam.get("afterRows");
        if(afterRows != null) {
            //rowsList의 Index rowsList.size() 에 추가한다.
            rowsList.addAll(rowsList.size(), afterRows);
        }

		headerStyle = (Map)excelParam.get("headerStyle");
		rowsStyle = (Map)excelParam.get("rowsStyle");

		Sheet worksheet = workbook.createSheet(sheetName);
		this.workbook = workbook;
		this.worksheet = worksheet;
		this.dataFormat = workbook.createDataFormat();

		if(logger.isDebugEnabled()){
			logger.debug("excel 생성 시작, row size : " +rowsList.size());	
		}


		// create header
		int headerRowLength = createHeader();

		// create rows
		createRows(headerRowLength);

		adjustCellWidth(worksheet, headerList, rowsList);

		setFileNameToResponse(request, response, fileName);

		if(logger.isDebugEnabled()){
			logger.debug("excel 생성 종료");	
		}

	}

    /**
     * Parses the "param" request parameter with Gson; its "excelParam" object becomes the result,
     * the top-level downloadToken is copied in, and each of the six model keys that is non-null
     * replaces the JSON value. Gson turns JSON numbers into Double here, which is why later code
     * goes through doubleToByte and doubleToShort and strips decimals from lookup codes.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> initParam(HttpServletRequest request, Map<String, Object> map)
    {
        
        Gson gson = new Gson();
        Map<String, Object> param = (Map<String, Object>) gson.fromJson(request.getParameter("param"), Map.class);

        Map<String, Object> excelParam = (Map<String, Object>) param.get("excelParam");
        excelParam.put(DOWNLOAD_TOKEN, param.get(DOWNLOAD_TOKEN));
        
        if(map.get("header") != null) excelParam.put("header", map.get("header"));
        if(map.get("sheetName") != null) excelParam.put("sheetName", map.get("sheetName"));
        if(map.get(ROWS) != null) excelParam.put(ROWS, map.get(ROWS));
        if(map.get("beforeRows") != null) excelParam.put("beforeRows", map.get("beforeRows"));
        if(map.get("afterRows") != null) excelParam.put("afterRows", map.get("afterRows"));
        if(map.get("fileName") != null) excelParam.put("fileName", map.get("fileName"));
        
        return excelParam;
    }

	/**
	 * The returned count is the offset createRows uses for the first data row.
	 */
	private int createHeader() throws IOException
	{

		// 헤더가 1줄인지 2줄인지 판단필요
		// create header row
		if(this.isHeaderMultiRow()){
			this.createHeaderRow(2);
			return 2;
		}
		else{
			this.createHeaderRow(1);
			return 1;
		}
	}

	/**
	 * A single column with a columns list is enough to make the header two rows.
	 */
	private boolean isHeaderMultiRow()
	{

		boolean isHeaderMultiRow = false;

		// 헤더가 1줄인지 2줄인지 판단필요
		Map column = null;
		for(int i = 0 ; i < headerList.size() ; i++){

			column = (Map)headerList.get(i);

			// column grouping
			if(column.get("columns") != null){
				isHeaderMultiRow = true;
				break;
			}

		}

		if(logger.isDebugEnabled()){
			logger.debug("isHeaderMultiRow:" + isHeaderMultiRow);
		}
		return isHeaderMultiRow;
	}

	/**
	 * Walks headerList once per header row, with startCellNo as the next free column. Trace for
	 * [A, G{columns [x, y]}, B] in two rows: row 0 gets A at 0 merged down to row 1, G at 1 merged
	 * across 1 to 2, y at 2 under that merge, and B at 3 merged down; row 1 gets A, x, y, B at 0
	 * to 3. Merges are added only while rowIndex is 0, so each region is registered once.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void createHeaderRow(int headerRowLength) throws IOException
	{
		Row row = null;

		Cell cell = null;
		Map column = null;
		String columnText = null;
		List columnsList = null;

		Map rowColumn = null;
		String rowCellText = null;

		int startCellNo = 0;

		CellStyle cellStyle = createHeaderStyle(workbook, headerStyle);

		for(int rowIndex = 0 ; rowIndex < headerRowLength ; rowIndex++){

			startCellNo = 0;

			// create column header
			row = worksheet.createRow(rowIndex);

			for(int i = 0 ; i < headerList.size() ; i++){
				column = (Map)headerList.get(i);
				columnText = (String)column.get("text");
				columnsList = (List)column.get("columns");

				if(columnsList != null){
					for(int j = 0 ; j < columnsList.size() ; j++){
						rowColumn = (Map)columnsList.get(j);
						rowCellText = (String)rowColumn.get("text");

						// 그룹 헤더를 하위 컬럼 수만큼 merge
						if(rowIndex == 0 && j == 0){
							cell = row.createCell(j + startCellNo);
							cell.setCellValue(columnText);
							cell.setCellStyle(cellStyle);
							worksheet.addMergedRegion(
									new CellRangeAddress(0, 0, startCellNo, startCellNo + columnsList.size() - 1)
									);
						}
						else{
							cell = row.createCell(j + startCellNo);
							cell.setCellValue(rowCellText);
							cell.setCellStyle(cellStyle);
						}
					}

					startCellNo += columnsList.size();
				}
				else{
					cell = row.createCell(startCellNo);
					cell.setCellValue(columnText);
					cell.setCellStyle(cellStyle);
					// Ungrouped columns span both header rows; a one-row header adds no merge.
					if(rowIndex == 0 && headerRowLength > 1){
						worksheet.addMergedRegion(
								new CellRangeAddress(0, 1, startCellNo, startCellNo) // Row last = 1, colum first = startCellNo
								);
					}

					startCellNo += 1;
				}
			}
		}

	}

	/**
	 * Builds the one header style from headerStyle; fontSize, fontName, fontColor and
	 * backgroundColor are required, colors being three-number RGB lists. A fontWeight other than
	 * normal or bold leaves POI's default weight, and an unknown fontAlign falls back to left.
	 */
	private CellStyle createHeaderStyle(Workbook workbook, Map headerStyleParam)
	{

		XSSFCellStyle cellStyle = (XSSFCellStyle)workbook.createCellStyle();

		XSSFFont font = (XSSFFont)workbook.createFont();

		font.setFontHeightInPoints(this.doubleToShort(headerStyleParam.get("fontSize")));

		if(headerStyleParam.get("fontWeight") != null){
			if("normal".equals(headerStyleParam.get("fontWeight"))){
				font.setBoldweight(HSSFFont.BOLDWEIGHT_NORMAL);
			}
			else if("bold".equals(headerStyleParam.get("fontWeight"))){
				font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
			}
		}

		font.setFontName(String.valueOf(headerStyleParam.get("fontName")));

		List rgbColor = (List)headerStyleParam.get("fontColor");
		// Each component goes through doubleToByte, so 255 becomes byte -1, which carries the same
		// bits.
		byte[] color = {
			this.doubleToByte(rgbColor.get(0)),
			this.doubleToByte(rgbColor.get(1)),
			this.doubleToByte(rgbColor.get(2)),
		};

		font.setColor(new XSSFColor(color));
		cellStyle.setFont(font);

		// set boarder
		cellStyle.setLeftBorderColor(IndexedColors.BLACK.getIndex());

		cellStyle.setRightBorderColor(IndexedColors.BLACK.getIndex());

		cellStyle.setTopBorderColor(IndexedColors.BLACK.getIndex());
		cellStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());

		cellStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
		cellStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		cellStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
		cellStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
		cellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);

		// fill color
		List backgRgbColor = (List)headerStyleParam.get("backgroundColor");
		// Solid fill makes the foreground color set below show as the cell background.
		cellStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);

		byte[] background = {
			doubleToByte(backgRgbColor.get(0)),
			doubleToByte(backgRgbColor.get(1)),
			doubleToByte(backgRgbColor.get(2)),
		};

		cellStyle.setFillForegroundColor(new XSSFColor(background));

		// set alignment
		String fontAlign = String.valueOf(headerStyleParam.get("fontAlign"));

		if("left".equals(fontAlign)){
			cellStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);
		}
		else if("center".equals(fontAlign)){
			cellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
		}
		else if("right".equals(fontAlign)){
			cellStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
		}
		else{
			cellStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);
		}

		return cellStyle;

	}

	/**
	 * Data row i goes to sheet row i + headerRowLength; with a two-row header the first data row
	 * is sheet row 2.
	 */
	@SuppressWarnings({ "rawtypes" })
	private void createRows(int headerRowLength) throws IOException
	{
		Row poiRow = null;
		Map rowsData = null;

		for(int i = 0 ; i < rowsList.size() ; i++){

			rowsData = (Map)rowsList.get(i);
			poiRow = worksheet.createRow(i + headerRowLength);
			createCell(rowsData, poiRow);
		}
	}

	/**
	 * Flattens groups so cell positions match the header's leaf columns: for [A, G{columns [x,
	 * y]}, B] cells go to 0 (A), 1 (x), 2 (y) and 3 (B).
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void createCell(Map rowsData, Row poiRow) throws IOException
	{

		// row cell data
		int rowCellIndex = 0;
		Map column = null;

		for(int j = 0 ; j < headerList.size() ; j++){

			column = (Map)headerList.get(j);

			// column grouping
			if(column.get("columns") != null){

				// column grouping 처리.(style 만 처리해 주면 됨)
				List temp = (List)column.get("columns");
				for(int columnIndex = 0 ; columnIndex < temp.size() ; columnIndex++){
					column = (Map)temp.get(columnIndex);
					createCell_(column, rowCellIndex, rowsData, poiRow);
					rowCellIndex++;
				}
			}
			else{
				createCell_(column, rowCellIndex, rowsData, poiRow);
				rowCellIndex++;
			}
		}

	}

	/**
	 * Both spellings "numericolumn" and "numericcolumn" give a numeric cell; any other or missing
	 * xtype gives a text cell.
	 */
	@SuppressWarnings({ "rawtypes" })
	private void createCell_(Map column, int rowCellIndex, Map rowsData, Row poiRow) throws IOException
	{
		String dataIndex = (String)column.get("dataIndex");

		if("lookupcolumn".equals(column.get("xtype"))){ // lookup column font style
			createCell_LookupValue(column, rowCellIndex, rowsData, poiRow, dataIndex);
		}
		else if("numericolumn".equals(column.get("xtype")) || "numericcolumn".equals(column.get("xtype"))){ // 숫자 format 이 별도로 필요 하다면
			createCell_NumericColumn(column, rowCellIndex, rowsData, poiRow, dataIndex);
		}
		else{
			createCell_Default(column, rowCellIndex, rowsData, poiRow, dataIndex);
		}
	}

	/**
	 * Null data becomes an empty string so the cell and its width are still recorded; all such
	 * cells share the "default" style built from rowsStyle.
	 */
	@SuppressWarnings("rawtypes")
	private void createCell_Default(Map column, int rowCellIndex, Map rowsData, Row poiRow, String dataIndex)
	{
		XSSFCellStyle cellStyle = getRowCellStyle("default");

		Cell cell = poiRow.createCell(rowCellIndex);
		cell.setCellStyle(cellStyle);

		String value = null;
		if(rowsData.get(dataIndex) == null){
			value = ""; // null point 발생을 막기 위하여 ""값 넣음...
		}
		else{
			value = rowsData.get(dataIndex).toString();
		}

		cell.setCellValue(value);

		setColumnMaxWidth(rowCellIndex, value);
	}

	/**
	 * Missing or empty data counts as 0; any other string goes through Double.valueOf, so
	 * non-numeric text throws NumberFormatException.
	 */
	@SuppressWarnings("rawtypes")
	private void createCell_NumericColumn(Map column, int rowCellIndex, Map rowsData, Row poiRow, String dataIndex)
	{

		String fontColor = (String)column.get("font_color");
		convertColorNameToList(fontColor);
		cellStyleConfig.put("fontAlign", column.get("align"));

		double value = (double)0;
		if(rowsData.get(dataIndex) != null){
			value = Double.valueOf("".equals(rowsData.get(dataIndex).toString()) ? "0" : rowsData.get(dataIndex).toString());
		}

		// A column format always wins; without one, 0 keeps built-in format 0 and any other value,
		// such as 1234.5, gets "#,###".
		short cellDataFormat = 0;
		String extJsNumericColumnFormat = (String)column.get("format");
		if(!StringUtils.isEmpty(extJsNumericColumnFormat)){ // numericcolumn 의 format이 지정되었을 경우
			cellDataFormat = dataFormat.getFormat(extJsNumericColumnFormat);
		}
		else if(value == 0d){
			cellDataFormat = 0; // 기본값
		}
		else{
			cellDataFormat = dataFormat.getFormat("#,###");
		}
		cellStyleConfig.put("dataFormat", cellDataFormat);

		// The format index is part of the name, so zero and non-zero cells in one column get
		// separate cached styles.
		String cellStyleName = "numericcolumn-" + dataIndex + "-" + cellDataFormat;
		XSSFCellStyle cellStyle = getRowCellStyle(cellStyleName, cellStyleConfig);
		Cell cell = poiRow.createCell(rowCellIndex);
		cell.setCellType(Cell.CELL_TYPE_NUMERIC);
		cell.setCellValue(value);
		cell.setCellStyle(cellStyle);

		setColumnMaxWidth(rowCellIndex, value);
	}

	/**
	 * Shows the text mapped to the cell's code, colored by the matching entry's third element when
	 * it has one.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void createCell_LookupValue(Map column, int rowCellIndex, Map rowsData, Row poiRow, String dataIndex)
	{

		// 소수점 이하를 제거한 값으로 코드를 비교한다.
		String data = null;
		if(rowsData.get(dataIndex) == null){
			data = "";
		}
		else{
			// Everything from the first dot on is dropped, so 3.0 and 3.5 both match code 3.
			data = rowsData.get(dataIndex).toString().replaceAll("\\..*", "");
		}

		// lookupValueArray : [code, text] 또는 [code, text, color]
		List lookupValue = getLookupValue((List)column.get("lookupValue"), data);

		String lookupValueCode = null;
		String lookupValueText = null;
		String lookupValueColor = null;

		// The valueSet doesn't have a color defined system master
		if(lookupValue.size() == 2){
			lookupValueCode = StringUtils.defaultString((String)lookupValue.get(0), "");
			lookupValueText = StringUtils.defaultString((String)lookupValue.get(1), "");
		}
		else if(lookupValue.size() == 3){
			lookupValueCode = StringUtils.defaultString((String)lookupValue.get(0), "");
			lookupValueText = StringUtils.defaultString((String)lookupValue.get(1), "");
			lookupValueColor = StringUtils.defaultString((String)lookupValue.get(2), "");
		}

		convertColorNameToList(lookupValueColor);
		cellStyleConfig.put("fontAlign", column.get("align"));

		// [lookupcolumn]-[dataIndex]-[code]

		String cellStyleName = "lookupcolumn-" + dataIndex + "-" + lookupValueCode;
		CellStyle cellStyle = getRowCellStyle(cellStyleName, cellStyleConfig);
		Cell cell = poiRow.createCell(rowCellIndex);
		cell.setCellStyle(cellStyle);
		cell.setCellValue(lookupValueText);

		setColumnMaxWidth(rowCellIndex, lookupValueText);
	}

	/**
	 * Writes the RGB list for a color name into cellStyleConfig; null or any other name gives
	 * white, matching DEFAULT_FONT_COLOR.
	 */
	private void convertColorNameToList(String lookupValueColor)
	{
		if("red".equals(lookupValueColor)){
			cellStyleConfig.put("fontColor", Arrays.asList(255, 0, 0));
		}
		else if("blue".equals(lookupValueColor)){
			cellStyleConfig.put("fontColor", Arrays.asList(0, 84, 255));
		}
		else if("gray".equals(lookupValueColor)){
			cellStyleConfig.put("fontColor", Arrays.asList(189, 189, 189));
		}
		else if("fuchsia".equals(lookupValueColor)){
			cellStyleConfig.put("fontColor", Arrays.asList(165, 102, 255));
		}
		else{
			cellStyleConfig.put("fontColor", Arrays.asList(255, 255, 255)); // 흰색
		}
	}

	private XSSFCellStyle getRowCellStyle(String cellStyleName)
	{
		return this.getRowCellStyle(cellStyleName, null);
	}

	/**
	 * Returns the cached style for the name or builds and caches one. With a config map,
	 * alignment, font color and data format come from it; with null they come from rowsStyle. Font
	 * size, weight and name always come from rowsStyle, and every style gets thin black borders on
	 * all sides.
	 */
	@SuppressWarnings({ "rawtypes" })
	private XSSFCellStyle getRowCellStyle(String cellStyleName, Map cellStyleConfig)
	{

		if(cellStyleCache.get(cellStyleName) != null){
			return cellStyleCache.get(cellStyleName);
		}

		XSSFFont fontStyle = (XSSFFont)workbook.createFont();
		XSSFCellStyle cellStyle = (XSSFCellStyle)workbook.createCellStyle();

		List rgbColor = null;
		String fontAlign = null;
		
		if( cellStyleConfig != null ) {
			
			if(cellStyleConfig.get("dataFormat") != null){
				cellStyle.setDataFormat((Short)cellStyleConfig.get("dataFormat"));
			}

			if(cellStyleConfig.get("fontAlign") != null){
				fontAlign = String.valueOf(cellStyleConfig.get("fontAlign"));
			}
			
			if(cellStyleConfig.get("fontColor") != null){
				rgbColor = (List)cellStyleConfig.get("fontColor");
			}
		}else {
			
			if(rowsStyle.get("fontAlign") != null){
				fontAlign = String.valueOf(rowsStyle.get("fontAlign"));
			}
			
			if(rowsStyle.get("fontColor") != null){
				rgbColor = (List)rowsStyle.get("fontColor");
			}else {
				rgbColor = DEFAULT_FONT_COLOR;
			}
		}
		
		
		// set align
		if("left".equals(fontAlign)){
			cellStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);
		}
		else if("center".equals(fontAlign)){
			cellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
		}
		else if("right".equals(fontAlign)){
			cellStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
		}
		else{
			cellStyle.setAlignment(HSSFCellStyle.ALIGN_LEFT);
		}
		

		// font weight,size
		fontStyle.setFontHeightInPoints(this.doubleToShort(rowsStyle.get("fontSize")));

		if(rowsStyle.get("fontWeight") != null){
			if("normal".equals(rowsStyle.get("fontWeight"))){
				fontStyle.setBoldweight(HSSFFont.BOLDWEIGHT_NORMAL);
			}
			else if("bold".equals(rowsStyle.get("fontWeight"))){
				fontStyle.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
			}
		}

		// set font-name
		fontStyle.setFontName(String.valueOf(rowsStyle.get("fontName")));

		// set fontColor
		byte[] color = {
			this.doubleToByte(rgbColor.get(0)),
			this.doubleToByte(rgbColor.get(1)),
			this.doubleToByte(rgbColor.get(2)),
		};
		fontStyle.setColor(new XSSFColor(color));

		cellStyle.setFont(fontStyle);

		// set boarder
		cellStyle.setLeftBorderColor(IndexedColors.BLACK.getIndex());
		cellStyle.setRightBorderColor(IndexedColors.BLACK.getIndex());
		cellStyle.setTopBorderColor(IndexedColors.BLACK.getIndex());
		cellStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());

		cellStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
		cellStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		cellStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
		cellStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);

		cellStyleCache.put(cellStyleName, cellStyle);

		return cellStyle;
	}

	/**
	 * Example: excelFileExp "$file_$date" with title "Sales" gives "Sales_" plus the formatted
	 * time plus ".xlsx". The UTF-8 bytes are reread as ISO-8859-1, so each byte becomes one header
	 * character and non-ASCII names pass through byte for byte.
	 */
	protected void setFileNameToResponse(HttpServletRequest request, HttpServletResponse response, String title) throws UnsupportedEncodingException
	{
	   
	    String fileFormat = new SimpleDateFormat(excelFileDateFormat).format(new Date());
	    String fileName  = new String( excelFileExp.replace("$file", title).replace("$date", fileFormat).getBytes("utf-8"),"8859_1")+".xlsx";
	    fileName = toQuotedStringContent(fileName);
		

		// 한글 지원 MS 인코딩
		String userAgent = request.getHeader("User-Agent");
		// Agents whose User-Agent contains "MSIE 5.5" get the name without the attachment keyword;
		// all others get attachment.
		if(userAgent.indexOf("MSIE 5.5") >= 0){ // 브라우저 확인 파일명 encoding
			response.setHeader("Content-Disposition", "filename=\"" + fileName + "\"");
		}
		else{
			response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		}
		response.addHeader("Content-Transfer-Encoding", "binary");
		response.setCharacterEncoding("utf-8");
	}

	/**
	 * Example: a widest value of 20 gives 20 * 160 + 450 = 3650; anything under 15 is raised to
	 * 15, giving 2850, and results over maxCellWidth are clamped. Only columns that received a
	 * data cell are sized; the list arguments are not read.
	 */
	protected void adjustCellWidth(Sheet worksheet, List headerList, List rowsList)
	{

		Iterator keyIterator = maxColumnWidthMap.keySet().iterator();

		while (keyIterator.hasNext()){
			Integer cellIndex = (Integer)keyIterator.next();
			float value = maxColumnWidthMap.get(cellIndex).floatValue();
			float defaultCellWidth = 15.0f;

			if(value < defaultCellWidth){
				value = defaultCellWidth;
			}

			int cellWidth = ((int)(value * 160)) + 450;
			if(cellWidth > maxCellWidth){
				cellWidth = maxCellWidth;
			}

			worksheet.setColumnWidth(cellIndex, cellWidth);
		}
	}

	/**
	 * Estimates width from the platform-default bytes of the value: each positive byte adds 1.35
	 * and any other byte 1.0. Example: "ab" gives 2.7, while a character stored as three UTF-8
	 * bytes, all negative, gives 3.0. A null value becomes the string "null" through
	 * String.valueOf.
	 */
	protected void setColumnMaxWidth(int rowCellIndex, Object cellValue)
	{

		String value = StringUtils.defaultString(String.valueOf(cellValue), "");
		Float maxWidthValue = maxColumnWidthMap.get(rowCellIndex);

		byte[] byteValue = value.getBytes();
		Float valueLength = 0.0f;

		for(int j = 0 ; j < byteValue.length ; j++){
			if(byteValue[j] > 0){
				// 1바이트 문자는 1.35, 멀티바이트 문자는 바이트당 1.0으로 계산
				valueLength += 1.35f;
			}
			else{
				valueLength += 1.0f;
			}
		}

		if(maxWidthValue == null){
			maxColumnWidthMap.put(rowCellIndex, valueLength);
		}
		else{
			// set biggist value
			if(maxWidthValue.intValue() < valueLength){
				maxColumnWidthMap.put(rowCellIndex, valueLength);
			}
		}
	}

	/**
	 * Linear search on each entry's first element as a string; the first match wins, and no match
	 * gives an empty list.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List getLookupValue(List lookupValueList, String text)
	{

		for(int i = 0 ; i < lookupValueList.size() ; i++){
			List lookupValueArray = (List)lookupValueList.get(i);

			String lookupCode = lookupValueArray.get(0).toString();
			if(lookupCode.equals(text)){
				return lookupValueArray;
			}
		}

		return new ArrayList();
	}
	
	/**
	 * CR and LF are removed first, then backslashes are doubled before quotes get theirs, so the
	 * added escapes are not doubled again: a"b\c becomes a\"b\\c.
	 */
	private String toQuotedStringContent(String value){
		return value.replaceAll("[\\r\\n]", "").replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Parses the string form, so Double 255.0 and Integer 255 both work; narrowing to byte turns
	 * 255 into -1 and 300 into 44.
	 */
	private byte doubleToByte(Object value){
		return (byte)(int)Double.parseDouble(String.valueOf(value));
	}

	/**
	 * Fractions are truncated, so a size of 10.5 becomes 10.
	 */
	private short doubleToShort(Object value){
		return (short)(int)Double.parseDouble(String.valueOf(value));
	}
}
