package com.sky.utils.report;

import com.sky.utils.file.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.fileupload.FileItem;

/**
 * 제스퍼 리포트에서 사용할 FileItem<br/>
 */
public class JasperFileItem implements FileItem {

	private static final long serialVersionUID = -6911025853469421226L;
	
	/** 제스퍼용 아웃풋스트림 */
	private OutputStream os = null;
	
	/** 제스퍼 파일이름 */
	private String fileName = null;
	
	/** 제스퍼 파일 사이즈 */
	private long fileLength = 0;
	
	/** 제스퍼 콘텐트 타입 */
	private String contentType = null;

	/**
	 * 생성자
	 * @param jasperMemoryOutputStream 제스퍼 내부 메모리용 아웃풋 스트림
	 * @param fileName 제스퍼 파일이름
	 * @param fileLength 제스퍼 파일 사이즈
	 * @param contentType 제스퍼 콘텐트 타입
	 */
	public JasperFileItem(OutputStream jasperMemoryOutputStream, String fileName, long fileLength, String contentType) {
		this.os = jasperMemoryOutputStream;
		this.fileName = fileName;
		this.fileLength = fileLength;
		this.contentType = contentType;
	}

	/**
	* 제스퍼용 인풋스트림 인스턴스 생성
	* @return 제스퍼용 인풋스트림 인스턴스 
	*/
	@Override
	public InputStream getInputStream() throws IOException {
		if (os instanceof ByteArrayOutputStream) {
			return new ByteArrayInputStream(this.get());
		}
		else {
			return new ByteArrayInputStream(new byte[0]);
		}
	}

	/**
	* 파일의 contentType을 얻는다.
	* @return contentType
	*/
	@Override
	public String getContentType() {
		return this.contentType;
	}

	/**
	* 파일의 이름을 얻는다.
	* @return 파일이름
	*/
	@Override
	public String getName() {
		return this.fileName;
	}

	/**
	* InputStream 이 메모리에 생성된 것인지를 파악한다.
	* @return 항상true
	*/
	@Override
	public boolean isInMemory() {
		return true;
	}

	/**
	* 파일의 사이즈를 얻는다.
	* @return 파일사이즈
	*/
	@Override
	public long getSize() {
		return this.fileLength;
	}

	/**
	* 제스퍼 아웃풋 스트림에서 Byte[]를 얻음.<br/>
	* @return 파일의 내용
	*/
	@Override
	public byte[] get() {
		if (this.os instanceof ByteArrayOutputStream) {
			ByteArrayOutputStream baos = (ByteArrayOutputStream)this.os;
			return baos.toByteArray();
		}
		else {
			return new byte[0];
		}
	}

	@Override
	public String getString(String encoding) throws UnsupportedEncodingException {
		return null;
	}

	@Override
	public String getString() {
		return null;
	}

	@Override
	public void write(File file) throws Exception {
		try (BufferedInputStream bis = new BufferedInputStream(this.getInputStream());
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
			IOUtils.copy(bis, bos);
		}
		catch (Exception e) {
			throw e;
		}
	}

	@Override
	public void delete() {
		//nothing
	}

	@Override
	public String getFieldName() {
		return null;
	}

	@Override
	public void setFieldName(String name) {
	}

	@Override
	public boolean isFormField() {
		return false;
	}

	@Override
	public void setFormField(boolean state) {
	}

	/**
	 * 메모리에 파일이 생성된 상태이므로<br/>
	 * 제스퍼 아웃풋 스트림 을 그대로 리턴.<br/>
	 * 
	 * @return 제스퍼 아웃풋 스트림
	 */
	@Override
	public OutputStream getOutputStream() throws IOException {
		return this.os;
	}
}
