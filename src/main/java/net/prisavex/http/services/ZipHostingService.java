/*
 * Builds an address search against the NETHOSTING data source, querying either zip_info or
 * road_zip depending on the "gubun" request parameter, and returns the rows as a SqlResultMap. It
 * uses paging unless both page and rows are zero.
 */
package net.prisavex.http.services;

import com.sky.data.DataMessage;
import com.sky.data.SqlResultMap;
import com.sky.http.HttpRequestArgument;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class ZipHostingService{
    

	Logger logger = Logger.getLogger(this.getClass());
    
	/**
	 * If gubun is neither "zip" nor "road", no total, select or where clauses are added before the
	 * select runs.
	 */
	public SqlResultMap getDialog(HttpRequestArgument arg, int page, int rows) throws Exception {
		DataMessage data = new DataMessage("NETHOSTING");
		
		if("zip".equals(arg.getParameter("gubun"))) {
			data.param
				.total("select count(1) as maxsize \t\t\t\t\t\t\t")
				;
			data.param
				.query("select a.zip_id     , a.zip_cd    \t, a.seq_id \t\t")
				.query(" ,     a.state    \t, a.city  \t\t, a.dong   \t\t")
				.query("     , a.bunji    \t, a.addr2 \t\t, a.island  \t")
				.query("     , '0' as zip_gb  \t\t\t\t\t\t\t\t")
				;
			data.param
				.where("from   zip_info a ")
				.where("where  a.row_sts = 0\t\t\t\t\t\t\t\t\t\t\t")
				.where("and    a.search_nm  like  %:search_nm%  "	, arg.getParameter("search_nm"))
				.where("order by   a.state , a.city, a.dong , a.bunji , a.addr2 ")
				;
		}
		else if("road".equals(arg.getParameter("gubun"))) {
			data.param
				.total("select count(1) as maxsize \t\t\t\t\t\t\t")
				;
			data.param
				.query("select a.road_id    , a.road_cd    \t, a.road_nm\t\t")
				.query(" ,     a.zip_id    \t\t\t\t\t\t\t\t\t")
				.query(" ,     a.state    \t, a.city  \t\t, a.dong   \t\t")
				.query("     , a.bunji    \t, a.addr1 \t\t, a.addr2  \t\t")
				.query("     , '1' as zip_gb  \t\t\t\t\t\t\t\t")
				;
			data.param
				.where("from   road_zip a ")
				.where("where  a.row_sts = 0\t\t\t\t\t\t\t\t\t\t\t")
				.where("and    a.zip_id    =  :zip_id  \t\t\t"	, arg.getParameter("zip_id"))
				.where("and    a.road_nm  like  :search_nm%  "	, arg.getParameter("search_nm"))
				.where("order by   a.state , a.city, a.dong , a.road_nm , a.bunji , a.addr2 ")
				;
		}
		
		// Page 0 with rows 0 means an unpaged select; otherwise the third argument is true only
		// for page 1.
		if(page==0 && rows== 0){
            return data.selectForMap();
        }else{
        	return data.selectForMap(page, rows, page == 1);
        }
	}
    

}
