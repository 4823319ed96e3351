/*
 * Orders FTPFile entries by name, size or last-modified time, ascending or descending, as chosen
 * by FTPUtil codes given to the constructor.
 */
package net.prisavex.core.connection.ftp;

import java.util.Comparator;

class FTPSortingComparator implements Comparator<FTPFile> {

	private int sortingType;
	
	private int sorting;
	
	public FTPSortingComparator(int sortingType, int sorting) {
		this.sortingType = sortingType;
		this.sorting = sorting;
	}

	/**
	 * Descending swaps the operands. Any direction other than ASC sorts descending. An unknown
	 * sorting type makes all files compare equal, so a stable sort keeps their order.
	 */
	public int compare(FTPFile o1, FTPFile o2) {
		if(sortingType == FTPUtil.SORTING_TYPE_FILENAME) {
			if(sorting == FTPUtil.SORTING_DIRECTION_ASC) 
				return o1.getName().compareTo(o2.getName());
			else return o2.getName().compareTo(o1.getName());
		}else if(sortingType == FTPUtil.SORTING_TYPE_FILESIZE) {
			if(sorting == FTPUtil.SORTING_DIRECTION_ASC)
				return Long.compare(o1.getSize(), o2.getSize());
			else return Long.compare(o2.getSize(), o1.getSize());
		}else if(sortingType == FTPUtil.SORTING_TYPE_LASTMODIFIED) {
			if(sorting == FTPUtil.SORTING_DIRECTION_ASC)
				return Long.compare(o1.getLastModifiedTimeMillis(), o2.getLastModifiedTimeMillis());
			else return Long.compare(o2.getLastModifiedTimeMillis(), o1.getLastModifiedTimeMillis());
		}
		
		return 0;
	}

}
