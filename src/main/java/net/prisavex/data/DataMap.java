package net.prisavex.data;

import com.google.gson.Gson;
import com.sky.data.SqlResultMap;
import com.sky.data.SqlResultRow;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;

import net.prisavex.core.common.StringUtil;
import net.prisavex.core.exception.ServiceException;
import net.prisavex.core.exception.reason.ExceptionReason;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request-style parameter map whose accessors mostly treat a null value and a value with an empty
 * toString() alike, as absent.
 */
public class DataMap extends HashMap<String, Object> {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private static final long serialVersionUID = -6569508470399447915L;

	public DataMap() {
		super();
	}
	
	public DataMap(String key, Object value) {
		super();
		this.setParameter(key, value);
	}

	public DataMap(int initialCapacity) {
		super(initialCapacity);
	}

	public Object getParameter(String key) {
		return super.get(key);
	}

	/**
	 * 사용자정의 데이터에서 key 값에 의한 값을 가져오고 값이 null 값 or "" 공문구일때 defvalue 값을 리턴한다.
	 *
	 * @param key
	 *            사용자 정의 데이터의 key
	 * @param defvalue
	 *            값이 존재햐지 않을시 기본값
	 * @return 기존의 사용자 정의 데이터의 key 에서 받아온 값
	 */
	public Object getParameter(String key, Object defvalue) {
		// Any value whose toString() is empty counts as missing, not only the empty string.
		Object value = this.getParameter(key);

		if(value != null) {
			if (value.toString().length() == 0) {
				return defvalue;
			} else {
				return value;
			}
		} else {
			return defvalue;
		}
	}

	public String getParamText(String key) {
		Object value = super.get(key);
		if(value instanceof BigDecimal) {
			return value.toString();
		}
		// Never returns null; an absent key yields "", so callers only need an emptiness check.
		return value == null ? "" : String.valueOf(value);
	}

	/**
	 * 사용자정의 데이터에서 key 에 의한 값을 가져오고 match 값에 의해 실제 값을 가져온다.
	 * @param key
	 *         사용자 정의 데이터의 key
	 * @param lookupValue
	 *         매칭 text (ex. [001,아이폰],[002,갤럭시])
	 * @return String
	 * @throws Exception
	 */
	public String lookupString(String key, String lookupValue) throws Exception {
		String result = "";

		String lookup = lookupValue.trim();

		if(!"".equals(lookup)) {
			// For "[001,A],[002,B]", splitting on "]," then stripping brackets gives the pairs
			// 001/A and 002/B; quotes are removed first. A value containing a comma is cut at that
			// comma, and a matching entry without a comma throws ArrayIndexOutOfBoundsException.
			String[] lookups = lookup.replaceAll("\"", "").split("],");

			for(int i=0; i<lookups.length; i++) {
				String[] values = lookups[i].replaceAll("]", "").replaceAll("\\[", "").split(",");

				if(getParamText(key).equals(values[0])) {
					result = values[1];
					break;
				}
			}
		}

		return result;
	}

	/**
	 * 사용자정의 데이터에서 key 값에 의한 값을 가져오고 지정한 타입으로 변환해서 리턴한다. (json data type으로 넘어온 자료만 변환)
	 *
	 * @param key
	 *            사용자 정의 데이터의 key
	 * @param classType
	 *            클래스 타입 지정
	 * @return 기존의 사용자 정의 데이터의 key 에서 받아온 값을 지정한 타입으로 변환해서 리턴한다
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public <T extends Object> T getParameter(String key, Class<T> classType) throws Exception, ServiceException{
		try {
			String value = getParamText(key);
			
			// An empty value yields an empty array only for String[]; any other type is a
			// required-parameter error that names the key.
			if(value == null || !(value.toString().length() > 0)) {
				if(classType == String[].class ) {
					return (T) new String[0];
				}
				else {
					throw new ServiceException(String.format("required [ %s ] parameter", key)
							, ExceptionReason.InvalidRequest.code
							);
				}
			}
			else {
				if(classType == SqlResultMap.class) {
					return (T) SqlResultMap.getResultMap(value);
				}
				else if(classType == SqlResultRow.class) {
					return (T) SqlResultRow.getResultRow(value);
				}
				else {
					// Gson parses the stored value's string form; any failure here is logged at
					// debug level and replaced by a generic InvalidRequest, so its message is
					// lost.
					return new Gson().fromJson(this.fixParameter(key).toString(), classType);
				}
			}
		}
		catch(ServiceException ex) {
			throw ex;
		}
		catch(Exception ex) {
			logger.debug("getParam class of = " + ex.getMessage());
			throw new ServiceException(ExceptionReason.InvalidRequest);		
		}
	}

	/**
	 * 사용자정의 데이터에서 key 값에 의한 값을 가져오고 지정한 타입으로 변환해서 리턴한다. (json data type으로 넘어온 자료만 변환)
	 *
	 * @param key
	 *            사용자 정의 데이터의 key
	 * @param classType
	 *            클래스 타입 지정
	 * @return 기존의 사용자 정의 데이터의 key 에서 받아온 값을 지정한 타입으로 변환해서 리턴한다
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public <T extends Object> T getParamCast(String key, Class<T> classType) throws Exception, ServiceException{
		try {
			String value = getParamText(key);
			
			if(value == null || !(value.toString().length() > 0)) {
				if(classType == String[].class ) {
					return (T) new String[0];
				}
				else {
					throw new ServiceException(String.format("required [ %s ] parameter", key)
							, ExceptionReason.InvalidRequest.code
							);
				}
			}
			else {
				// The emptiness check has already been done here, so the result is exactly what
				// getParameter(key, classType) returns.
				return getParameter(key, classType);
			}			
		}
		catch(ServiceException ex) {
			throw ex;
		}
		catch(Exception ex) {
			logger.debug("getParam class of = " + ex.getMessage());
			throw new ServiceException(ExceptionReason.InvalidRequest);		
		}
	}

	/**
	 * 인자로 전달받은 키 값에 해당하는 데이터의 부분문자열을 가져온다.
	 * 
	 * @param key
	 * @param index
	 * @param count
	 * @return
	 * @throws Exception
	 */
	public String getParamCopy(String key, int index, int count) throws Exception {
		// index is 1-based: index 3, count 2 gives characters 3 and 4. A non-String value throws
		// ClassCastException, an absent key throws NullPointerException.
		return ((String) get(key)).substring(index - 1, (index - 1) + count);
	}

	public String getParamCopy(String key, int index, Charset charset) throws UnsupportedEncodingException {
		return  StringUtil.cutstring(this.getParamText(key), index, charset);
	}

	/**
	 * 사용자정의 데이터에서 key 값에 의한 값을 가져온다. 단 해당 값이 null 값 or "" 공문구일때 예외처리한다.
	 *
	 * @param key
	 *            사용자 정의 데이터의 key
	 * @return 기존의 사용자 정의 데이터의 key 에서 받아온 값
	 * @throws Exception
	 */
	public Object fixParameter(String key) throws Exception {
		Object value = super.get(key);

		// A BigDecimal is returned as its string before the null and empty checks; every other
		// type is returned as stored.
		if(value instanceof BigDecimal) {
			return value.toString();
		}

		if (value != null) {
			if (value.toString().length() == 0) {
				logger.debug(String.format("fixParameter : parameter empty value [ %s ]", key));
				throw new ServiceException(ExceptionReason.InvalidRequest);
			}
			return value;
		} else {
			logger.debug(String.format("fixParameter : parameter is null [ %s ]", key));
			throw new ServiceException(ExceptionReason.InvalidRequest);
		}
	}

	public String fixParamText(String key) throws Exception {
		return fixParameter(key).toString();
	}
	/**
	 * Every value is followed by a comma, including the last: two keys give "x,y,". The first
	 * missing or empty key throws.
	 */
	public String fixParamText(String[] keys) throws Exception {
		StringBuilder txt = new StringBuilder();

		for(int i=0;i<keys.length;i++) {
			txt.append(this.fixParamText(keys[i]));
			txt.append(",");
		}

		return txt.toString();
	}

	/**
	 * 사용자정의 데이터에서 key 값에 의한 값을 가져오고 null 값 or ""공문구일때 defvalue 값을 리턴한다.
	 *
	 * @param key
	 *            사용자 정의 데이터의 key
	 * @param defvalue
	 *            값이 존재하지 않을시 기본값
	 * @return 기존의 사용자 정의 데이터의 key 에서 받아온 값
	 * @throws Exception
	 */
	public Object fixParameter(String key, Object defvalue) throws Exception {
		// Never throws; same behaviour as getParameter(key, defvalue).
		Object value = this.getParameter(key);

		if(value != null) {
			if (value.toString().length() == 0) {
				return defvalue;
			} else {
				return value;
			}
		} else {
			return defvalue;
		}

	}

	/**
	 * 사용자정의 데이터에서 key 값에 value 값을 저장한다.
	 *
	 * @param key
	 *            사용자 정의 데이터의 key
	 * @param value
	 *            지정할 값
	 */
	public void setParameter(String key, Object value) {
		super.put(key, value);
	}

	/**
	 * 사용자정의 데이터에서 key 값에 value 값을 저장하고 값이 없거나 ""공문구일때 defvalue 값을 치환처리한다.
	 *
	 * @param key
	 *            사용자 정의 데이터의 key
	 * @param value
	 *            지정할 값
	 * @param defvalue
	 *            값이 존재하지 않을시 기본값
	 * @return void
	 */
	public void setParameter(String key, Object value, Object defvalue) {
		// defvalue itself is stored unchecked, even if it is null or empty.
		if(value != null) {
			if (value.toString().length() == 0) {
				super.put(key, defvalue);
			} else {
				super.put(key, value);
			}
		} else {
			super.put(key, defvalue);
		}
	}

	/**
	 * dataMap 의 key 와 value 값을 출력한다.
	 * 
	 * @return void
	 */
	public void writeConsole() {
		Iterator<String> it = super.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			Object value = super.get(key);

			logger.debug("key=[" + key + "]   value=[" + value + "]");
		}
	}
}
