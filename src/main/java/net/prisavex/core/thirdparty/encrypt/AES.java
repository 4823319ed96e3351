package net.prisavex.core.thirdparty.encrypt;

import java.security.InvalidKeyException;
import java.security.Key;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.RandomStringUtils;

/**
 * AES 알고리즘을 관리하는 Class
 * 
 */
public class AES {

	private static final String KV = System.getProperty("hosting.aes.key", "PLACEHOLDER_KEY0");	// 설치마다 -Dhosting.aes.key(16자)로 바꾼다
	private static final String IV = "PLACEHOLDER_IV00";
	/**
	 * NoPadding means the cipher accepts only input whose byte length is a multiple of 16, so
	 * encode space-pads first and decode trims afterwards; leading or trailing spaces in the
	 * original value do not survive the round trip.
	 */
	private static final String ENC_FORMAT = "AES/CBC/NoPadding";
	private static final String ENC_TYPE = "utf-8";

	public enum SCOPE {
		encode,
		decode
	}

	/**
	 * 전달받은 키로 암호화,복호화를 수행할 수 있는 암호화 객체 생성
	 * 
	 * @param algorithm
	 *            사용할 암호화 알고리즘
	 * @param keyData
	 *            암호화,복호화에 사용하기 위한 키 정보(AES는 128bit사용)
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws InvalidKeySpecException
	 */
	public static Key generateKey(String algorithm, byte[] keyData) throws NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
		SecretKeySpec keySpec = new SecretKeySpec(keyData, algorithm);
		return keySpec;
	}

	public static String random(String value, SCOPE direction) throws Exception {
		if (direction.equals(AES.SCOPE.encode)) {
			// The random 16-character alphanumeric key is ASCII, so it is 16 bytes, an AES-128
			// key; its reverse is prepended to the ciphertext so decode can recover it.
			String randomiv = RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom());

			StringBuffer key = new StringBuffer();

			for (int i = (randomiv.length() - 1), n = 0; i >= n; i--) {
				key.append(randomiv.charAt(i));
			}

			return key.toString() + AES.encode(value, randomiv, IV);
		} else {
			// Decode expects the first 16 characters to be the reversed key; input shorter than 16
			// characters throws StringIndexOutOfBoundsException.
			StringBuffer key = new StringBuffer();
			int n = 0;
			for (int i = 15; i >= n; i--) {
				key.append(value.charAt(i));
			}

			return AES.decode(value.substring(16, value.length()), key.toString(), IV);
		}
	}

	public static String encode(String value) throws Exception {
		return AES.encode(value, KV, IV);
	}

	/**
	 * 암호키를 통해 원본값을 암호화 하여 반환
	 * 
	 * @param value
	 *            암호화 대상 문자열
	 * @param kv
	 *            암호화에 사용될 키정보
	 * @param iv
	 *            추가적인 키1
	 * @return Base64 문자열로 암호화 된 문자열.
	 * @throws Exception
	 */
	public static String encode(String value, String kv, String iv) throws Exception {
		// The key bytes come from the platform default charset and must be 16, 24 or 32 bytes
		// long, and the IV must be 16 bytes, or init fails.
		Key keygen = AES.generateKey("AES", kv.getBytes());
		IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());
		Cipher cipher = Cipher.getInstance(ENC_FORMAT);

        cipher.init(Cipher.ENCRYPT_MODE, keygen, ivParameterSpec);

		byte[] plain = padString(value).getBytes(ENC_TYPE);

		byte[] encrypt = cipher.doFinal(plain);
		
		return Base64.encodeBase64String(encrypt);
	}
	
	public static String decode(String value) throws Exception {
		return AES.decode(value, KV, IV);
	}
	
	/**
	 * 암호키를 통해 암호화된 값을 풀어 원본값으로 반환
	 * @param value
	 * @param kv
	 * @param iv
	 * @return
	 * @throws Exception
	 */
	public static String decode(String value, String kv, String iv) throws Exception {
		Key key = AES.generateKey("AES", kv.getBytes());
		IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes());
		Cipher cipher = Cipher.getInstance(ENC_FORMAT);
		cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
			
		byte[] plain = Base64.decodeBase64(value);
		
		byte[] decrypt = cipher.doFinal(plain);
		
		return new String (decrypt, ENC_TYPE).trim();
	}

	private static String padString(String source) {
		char paddingChar = ' ';
		int size = 16;
		// Counts UTF-8 bytes, not characters: 20 bytes gives 16 - 4 = 12 spaces, making 32 bytes;
		// an exact multiple, including the empty string, gives 16 and is left as it is.
		int padLength = size - source.getBytes(Charset.forName(ENC_TYPE)).length % size;

		if (padLength != 16) {
			for (int i = 0; i < padLength; i++) {
				source += paddingChar;
			}
			return source;
		} else {
			return source;
		}
	}
}
