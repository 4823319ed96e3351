package com.sky.utils;

public class Utils {

	public static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	/**
	 * SQL 바인딩 파라미터 이름의 끝을 판단한다. (공백, SQL 구두점, %)
	 */
	public static boolean isParameterSeparator(char c) {
		return Character.isWhitespace(c) || "\"'%(),:;=+-*/<>|&[]{}".indexOf(c) >= 0;
	}
}
