/*
 * Declares the row and cell callbacks a parser calls and that subclasses must implement, plus a
 * header/footer hook that does nothing unless overridden.
 */
package com.sky.sdk.core.thirdparty.microsoft.excel;

/**
 * ExcelParser 가 행, 셀 단위로 호출하는 처리기
 */
public abstract class ExcelParserHandler {

	/**
	 * These stay at their defaults until the setters run.
	 */
	protected int sheetIndex;
	protected String sheetName;

	public abstract void startRow(int rowNum);

	public abstract void endRow();

	public abstract void cell(String cellReference, String formattedValue);

	public void headerFooter(String text, boolean isHeader, String tagName) {
	}

	public void setSheetIndex(int sheetIndex) {
		this.sheetIndex = sheetIndex;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}
}
