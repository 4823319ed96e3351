/*
 * Holds the settings for one remote host: provider, protocol, address, port, path, database,
 * credentials and pool limits. Fields start with defaults and are filled either through the
 * setters or in one step by decode. decode passes the link string through AES.random in decode
 * scope, parses the result as JSON and copies its keys into the fields. The String overloads of
 * the port, maxcount and pooltime setters parse text with Integer.parseInt.
 */
package net.prisavex.core.connection;

import net.sf.json.JSONObject;
import net.prisavex.core.thirdparty.encrypt.AES;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostProperty {
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	private String identity = "";		// 主机识别码
	
	private String provider = "auto"; 	// FTP实现方式 nftp, sftp
	
	private String protocol = "";		// Protocol active, passive
	
	private String hostname = "";
	
	/**
	 * Stays 0 until decode or a setter supplies a port.
	 */
	private int host_conn_port = 0;
	
	private String host_path = "";
	
	private String database = "";
	
	private String username = "";
	
	private String password = "";
	
	private int maxcount = 5; 			// 连接池最大数量
	
	private int pooltime = 300; 		// 连接被缓存最大时
	
	public HostProperty() {}
	
	public HostProperty(String identity) {
		this.identity = identity;
	}
	
	/**
	 * Returns true only after every field has been set. Any failure, such as a missing key or a
	 * non-numeric port, is logged and rethrown. Fields are set in the order shown, so the ones set
	 * before the failing key keep their new values.
	 */
	public boolean decode(String link_auth) throws Exception {
		try {
			JSONObject json = JSONObject.fromObject(AES.random(link_auth, AES.SCOPE.decode));
			
			setIdentity(identity);
			setProvider(json.getString("provider"));
			setProtocol(json.getString("protocol"));
			setHostName(json.getString("hostname"));
			// Read as text and parsed by the String overload: a JSON number 21 comes back as "21"
			// and is stored as 21.
			setHostPort(json.getString("host_conn_port"));
			setHostPath(json.getString("host_path"));
			setDatabase(json.getString("host_path"));
			setUserName(json.getString("host_conn_acct"));
			setPassword(json.getString("host_conn_pwd"));
			// Unlike the port, these two keys are read with getInt, so they must parse as whole
			// numbers.
			setMaxcount(json.getInt("maxcount"));
			setPoolTime(json.getInt("pooltime"));
			
			return true;
		} catch(Exception ex) {
			logger.error("ERROR" + ex.getMessage());
			throw ex;
		}
	}
	
	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	
	public String getHostPath() {
		return host_path;
	}

	public void setHostPath(String host_path) {
		this.host_path = host_path;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getUserName() {
		return username;
	}

	public void setUserName(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getHostName() {
		return hostname;
	}

	public void setHostName(String hostname) {
		this.hostname = hostname;
	}

	public int getHostPort() {
		return host_conn_port;
	}
	
	public void setHostPort(int host_conn_port) {
		this.host_conn_port = host_conn_port;
	}

	// Json解析后, 可能存在任意类型, 因此提供该方法, 进行端口转换
	public void setHostPort(String host_conn_port) {
		// Throws NumberFormatException for empty or non-numeric text and leaves the old port
		// unchanged.
		this.host_conn_port = Integer.parseInt(host_conn_port);
	}
	
	public int getMaxcount() {
		return maxcount;
	}
	
	public void setMaxcount(int maxcount) {
		this.maxcount = maxcount;
	}
	
	public void setMaxcount(String maxcount) {
		this.maxcount = Integer.parseInt(maxcount);
	}
	
	public int getPoolTime() {
		return pooltime;
	}

	public void setPoolTime(int pooltime) {
		this.pooltime = pooltime;
	}
	
	public void setPoolTime(String pooltime) {
		this.pooltime = Integer.parseInt(pooltime);
	}

}
