/*
 * Queues and runs database inserts that hand text messages to outside sending tables, one batch
 * per request record. smsSender walks the request's "records" list. Each record names a provider,
 * and its own nested "records" list holds the recipients, each of which becomes one insert row
 * with a dest_count of 1. Provider "1" targets one of two data sources chosen by smsdb_id, and the
 * record's attribute picks the SMS or MMS table. Provider "9" targets a third data source with a
 * single table. Inserts are attached to one DataMessage per record and run together by one execute
 * call.
 */
package net.prisavex.http.services;

import com.sky.data.DataMessage;
import com.sky.data.SqlParamText;
import com.sky.data.SqlParameter;
import com.sky.data.SqlResultMap;
import com.sky.data.SqlResultRow;
import com.sky.http.HttpRequestArgument;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * 문자 발송 대행 서비스
 */
@Service
public class SmsHostingService {

    Logger logger = Logger.getLogger( this.getClass() );

    /**
     * Handles each outer record on its own. A record whose provider is neither "1" nor "9" is
     * skipped with no insert and no error. The method always returns null, so callers get no
     * result map back.
     */
    public SqlResultMap smsSender( HttpRequestArgument arg ) throws Exception {
        for( SqlResultRow row : arg.getParameter( "records", SqlResultMap.class ) ) {

            String provider = row.getParamText( "provider" );
            if( "1".equals( provider ) ) {
                DataMessage data;
               // The name compared here is the same one used to open the DataMessage, so only this
               // exact smsdb_id reaches the sequence-based branch. Any other value, including an
               // empty one, falls through to the NETHOSTING.SMS.MONO source.
               if( "N2310ALPHA.SMS".equals( row.getParamText( "smsdb_id" ) ) ) {
                    data = new DataMessage( "N2310ALPHA.SMS" );
                    
                    for( SqlResultRow tel : row.getParameter( "records", SqlResultMap.class ) ) { 

                        // attribute is read from the outer record, not from the recipient, so
                        // every recipient of one record goes to the same table. "0" means
                        // sdk_sms_send and any other value means sdk_mms_send.
                        String attribute = row.getParamText( "attribute" );
                        
                        // Each recipient takes its own next value from sdk_sms_seq, so msg_id
                        // differs for each inserted row. The result is parsed through its text
                        // form into a double before it is bound.
                        data.param.query( "select sdk_sms_seq.nextval from dual\t" );
                        SqlResultRow seq = data.selectForRow();
                        double seqno = Double.parseDouble( seq.fixParameter( "nextval" ).toString() );
                        // The same DataMessage carries both the select and the inserts, so its
                        // parameters are cleared before the insert is built on it.
                        data.param.clear();
                        
                        if( "0".equals( attribute ) ) {
                            // When dispatch is "0", the send time is the database clock formatted
                            // as yyyymmddhh24miss; otherwise the record's schedule value is stored
                            // as given. dest_info joins receive and address with a caret, so
                            // receive "R" and address "X" give "R^X".
                            data.param.table( "sdk_sms_send" )
                                  .unique( "msg_id",         seqno )
                                  .unique( "user_id",         row.fixParameter("stor_id") )
                                  .unique( "schedule_type", row.fixParameter("dispatch") )
                                  .unique( "send_date", "0".equals( row.fixParamText("dispatch"))  ?  new SqlParamText("to_char(sysdate, 'yyyymmddhh24miss')")  : row.fixParameter("schedule") )
                                  .unique( "cdr_id", row.getParameter("accounts") )
                                  .unique( "subject", row.getParameter("subject") )
                                  .unique( "callback", row.getParameter("callback") )
                                  .unique( "sms_msg", row.fixParameter("content") )
                                  .unique( "dest_count"   , 1   )
                                  .unique(
                                "dest_info",
                                    new StringBuilder( String.valueOf( tel.getParamText( "receive" ) ) )
                                        .append( '^' )
                                        .append( tel.getParamText( "address" ) )
                                        .toString() );
                            data.attach( SqlParameter.Action.insert );
                        } else {
                            // The MMS table takes the same values as the SMS branch, plus
                            // now_date, which is filled by the same rule as send_date.
                            data.param.table( "sdk_mms_send" )
                                  .unique( "msg_id"        ,        seqno       )
                                  .unique( "user_id", row.fixParameter("stor_id") )
                                  .unique( "schedule_type", row.fixParameter("dispatch") )
                                  .unique( "now_date", "0".equals( row.fixParamText("dispatch"))  ?  new SqlParamText("to_char(sysdate, 'yyyymmddhh24miss')")  : row.fixParameter("schedule") )
                                  .unique( "send_date", "0".equals( row.fixParamText("dispatch"))  ?  new SqlParamText("to_char(sysdate, 'yyyymmddhh24miss')")  : row.fixParameter("schedule") )
                                  .unique( "cdr_id", row.getParameter("accounts") )
                                  .unique( "subject", row.getParameter("subject") )
                                  .unique( "callback", row.getParameter("callback") )
                                  .unique( "mms_msg", row.fixParameter("content") )
                                  .unique( "dest_count"   , 1   )
                                  .unique(
                                "dest_info",
                                    new StringBuilder( String.valueOf( tel.getParamText( "receive" ) ) )
                                        .append( '^' )
                                        .append( tel.getParamText( "address" ) )
                                        .toString() );
                            
                        data.attach( SqlParameter.Action.insert );
                        }

                    }
                    
                } 
               else {
                    // This source gets no msg_id column. The immediate-send time comes from now()
                    // formatted as %Y%m%d%H%i%s and cast to 14 characters, the same digit layout
                    // as the other branch.
                    data = new DataMessage( "NETHOSTING.SMS.MONO" );
                    for( SqlResultRow tel : row.getParameter( "records", SqlResultMap.class ) ) { 
                        
                        String attribute = row.getParamText( "attribute" );
                        
                        if( "0".equals( attribute ) ) {
                            data.param.table( "sdk_sms_send" )
                                  .unique( "user_id", row.fixParameter("stor_id") )
                                  .unique( "schedule_type", row.fixParameter("dispatch") )
                                  .unique( "send_date", "0".equals( row.fixParamText("dispatch"))  ?  new SqlParamText("cast( date_format( now(),'%Y%m%d%H%i%s' ) as char(14))")  : row.fixParameter("schedule") )
                                  .unique( "cdr_id", row.getParameter("accounts") )
                                  .unique( "subject", row.getParameter("subject") )
                                  .unique( "callback", row.getParameter("callback") )
                                  .unique( "sms_msg", row.fixParameter("content") )
                                  .unique( "dest_count"   , 1   )
                                  .unique(
                                "dest_info",
                                    new StringBuilder( String.valueOf( tel.getParamText( "receive" ) ) )
                                        .append( '^' )
                                        .append( tel.getParamText( "address" ) )
                                        .toString() );
                            data.attach( SqlParameter.Action.insert );
                        } else {
                            data.param.table( "sdk_mms_send" )
                                  .unique( "user_id", row.fixParameter("stor_id") )
                                  .unique( "schedule_type", row.fixParameter("dispatch") )
                                  .unique( "now_date", "0".equals( row.fixParamText("dispatch"))  ?  new SqlParamText("cast( date_format( now(),'%Y%m%d%H%i%s' ) as char(14))")  : row.fixParameter("schedule") )
                                  .unique( "send_date", "0".equals( row.fixParamText("dispatch"))  ?  new SqlParamText("cast( date_format( now(),'%Y%m%d%H%i%s' ) as char(14))")  : row.fixParameter("schedule") )
                                  .unique( "cdr_id", row.getParameter("accounts") )
                                  .unique( "subject", row.getParameter("subject") )
                                  .unique( "callback", row.getParameter("callback") )
                                  .unique( "mms_msg", row.fixParameter("content") )
                                  .unique( "dest_count"   , 1   )
                                  .unique(
                                "dest_info",
                                    new StringBuilder( String.valueOf( tel.getParamText( "receive" ) ) )
                                        .append( '^' )
                                        .append( tel.getParamText( "address" ) )
                                        .toString() );
                            
                            data.attach( SqlParameter.Action.insert );
                        }
                    }
                }
                
                // Runs once per provider "1" record, after every recipient insert has been
                // attached. With an empty recipient list, nothing has been attached before this
                // call.
                data.execute();
                }
            else if( "9".equals( provider ) ) {
                // Each recipient becomes one sms_msg row with a fixed serviceid. phone takes the
                // recipient address alone, with no receive part, and reqdate is getDate()
                // evaluated by the database.
                DataMessage data = new DataMessage( "NETHOSTING.SMS.BIZMEKA" );
                for( SqlResultRow tel : row.getParameter( "records", SqlResultMap.class ) ) {
                    data.param.table( "sms_msg" )
                          .unique( "serviceid", "ipos_arumnet/sms" )
                          .unique( "id", row.getParameter("accounts") )
                          .unique( "callback", row.getParameter("callback") )
                          .unique( "msg", row.fixParameter("content") )
                          .unique( "phone", tel.fixParameter("address") )
                          .unique( "reqdate", new SqlParamText("getDate()") );
                    data.attach( SqlParameter.Action.insert );   
                }
                // Runs the batched sms_msg inserts for this record before the loop moves on to the
                // next one.
                data.execute();
            }
        }
        return null;
    }
}
