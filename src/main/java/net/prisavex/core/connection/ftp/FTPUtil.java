/*
 * Holds the integer codes for sort key and direction that FTPSortingComparator reads. The private
 * constructor stops instances.
 */
package net.prisavex.core.connection.ftp;

import org.apache.log4j.Logger;

public class FTPUtil {
	private static Logger logger = Logger.getLogger(FTPUtil.class);

	private FTPUtil() {
	}

	public static int SORTING_TYPE_FILENAME = 0;
	public static int SORTING_TYPE_LASTMODIFIED = 1;
	public static int SORTING_TYPE_FILESIZE = 2;

	public static int SORTING_DIRECTION_ASC = 0;
	public static int SORTING_DIRECTION_DESC = 1;

}
