/*
 * Reads .xlsx workbooks through POI's SAX event API, so rows are streamed instead of building a
 * workbook model. Every public read funnels into the private OPCPackage overload. That overload
 * walks the sheets in order, filters them by index or name, and hands each chosen sheet to
 * processSheet. processSheet sets the sheet index and name on the ExcelParserHandler, then parses
 * the sheet XML with an XSSFSheetXMLHandler that forwards row and cell events to it. The in-memory
 * variant collects each row as a map from cell reference to formatted text. Checked exceptions are
 * logged and rethrown as RuntimeException.
 */
package com.sky.sdk.core.thirdparty.microsoft.excel;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.model.StylesTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * 快速读取模式
 */
public class ExcelParser {
	private static final Logger LOGGER=LoggerFactory.getLogger(ExcelParser.class);
	//***********************************************************************************************************
	//              Excel 快速读取区域
	//***********************************************************************************************************
	/**
	 * 快速读取Excel指定表单到内存
	 * @param file
	 * @param sheetLimitation null全部表 sheetdex[0, ...]
	 * @return
	 */
	public static List<HashMap<String,String>> read(final String file,final Object[] sheetLimitation){
		//默认读取所有表单
		List<HashMap<String, String>> returnList=null;
		try {
			// Only FileNotFoundException from opening the file is caught. Parse failures still
			// reach the caller as RuntimeException.
			returnList=read(new FileInputStream(file),sheetLimitation);
		} catch (FileNotFoundException e) {
			LOGGER.error(e.getMessage());
		}
		// This is null when the file cannot be opened, but an empty list when no selected sheet
		// has rows.
		return returnList;
	}
	 /**
     * 快速读取Excel指定表单到内存
     * @param file      file.xlsx read
     * @param sheetLimitation  null read all (sheet[indexd=0])
     * @return          Excel to List
     */
	public static List<HashMap<String,String>> read(final InputStream file,final Object[] sheetLimitation){	 
		
		// Declared final so the anonymous handler below can append to it.
		final List<HashMap<String,String>> returnList=new ArrayList<HashMap<String,String>>();
		read(file,sheetLimitation,new ExcelParserHandler(){
			//行数据
			HashMap<String,String> row=null;			
			@Override
			public void startRow(int rowNum) {
				//创建一个存放在内存的行数据对象
				row=new HashMap<String,String>();
			}
			@Override
			public void endRow() {
				//关闭一个行的读取操作时，把行数据记录到返回值
				returnList.add(row);				
			}
			@Override
			public void cell(String cellReference, String formattedValue) {
				//把单元格数据记录到行数据对象中
				row.put(cellReference, formattedValue);
			}});
		
		return returnList;
	}	
	//***********************************************************************************************************
	//              Excel 流式读取区域
	//***********************************************************************************************************
    /**
	 * 流式读取Excel到指定处理器
	 * @param file
	 * @param sheetLimitation null全部表 sheetdex[0, ...]
	 * @param handler
	 */
	public static void read(final String file,final Object[] sheetLimitation,final ExcelParserHandler handler){
        try {  	     
			// This overload of open declares only InvalidFormatException, which is wrapped so
			// callers see an unchecked exception.
			read(OPCPackage.open(file),sheetLimitation,handler);		
        } catch (InvalidFormatException e) {
        	LOGGER.error(e.getMessage());
        	throw new RuntimeException(e);
        }  
	}
	 /**
     * 流式读取Excel到指定处理器
     * @param file      file.xlsx read
     * @param handler
     * @param sheetLimitation  null read all (sheet[indexd=0])
     */
	public static void read(final InputStream file,final Object[] sheetLimitation,final ExcelParserHandler handler){
        try {             	
        	// Opening from a stream can also fail while reading it, hence the extra IOException
        	// catch.
        	read(OPCPackage.open(file),sheetLimitation,handler);       	
        } catch (InvalidFormatException e) {
        	LOGGER.error(e.getMessage());
        	throw new RuntimeException(e);
        } catch (IOException e) {
        	LOGGER.error(e.getMessage());
        	throw new RuntimeException(e);
		}  
	}	
	 /**
     * 流式读取Excel实现
     */
    private static void read(final OPCPackage container,final Object[] sheetLimitation,final ExcelParserHandler handler){
    	 
    	try{
    		// The shared strings table is loaded once and used for every sheet, because text cells
    		// store indexes into it.
    		ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(container);
            XSSFReader xssfReader = new XSSFReader(container);         
            
            //style to read
            StylesTable styles = xssfReader.getStylesTable();
            
            // The cast exposes getSheetName for the sheet whose stream next() just returned.
            XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
            //第几个表单
            int sheetIndex=0;
            while (iter.hasNext()) {            	
                InputStream stream = iter.next();
                //当前表单名称
                String sheetName = iter.getSheetName();                
                // A sheet is read if any entry matches: an Integer by position, or a String by
                // exact, case-sensitive name. Entries of other types are ignored. For example, {0,
                // "Sales"} reads the first sheet and any sheet named Sales, and an empty array
                // reads none.
                if(sheetLimitation!=null){             
                	boolean pass=false;
                	for(Object limit:sheetLimitation){
                		if(limit instanceof Integer){
                			if(sheetIndex==(Integer)limit)
                				pass=true;
                		}else if(limit instanceof String){
                			if(iter.getSheetName().equals(limit))                			
                				pass=true;
                		}
                	}                	
                	// pass is only a flag, so a sheet matched by several entries is still
                	// processed once.
                	if(pass)
                		processSheet(styles,strings, stream,handler,sheetIndex,sheetName);
                }else{
                	processSheet(styles,strings, stream,handler,sheetIndex,sheetName);
                }                
                sheetIndex++;
                stream.close();
            }            
    	}catch(InvalidFormatException e){
    		LOGGER.error(e.getMessage());
    		throw new RuntimeException(e);
    	}catch (SAXException e) {
    		LOGGER.error(e.getMessage());
    		throw new RuntimeException(e);
		} catch (OpenXML4JException e) {
			LOGGER.error(e.getMessage());
			throw new RuntimeException(e);
		} catch (IOException e) {
			LOGGER.error(e.getMessage());
			throw new RuntimeException(e);
		} finally {
			// This runs after success and after every caught exception, so the package is always
			// released without writing back.
			container.revert();	// 읽기만 하므로 저장하지 않고 닫는다.
		}  
	}
    /**
     * 关键是parse实现
     * @param styles	          样式表
     * @param strings             共享字符串表
     * @param sheetInputStream    Excel原始数据
     * @param excelHandler        行，列处理程序
     * @param sheetIndex          Excel表单顺序
     * @param sheetName           Excel表单名称，用于对不同表单的多项数据筛选
     * @throws IOException
     * @throws SAXException
     */
    private static void processSheet(
           StylesTable styles,
           ReadOnlySharedStringsTable strings,
           InputStream sheetInputStream,
           final ExcelParserHandler excelHandler,
           int sheetIndex,
           String sheetName
    ) throws IOException, SAXException {    	
    	
    	//不同表单在处理程序中当作属性进行处理，如果表单之间存在相依关系
    	excelHandler.setSheetIndex(sheetIndex);
    	// Both values are set before parsing starts, so every row and cell callback for this sheet
    	// can read them.
    	excelHandler.setSheetName(sheetName);

    	InputSource sheetSource = new InputSource(sheetInputStream);                
        
    	// A new factory is made for each sheet, so the features set below apply only to this
    	// parse.
    	SAXParserFactory saxFactory = SAXParserFactory.newInstance();
        
    	try{        	
           //禁止解析外部实体
           saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
           saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
           SAXParser saxParser = saxFactory.newSAXParser();
           XMLReader sheetParser = saxParser.getXMLReader();    
           
           //新事件处理程序
           ContentHandler handler = new XSSFSheetXMLHandler(
        		   styles, 
        		   strings, 
        		   new XSSFSheetXMLHandler.SheetContentsHandler() {
        		   // Each callback forwards unchanged to excelHandler. The trailing false makes
        		   // formula cells report their cached value instead of the formula text, and
        		   // styles let numbers and dates come out formatted.
        		   @Override
        		   public void startRow(int rowNum) {
        			   	excelHandler.startRow(rowNum);
        		   }
        		   public void headerFooter(String text, boolean isHeader, String tagName) {
        		   		excelHandler.headerFooter(text, isHeader, tagName);
        		   }
        		   @Override
        		   public void endRow() {
        			   	excelHandler.endRow();
        		   }
        		   @Override
        		   public void cell(String cellReference, String formattedValue) {
        			   	excelHandler.cell(cellReference, formattedValue);
        		   }},false);     
           
           sheetParser.setContentHandler(handler);
           // Parsing is synchronous: the callbacks run on this thread in document order and are
           // finished by the time this returns.
           sheetParser.parse(sheetSource);
           
       }catch(ParserConfigurationException e) {
    	   // Only a parser setup failure is wrapped here. IOException and SAXException propagate
    	   // to the sheet loop, which logs and wraps them.
    	   LOGGER.error("SAX parser appears to be broken - " + e.getMessage());
    	   throw new RuntimeException("SAX parser appears to be broken - " + e.getMessage());
       }
    }	    
}
