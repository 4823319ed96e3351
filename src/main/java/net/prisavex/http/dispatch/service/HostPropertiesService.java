/*
 * Looks up connection settings for a file host by id and loads them into a HostProperty. The
 * settings come from the database named by the config key databasePropertiesHost, or NETHOSTING
 * when it is unset: a fixed test row for the id FTPTEST, otherwise a host_ddn row joined to its
 * host_mst entry. The row is packed into JSON, encrypted with AES and passed to
 * HostProperty.decode, whose result decides success. The one-argument getProperty turns a failed
 * lookup into a ServiceException, while the two-argument one returns false for a missing row and
 * wraps any other failure as InvalidStorage.
 */
package net.prisavex.http.dispatch.service;

import com.sky.data.DataMessage;
import com.sky.data.SqlResultRow;

import net.sf.json.JSONObject;
import net.prisavex.core.connection.HostProperty;
import net.prisavex.core.exception.ServiceException;
import net.prisavex.core.exception.reason.ExceptionReason;
import net.prisavex.core.thirdparty.encrypt.AES;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class HostPropertiesService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Value("#{config['databasePropertiesHost']?:'NETHOSTING'}")
    private String databasePropertiesHost;

    /**
     * Returns the filled HostProperty, or throws with the id in the message when the lookup or
     * decode reports false.
     */
    public HostProperty getProperty(String identity) {
        HostProperty host = new HostProperty();
        if (this.getProperty(host, identity)) return host;
        throw new ServiceException(new StringBuilder("HostProperty that are not registered. [ ").append(identity).append(" ]").toString());
    }

    public boolean getProperty(HostProperty property, String identity) {
        logger.debug(new StringBuilder("PropertyHost = ").append(this.databasePropertiesHost).toString());
        logger.debug(new StringBuilder("IdentityFind = ").append(identity).toString());
        DataMessage data = new DataMessage(this.databasePropertiesHost);

        try {
            // FTPTEST skips host_ddn and selects literal connection values from dual, still
            // running against the configured database.
            if ("FTPTEST".equals(identity)) {
                data.param
                .query("select 'sftp' 			as provider\t\t\t")
                .query("	,  'passive'		as protocol\t\t\t")
                .query("	,  '203.0.113.10' as host_ip\t\t\t")
                .query("	,  '203.0.113.10' as dhcp_ip\t\t\t")
                .query("	,  '22' 			as host_conn_port\t")
                .query("	,  '/home/ftp/'		as host_path\t\t")
                .query("	,  'root'			as host_conn_acct\t")
                .query("	,  'PASSWORD_PLACEHOLDER'		as host_conn_pwd\t")
                .query("	,  '3000'			as pooltime\t\t\t")
                .query("	,  '10'				as maxcount\t\t\t")
                .query("  from dual								")
                ;
            } else {
                // Here dhcp_ip is taken from host_id, not from a column of its own, and ends up
                // under the hostdhcp key.
                data.param
                .query("select  a.ddn_id,  a.link_auth, a.provider   , a.protocol		")
                .query("       ,a.host_conn_port as host_conn_port , a.host_path , a.host_conn_acct ")
                .query("       ,a.host_conn_pwd  , a.pooltime       , a.maxcount		")
                .query("       ,a.host_id        , a.host_id  as dhcp_ip				")
                .query("       ,h.host_ip        								")
                .query("from   host_ddn a									")
                .query("join   host_mst h on h.host_id = a.host_id					")
                .query("where  a.ddn_id = :ddn_id   "	,identity                    )
                ;
            }

            SqlResultRow row = data.selectForRow();
            // A missing ddn_id yields false, which the one-argument overload turns into a
            // ServiceException.
            if (row == null) return false;

            JSONObject json = new JSONObject();
            json.put("provider"		, row.getParamText("provider"));
            json.put("protocol"		, row.getParamText("protocol"));
            // Query aliases are renamed for HostProperty: host_ip becomes hostname and dhcp_ip
            // becomes hostdhcp.
            json.put("hostname"		, row.getParamText("host_ip"));
            json.put("hostdhcp"		, row.getParamText("dhcp_ip"));
            // Only the port is trimmed of surrounding whitespace.
            json.put("host_conn_port", row.getParamText("host_conn_port").trim());
            json.put("host_path"	, row.getParamText("host_path"));
            json.put("host_conn_acct", row.getParamText("host_conn_acct"));
            json.put("host_conn_pwd", row.getParamText("host_conn_pwd"));
            json.put("pooltime"		, row.getParamText("pooltime"));
            json.put("maxcount"		, row.getParamText("maxcount"));
            // The JSON is encrypted and passed straight to decode, so HostProperty receives its
            // values only in the encoded form that AES.random produces.
            String encrypted = AES.random(json.toString(), AES.SCOPE.encode);

            return property.decode(encrypted);
        } catch (Exception ex) {
            logger.error(new StringBuilder("ERROR ").append(ex.getMessage()).toString());
            ex.printStackTrace();
            throw new ServiceException(ExceptionReason.InvalidStorage);
        }
    }
}
