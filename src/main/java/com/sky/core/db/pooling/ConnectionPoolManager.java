/*
 * Keeps one connection pool per host identity and hands it out as a DataSource, building it on
 * first request from the HostProperty settings. For provider "auto", ConnectionPoolProperties
 * first fills in the real provider and connection details. The provider string then selects a
 * MySQL, Oracle or SQL Server pooled data source, which is wrapped in a DatabasePool and cached. A
 * scheduled sweep drops and disposes pools that have timed out and hold no active connections.
 * getDataSource and the sweep are synchronized on the manager, so the cache does not change during
 * either one.
 */
package com.sky.core.db.pooling;

import com.microsoft.sqlserver.jdbc.SQLServerConnectionPoolDataSource;
import com.mysql.jdbc.jdbc2.optional.MysqlConnectionPoolDataSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.sql.DataSource;

import net.prisavex.core.connection.DatabasePool;
import net.prisavex.core.connection.HostProperty;
import net.prisavex.core.exception.ServiceException;
import net.prisavex.core.exception.reason.ExceptionReason;

import oracle.jdbc.pool.OracleConnectionPoolDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class ConnectionPoolManager
{
	  private final Logger logger = LoggerFactory.getLogger(ConnectionPoolManager.class);
	  /**
	   * Keyed by HostProperty.getIdentity(), which is also the pool name used when the sweep
	   * removes an entry.
	   */
	  private Hashtable<String, DatabasePool> poolTable = new Hashtable<String, DatabasePool>();
  
	  @Autowired
	  private ConnectionPoolProperties sqlProperties;
	     
	  
	  /**
	   * Holds the first instance ever constructed, whether Spring built it or getInstance did.
	   */
	  private static ConnectionPoolManager manager = null;

	  private ConnectionPoolManager() { 
	    logger.info("ConnectionPoolManager initialized...");
	    // Only the first construction registers itself, so later instances leave getInstance
	    // pointing at the original.
	    if(manager==null)
	    	manager=this;
	  }	
	  	    
	  /**
	   * Returns the registered instance and creates one only when none has been constructed yet.
	   */
	  public static ConnectionPoolManager getInstance(){
		  if(manager==null)
			  manager=new ConnectionPoolManager();
	      return manager;
	  }
	  
	  /**
	   * 해당 호스트의 커넥션 풀을 얻는다. 없으면 새로 만들어 등록한다.
	   * @param property
	   * @return
	   * @throws Exception 
	   */
	  public synchronized DataSource getDataSource(HostProperty property) throws Exception {
		  	
        // A cache hit skips any property lookup, so settings changed after a pool exists take
        // effect only after the sweep has removed that pool.
        DatabasePool pool =  poolTable.get(property.getIdentity());
        try {
            if(pool == null) {
            	pool = loadConnectionPool(property);
            	// A pool is cached only when building it succeeds; a thrown exception leaves no
            	// entry, so the next call tries again.
            	if(pool != null) poolTable.put(property.getIdentity(), pool);
	        } else {
	        	// Each hit refreshes the pool's last request time before it is returned.
	        	pool.setLastRequestTime(System.currentTimeMillis());
	        }
	        return pool;
        } catch(SQLException e) {
        	logger.error("커넥션 풀을 얻지 못함",e);
        	throw e;
        }
	  }

	  private DatabasePool loadConnectionPool(HostProperty property) throws Exception { 
	       
		  	// For "auto", getProperties overwrites the provider and connection fields on the same
		  	// property object, so the branches below dispatch on the loaded provider. A false
		  	// result, which the HostPropertiesService mode can return, stops here with
		  	// InvalidStorage.
		  	if("auto".equals(property.getProvider()) && !sqlProperties.getProperties(property)) throw new ServiceException(ExceptionReason.InvalidStorage);
		  	
	    	if("mysql".equals(property.getProvider())) {
				MysqlConnectionPoolDataSource    datasource=new MysqlConnectionPoolDataSource();
		    	datasource.setUser(property.getUserName());
		    	datasource.setPassword(property.getPassword());
		    	datasource.setDatabaseName(property.getDatabase());
		    	datasource.setPort(property.getHostPort());
		    	datasource.setServerName(property.getHostName());
		    	System.out.println(datasource.getServerName());
		    	return new DatabasePool	( property.getIdentity()
		    							, datasource
		    							, property.getMaxcount()    			    			
		    							, property.getPoolTime()
		    							, property.getProvider());
			} else if("oracle".equals(property.getProvider())){
				
				OracleConnectionPoolDataSource datasource=new OracleConnectionPoolDataSource();
		    	// The Oracle driver takes a single connect descriptor URL, so host, port and
		    	// database are placed into it; the port is turned into text first for %s. For
		    	// example, host "db1", port 1521 and database "ORCL" fill the HOST, PORT and
		    	// SERVICE_NAME fields.
		    	datasource.setURL(String.format("jdbc:oracle:thin:@(DESCRIPTION = (ADDRESS = (PROTOCOL = TCP)(HOST = %s )(PORT = %s )) (CONNECT_DATA = (SERVER = DEDICATED) (SDU = 2048) (TDU = 32767) (SERVICE_NAME = %s )))",property.getHostName(),String.valueOf(property.getHostPort()),property.getDatabase()));
		    	datasource.setUser(property.getUserName());
		    	datasource.setPassword(property.getPassword());
		    	
				return new DatabasePool	( property.getIdentity()
										, datasource
										, property.getMaxcount()
										, property.getPoolTime()
										, property.getProvider());
				
			} else if("mssql".equals(property.getProvider())){
				SQLServerConnectionPoolDataSource datasource=new SQLServerConnectionPoolDataSource();
		    	datasource.setServerName(property.getHostName());
		    	datasource.setPortNumber(property.getHostPort());
		    	datasource.setDatabaseName(property.getDatabase());
		    	datasource.setUser(property.getUserName());
		    	datasource.setPassword(property.getPassword());
				return new DatabasePool	( property.getIdentity()
										, datasource
										, property.getMaxcount()
										, property.getPoolTime()
										, property.getProvider());
				
			}else{
				// Any provider other than mysql, oracle or mssql is logged with its identity and
				// rejected.
				logger.error(new StringBuilder("지원하지 않는 db.type 입니다.(")
						.append(property.getIdentity())
						.append(":")
						.append(property.getProvider())
						.append(")").toString());
				throw new ServiceException(ExceptionReason.InvalidStorage);
			}
	    }

        /**
         * The interval is 1000 * 60 * 3 = 180000 ms, so the sweep runs every three minutes.
         */
        @Scheduled(fixedRate = 1000 * 60 * 3)
        
        public synchronized void cleaningConnectionPools() {
			long current = System.currentTimeMillis();
			// Pools to dispose are collected here and disposed only after the scan, once all of
			// them are out of the table.
			List<DatabasePool> target = new ArrayList<DatabasePool>();;
			
			// iterate over a copy because idle pools are removed from poolTable inside the loop
			for(DatabasePool pool : new ArrayList<DatabasePool>(poolTable.values())) {
				if(pool.isTimedOut(current)) {
					// A timed-out pool that still has active connections stays cached and is
					// checked again on the next run.
					if(pool.getActiveConnections()<=0) {
						// Removing the entry first means a later getDataSource for this identity
						// builds a fresh pool instead of getting the disposed one.
						poolTable.remove(pool.getPoolName());
						logger.info(new StringBuilder(String.valueOf(pool.getPoolName())).append(" Erase ").toString());
						target.add(pool);
					} else {
						logger.info(new StringBuilder(String.valueOf(pool.getPoolName())).append(" Alive : ").append(pool.getActiveConnections()).toString());
					}
				}
			}
			for(DatabasePool pool : target) {
				try {
					pool.dispose();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

	    /**
	     * Not synchronized, so it can run while getDataSource or the sweep is changing the table.
	     */
	    public void consoleWritePools() {
	    	for(DatabasePool pool : poolTable.values()) {
	    		logger.info(new StringBuilder(String.valueOf(pool.getPoolName())).append(" = ").append(pool.getActiveConnections()).toString());
	    	}
	    	logger.info("============##########===========================================");
	    }

	
}
