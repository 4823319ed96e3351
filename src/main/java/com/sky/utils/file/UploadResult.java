/*
 * Holds the outcome of one file upload: a success flag, the stored file and its name. Only the
 * file has a getter.
 */
package com.sky.utils.file;

import java.io.File;

/**
 * 파일 업로드 결과
 */
public class UploadResult {

	private boolean success;
	private File uploadFile;
	private String uploadFileName;

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public File getUploadFile() {
		return uploadFile;
	}

	public void setUploadFile(File uploadFile) {
		this.uploadFile = uploadFile;
	}

	public void setUploadFileName(String uploadFileName) {
		this.uploadFileName = uploadFileName;
	}
}
