package net.prisavex.core.connection;

import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;

import org.apache.commons.dbcp2.datasources.SharedPoolDataSource;

/**
 * 호스트별 커넥션 풀 (벤더의 ConnectionPoolDataSource 위에 공유 풀을 둔다)
 */
public class DatabasePool extends SharedPoolDataSource {
	private static final long serialVersionUID = 1L;

	private final String poolName;
	private final String provider;
	private final long pooltime;
	private long lastRequestTime = System.currentTimeMillis();

	/**
	 * @param poolName 풀 이름 (호스트 식별자)
	 * @param datasource 벤더의 ConnectionPoolDataSource
	 * @param maxcount 최대 연결 수
	 * @param pooltime 사용하지 않는 풀을 유지하는 시간(초)
	 * @param provider mysql, oracle, mssql
	 */
	public DatabasePool(String poolName, ConnectionPoolDataSource datasource, int maxcount, int pooltime, String provider) {
		this.poolName = poolName;
		this.provider = provider;
		this.pooltime = pooltime * 1000L;
		setConnectionPoolDataSource(datasource);
		setMaxTotal(maxcount);
	}

	public String getPoolName() {
		return poolName;
	}

	public String getProvider() {
		return provider;
	}

	public void setLastRequestTime(long lastRequestTime) {
		this.lastRequestTime = lastRequestTime;
	}

	public boolean isTimedOut(long now) {
		return now - lastRequestTime > pooltime;
	}

	public int getActiveConnections() {
		return getNumActive();
	}

	public void dispose() throws SQLException {
		try {
			close();
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}
}
