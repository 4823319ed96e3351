/*
 * Fills a HostProperty with provider, account, database, host, port, pool size and pool time for
 * its identity. The configured mode chooses the source. Mode 0 or empty reads a properties file
 * named after the identity. Mode 1 delegates to HostPropertiesService. Mode 2 queries the host_ddn
 * table and, if no row is found, the idc_system table joined to host_mst. Lookup failures are
 * reported as ServiceException.
 */
package com.sky.core.db.pooling;

import com.sky.data.DataMessage;
import com.sky.data.SqlResultRow;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.prisavex.core.connection.HostProperty;
import net.prisavex.core.exception.ServiceException;
import net.prisavex.core.exception.reason.ExceptionReason;
import net.prisavex.http.dispatch.service.HostPropertiesService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;

@Service
public class ConnectionPoolProperties implements ResourceLoaderAware  {

	  @Autowired
	  private HostPropertiesService propertyservice;
	  
	  /**
	   * Injected by Spring through setResourceLoader and used only to open the properties file in
	   * file mode.
	   */
	  ResourceLoader resourceLoader;
	  
	  /**
	   * Defaults to NETHOSTING when the config entry is missing. It names the identity that always
	   * reads from a file, and it is also the storage the mode 2 queries run against.
	   */
	  @Value("#{config['databasePropertiesHost']?:'NETHOSTING'}")
	  private String databasePropertiesHost;
	  
	  @Value("#{config['databasePropertiesPath']}")
	  private String databasePropertiesPath;
	  
	  /**
	   * With the ?:0 default, a missing entry becomes "0" once injected into this String, which
	   * selects file mode.
	   */
	  @Value("#{config['databasePropertiesMode']?:0}") //0 or empty ==> properties file under databasePropertiesPath
                                                  // 1 ==> HostPropertiesService
                                                  // 2 ==> host_ddn / idc_system table lookup
      private String databasePropertiesMode;
	  
	  @Value("#{config['databaseAccessLogWrite']?:0}")
	  private String databaseAccessLogWrite;
	  
	  @Value("#{config['databaseAutoConverting']?:0}")
	  private String databaseAutoConverting;
	  

	  public void setResourceLoader(ResourceLoader resourceLoader) {
		  this.resourceLoader	= resourceLoader;
	  }

		//연결 정보 설정.
		public boolean getProperties(HostProperty property) {
				String identity 	= property.getIdentity();
			   	Properties prop 	= new Properties();

			   	// The file is read in modes 0 and empty, and in any mode for the configured host
			   	// or the identities NETHOSTING, CONFIDENCE and NETMIGRATE. The storage that mode 2
			   	// queries is therefore itself looked up from a file when it is resolved through
			   	// this method.
			   	if("0".equals(databasePropertiesMode) || "".equals(databasePropertiesMode) || identity.equals(databasePropertiesHost) || "NETHOSTING".equals(identity) || "CONFIDENCE".equals(identity) || "NETMIGRATE".equals(identity)) {
			   		try {
						// The resource path is the configured path, a slash, then the identity;
						// for example "conf/db" and "NETHOSTING" give "conf/db/NETHOSTING". A null
						// path becomes the text "null" through String.valueOf. Try-with-resources
						// closes the stream even when load fails.
						try (InputStream in = resourceLoader.getResource(new StringBuilder(String.valueOf(databasePropertiesPath)).append("/").append(identity).toString()).getInputStream()) {
							prop.load(in);
						}
						// The provider read here replaces "auto", so the pool manager can then
						// choose the driver.
						property.setProvider(prop.getProperty("db.provider"));
						property.setUserName(prop.getProperty("db.username"));
						property.setPassword(prop.getProperty("db.password"));
						property.setDatabase(prop.getProperty("db.database"));
						property.setHostName(prop.getProperty("db.hostname"));
						// A missing or non-numeric port, maxcount or pooltime makes parseInt throw
						// NumberFormatException. That is not caught as IOException, so it reaches
						// the caller without being wrapped.
						property.setHostPort(Integer.parseInt(prop.getProperty("db.host_conn_port")));
						property.setMaxcount(Integer.parseInt(prop.getProperty("db.maxcount")));
						property.setPoolTime(Integer.parseInt(prop.getProperty("db.pooltime")));
						return true;
					} catch (IOException e) {
						e.printStackTrace();
						// Only I/O failures, such as a missing file, are converted to
						// InvalidStorage.
						throw new ServiceException(ExceptionReason.InvalidStorage);
					}
			   	}else if("1".equals(databasePropertiesMode)) {
					try {
						// The service's boolean is returned unchanged; false makes the pool
						// manager throw InvalidStorage.
						return propertyservice.getProperty(property,identity);
					} catch (Exception e) {
						e.printStackTrace();
						throw new ServiceException(ExceptionReason.InvalidStorage);
					}
			   	} else if("2".equals(databasePropertiesMode)) {
					  // The lookup runs as its own DataMessage against databasePropertiesHost,
					  // separate from the host being resolved.
					  DataMessage data = new DataMessage(databasePropertiesHost);
					  try {
						// The first lookup is by ddn_id in host_ddn. Column aliases make both
						// queries return the same db_* names, so one mapping block below serves
						// either row.
						data.param
							.query("select a.provider         as db_provider              "  )
							.query("     , a.host_conn_acct   as db_username              "  )
							.query("	 , a.host_conn_pwd    as db_password              "  )
							.query("	 , a.host_path        as db_database              "  )
							.query("	 , a.host_conn_port   as db_hostport              "  )
							.query("	 , a.pooltime         as db_pooltime              "  )
							.query("	 , a.maxcount     	  as db_maxcount              "  )
							.query("	 , a.host_id          as db_hostname              "  )
							.query(" from host_ddn a                               "  )
							.query(" where a.ddn_id = :ddn_id ",identity);
						  // A null row means host_ddn has no entry for this identity, and the
						  // second query is tried.
						  SqlResultRow row = data.selectForRow();
							if(row != null){
								System.out.println("yyyyyyyyyyyyyyyyyyyyyyyyy");
								System.out.println(row.getParamText("db_hostport"));
								System.out.println(row.getParamText("db_hostname"));
								System.out.println(prop.getProperty("db.username"));
								System.out.println(prop.getProperty("db.password"));
								System.out.println(prop.getProperty("db.database"));
								System.out.println(prop.getProperty("db.hostname"));

							}
						
						if(row == null) {
							// clear() also clears param, so the fallback query starts empty
							// instead of being appended to the first one.
							data.clear();
							// The fallback matches system_cd and takes the host IP from host_mst
							// through server_id, not a host id.
							data.param
								.query("select a.db_kind          as db_provider            ")
								.query("     , a.host_conn_acct   as db_username            ")
								.query("	 , a.host_conn_pwd    as db_password            ")
								.query("	 , a.db_nm            as db_database            ")
								.query("	 , a.host_conn_port   as db_hostport            ")
								.query("	 , a.pool_tm          as db_pooltime            ")
								.query("	 , a.max_conn_cnt     as db_maxcount            ")
								.query("	 , b.host_ip          as db_hostname            ")
								.query(" from idc_system a                                  ")
								.query("      join host_mst b on b.host_id  = a.server_id   ")
								.query(" where a.system_cd = :system_cd ",identity); 
							row = data.selectForRow();							
						}
						 // Values from either table are passed as text to HostProperty's setters.
						 if(row != null) {
							  property.setProvider( row.getParamText("db_provider"));
							  property.setUserName( row.getParamText("db_username"));
							  property.setPassword( row.getParamText("db_password"));
							  property.setDatabase( row.getParamText("db_database"));
							  property.setHostName( row.getParamText("db_hostname"));
							  property.setHostPort( row.getParamText("db_hostport"));
							  property.setMaxcount( row.getParamText("db_maxcount"));
							  property.setPoolTime( row.getParamText("db_pooltime"));
							  return true;
						 } else {
								// Neither table has the identity, so the message names it.
								throw new ServiceException(new StringBuilder("Connections that are not registered. [ ").append(identity).append(" ]").toString());
						 }
					  } catch (ServiceException e) {
						// ServiceException is rethrown as is, so the not-registered message is
						// kept instead of being replaced by the generic InvalidStorage below.
						throw e;
					  } catch (Exception e) {
						e.printStackTrace();
						throw new ServiceException(ExceptionReason.InvalidStorage);
					}
				
			   	} else {
					// Any other mode value is rejected, with the configured value quoted in the
					// message.
					throw new ServiceException(new StringBuilder("databasePropertiesMode setting is incorrect. [ ").append(databasePropertiesMode).append(" ]").toString());
			   	}
		}

}
