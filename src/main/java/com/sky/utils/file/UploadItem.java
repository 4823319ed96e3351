package com.sky.utils.file;

import org.springframework.web.multipart.commons.CommonsMultipartFile;

/**
 * 요청의 업로드 파일 (multipart 의 files 파트)
 */
public class UploadItem {

	private CommonsMultipartFile[] files;

	public CommonsMultipartFile[] getFiles() {
		return files;
	}

	public void setFiles(CommonsMultipartFile[] files) {
		this.files = files;
	}
}
