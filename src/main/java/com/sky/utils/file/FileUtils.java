package com.sky.utils.file;

import com.ibm.icu.text.CharsetDetector;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

/**
 * 파일 유틸<br/>
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(FileUtils.class);

	/**
	 * 파일 업로드<br/>
	 * uploadDir 가 null일 경우 TEMP디렉토리에 업로드처리한다.
	 * 
	 * @param multipartFile 업로드파일
	 * @param uploadDir 업로드 디렉토리
	 * @param compulsionFileName 강제 변경할 파일명
	 * @return UploadResult
	 * @throws Exception
	 */
	public static UploadResult upload(CommonsMultipartFile multipartFile, String uploadDir, String compulsionFileName) throws Exception{
		return upload(multipartFile, uploadDir, false, compulsionFileName);
	}
	
	/**
	 * 파일 업로드 처리<br/>
	 * uploadDir 가 null일 경우 TEMPDIR에 업로드 처리한다.
	 * 
	 * @param multipartFile 업로드 파일
	 * @param uploadDir 업로드 디렉토리
	 * @param fileExistsRename 파일명 중복시 파일명변경여부(아미파일명_[현재시간(nanotime)].확장자). fileExistsRename가 false일때는 중복시 이전 파일을 덮어쓴다.
	 * @return UploadResult
	 * @throws Exception
	 */
	public static UploadResult upload(CommonsMultipartFile multipartFile, String uploadDir, boolean fileExistsRename) throws Exception{
		return upload(multipartFile, uploadDir, fileExistsRename, null);
	}
	
	/**
	 * 파일 업로드 처리<br/>
	 * uploadDir 가 null일 경우 TEMPDIR에 업로드 처리한다.
	 * 
	 * @param multipartFile 업로드할 파일
	 * @param uploadDir 업로드 디렉토리
	 * @param fileExistsRename 파일명이 중복됐을때 파일명 변경여부(아미파일명_[현재시간(nanotime)].확장자)
	 * @param compulsionFileName 저장하고자 하는 파일명
	 * @return 업로드 결과(multipartFile이 null이면 실패)
	 * @throws Exception
	 */
	private static UploadResult upload(CommonsMultipartFile multipartFile, String uploadDir, boolean fileExistsRename, String compulsionFileName) throws Exception{
		UploadResult uploadResult = new UploadResult();
		if (multipartFile == null) { //multipartFile이 null일 경우
			uploadResult.setSuccess(false);
			return uploadResult;
		}

		FileItem fileItem = multipartFile.getFileItem();
		String originalFileName = fileItem.getName();
		String fileName = null;
		File file = null;

		if(uploadDir != null){
			makeDirectory(uploadDir);
			if (compulsionFileName != null) { //강제 업로드 파일명이 지정된 경우
				fileName = compulsionFileName;
				LOGGER.debug("파일명 강제 변경:" + originalFileName + " => " + fileName); 
			} else if (isExists(uploadDir + "/" + originalFileName) && fileExistsRename) { //파일이 중복되면 변경할 경우
				// lastIndexOf keeps only the last extension, so "a.tar.gz" splits into "a.tar" and
				// ".gz". A name with no dot gets no extension after the timestamp.
				int dotIndex = originalFileName.lastIndexOf(".");
				String filePrefix = dotIndex < 0 ? originalFileName : originalFileName.substring(0, dotIndex);
				String fileExtension = dotIndex < 0 ? "" : originalFileName.substring(dotIndex);

				long time = System.nanoTime();
				fileName =  filePrefix + "_" + time + fileExtension;
				LOGGER.debug("파일명이 중복 되었으로 변경:" + originalFileName + " => " + fileName);
			} else {
				fileName = originalFileName;
			}
			file = new File(uploadDir, fileName);
			// The check runs after the final name is chosen because both compulsionFileName and
			// the client-supplied original name can contain ".." or path separators.
			if (!isInsideDirectory(uploadDir, file)) {
				LOGGER.error("업로드 디렉토리 밖의 경로에는 파일을 저장할 수 없습니다:" + fileName);
				throw new Exception("업로드 디렉토리 밖의 경로에는 파일을 저장할 수 없습니다.");
			}
		}else{
			// On this path fileName stays null, so the result carries a file but no upload file
			// name. The caller is responsible for deleting the temp file.
			file = File.createTempFile("fileUploadTemp", "tmp");
		}

		fileItem.write(file);
		uploadResult.setSuccess(true);
		uploadResult.setUploadFile(file);
		uploadResult.setUploadFileName(fileName);

		LOGGER.debug(String.format("was에 upload된 파일명 : %s", file.getAbsoluteFile()));

		return uploadResult;
	}
	
	/**
	 * file이 baseDir 디렉토리 하위에 위치하는지 판단.
	 * 
	 * @param baseDir 기준 디렉토리
	 * @param file 대상 파일
	 * @return true : 하위에 위치함, false : 디렉토리 밖에 위치함
	 * @throws IOException
	 */
	private static boolean isInsideDirectory(String baseDir, File file) throws IOException {
		File base = new File(baseDir).getCanonicalFile();
		File target = file.getCanonicalFile();
		// Both paths are made canonical first, so ".." segments and symbolic links are resolved
		// before comparing. Path.startsWith compares whole name elements, so "/data/up" is not
		// treated as inside "/data/upload". A name that resolves to the base directory itself,
		// such as "." or "", is rejected.
		return !target.equals(base) && target.toPath().startsWith(base.toPath());
	}

	/**
	 * strFileDir 경로로 파일 존재 여부를 판단.
	 * 
	 * @param strFileDir 파일 or 디렉토리 경로
	 * @return　true:파일이 존재함 , false : 파일이 없음
	 * @throws Exception
	 */
	public static boolean isExists(String strFileDir) throws Exception{
		return new File(strFileDir).exists();
	}

	/**
	 * strFileDir 경로로 파일 쓰기 여부를 판단.
	 * 
	 * @param strFileDir 디렉토리 경로
	 * @return　true : write 가능 , false : write 불가능
	 * @throws Exception
	 */
	public static boolean isWritable(String strFileDir) throws Exception {
		File f = new File(strFileDir);
		return f.canWrite();
	}

	/**
	 * 디렉토리를 생성하는 함수.
	 * 
	 * @param strMakeDir 디렉토리
	 * @throws Exception
	 */
	public static void makeDirectory(String strMakeDir) throws Exception {
		//디렉토리 존재여부 판별.
		if(isExists(strMakeDir)) return; //디렉토리가 있을경우

		File makeDirectory = new File(strMakeDir);

		// mkdirs also creates missing parent directories. Any false result is reported as a
		// permission error.
		if ( !makeDirectory.mkdirs() ) {
			LOGGER.error("directory를 생성할 권한이 없습니다.");
			throw new Exception("directory를 생성할 권한이 없습니다.");
		}
	}
	
	/**
	 * file을 삭제하는 메소드
	 * 
	 * @param file 파일경로
	 * @return 파일삭제성공여부
	 * @throws Exception
	 */
	public static boolean fileDelete(File file) throws Exception {
		boolean success = false;
		// Returns false when the path is missing or is a directory; directories are never deleted.
		if(isExists(file.getAbsolutePath())) {
			if ( !file.isDirectory() ) {
				LOGGER.debug("파일 삭제 성공 : " + file.getAbsolutePath());
		        success = file.delete();
		    } else {
		    	LOGGER.debug("지정된 파일은 디렉터리이므로 삭제되지 않습니다.");
		    }
		}else {
			LOGGER.debug("지정된 경로에 파일이 없습니다.");
		}
		return success;
	}
	
	/**
	 * 해당 file 풀 패스 형식으로 삭제하는 메소드<br/>
	 * 
	 * strFullFileName :  c:/test/test.txt<br/>
	 * 
	 * @param strFullFileName C:/test/test.txt
	 * @throws Exception
	 */
	public static void fileDelete(String strFullFileName) throws Exception {		
		File file = new File(strFullFileName);		
		fileDelete(file);
	}
	
	/**
	 * 인코딩 형식에 맞게 파일을 읽어온다.
	 * 
	 * @param file 파일
	 * @return 파일스트링
	 * @throws IOException
	 */
	public static String readFileToString(File file) throws IOException {
		// The file is read twice: once to detect the charset and once to decode it.
		return readFileToString(file, getEncodingName(file));
	}
	
	/**
	 * 인코딩 형식에 맞게 파일을 읽어온다.
	 * 
	 * @param file 파일
	 * @return 파일라인별 리스트
	 * @throws IOException
	 */
	public static List<String> readLines(File file) throws IOException {
		return readLines(file, getEncodingName(file));
	}
	
	/**
	 * 업로드 임시 파일을 얻어와 인코딩 형식에 맞게 파일을 읽어온다.
	 * 
	 * @param multipartFile 업로드된 파일
	 * @return 파일라인별 리스트
	 * @throws Exception
	 */
	public static List<String> readLines(CommonsMultipartFile multipartFile) throws Exception {
		UploadResult uploadResult = upload(multipartFile, null, false);
		File uploadFile = uploadResult.getUploadFile();
		try {
			return readLines(uploadFile);
		} finally {
			// The temp copy is deleted even when reading fails. The result of delete() is ignored.
			uploadFile.delete();
		}
	}
	
	/**
	 * 파일의 인코딩 형식을 찾는다.
	 * 
	 * @param file 파일
	 * @return 인코딩 이름
	 */
	public static String getEncodingName(File file) {
		CharsetDetector detector = new CharsetDetector();
		try {
			// The whole file is loaded into memory for detection. The IOException is wrapped
			// because this method declares no checked exception.
			detector.setText(readFileToByteArray(file));
		} catch (IOException e) {
			LOGGER.error("파일의 인코딩이름 찾기 에러:" + e.getMessage());
			throw new UncheckedIOException(e);
		}
		return detector.detect().getName();
	}
	
	/**
	 * 파일의 인코딩 형식을 찾는다.
	 *
	 * @param multipartFile 업로드파일
	 * @return 인코딩 이름
	 * @throws Exception
	 */
	public static String getEncodingName(CommonsMultipartFile multipartFile) throws Exception {
		UploadResult uploadResult = upload(multipartFile, null, false);
		File uploadFile = uploadResult.getUploadFile();
		try {
			return getEncodingName(uploadFile);
		} finally {
			uploadFile.delete();
		}
	}

	/**
	 * 파일의 인코딩 형식을 찾는다.
	 * 
	 * @param fileInputStream 파일
	 * @return 파일인코딩 이름
	 * @throws IOException
	 */
	public static String getEncodingName(InputStream fileInputStream) throws IOException {
		byte[] buffer = IOUtils.toByteArray(fileInputStream);
		// The whole stream is buffered and then closed here, so the caller must not reuse it.
		IOUtils.closeQuietly(fileInputStream);
		return getEncodingName(buffer);
	}
	
	/**
	 * 파일의 인코딩 형식을 찾는다.
	 * 
	 * @param file 파일(byte array형태)
	 * @return 인코딩 이름
	 * @throws IOException
	 */
	public static String getEncodingName(byte file[]) throws IOException {
		CharsetDetector detector = new CharsetDetector();
		detector.setText(file);
		return detector.detect().getName();
	}
	
	/**
	 * 파일의 인코딩 형식을 찾는다.
	 * 
	 * @param filePath 파일
	 * @return 인코딩 이름
	 * @throws Exception
	 */
	public static String getEncodingName(String filePath) throws Exception {
		return getEncodingName(new File(filePath));
	}
}
