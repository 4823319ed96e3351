/*
 * Wraps an Apache Commons Net FTPClient to connect to an FTP server and upload, download, list,
 * move and delete files there. connect builds a new client and records the working directory
 * reported after login as homeDirectory. Each transfer and listing first walks to its target
 * directory, does its work, and then changes back to homeDirectory in a finally block, so every
 * call starts from the same place. connect must be called first, because the other methods use
 * ftpClient, which stays null until then; move chains download, upload and delete.
 */
package net.prisavex.core.connection.ftp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.prisavex.core.connection.HostProperty;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;
import org.apache.poi.util.IOUtils;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

class NormalFTPConnector extends FTPConnector{

	private static final Logger LOGGER = Logger.getLogger(NormalFTPConnector.class);
	
	private FTPClient ftpClient = null;
    /**
     * Working directory printed right after login and restored after each operation; it stays null
     * if connect fails before reaching that step.
     */
    private String homeDirectory = null;
    
    /**
     * Matches a leading drive letter plus slash or backslash, such as "C:/" or "d:\", and is used
     * only to detect an absolute path, because the server root is "/".
     */
    private String windowsRootPattern = "^[a-zA-Z]:(/|\\\\)";
    private String linuxRootPattern = "^/";
	
	@Override
	public boolean connect(HostProperty host) {
		// Protocol.getValue maps the host's stored protocol setting to a Protocol constant.
		return connect(host.getHostName(), host.getHostPort(), host.getUserName(), host.getPassword(), FTPConnector.Protocol.getValue(host.getProtocol()));
	}

	@Override
	public boolean connect(String host, int port, String userName, String password) {
		return connect(host, port, userName, password, FTPConnector.Protocol.passive);
	}
	
	@Override
	public boolean connect(String host, int port, String userName, String password, Protocol protocol) {
		
		boolean isLogin = false;
		
		ftpClient = new FTPClient();
		ftpClient.setControlEncoding(ftpClient.getCharset().name());
		
		try
		{
			ftpClient.connect(host, port);
			int reply = ftpClient.getReplyCode();
			
			// A non-2xx greeting ends the attempt with false, and ftpClient is left as a
			// disconnected instance.
			if (!FTPReply.isPositiveCompletion(reply))
			{
				LOGGER.debug("정상연결이 아닙니다.");
				ftpClient.disconnect();
				return isLogin;
			}
			
			// The result reflects only the login; the mode and directory steps below still run
			// when login fails.
			isLogin = ftpClient.login(userName, password);			// LOGIN

			ftpClient.setFileTransferMode(FTP.BINARY_FILE_TYPE);	// 전송모드 설정
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);			// 파일 타입
			
			// Every protocol value other than active, including null, selects passive mode.
			if(Protocol.active == protocol){
				ftpClient.enterLocalActiveMode();
			}else{
				ftpClient.enterLocalPassiveMode();
			}
			
			homeDirectory = ftpClient.printWorkingDirectory();
			LOGGER.info("homeDirectory:" + homeDirectory);			
		}
		catch(IOException e)
		{
			LOGGER.error(e.getMessage());
		}
		
		LOGGER.info("isConnect : " + isLogin);
		return isLogin;
	}

	@Override
	public boolean upload(String ftpDir, String ftpFileName, InputStream inputStream) {

		OutputStream outputStream = null;
		boolean isUpload = false;
		
		try
		{
			// changeDirectory can create missing directories; if it throws, false is returned, but
			// the finally block still closes the input stream and restores the home directory.
			changeDirectory(ftpDir);
			
			// storeFileStream gives null when the server refuses the transfer; nothing is then
			// copied and the result is false.
			outputStream = ftpClient.storeFileStream(ftpFileName);
			if(outputStream != null) IOUtils.copy(inputStream, outputStream);
		}
		catch(IOException e)
		{
			LOGGER.debug(e.getMessage());
			return false;
		}
		finally
		{
			try
			{
				IOUtils.closeQuietly(outputStream);
				IOUtils.closeQuietly(inputStream);

				// The data stream must be closed before completePendingCommand reads the server's
				// final reply for the transfer, and the reply is read only when a stream was
				// opened.
				isUpload = outputStream != null && ftpClient.completePendingCommand();
		    
				if(isUpload)
				{
					LOGGER.debug("FTP Upload 성공");
					LOGGER.debug(String.format("ftp에 upload된 파일명 : %s", ftpDir + '/' + ftpFileName));
				}
				else{
					LOGGER.debug("FTP Upload 실패");
				}
				
				try	// 다시 원래위치로 변경
				{
					ftpClient.changeWorkingDirectory(homeDirectory);
				}
				catch(IOException e)
				{
					LOGGER.debug(e.getMessage());
				}
			}
			catch (IOException e)
			{
				LOGGER.error(e.getMessage());
			}
		}
		
		return isUpload;
	}

	@Override
	public boolean upload(String ftpDir, String ftpFileName, String localFile) {
		
		try
		{
			// The stream-based upload closes this FileInputStream in its finally block.
			return upload(ftpDir, ftpFileName, new FileInputStream(localFile));
		}
		catch(IOException e)
		{
			LOGGER.error(e.getMessage());
		}
		
		return false;
	}

	@Override
	public boolean upload(String ftpDir, String ftpFileName,	CommonsMultipartFile multipartFile) {
		
		try
		{
			return upload(ftpDir, ftpFileName, multipartFile.getInputStream());
		}
		catch(IOException e)
		{
			LOGGER.error(e.getMessage());
		}
		
		return false;
	}

	@Override
	public boolean download(String ftpDir, String ftpFileName, String localFile) {
		
		InputStream in = null;							//InputStream는 전송할 스트림 OutputStream은 받았을 스트림		
		FileOutputStream out = null;
		
		try
		{
			changeDirectory(ftpDir);
			in = ftpClient.retrieveFileStream(ftpFileName);

			// The parent folder is taken up to the last "/", so "/tmp/a/b.txt" gives "/tmp/a"; a
			// name with no "/" makes substring throw, which the generic handler logs before false
			// is returned.
			File localDir = new File(localFile.substring(0, localFile.lastIndexOf("/")));
			
			if(!localDir.exists())
			{
				localDir.mkdirs();
			}
			
			out = new FileOutputStream(new File(localFile));
			IOUtils.copy(in, out);

			// True is returned once the copy ends, and the server reply checked in the finally
			// block does not change it.
			return true;
		}
		catch(IOException e)
		{
			LOGGER.error(e.getMessage());
		}
		catch(Exception e)
		{
			LOGGER.error("ftp서버로부터 읽어들인 파일이 없습니다:" + e.getMessage());
		}
		finally
		{
			try
			{
				IOUtils.closeQuietly(out);
				IOUtils.closeQuietly(in);
				
				boolean isDownload = in != null && ftpClient.completePendingCommand();
			    
				if(isDownload)
				{
					LOGGER.info("FTP에서 download된 파일명 : " + ftpDir + "/" + ftpFileName + ", down된경로 : "+ localFile);
				}
				try	// 다시 원래위치로 변경
				{
					ftpClient.changeWorkingDirectory(homeDirectory);
				}
				catch(IOException e)
				{
					LOGGER.debug(e.getMessage());
				}
			}
			catch (IOException e)
			{
				LOGGER.error(e.getMessage());
			}
		}
		
		// Reached only after an exception was caught.
		return false;
	}
	
	
	@Override
	public ByteArrayInputStream download(String ftpDir, String ftpFileName) {
		InputStream in = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteArrayInputStream bais = null;
		try
		{
			changeDirectory(ftpDir);
			in = ftpClient.retrieveFileStream(ftpFileName);			
			IOUtils.copy(in, baos);
			// The whole file is buffered in memory; bais stays null on any exception, so callers
			// see null as failure.
			bais = new ByteArrayInputStream(baos.toByteArray());
		}
		catch(IOException e)
		{
			LOGGER.error(e.getMessage());
		}
		catch(Exception e)
		{
			LOGGER.error("ftp서버로부터 읽어들인 파일이 없습니다:" + e.getMessage());
		}
		finally
		{
			try
			{
				// Closing a ByteArrayOutputStream has no effect, and its bytes were already copied
				// into bais.
				IOUtils.closeQuietly(baos);
				IOUtils.closeQuietly(in);
				
				boolean isDownload = in != null && ftpClient.completePendingCommand();
			    
				if(isDownload)
				{
					LOGGER.info("FTP에서 download된 파일명 : " + ftpDir + "/" + ftpFileName);
				}
				try	// 다시 원래위치로 변경
				{
					ftpClient.changeWorkingDirectory(homeDirectory);
				}
				catch(IOException e)
				{
					LOGGER.debug(e.getMessage());
				}
			}
			catch (IOException e)
			{
				LOGGER.error(e.getMessage());
			}
		}
		return bais;
	}

	@Override
	public void disconnect() {
		
		try{
			// Logs out before closing the socket; an IOException from either step is only logged.
			ftpClient.logout();
			ftpClient.disconnect();
		}
		catch(IOException e)
		{
			LOGGER.error(e.getMessage());
		}
	}

	@Override
	public List<FTPFile> getList(String path) {
		// Defaults to sorting by file name, ascending.
		return getList(path, FTPUtil.SORTING_TYPE_FILENAME, FTPUtil.SORTING_DIRECTION_ASC);
	}
		
	@Override
	public List<FTPFile> getList(String path, int sortingType, int sorting) {

		List<FTPFile> ftpFileList = new ArrayList<FTPFile>();
		
		try
		{
			Matcher windowsRootMatcher = Pattern.compile(windowsRootPattern).matcher(path);
			
			Matcher linuxUnixRootMatcher = Pattern.compile(linuxRootPattern).matcher(path);
			
			// An absolute path has its root prefix removed and the listing starts from "/", so
			// "C:/logs" lists "logs" and "/var/log" lists "var/log". Any other path is resolved
			// against the current directory.
			if(windowsRootMatcher.find()){		// Windows C:/ d:\
				path = path.replaceAll(windowsRootPattern, "");
				ftpClient.changeWorkingDirectory("/");
			}else if(linuxUnixRootMatcher.find()){	// Linux

				path = path.replaceAll(linuxRootPattern, "");
				ftpClient.changeWorkingDirectory("/");
			}

			org.apache.commons.net.ftp.FTPFile [] files = ftpClient.listFiles(path);
			
			for(int i=0, size=files.length; i<size; i++)
			{
				FTPFile ftpFile = new FTPFile();
				
				ftpFile.setName(files[i].getName());

				ftpFile.setDirectory(files[i].isDirectory());
				if(files[i].isDirectory()){
					// Directories get a size of -1 instead of the size the server reports.
					ftpFile.setSize(-1);
				}else{
					ftpFile.setSize(files[i].getSize());
				}
				
				// The last-modified time is left unset when the listing entry has no timestamp.
				if(files[i].getTimestamp() != null) ftpFile.setLastModifiedTimeMillis(files[i].getTimestamp().getTimeInMillis());
				
				ftpFileList.add(ftpFile);
			}
		}
		catch(IOException e)
		{
			LOGGER.error(e.getMessage());
		}
		finally
		{
			// Sorting runs in finally, so the list is sorted even after an IOException; it then
			// holds only the entries converted before the error.
			Collections.sort(ftpFileList, new FTPSortingComparator(sortingType, sorting));
			
			try	// 다시 원래위치로 변경
			{
				ftpClient.changeWorkingDirectory(homeDirectory);
			}
			catch(IOException e)
			{
				LOGGER.error(e.getMessage());
			}
		}

		return ftpFileList;
	}
	

	private void changeDirectory(String ftpDir) throws IOException{
		
		Matcher windowsRootMatcher = Pattern.compile(windowsRootPattern).matcher(ftpDir);

		Matcher linuxUnixRootMatcher = Pattern.compile(linuxRootPattern).matcher(ftpDir);

		// Start index 1 skips the first split element, which is the drive ("C:") or the empty
		// string before a leading slash. For example, "C:/a/b" splits into ["C:","a","b"] and only
		// a and b are entered.
		int directoryStartIndex = 0;
		
		if(windowsRootMatcher.find()){		// Windows C:/ d:\
			LOGGER.info("root dir");
			ftpClient.changeWorkingDirectory("/");
			directoryStartIndex = 1;
		}else if(linuxUnixRootMatcher.find()){	// Linux
			LOGGER.info("root dir");
			ftpClient.changeWorkingDirectory("/");
			directoryStartIndex = 1;
		}

		String [] ftpDirArray = ftpDir.split("/");
	
		for(int i=directoryStartIndex;i<ftpDirArray.length;i++)
		{
			// Empty segments from doubled or trailing slashes, as in "a//b/", are skipped.
			if(!"".equals(ftpDirArray[i])){
				changeDirectory_(ftpDirArray[i]);
			}
		}
	}
	
	private void changeDirectory_(String dir) throws IOException
	{
		// Tries to enter the directory first; if that fails it creates the directory and tries
		// again, and a second failure throws, which aborts the calling upload or download.
		boolean changeDir = ftpClient.changeWorkingDirectory(dir);
		if(!changeDir){
			ftpClient.makeDirectory(dir);		// 해당 디렉터리가 없으면 디렉터리를 만든다.
			if(!ftpClient.changeWorkingDirectory(dir)) throw new IOException("디렉터리를 만들거나 이동할 수 없습니다 : " + dir);
			LOGGER.info("after mkdir : " + dir);
		}else{
			LOGGER.info("already directory : " + dir);
		}
	}

	@Override
	public boolean move(String sourceFtpDir, String sourceFtpFileName, String targetFtpDir, String targetFtpFileName) {
		
		ByteArrayInputStream downloadStream = download(sourceFtpDir, sourceFtpFileName);
		
		// The source is deleted only after the download returned bytes and the upload succeeded.
		if(downloadStream == null || !upload(targetFtpDir, targetFtpFileName, downloadStream)) return false;	// 옮기지 못하면 원본을 지우지 않는다.
		
		
		// The path is built by joining with "/"; a relative path resolves against homeDirectory,
		// which upload restored.
		return delete(sourceFtpDir + "/" + sourceFtpFileName);
	}
	
	@Override
	public boolean delete(String ftpFilePath) {
		
		try
		{
			// False when the server refuses the deletion; an IOException also gives false.
			return ftpClient.deleteFile(ftpFilePath);
		}
		catch(IOException e)
		{
			LOGGER.error(e.getMessage());
		}
		
		return false;
	}
}
