/*
 * Reads and updates certificate records in a per-tenant database, where ddns_key names the
 * database each DataMessage runs against. contract resolves a caller's contract state in one of
 * three ways: an email-shaped cert_idcd checks the business place and measures the age of the
 * supplied UUID, a known certificate returns its row with an option flag, and an unknown one gets
 * a built default row. identify returns a certificate only while its status is 0000 or 1000.
 * vitalize sets a certificate to 1000, stores the UUID and raises its counter, so the certificate
 * can pass identify's status filter.
 */
package net.prisavex.http.dispatch.service;

import com.sky.data.DataMessage;
import com.sky.data.SqlParamText;
import com.sky.data.SqlParameter;
import com.sky.data.SqlResultRow;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import net.prisavex.core.validation.regexp.Regexp;

import org.springframework.stereotype.Service;

@Service
public class AppLicenseKeyService {

    /* 계약과 관련된 모든 정보 */
    public SqlResultRow contract (String ddns_key, String hqof_idcd, String cert_idcd, String uuid_key, String prdt_id) throws Exception {
        DataMessage data = new DataMessage(ddns_key);

        // An empty id is swapped for a non-empty literal before the email test and the cert_mast
        // lookup; a null cert_idcd throws NullPointerException here.
        cert_idcd = cert_idcd.length()==0?"not defined":cert_idcd;
        SqlResultRow row = null;

        // Email-shaped ids skip cert_mast entirely: only an active (line_stat 0) business place
        // whose id equals hqof_idcd is looked up, and null is returned when there is none.
        if (Regexp.email(cert_idcd)) {
            data.param.query("select a.bzpl_idcd											")
                      .query("from   bzpl_mast a 											")
                      .query("where  a.bzpl_idcd = :stor_id ",hqof_idcd)
                      .query("and    a.line_stat = 0										");
            row = data.selectForRow();
            if (row != null) {
                row.setParameter("cert_idcd",uuid_key);
                // UUID.timestamp() counts 100-ns ticks since the Gregorian calendar epoch and
                // works only on version-1 UUIDs (other versions throw
                // UnsupportedOperationException, malformed text IllegalArgumentException).
                // Subtracting the Gregorian-to-Unix offset and dividing by 10000 gives epoch
                // milliseconds, and dsse_yorn is "0" while the key is under 864000000 ms (10 days)
                // old. For example, a 3-day-old key yields "0" and an 11-day-old one yields "1".
                row.setParameter("dsse_yorn",(System.currentTimeMillis() - (UUID.fromString(uuid_key).timestamp() - 0x01B21DD213814000L) / 10000)<864000000 ? "0":"1");
            }
            return row;
        }

        // cert_chck_yorn is 1 when either value column of the tenant's cert_chck_yorn option holds
        // one of the listed yes values, and 0 otherwise or when the option row is missing; expired
        // falls back to '0' when dsse_yorn is null.
        data.param.query("select a.hqof_idcd , a.cert_idcd , a.cert_code								")
                  .query("     , a.cert_stat_dvcd  contract												")
                  .query("     , ifnull(a.dsse_yorn,'0') as expired										")
                  .query("     , ifnull((select case when (optn_yorn_valu  in ('\uc608', 'y','Y','Yes','YES','yes') or						")
                  .query("                                 optn_logc_valu  in ('\uc608', 'y','Y','Yes','YES','yes'))						")
                  .query("                    then 1 else 0 end as cert_chck_yorn								")
                  .query("               from optn_mast where hqof_idcd = :hqof_idcd1 ",hqof_idcd)
                  .query("                              and   optn_idcd = 'cert_chck_yorn'),'0') as cert_chck_yorn						")
                  .query("from   cert_mast a 													")
                  .query("where  1=1															")
                  .query("and    a.cert_idcd = :cert_idcd ",cert_idcd)
                  .query("and    a.hqof_idcd = :hqof_idcd2 ",hqof_idcd)
                  .query("and    a.line_stat = 0												");
        row = data.selectForRow();

        if (row == null) {
            // Resets the message so the fallback select starts from an empty query instead of
            // building onto the finished cert_mast query.
            data.clear();

            // Unregistered certificates get a row built from dual that echoes the requested ids,
            // with contract '1000', expired '0' and no cert_code, so callers receive a default row
            // rather than null.
            data.param.query("select 															")
                      .query("       :hqof_idcd3 as hqof_idcd 									",hqof_idcd)
                      .query("     , :cert_idcd2 as cert_idcd									",cert_idcd)
                      .query("     , null   as cert_code										")
                      .query("     , '1000' as contract										")
                      .query("     , '0'    as expired											")
                      .query("     , '0'    as cert_chck_yorn									")
                      .query("     , ifnull((select case when (optn_yorn_valu  in ('\uc608', 'y','Y','Yes','YES','yes') or					")
                      .query("                                 optn_logc_valu  in ('\uc608', 'y','Y','Yes','YES','yes'))					")
                      .query("                    then 1 else 0 end as cert_chck_yorn							")
                      .query("               from optn_mast where hqof_idcd = :hqof_idcd4 ",hqof_idcd)
                      .query("                              and   optn_idcd = 'cert_chck_yorn'),'0') as cert_chck_yorn		")
                      .query("from   dual  														")
                      .query("where  1=1														");

            row = data.selectForRow();
        }

        return row;
    }

    /* 일반 사용자 정보 */
    public SqlResultRow sysuser(String stor_id, String intl_id) throws Exception {
        // Reads from the NETHOSTING database whatever the tenant, matching active users by login
        // id.
        DataMessage data = new DataMessage("NETHOSTING");

        data.param.query("select a.user_idcd											")
                  .query("from   user_mast a											")
                  .query("where  a.lgin_idcd = :lgin_idcd ",intl_id)
                  .query("and    a.line_stat = 0											");
        return data.selectForRow();
    }

    /* 인증을 통과한 이후의 정보 */
    public SqlResultRow identify (String ddns_key, String hqof_idcd, String cert_idcd, String intl_prod) throws Exception {
        DataMessage data = new DataMessage(ddns_key);

        // Returns only active certificates whose status is 0000 or 1000; the String array is bound
        // for the in list, and cert_cont carries the counter that vitalize increments.
        data.param.query("select a.hqof_idcd  , a.cert_idcd , a.cert_pswd	")
                  .query("     , a.cert_cont  							")
                  .query("from   cert_mast a 								")
                  .query("where  a.hqof_idcd  = :hqof_idcd ",hqof_idcd)
                  .query("and    a.cert_idcd  = :cert_idcd ",cert_idcd)
                  .query("and    a.cert_stat_dvcd in (:cert_stat_dvcd) ",new String[] {"0000","1000"})
                  .query("and    a.line_stat  = 0							");

        return data.selectForRow();
    }

    /* 프로그램이 구동되면 현재 접속정보를 남기면서 활성화상태로 변경한다 */
    public void vitalize(String ddns_key, String hqof_idcd, String cert_idcd, String setup_ip, String uuid_key) throws Exception {
        DataMessage data = new DataMessage(ddns_key);

        // Targets the row by cert_idcd alone. The update sets status 1000, which identify accepts,
        // stores uuid_key as cert_code and stamps used_dttm as 14 digits from year to second in
        // server local time. cert_cont is passed as a raw SQL expression, so the database adds one
        // to its current value.
        data.param.table("cert_mast		").where("where cert_idcd = :cert_idcd	")
        .insert("hqof_idcd"							, hqof_idcd)
        .insert("cert_idcd"							, cert_idcd)
        .update("cert_code"							, uuid_key)
        .update("cert_stat_dvcd"					, "1000")
        .update("used_dttm"							, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()))
        .update("cert_cont"							, new SqlParamText("cert_cont + 1 "));
        data.attach	(SqlParameter.Action.update);
        data.execute();
    }
}
