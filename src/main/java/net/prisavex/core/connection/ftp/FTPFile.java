/*
 * Carries one entry of an FTP or SFTP listing as a mutable bean with a name, a directory flag, a
 * size and a modification time, each set through a plain setter.
 */
package net.prisavex.core.connection.ftp;

/**
 * FTP/SFTP 목록의 파일 정보
 */
public class FTPFile {

	private String name;
	/**
	 * Defaults to false, so an entry counts as a plain file until setDirectory(true) is called.
	 */
	private boolean directory;
	/**
	 * Stays 0 until setSize runs.
	 */
	private long size;
	private long lastModifiedTimeMillis;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getLastModifiedTimeMillis() {
		return lastModifiedTimeMillis;
	}

	public void setLastModifiedTimeMillis(long lastModifiedTimeMillis) {
		this.lastModifiedTimeMillis = lastModifiedTimeMillis;
	}
}
