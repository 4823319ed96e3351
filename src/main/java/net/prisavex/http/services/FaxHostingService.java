/*
 * Handles one fax request. It stores the first uploaded file under a generated name in a local
 * directory, then inserts one sdk_fms_send row for each receiving number. The first ten characters
 * of stor_id choose the path. "N2310ALPHA" uses the N2310ALPHA.FAX source with Oracle-style SQL, a
 * Windows directory, a msg_id from a sequence and six reserved columns. Any other prefix uses
 * NETHOSTING.SMS.MONO with MySQL-style SQL and a Unix directory. Both paths take the timestamp
 * from the database, not the JVM clock.
 */
package net.prisavex.http.services;

import com.sky.core.common.configuration.Configure;
import com.sky.data.DataMessage;
import com.sky.data.SqlParamText;
import com.sky.data.SqlParameter;
import com.sky.data.SqlResultMap;
import com.sky.data.SqlResultRow;
import com.sky.http.HttpRequestArgument;
import com.sky.utils.file.FileUtils;

import java.io.File;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.commons.CommonsMultipartFile;

/**
 * 팩스 발송 대행 서비스
 */
@Service
public class FaxHostingService {

    private static final Logger LOGGER = Logger.getLogger(FaxHostingService.class);
    
    @Autowired
    Configure configure;

    public SqlResultMap faxSender( HttpRequestArgument arg , CommonsMultipartFile[] commonsMultipartFile ) throws Exception {
        
        // Only the first file is used; a null or empty array throws before anything is written.
        CommonsMultipartFile cmf = commonsMultipartFile[0];
        
        FileItem fileItem    = cmf.getFileItem();
        fileItem.getInputStream().close();
        String faxFileName      = fileItem.getName();
        
        // stor_id must have at least ten characters, or substring throws
        // StringIndexOutOfBoundsException; only this prefix picks the branch.
        String storeid = arg.getParamText( "stor_id" ).toString().substring(0, 10);
        
        if("N2310ALPHA".equals(storeid)) {
            
            // Splitting at the first dot keeps the rest of the name as the extension:
            // "report.v2.pdf" gives ["report", "v2.pdf"]. A name with no dot gives a single
            // element, so the stored name then has no extension.
            String[] file = faxFileName.split("[.]", 2);
            DataMessage data = new DataMessage( "N2310ALPHA.FAX" );
            
            data.param.query(" select to_char(sysdate, 'yyyymmddhh24miss') from dual ");
            SqlResultRow row1 = data.selectForRow();
            
            String date = row1.getParameter("to_char(sysdate,'yyyymmddhh24miss')").toString();
            data.clear();
            
            String phone;
            int length;
            String number = "";
            
            // Only the callback of the last record is kept after the loop, and it must have at
            // least two characters. With a 14-digit timestamp T and a last callback ending in 47,
            // "report.v2.pdf" is stored as T + "47.v2.pdf".
            for( SqlResultRow row : arg.getParameter("records", SqlResultMap.class) ) {
                phone = row.getParameter("callback").toString();
                length = phone.length();
                number = phone.substring(length-2, length);
            }
            
            //faxFileName -> 파일명.hwp (날짜명) +callback 뒤에 2자리 +. +확장자
            faxFileName = date + number + (file.length > 1 ? "." + new File(file[1]).getName() : ""); //확장자에 경로가 있으면 이름만 쓴다.
            LOGGER.debug("filename:" + faxFileName);
            
            String ftpUploadDir = "C:\\Mcs_Agent\\McsAgent\\file\\fms\\send\\";
            // The file is stored before any row is inserted, and every row inserted below refers
            // to it by faxFileName.
            FileUtils.upload(cmf, ftpUploadDir, faxFileName);
            
            for( SqlResultRow row : arg.getParameter("records", SqlResultMap.class) ) {
                // A record whose callback is exactly "errorTest" throws a RuntimeException before
                // its rows are queued; rows for earlier records have already been executed.
                if("errorTest".equals(row.getParameter("callback"))) throw new RuntimeException("errorTest");
                String provider = row.getParamText( "provider" );
                if( "1".equals( provider ) ) {
                    for( SqlResultRow tel : row.getParameter( "records", SqlResultMap.class ) ) { 
                        
                        // Each recipient gets its own msg_id from the sdk_fms_seq sequence.
                        // Clearing the parameters after the query lets the insert below start from
                        // an empty parameter set.
                        data.param.query( "select sdk_fms_seq.nextval from dual\t" );
                        SqlResultRow seq = data.selectForRow();
                        // The sequence value is read as text and parsed into a double, so msg_id
                        // is bound as a double.
                        double seqno = Double.parseDouble( seq.fixParameter( "nextval" ).toString() );
                        data.param.clear();
                        
                        // When dispatch is "0", send_date is an SQL expression for the database's
                        // current time; any other dispatch stores the record's schedule. dest_info
                        // joins receive and address with a caret, so receive "Sales" and address
                        // "021234" give "Sales^021234".
                        data.param  
                            .table(     "sdk_fms_send" )
                            .unique(    "msg_id",           seqno )
                            .unique(    "user_id",          row.fixParameter("stor_id") )
                            .unique(    "schedule_type",    row.fixParameter("dispatch") )
                            .unique(    "send_date", "0".equals( row.fixParamText("dispatch"))  ?  new SqlParamText("to_char(sysdate, 'yyyymmddhh24miss')")  : row.fixParameter("schedule") )
                            .unique(    "cdr_id",           row.getParameter("accounts") )
                            .unique(    "subject",          row.getParameter("subject") )
                            .unique(    "callback",         row.getParameter("callback") )
                            .unique(    "msg_subtype",            row.getParameter("method") )
                            .unique(    "attach_file",         faxFileName ) //파일명 전송.
                            .insert(    "reserved1",          row.getParameter("user_cd"))
                            .insert(    "reserved2",          row.getParameter("user_nm"))
                            .insert(    "reserved3",          row.getParameter("dept_id"))
                            .insert(    "reserved4",          row.getParameter("dept_nm"))
                            .insert(    "reserved5",          row.getParameter("cust_id"))
                            .insert(    "reserved6",          row.getParameter("inv_no"))
                            .unique("dest_count",        1 )
                            .unique(
                                "dest_info",
                                new StringBuilder( String.valueOf( tel.getParamText( "receive" ) ) )
                                    .append( '^' )
                                    .append( tel.getParamText( "address" ) )
                                    .toString()
                            );

                // Queues one insert for each recipient; execute runs a record's queued rows
                // together.
                data.attach( SqlParameter.Action.insert );
                    }
                    // Runs once for each record whose provider is "1", and clear resets the
                    // message before the next record. Records with any other provider add no rows.
                    data.execute();
                    data.clear();
                }
            }

        }
        else {
            String[] file = faxFileName.split("[.]", 2);
            // Follows the same flow as the branch above, except that rows get no msg_id and no
            // reserved columns.
            DataMessage data = new DataMessage( "NETHOSTING.SMS.MONO" );
            
            // The timestamp is aliased as date, so it is read back under that name; the cast fixes
            // it at 14 characters.
            data.param.query(" select cast( date_format( now(),'%Y%m%d%H%i%s' ) as char(14)) as date ");
            SqlResultRow row1 = data.selectForRow();
            
            String date = row1.getParameter("date").toString();
            data.clear();
            
            String phone;
            int length;
            String number = "";
            
            for( SqlResultRow row : arg.getParameter("records", SqlResultMap.class) ) {
                phone = row.getParameter("callback").toString();
                length = phone.length();
                number = phone.substring(length-2, length);
            }
            
            //faxFileName -> 파일명.hwp (날짜명) +callback 뒤에 2자리 +. +확장자
            faxFileName = date + number + (file.length > 1 ? "." + new File(file[1]).getName() : ""); //확장자에 경로가 있으면 이름만 쓴다.
            
            LOGGER.debug("filename:" + faxFileName);
            
            // The Unix directory for this path; the file name built above is passed to
            // FileUtils.upload separately.
            String ftpUploadDir = "/storage/daemons/mcsagent/file/fms/send";
            FileUtils.upload(cmf, ftpUploadDir, faxFileName);

            for( SqlResultRow row : arg.getParameter( "records", SqlResultMap.class ) ) { 
                
                String provider = row.getParamText( "provider" );
                if( "1".equals( provider ) ) {
                    for( SqlResultRow tel : row.getParameter( "records", SqlResultMap.class ) ) {
                        // Recipients are queued the same way as on the first path: dest_count is
                        // fixed at 1 and dest_info is built as receive^address.
                        data.param.table( "sdk_fms_send" )
                              .unique( "user_id", row.fixParameter("stor_id") )
                              .unique( "schedule_type", row.fixParameter("dispatch") )
                              .unique( "send_date", "0".equals( row.fixParamText("dispatch"))  ?  new SqlParamText("cast( date_format( now(),'%Y%m%d%H%i%s' ) as char(14))")  : row.fixParameter("schedule") )
                              .unique( "cdr_id", row.getParameter("accounts") )
                              .unique( "subject", row.getParameter("subject") )
                              .unique( "callback", row.getParameter("callback") )
                              .unique( "msg_subtype", row.getParameter("method") )
                              .unique( "attach_file", faxFileName )
                              .unique( "dest_count"   , 1   )
                              .unique(
                            "dest_info",
                                new StringBuilder( String.valueOf( tel.getParamText( "receive" ) ) )
                                    .append( '^' )
                                    .append( tel.getParamText( "address" ) )
                                    .toString() );
                        data.attach( SqlParameter.Action.insert );
                    }
                    LOGGER.debug("end");
                    data.execute();
                    data.clear();
                }
            }
        }
        // Both paths return null, so FaxHosting puts null into the model under records.
        return null;
    }
}
