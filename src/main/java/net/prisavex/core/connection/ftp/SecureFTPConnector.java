/*
 * Moves files to and from an SFTP server through one JSch session and its sftp channel, which
 * connect opens and disconnect closes. Before each transfer, changeDirectory walks into the target
 * folder and creates any missing folder on the way. After the transfer, the channel goes back to
 * the home folder recorded at connect, so a relative path in the next call starts from the same
 * place. Failures are logged and answered with false, null or an empty list rather than an
 * exception. The session, channel and home folder are held in fields shared by every call, so
 * connect must succeed before anything else.
 */
package net.prisavex.core.connection.ftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.prisavex.core.connection.HostProperty;

import org.apache.log4j.Logger;
import org.apache.poi.util.IOUtils;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

/**
 * SFTP 접속 (JSch), NormalFTPConnector 와 같은 동작을 SFTP 로 수행한다.
 */
class SecureFTPConnector extends FTPConnector {

	private static final Logger LOGGER = Logger.getLogger(SecureFTPConnector.class);

	/**
	 * Set by connect and used directly by every other method, so they hold the state of the single
	 * current connection.
	 */
	private Session session = null;
	private ChannelSftp sftpClient = null;
	/**
	 * The channel's working folder right after login; returnHome goes back here after each
	 * transfer so relative paths stay predictable.
	 */
	private String homeDirectory = null;

	@Override
	public boolean connect(HostProperty host) {
		return connect(host.getHostName(), host.getHostPort(), host.getUserName(), host.getPassword(), FTPConnector.Protocol.getValue(host.getProtocol()));
	}

	@Override
	public boolean connect(String host, int port, String userName, String password) {
		// Defaults the protocol to passive; the SFTP connect below does not read it, as an SFTP
		// session has no such mode.
		return connect(host, port, userName, password, FTPConnector.Protocol.passive);
	}

	@Override
	public boolean connect(String host, int port, String userName, String password, Protocol protocol) {
		try {
			JSch jsch = new JSch();
			jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");	// ssh 와 같은 known_hosts 로 서버 키를 확인한다.
			session = jsch.getSession(userName, host, port);
			session.setPassword(password);
			// With "yes", a server whose key is missing from known_hosts, or differs from it, is
			// refused, and connect returns false until the key is listed there.
			session.setConfig("StrictHostKeyChecking", "yes");
			session.connect();
			sftpClient = (ChannelSftp) session.openChannel("sftp");
			sftpClient.connect();
			homeDirectory = sftpClient.pwd();
			LOGGER.info("homeDirectory:" + homeDirectory);
			return true;
		} catch (JSchException | SftpException e) {
			LOGGER.error(e.getMessage());
			// Drops a session that was opened before the failure, so a refused login leaves no
			// session connected.
			if (session != null) session.disconnect();
			return false;
		}
	}

	@Override
	public boolean upload(String ftpDir, String ftpFileName, InputStream inputStream) {
		try {
			changeDirectory(ftpDir);
			// put writes ftpFileName relative to the folder changeDirectory just entered; if that
			// name is an existing folder, put throws and the upload returns false.
			sftpClient.put(inputStream, ftpFileName);
			LOGGER.debug(String.format("sftp에 upload된 파일명 : %s", ftpDir + '/' + ftpFileName));
			return true;
		} catch (SftpException e) {
			LOGGER.error(e.getMessage());
			return false;
		} finally {
			// The stream is closed here whatever happens, so callers hand it over for good;
			// returnHome then resets the working folder, even if changeDirectory stopped partway.
			IOUtils.closeQuietly(inputStream);
			returnHome();
		}
	}

	@Override
	public boolean upload(String ftpDir, String ftpFileName, String localFile) {
		try {
			// The stream opened here is closed by the overload it is passed to; a missing local
			// file ends as false.
			return upload(ftpDir, ftpFileName, new FileInputStream(localFile));
		} catch (IOException e) {
			LOGGER.error(e.getMessage());
		}
		return false;
	}

	@Override
	public boolean upload(String ftpDir, String ftpFileName, CommonsMultipartFile multipartFile) {
		try {
			return upload(ftpDir, ftpFileName, multipartFile.getInputStream());
		} catch (IOException e) {
			LOGGER.error(e.getMessage());
		}
		return false;
	}

	@Override
	public boolean download(String ftpDir, String ftpFileName, String localFile) {
		try {
			changeDirectory(ftpDir);
			// getAbsoluteFile guarantees a parent folder: new File("a.txt").getParentFile() is
			// null, but its absolute form has the current folder as parent, so mkdirs can run
			// before get writes the file.
			new File(localFile).getAbsoluteFile().getParentFile().mkdirs();
			sftpClient.get(ftpFileName, localFile);
			LOGGER.info("SFTP에서 download된 파일명 : " + ftpDir + "/" + ftpFileName + ", down된경로 : " + localFile);
			return true;
		} catch (SftpException e) {
			LOGGER.error(e.getMessage());
			return false;
		} finally {
			returnHome();
		}
	}

	@Override
	public ByteArrayInputStream download(String ftpDir, String ftpFileName) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			changeDirectory(ftpDir);
			// The whole remote file is buffered in memory before a stream over it is returned.
			sftpClient.get(ftpFileName, baos);
			return new ByteArrayInputStream(baos.toByteArray());
		} catch (SftpException e) {
			LOGGER.error(e.getMessage());
			return null;
		} finally {
			returnHome();
		}
	}

	@Override
	public void disconnect() {
		sftpClient.disconnect();
		session.disconnect();
	}

	@Override
	public List<FTPFile> getList(String path) {
		return getList(path, FTPUtil.SORTING_TYPE_FILENAME, FTPUtil.SORTING_DIRECTION_ASC);
	}

	@Override
	public List<FTPFile> getList(String path, int sortingType, int sorting) {
		List<FTPFile> ftpFileList = new ArrayList<FTPFile>();
		try {
			// ls resolves path against the working folder, which is home between calls; an error
			// leaves the list empty, and that empty list is still sorted and returned.
			for (Object item : sftpClient.ls(path)) {
				ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) item;
				if (".".equals(entry.getFilename()) || "..".equals(entry.getFilename())) continue;
				FTPFile ftpFile = new FTPFile();
				ftpFile.setName(entry.getFilename());
				ftpFile.setDirectory(entry.getAttrs().isDir());
				// Folders get size -1, so they sort apart from files by size.
				ftpFile.setSize(entry.getAttrs().isDir() ? -1 : entry.getAttrs().getSize());
				// getMTime is in seconds as an int; multiplying by 1000L widens to long first,
				// because 1600000000 * 1000 would overflow an int.
				ftpFile.setLastModifiedTimeMillis(entry.getAttrs().getMTime() * 1000L);
				ftpFileList.add(ftpFile);
			}
		} catch (SftpException e) {
			LOGGER.error(e.getMessage());
		}
		Collections.sort(ftpFileList, new FTPSortingComparator(sortingType, sorting));
		return ftpFileList;
	}

	@Override
	public boolean move(String sourceFtpDir, String sourceFtpFileName, String targetFtpDir, String targetFtpFileName) {
		try {
			// Entering the target folder creates it if it is missing, and it throws, returning
			// false, when part of the path is a file. The rename then runs from home with both
			// paths as given.
			changeDirectory(targetFtpDir);
			returnHome();
			sftpClient.rename(sourceFtpDir + "/" + sourceFtpFileName, targetFtpDir + "/" + targetFtpFileName);
			return true;
		} catch (SftpException e) {
			LOGGER.error(e.getMessage());
			return false;
		}
	}

	@Override
	public boolean delete(String ftpFilePath) {
		try {
			// The path is used as given, so a relative one resolves against home.
			sftpClient.rm(ftpFilePath);
			return true;
		} catch (SftpException e) {
			LOGGER.error(e.getMessage());
			return false;
		}
	}

	/** 디렉토리로 이동한다. 해당 디렉토리가 없으면 만든다. */
	private void changeDirectory(String ftpDir) throws SftpException {
		// A leading slash starts from the root; otherwise the segments are taken from the current
		// folder, which is why every caller returns home afterwards.
		if (ftpDir.startsWith("/")) sftpClient.cd("/");
		for (String dir : ftpDir.split("/")) {
			// Skips the empty pieces that split leaves for a leading or doubled slash: "/in/sub"
			// gives "", "in" and "sub".
			if ("".equals(dir)) continue;
			try {
				sftpClient.cd(dir);
			} catch (SftpException e) {
				// If mkdir fails too, for example because "c.txt" in "/in/sub/c.txt" is an
				// existing file, its exception reaches the caller, which returns false.
				sftpClient.mkdir(dir);
				sftpClient.cd(dir);
				LOGGER.info("after mkdir : " + dir);
			}
		}
	}

	private void returnHome() {
		try {
			sftpClient.cd(homeDirectory);
		} catch (SftpException e) {
			// A failed return is only logged at debug level; the caller's result stands.
			LOGGER.debug(e.getMessage());
		}
	}
}
