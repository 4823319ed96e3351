package net.prisavex.core.common;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.commons.lang.StringUtils;

/**
 * @description : String 관련 유틸리티
 */
public class StringUtil extends StringUtils {
	public static final String EMPTY = "";
	
	/****************************************************************
	 * 문자열을 자르는 메소드
	 * @param source String 원본
	 * @param length int 자를 길이
	 * @return 잘린 문자열
	 **************************************************************/
	public static String cutstring(String source, int length) {
		String result = null;
		if (source != null) {
			if (source.length() > length) {
				result = source.substring(0, length);
			} else {
				result = source;
			}
		}
		return result;
	}
	
	/****************************************************************
	 * 바이트 단위로 문자열을 자르는 메소드(한글 포함)
	 * @param source String 원본
	 * @param length int 자를 길이
	 * @return 잘린 문자열
	 **************************************************************/
	public static String cutstring(String source, int length, Charset charset) throws UnsupportedEncodingException {
		int notAsciiCount = 0;		
		
		byte[] byteValue = source.getBytes(charset);
		
		if (byteValue.length < length) return source;

		for (int i = 0; i < length; i++) {
			// Ascii 문자 이외의 바이트는 127보다 큼
			if ((byteValue[i] & 0xff) > 127) {
				notAsciiCount++;
				if ("euc-kr".equalsIgnoreCase(charset.name()) && notAsciiCount >= 2) {
					notAsciiCount = 0;
				} else if ("utf-8".equalsIgnoreCase(charset.name()) && notAsciiCount >= 3) {
					notAsciiCount = 0;
				}
			}
		}
		
		return new String(byteValue, 0, length - notAsciiCount, charset);
	}

	/****************************************************************
	 * 바이트 단위로 문자열 길이 얻는 메소드(한글 바이트수 명시)
	 * @param str String 원본
	 * @param koreanByteLength int 한글 한 글자의 바이트수
	 * @return 문자열의 바이트 길이
	 **************************************************************/
	public static int chkByte(String str, int koreanByteLength) {
		if(StringUtils.isBlank(str))return 0;
		 
		char ch[] = str.toCharArray();
		int length = 0;
	    for(int i=0 ; i < ch.length ; i++) {
	      if(Character.UnicodeBlock.of(ch[i]) == Character.UnicodeBlock.HANGUL_SYLLABLES
	         ||
	         Character.UnicodeBlock.of(ch[i]) == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO
	         )      
		         length += koreanByteLength;
		 	else
		 		 length += 1;
		}
    return length;
  }
}
