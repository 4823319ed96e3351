/*
 * Runs service calls and the DataMessage and SqlParameter query layer against a live database,
 * using the DB helper and the beans that WebTestBase supplies. A class-wide setup seeds rows whose
 * keys start with T, deleting leftovers first so that the suite can be rerun, and single tests
 * seed their own rows the same way. Most checks compare returned rows, SQL text or exception
 * messages with fixed expectations; the transaction checks also reread the tables directly
 * afterwards.
 */
package net.prisavex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sky.core.db.pooling.ConnectionPoolManager;
import com.sky.core.db.pooling.ConnectionPoolProperties;
import com.sky.data.DataMessage;
import com.sky.data.SqlParameter;
import com.sky.data.SqlProcedure;
import com.sky.data.SqlResultMap;
import com.sky.data.SqlResultRow;
import com.sky.http.HttpRequestArgument;
import com.sky.task.TaskExecuter;

import java.sql.Connection;
import java.sql.Types;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.prisavex.core.connection.DatabasePool;
import net.prisavex.core.connection.HostProperty;
import net.prisavex.core.exception.ServiceException;
import net.prisavex.core.exception.reason.ExceptionReason;
import net.prisavex.http.dispatch.service.AppLicenseKeyService;
import net.prisavex.http.dispatch.service.HostPropertiesService;
import net.prisavex.http.services.ZipHostingService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.test.util.ReflectionTestUtils;

/** Address search, licence contract, host properties, pools, SQL messages, stored procedures. */
public class DataLayerTest extends WebTestBase {

	@Autowired ZipHostingService zipService;
	@Autowired AppLicenseKeyService licenseService;
	@Autowired HostPropertiesService hostService;
	/**
	 * A shared bean: connectionSettingModes changes its databasePropertiesMode by reflection and
	 * must put "0" back.
	 */
	@Autowired ConnectionPoolProperties poolProperties;

	@BeforeClass
	public static void rows() {
		DB.update("delete from zip_info where zip_id like 'T%'");
		DB.update("delete from road_zip where road_id like 'T%'");
		DB.update("insert into zip_info (zip_id, state, city, dong, bunji, addr2, search_nm, row_sts) values"
				+ " ('T01', 'Seoul', 'Gangnam', 'Yeoksam', '1', 'a', 'Tzip Yeoksam', 0),"
				+ " ('T02', 'Seoul', 'Mapo', 'Hapjeong', '2', 'b', 'Tzip Hapjeong', 0),"
				+ " ('T03', 'Busan', 'Haeundae', 'U', '3', 'c', 'Tzip U', 1)");
		// Both roads belong to T01, and only Teheran-ro starts with "Te".
		DB.update("insert into road_zip (road_id, road_nm, zip_id, state, city, dong, bunji, row_sts) values"
				+ " ('T11', 'Teheran-ro', 'T01', 'Seoul', 'Gangnam', 'Yeoksam', '1', 0), ('T12', 'Tosan-ro', 'T01', 'Seoul', 'Gangnam', 'Sinsa', '2', 0)");
		// Rows in host_ddn go first, before the TLOCAL host they name.
		DB.update("delete from host_ddn where ddn_id like 'T%'");
		DB.update("delete from host_mst where host_id like 'T%'");
		DB.update("delete from idc_system where system_cd like 'T%'");
		DB.update("insert into host_mst (host_id, host_ip) values ('TLOCAL', '127.0.0.1')");
		// The TFTP port is stored with spaces, and hostProperties expects it to be read as 2121;
		// TMODE1 names its host by the id TLOCAL, while TMODE2 puts the address itself in host_id.
		DB.update("insert into host_ddn (ddn_id, provider, protocol, host_id, host_conn_port, host_path, host_conn_acct, host_conn_pwd, pooltime, maxcount) values"
				+ " ('TFTP', 'nftp', 'passive', 'TLOCAL', ' 2121 ', '/up', 'ftpuser', 'ftppw', 30, 3),"
				+ " ('TMODE1', 'mysql', '', 'TLOCAL', '3306', 'nethosting', 'hosting', 'hosting', 30, 3),"
				+ " ('TMODE2', 'mysql', '', '127.0.0.1', '3306', 'nethosting', 'hosting', 'hosting', 30, 3)");
		// The same MySQL settings under idc_system's own column names, resolved for TIDC in mode
		// 2.
		DB.update("insert into idc_system (system_cd, db_kind, server_id, host_conn_port, host_conn_acct, host_conn_pwd, db_nm, pool_tm, max_conn_cnt)"
				+ " values ('TIDC', 'mysql', 'TLOCAL', '3306', 'hosting', 'hosting', 'nethosting', 30, 3)");
	}

	@Test
	public void addressSearchWholeAndPaged() throws Exception {
		HttpRequestArgument arg = new HttpRequestArgument("gubun", "zip");
		arg.setParameter("search_nm", "Tzip");
		// Page and row count 0 return the whole result: T01 and T02, since T03 has row_sts 1.
		SqlResultMap whole = zipService.getDialog(arg, 0, 0);
		assertEquals(2, whole.size());
		assertEquals("Gangnam", whole.get(0).getParamText("city"));
		// Page 1 of size 1 carries a summary whose maxsize is the full count, 2; page 2 is
		// expected to have no summary.
		SqlResultMap page = zipService.getDialog(arg, 1, 1);
		assertEquals(1, page.size());
		assertEquals("2", page.summary.getParamText("maxsize"));
		SqlResultMap second = zipService.getDialog(arg, 2, 1);
		assertEquals("Mapo", second.get(0).getParamText("city"));
		assertNull(second.summary);

		HttpRequestArgument road = new HttpRequestArgument("gubun", "road");
		road.setParameter("zip_id", "T01");
		road.setParameter("search_nm", "Te");
		SqlResultMap roads = zipService.getDialog(road, 0, 0);
		assertEquals(1, roads.size());
		assertEquals("Teheran-ro", roads.get(0).getParamText("road_nm"));
	}

	@Test
	public void licenceContract() throws Exception {
		DB.update("delete from cert_mast where hqof_idcd = 'TLIC000001'");
		DB.update("delete from optn_mast where hqof_idcd = 'TLIC000001'");
		DB.update("delete from bzpl_mast where bzpl_idcd = 'TLIC000001'");
		DB.update("delete from user_mast where user_idcd = 'TUSER1'");
		// CERT-1 is active with status 0000; CERT-9 has status 9000 and dsse_yorn 1, and identify
		// is expected to refuse it.
		DB.update("insert into cert_mast (hqof_idcd, cert_idcd, cert_code, cert_pswd, cert_stat_dvcd, cert_cont, dsse_yorn, line_stat) values"
				+ " ('TLIC000001', 'CERT-1', 'code', 'pw', '0000', 0, null, 0), ('TLIC000001', 'CERT-9', 'code', 'pw', '9000', 0, '1', 0)");
		DB.update("insert into optn_mast (hqof_idcd, optn_idcd, optn_yorn_valu, optn_logc_valu) values ('TLIC000001', 'cert_chck_yorn', 'Y', null)");
		DB.update("insert into bzpl_mast (bzpl_idcd, line_stat) values ('TLIC000001', 0)");
		DB.update("insert into user_mast (user_idcd, lgin_idcd, line_stat) values ('TUSER1', 'tlogin', 0)");

		// Expected results: a known certificate gives contract 0000, an unknown one gives 1000
		// with its id echoed back, and the option value 'Y' comes back as cert_chck_yorn 1.
		SqlResultRow registered = licenseService.contract("NETHOSTING", "TLIC000001", "CERT-1", "", "");
		assertEquals("0000", registered.getParamText("contract"));
		assertEquals("0", registered.getParamText("expired"));
		assertEquals("1", registered.getParamText("cert_chck_yorn"));
		SqlResultRow unknown = licenseService.contract("NETHOSTING", "TLIC000001", "CERT-X", "", "");
		assertEquals("1000", unknown.getParamText("contract"));
		assertEquals("CERT-X", unknown.getParamText("cert_idcd"));
		String uuid = "6ba7b810-9dad-11d1-80b4-00c04fd430c8";
		// With an e-mail and this fixed UUID, the UUID becomes cert_idcd and dsse_yorn is 1; the
		// lines below set this against a UUID made now.
		SqlResultRow email = licenseService.contract("NETHOSTING", "TLIC000001", "shop@example.com", uuid, "");
		assertEquals(uuid, email.getParamText("cert_idcd"));
		assertEquals("1", email.getParamText("dsse_yorn"));
		// a version-1 UUID made now has not expired
		long time = System.currentTimeMillis() * 10000 + 0x01B21DD213814000L;
		// Packs the time as a version-1 UUID: its low 32 bits go to the top of the high word, bits
		// 32 to 47 below them, 0x1000 sets version 1, and bits 48 to 59 fill the lowest 12 bits;
		// the low word is taken from the fixed UUID.
		String fresh = new UUID((time << 32) | ((time >>> 16) & 0xFFFF0000L) | 0x1000 | ((time >>> 48) & 0x0FFF), 0x80b400c04fd430c8L).toString();
		assertEquals("0", licenseService.contract("NETHOSTING", "TLIC000001", "shop@example.com", fresh, "").getParamText("dsse_yorn"));
		// No rows are seeded for TLIC000002, and the contract is expected to be null.
		assertNull(licenseService.contract("NETHOSTING", "TLIC000002", "shop@example.com", uuid, ""));

		assertEquals("pw", licenseService.identify("NETHOSTING", "TLIC000001", "CERT-1", "").getParamText("cert_pswd"));
		assertNull(licenseService.identify("NETHOSTING", "TLIC000001", "CERT-9", ""));
		// The system user is found by its login id, tlogin.
		assertEquals("TUSER1", licenseService.sysuser("S1", "tlogin").getParamText("user_idcd"));

		// Two vitalize calls are expected to raise cert_cont from 0 to 2, set the status to 1000
		// and leave the latest id, uuid-2, in cert_code.
		licenseService.vitalize("NETHOSTING", "TLIC000001", "CERT-9", "127.0.0.1", "uuid-1");
		licenseService.vitalize("NETHOSTING", "TLIC000001", "CERT-9", "127.0.0.1", "uuid-2");
		Map<String, Object> row = DB.queryForMap("select * from cert_mast where cert_idcd = 'CERT-9'");
		assertEquals(2, ((Number) row.get("cert_cont")).intValue());
		assertEquals("1000", row.get("cert_stat_dvcd"));
		assertEquals("uuid-2", row.get("cert_code"));
	}

	@Test
	public void hostProperties() throws Exception {
		// TFTP resolves its host id TLOCAL to the address in host_mst and its padded port to 2121.
		HostProperty ftp = hostService.getProperty("TFTP");
		assertEquals("nftp", ftp.getProvider());
		assertEquals("127.0.0.1", ftp.getHostName());
		assertEquals(2121, ftp.getHostPort());
		assertEquals("ftpuser", ftp.getUserName());
		assertEquals("/up", ftp.getHostPath());
		// FTPTEST is not seeded here; it must already exist in the database with provider sftp.
		assertEquals("sftp", hostService.getProperty("FTPTEST").getProvider());
		try {
			hostService.getProperty("TNONE");
			fail();
		} catch (ServiceException e) {
			assertEquals("HostProperty that are not registered. [ TNONE ]", e.getMessage());
		}
	}

	private static int selectOne(String identity) throws Exception {
		// Runs "select 1" on the connection named by identity, so a result of 1 proves that the
		// identity resolved to a working connection.
		DataMessage data = new DataMessage(identity);
		data.param.query("select 1");
		return data.selectForInt();
	}

	@Test
	public void connectionSettingModes() throws Exception {
		assertEquals(1, selectOne("NETHOSTING.SMS.MONO"));
		try {
			// In mode 1 TMODE1 must resolve, and in mode 2 both TMODE2 and TIDC must; an unknown
			// name fails in the message checked below.
			ReflectionTestUtils.setField(poolProperties, "databasePropertiesMode", "1");
			assertEquals(1, selectOne("TMODE1"));
			ReflectionTestUtils.setField(poolProperties, "databasePropertiesMode", "2");
			assertEquals(1, selectOne("TMODE2"));
			assertEquals(1, selectOne("TIDC"));
			try {
				selectOne("TNONE");
				fail();
			} catch (ServiceException e) {
				assertEquals("Connections that are not registered. [ TNONE ]", e.getMessage());
			}
		} finally {
			ReflectionTestUtils.setField(poolProperties, "databasePropertiesMode", "0");
		}
	}

	private static HostProperty property(String identity, String provider, int pooltime) {
		HostProperty property = new HostProperty(identity);
		property.setProvider(provider);
		property.setHostName("127.0.0.1");
		property.setHostPort(3306);
		property.setDatabase("nethosting");
		property.setUserName("hosting");
		property.setPassword("hosting");
		property.setPoolTime(pooltime);
		return property;
	}

	@Test
	public void poolsPerProviderAndCleaning() throws Exception {
		ConnectionPoolManager manager = ConnectionPoolManager.getInstance();
		// Oracle and SQL Server pools are created under their provider names, while an unknown
		// provider is refused with InvalidStorage.
		assertEquals("oracle", ((DatabasePool) manager.getDataSource(property("TORA", "oracle", 300))).getProvider());
		assertEquals("mssql", ((DatabasePool) manager.getDataSource(property("TMSSQL", "mssql", 300))).getProvider());
		try {
			manager.getDataSource(property("TPG", "postgres", 300));
			fail();
		} catch (ServiceException e) {
			assertEquals(ExceptionReason.InvalidStorage.message, e.getMessage());
		}

		// A pool time of 0 gives DatabasePool a pooltime of 0 ms, so isTimedOut is true as soon as
		// now - lastRequestTime > 0; the 5 ms sleep below makes that hold for both pools.
		DatabasePool idle = (DatabasePool) manager.getDataSource(property("TIDLE", "mysql", 0));
		DatabasePool busy = (DatabasePool) manager.getDataSource(property("TBUSY", "mysql", 0));
		// The held connection keeps busy active, and the test expects cleaning to keep that pool
		// while idle is replaced by a new one.
		Connection held = busy.getConnection();
		try {
			Thread.sleep(5);
			manager.cleaningConnectionPools();
			assertNotSame(idle, manager.getDataSource(property("TIDLE", "mysql", 0)));
			assertSame(busy, manager.getDataSource(property("TBUSY", "mysql", 0)));
		} finally {
			// Returns the connection so the pool is no longer busy for later tests.
			held.close();
		}
	}

	@Test
	public void selectsSortsAndBinds() throws Exception {
		DataMessage data = new DataMessage("NETHOSTING");
		// Each where adds its clause: the array fills the in list, true keeps a clause that has no
		// parameter and false drops one. The empty city value is expected to drop its clause too,
		// since city = '' would match nothing and two rows are expected.
		data.param.total("select count(1) as maxsize")
			.query("select a.zip_id, a.city")
			.where("from zip_info a where a.zip_id in (:ids)", new String[] {"T01", "T02", "T03"})
			.where("and a.row_sts = 0", true)
			.where("and a.search_nm like %:search_nm%", "zip")
			.where("and a.city = :city", "")
			.where("and a.state = 'Busan'", false);
		// Sorted by city descending, Mapo comes before Gangnam, and the summary counts the 2
		// matching rows.
		SqlResultMap sorted = data.selectForMap(1, 10, true, "[{\"property\":\"city\",\"direction\":\"DESC\"}]");
		assertEquals("Mapo", sorted.get(0).getParamText("city"));
		assertEquals("2", sorted.summary.getParamText("maxsize"));
		SqlResultMap whole = data.selectForMap("[{\"property\":\"city\",\"direction\":\"DESC\"}]");
		assertEquals("Mapo", whole.get(0).getParamText("city"));
		assertEquals(2, whole.size());
		assertEquals("T01", data.selectForRow().getParamText("zip_id"));
		// A property holding SQL text and an unknown direction must both be refused with
		// UnplannedError.
		for (String sort : new String[] {"[{\"property\":\"city; drop table x\",\"direction\":\"DESC\"}]", "[{\"property\":\"city\",\"direction\":\"sideways\"}]"}) {
			try {
				data.selectForMap(1, 10, false, sort);
				fail(sort);
			} catch (ServiceException e) {
				assertEquals(ExceptionReason.UnplannedError.message, e.getMessage());
			}
		}
		// clear empties the builder, so the next query starts without the old clauses and values.
		data.clear();
		data.param.query("select city from zip_info where zip_id = :id", "T02");
		assertEquals("Mapo", data.selectForStr());
		data.clear();
		// The value T0 with the trailing % makes a prefix match on all three rows, T03 included,
		// since no row_sts filter applies here.
		data.param.query("select count(*) from zip_info where zip_id like :id%", "T0");
		assertEquals(3, data.selectForInt());
		data.clear();
		// An int array also expands into the in list: row_sts in (1) leaves only T03.
		data.param.query("select count(*) from zip_info where zip_id like 'T0%' and row_sts in (:sts)", new int[] {1});
		assertEquals(1, data.selectForInt());
	}

	@Test
	public void otherDbmsSqlText() throws Exception {
		SqlParameter oracle = new SqlParameter().query("select nvl(a, 0) from t").where("where b = :b", "1");
		String sql = oracle.getSqlPAGING("oracle", 2, 10, null);
		assertTrue(sql, sql.startsWith("SELECT * FROM ( SELECT ROWNUM AS RNO, A.* FROM (select nvl(a, 0) from t"));
		// Page 2 of 10 rows gives PAGING_X 11 and PAGING_Y 20, the first and last row numbers: (2
		// - 1) * 10 + 1 and 2 * 10.
		assertEquals(11, oracle.get("PAGING_X"));
		assertEquals(20, oracle.get("PAGING_Y"));
		SqlParameter mssql = new SqlParameter().query("select nvl(a, 0) || 'x', sysdate from t");
		sql = mssql.getSqlPAGING("mssql", 3, 5, null);
		// For SQL Server, nvl becomes isnull, || becomes + and sysdate becomes getdate().
		assertTrue(sql, sql.contains("select isnull(a, 0) + 'x', getdate() from t"));
		assertTrue(sql, sql.contains(" order by 1  offset( (:PAGING_X - 1) * :PAGING_Y ) rows fetch next :PAGING_Y rows only"));
		// Here PAGING_X keeps the page number, 3, because the offset clause computes (3 - 1) * 5
		// itself.
		assertEquals(3, mssql.get("PAGING_X"));
		SqlParameter total = new SqlParameter().total("select count(ltrim(a)) from t").where("where b = 1");
		// Switching useQuery to total makes the text the count query plus its where clause, joined
		// with CRLF and without paging.
		ReflectionTestUtils.setField(total, "useQuery", "total");
		assertEquals("select count(ltrim(a)) from t\r\nwhere b = 1\r\n", total.getSqlPAGING("mssql", null));
		SqlParameter mysql = new SqlParameter().query("select nvl(a, 0), sysdate from t");
		// For MySQL, nvl becomes ifnull and sysdate becomes now(), and paging is a limit clause.
		assertEquals("select ifnull(a, 0), now() from t\r\n limit :PAGING_X , :PAGING_Y ", mysql.getSqlPAGING("mysql", 1, 5, null));
		try {
			// A value given with a query that has no parameter to bind it to is refused.
			new SqlParameter().query("select 1 from t where a = 1", "value");
			fail();
		} catch (ServiceException e) {
			assertEquals(ExceptionReason.UnplannedError.message, e.getMessage());
		}
	}

	/**
	 * Records the storage and process it runs with; the latch counts down only once, so only the
	 * first run in the JVM is awaited.
	 */
	public static class CountTask extends TaskExecuter {
		static CountDownLatch done = new CountDownLatch(1);
		static String ran;
		public void run() {
			ran = storage + "/" + process;
			done.countDown();
		}
	}

	@Test
	public void writesInOneTransactionAndTasksAfterCommit() throws Exception {
		DB.update("delete from user_mast where user_idcd like 'TTX%'");
		DB.update("delete from sdk_sms_send where user_id = 'TTX'");
		HttpRequestArgument arg = new HttpRequestArgument();
		arg.hq = "NETHOSTING";
		// newStorage puts the request's hq in front, giving NETHOSTING.SMS.MONO, the name
		// CountTask is expected to see.
		DataMessage data = arg.newStorage("SMS.MONO");
		data.param.table("user_mast").insert("user_idcd", "TTX1").insert("lgin_idcd", "a").insert("line_stat", 0);
		data.attach(SqlParameter.Action.insert, "NETHOSTING");
		data.param.table("sdk_sms_send").insert("user_id", "TTX").insert("sms_msg", "m");
		// Attached without a storage name, this statement runs on the message's own storage.
		data.attach(SqlParameter.Action.insert);
		data.param.table("user_mast").where("where user_idcd = :user_idcd").insert("user_idcd", "TTX1").update("lgin_idcd", "b");
		data.attach(SqlParameter.Action.update, "NETHOSTING");
		data.param.table("user_mast").where("where user_idcd = :user_idcd").insert("user_idcd", "TTX2").update("lgin_idcd", "c");
		// modify on TTX2, which does not exist yet, is expected to create it with lgin_idcd c,
		// while the update only changes TTX1.
		data.attach(SqlParameter.Action.modify, "NETHOSTING");
		data.async(CountTask.class, "after");
		// The four statements give 4; the task queued with async runs afterwards, so the latch is
		// awaited with a 10-second limit.
		assertEquals(4, data.execute());
		assertTrue(CountTask.done.await(10, TimeUnit.SECONDS));
		assertEquals("NETHOSTING.SMS.MONO/after", CountTask.ran);
		assertEquals("b", DB.queryForObject("select lgin_idcd from user_mast where user_idcd = 'TTX1'", String.class));
		assertEquals("c", DB.queryForObject("select lgin_idcd from user_mast where user_idcd = 'TTX2'", String.class));

		data.clear();
		data.param.table("user_mast").where("where user_idcd = :user_idcd").insert("user_idcd", "TTX2");
		data.attach(SqlParameter.Action.delete, "NETHOSTING");
		data.param.table("sdk_sms_send").insert("user_id", "TTX").insert("sms_msg", "rolled back");
		data.attach(SqlParameter.Action.insert);
		// Inserting TTX1 again breaks the key on the third statement.
		data.param.table("user_mast").insert("user_idcd", "TTX1");
		data.attach(SqlParameter.Action.insert, "NETHOSTING");
		try {
			data.execute();
			fail();
		} catch (org.springframework.dao.DuplicateKeyException e) {
			// the third statement fails: all are rolled back
		}
		// Both counts are unchanged: TTX2 was not deleted and the second message was not stored.
		assertEquals(1, DB.queryForObject("select count(*) from user_mast where user_idcd = 'TTX2'", Integer.class).intValue());
		assertEquals(1, DB.queryForObject("select count(*) from sdk_sms_send where user_id = 'TTX'", Integer.class).intValue());
		try {
			// An empty storage name is refused with InvalidStorage.
			new HttpRequestArgument().newStorage("");
			fail();
		} catch (ServiceException e) {
			assertEquals(ExceptionReason.InvalidStorage.message, e.getMessage());
		}

		// a nested commit that fails (its connection is killed) rolls the outer transaction back, not on
		DataMessage outer = new DataMessage("NETHOSTING");
		// get_lock takes a named lock on the SMS.MONO connection, so the kill statement run later
		// on the outer storage can find that connection through is_used_lock and end it.
		outer.param.query("do get_lock('nested-commit', 0)");
		outer.attach(SqlParameter.Action.direct, "NETHOSTING.SMS.MONO");
		outer.param.table("user_mast").insert("user_idcd", "TTX3").insert("lgin_idcd", "a").insert("line_stat", 0);
		outer.attach(SqlParameter.Action.insert);
		outer.param.query("kill connection is_used_lock('nested-commit')");
		outer.attach(SqlParameter.Action.direct);
		try {
			outer.execute();
			fail();
		} catch (org.springframework.transaction.TransactionSystemException e) {
			// the commit of NETHOSTING.SMS.MONO fails
		}
		// The insert made on the outer storage must be gone after the failed commit.
		assertEquals(0, DB.queryForObject("select count(*) from user_mast where user_idcd = 'TTX3'", Integer.class).intValue());
	}

	@Test
	public void storedProcedureInAndOut() throws Exception {
		// Dropping first lets the test create the procedure again on every run.
		DB.execute("drop procedure if exists t_double");
		DB.execute("create procedure t_double(in a int, out b int) begin set b = a * 2; end");
		SqlProcedure procedure = new SqlProcedure("t_double");
		procedure.setParameter(Types.INTEGER, "a", 21);
		// The cast picks the outParameter overload that takes a RowMapper.
		procedure.outParameter(Types.INTEGER, "b", (RowMapper) null);
		// The procedure doubles its input, so 21 comes back as 42 in b.
		assertEquals(42, ((Number) procedure.select("NETHOSTING").get("b")).intValue());
	}
}
