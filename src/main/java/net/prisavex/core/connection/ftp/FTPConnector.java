package net.prisavex.core.connection.ftp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import net.prisavex.core.connection.HostProperty;

import org.springframework.web.multipart.commons.CommonsMultipartFile;

public abstract class FTPConnector {

	/**
	 * Constant names double as the text getValue accepts, so renaming one changes which input
	 * parses.
	 */
	public enum Provider {nftp, sftp;
		public static Provider getValue(Object value) {
			// Null gives null; any text not exactly matching a constant name, case included, makes
			// valueOf throw IllegalArgumentException.
			if(value != null) return Provider.valueOf(value.toString());
			else return null;
		}
	}
	public enum Protocol {active, passive;
		public static Protocol getValue(Object value) {
			// Same rule as Provider: null yields null, and an unknown or differently cased name
			// throws.
			if(value != null) return Protocol.valueOf(value.toString());
			else return null;
		}
	}
	
	/***
	 * @param Provider provider (sftp or nftp)
	 * @return FTPConnector (SecureFTPConnector for sftp, otherwise NormalFTPConnector)
	 */
	public static FTPConnector getInstance(Provider provider) {
		FTPConnector ftpConnector = null;
		// Only sftp selects the secure connector; nftp and a null provider both fall back to
		// NormalFTPConnector.
		if(provider == Provider.sftp){
			ftpConnector = new SecureFTPConnector();
		}else{
			 ftpConnector = new NormalFTPConnector();
		}
		return ftpConnector;
	}
	
	/***
	 * @param String ip
	 * @param int port
	 * @param String user
	 * @param String password
	 * @return boolean
	 */
	abstract boolean connect(String ip, int port, String user, String password);
	
	/***
	 * @param HostProperty hostProperty
	 * @return boolean
	 */
	public abstract boolean connect(HostProperty hostProperty);
	
	/***
	 * @param String ip
	 * @param int port
	 * @param String user
	 * @param String password
	 * @param Protocol protocol active, passive
	 * @return boolean
	 */
	public abstract boolean connect(String ip, int port, String user, String password, Protocol protocol);

	/***
	 * @param String ftpDir (Except the trailing slash)
	 * @param String ftpFileName
	 * @param String localFile
	 * @return boolean
	 */
	public abstract boolean upload(String ftpDir, String ftpFileName, String localFile);
	
	public abstract boolean upload(String ftpDir, String ftpFileName, InputStream inputStream);
	
	public abstract boolean upload(String ftpDir, String ftpFileName, CommonsMultipartFile multipartFile);
	
	public abstract boolean download(String ftpDir, String ftpFileName, String localFile);
	
	/**
	 * Returns the remote file's content as an in-memory stream rather than a local file.
	 */
	public abstract ByteArrayInputStream download(String ftpDir, String ftpFileName);
	
	public abstract List<FTPFile> getList(String path);
	
	/***
	 * @param String path
	 * @param int sortingType
	 * @param int sorting
	 * @return List<FTPFile>
	 */
	abstract List<FTPFile> getList(String path, int sortingType, int sorting); 
	
	/***
	 * @param String oldPath
	 * @param String oldName
	 * @param String newPath
	 * @param String newName
	 * @return boolean
	 */
	abstract boolean move(String oldPath, String oldName, String newPath, String newName);
	
	/***
	 * @param String path
	 * @return boolean
	 */
	abstract boolean delete(String path);
	
	public abstract void disconnect();
	
}
