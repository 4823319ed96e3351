/*
 * Converts a JDBC result set into a SqlResultMap, with one SqlResultRow per row keyed by
 * lowercased column label. Every BigDecimal value is rescaled to six decimal places before it is
 * stored.
 */
package net.prisavex.data.mapper;

import com.sky.data.SqlResultMap;
import com.sky.data.SqlResultRow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.support.JdbcUtils;

public class SqlResultMapperMap implements ResultSetExtractor<SqlResultMap> {
	@Override
	public SqlResultMap extractData(ResultSet rs) throws SQLException, DataAccessException {
		SqlResultMap map = new SqlResultMap();
		ResultSetMetaData rsmd = rs.getMetaData();
		int columnCount = rsmd.getColumnCount();
		List<String> title = new ArrayList<String>(columnCount);
		for (int i = 1; i <= columnCount; i++) {
			// Labels are read once before the row loop and lowercased, so two columns whose labels
			// differ only in case end up with the same key.
			title.add(rsmd.getColumnLabel(i).toLowerCase());
		}
		while (rs.next()) {
			SqlResultRow row = new SqlResultRow(columnCount);
			for (int i = 1; i <= columnCount; i++) {
				String key = title.get(i - 1);
				// Reads the value through getObject and maps Blob, Clob and some date types to
				// plainer Java types; SQL NULL comes back as null and is stored as is.
				Object obj = JdbcUtils.getResultSetValue(rs, i);
				if (obj instanceof BigDecimal) {
					// Half-even rounding gives 1.0000005 -> 1.000000, 1.0000015 -> 1.000002 and 3
					// -> 3.000000.
					obj = ((BigDecimal) obj).setScale(6, RoundingMode.HALF_EVEN);
				}
				row.put(key.toLowerCase(), obj);
			}
			map.add(row);
		}
		// Reached only after the loop finishes; an SQLException thrown earlier leaves the close to
		// the caller.
		rs.close();
		return map;
	}
}
