/*
 * Tests that DataLoad.main copies rows of an Oracle view into Redis, using an in-memory H2
 * database in Oracle mode that main reaches through the db.url, db.user and db.password system
 * properties. Each test flushes Redis first, then builds a fresh database, with or without the
 * schema, before calling main. The expected data layout is one hash per row under PR-<notification
 * id> and one set per approver employee number that holds those hash keys. Other tests cover the
 * 500-row cutoff, the error path when the view is missing, the null and close helpers in Utils,
 * and DataLoadToRedis.behaveAsMap.
 */
import static java.util.Map.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Runs DataLoad.main against H2 in Oracle mode, standing in for Oracle, and the real local Redis. */
public class DataLoadTest {
	/**
	 * There are 17 columns here, but only 16 hash fields are expected, because
	 * REQUISITION_HEADER_ID has no field in the expected hash.
	 */
	private static final String COLUMNS = "NOTIFICATION_ID, ITEM_KEY, REQUISITION_HEADER_ID, REQUISITION_NUMBER, "
			+ "DESCRIPTION, AMOUNT, MESSAGE_NAME, STATUS, APPROVAL_REQUESTED_DATE, APPROVED_DATE, "
			+ "APPROVAL_REQUESTED_BY, APPROVER_EMPLOYEE_NUMBER, EMERGENCY_PO_NUM, FROM_USER, TO_USER, "
			+ "REQUESTOR, REQUESTOR_EMPLOYEE_NUMBER";
	private static final String VIEW = "xxea_global.XXEA_MOBILITY_PR_APPR_STATUS_V";
	/**
	 * Static because JUnit builds a new instance per test; each call yields a new name (load0,
	 * load1, ...) so no schema or rows leak between tests.
	 */
	private static int databases;

	private final Jedis jedis = new Jedis("localhost");
	private Connection db;

	@Before
	public void flushRedis() {
		// Clears every Redis database, so the keys("*") and dbSize assertions see only what main
		// wrote in this test.
		jedis.flushAll();
	}

	@After
	public void close() throws Exception {
		jedis.close();
		// Stays null in tests that never call database, such as behaveAsMap.
		if (db != null) {
			db.close();
		}
	}

	/** A new H2 Oracle-mode database that DataLoad.main is pointed at, with the schema run or not. */
	private Connection database(boolean withSchema) throws Exception {
		String url = "jdbc:h2:mem:load" + databases++ + ";MODE=Oracle";
		// These must be set before main runs; they are JVM-wide and each later call overwrites
		// them.
		System.setProperty("db.url", url);
		System.setProperty("db.user", "sa");
		System.setProperty("db.password", "");
		// Holding this connection keeps the in-memory database alive while main opens its own
		// connection.
		db = DriverManager.getConnection(url, "sa", "");
		if (withSchema) {
			db.createStatement().execute("RUNSCRIPT FROM 'classpath:schema.sql'");
		}
		return db;
	}

	@Test
	public void loadsEachRowAsHashAndApproverSet() throws Exception {
		database(true).createStatement().execute("INSERT INTO " + VIEW + " (" + COLUMNS + ") VALUES "
				+ "(1001, 'K1', 11, 'R1', 'Laptops', 2500.50, 'APPROVE', 'OPEN', DATE '2026-01-05', NULL, "
				+ "'Ann', 'E100', 'EPO1', 'ann', 'bob', 'Ann Lee', 'E900'),"
				+ "(1002, 'K2', 12, 'R2', 'Chairs', 300, 'APPROVE', 'DONE', DATE '2026-01-06', DATE '2026-01-07', "
				+ "'Cy', 'E100', NULL, 'cy', 'bob', 'Cy Ng', 'E901'),"
				+ "(1003, 'K3', 13, 'R3', 'Desks', 900, 'APPROVE', 'OPEN', DATE '2026-01-08', NULL, "
				+ "'Dee', 'E300', 'EPO3', 'dee', 'eve', 'Dee Ko', 'E902')");

		DataLoad.main(new String[0]);

		// Rows 1001 and 1002 share approver E100, so three hashes plus two approver sets give five
		// keys.
		assertEquals(Set.of("PR-1001", "PR-1002", "PR-1003", "E100", "E300"), jedis.keys("*"));
		assertEquals(Set.of("PR-1001", "PR-1002"), jedis.smembers("E100"));
		assertEquals(Set.of("PR-1003"), jedis.smembers("E300"));
		// Field names are the column names without underscores; a NULL column reads back as a
		// single space, and a DATE column gains a midnight time.
		assertEquals(Map.ofEntries(entry("NOTIFICATIONID", "1001"), entry("ITEMKEY", "K1"),
				entry("REQUISITIONNUMBER", "R1"), entry("DESCRIPTION", "Laptops"), entry("AMOUNT", "2500.50"),
				entry("MESSAGENAME", "APPROVE"), entry("STATUS", "OPEN"),
				entry("APPROVALREQUESTEDDATE", "2026-01-05 00:00:00"), entry("APPROVEDDATE", " "),
				entry("APPROVALREQUESTEDBY", "Ann"), entry("APPROVEREMPLOYEENUMBER", "E100"),
				entry("EMERGENCYPONUM", "EPO1"), entry("FROMUSER", "ann"), entry("TOUSER", "bob"),
				entry("REQUESTOR", "Ann Lee"), entry("REQUESTOREMPLOYEENUMBER", "E900")), jedis.hgetAll("PR-1001"));
		assertEquals("2026-01-07 00:00:00", jedis.hget("PR-1002", "APPROVEDDATE"));
		assertEquals(" ", jedis.hget("PR-1002", "EMERGENCYPONUM"));
		assertEquals(16, (long) jedis.hlen("PR-1003"));
	}

	@Test
	public void moreThan500RowsLoadNothing() throws Exception {
		// SYSTEM_RANGE yields 501 rows, one over the limit; an empty Redis shows that no row was
		// written, not even partially.
		database(true).createStatement().execute("INSERT INTO " + VIEW
				+ " (NOTIFICATION_ID, APPROVER_EMPLOYEE_NUMBER) SELECT X, 'E100' FROM SYSTEM_RANGE(1, 501)");

		DataLoad.main(new String[0]);

		assertEquals(0, (long) jedis.dbSize());
	}

	@Test
	public void missingViewIsPrintedAndThrown() throws Exception {
		database(false);
		// stderr is swapped to capture main's message and is restored in finally, even when the
		// assertion fails.
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		try {
			DataLoad.main(new String[0]);
			fail("main returned normally");
		} catch (SQLException expected) {
		} finally {
			System.setErr(err);
		}

		assertTrue(printed.toString(), printed.toString().contains("XXEA_MOBILITY_PR_APPR_STATUS_V"));
		assertEquals(0, (long) jedis.dbSize());
	}

	@Test
	public void utilsBlankNullsAndCloseOnlyOpenResources() throws Exception {
		Utils utility = new Utils();
		assertEquals(" ", utility.isNullCheck(null));
		assertEquals(" ", utility.isNullCheck(""));
		assertEquals("E100", utility.isNullCheck("E100"));

		// Null arguments must be ignored without throwing.
		utility.closeCon(null);
		utility.closeStatement(null);
		utility.closeResultset(null);
		Connection con = database(false);
		PreparedStatement ps = con.prepareStatement("SELECT 1 FROM DUAL");
		ResultSet rs = ps.executeQuery();
		utility.closeResultset(rs);
		utility.closeStatement(ps);
		utility.closeCon(con);
		// Each helper must actually close what it is given.
		assertTrue(rs.isClosed() && ps.isClosed() && con.isClosed());
	}

	@Test
	public void behaveAsMapSetsField1() {
		new DataLoadToRedis().behaveAsMap(jedis);

		assertEquals("value", jedis.get("field1"));
	}
}
