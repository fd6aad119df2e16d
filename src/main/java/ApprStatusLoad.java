/*
 * Copies approval-status rows from a database view into Redis. recordLoad asks getCount for the
 * row total. For totals of 500 or fewer, it uses that total as the rownum limit in getSelectRecord
 * and reads every row through getDBRecords, producing one map per row. The maps go to
 * DataLoadToRedis.loadSetAndHashKey over a Jedis client to localhost, and the client is
 * disconnected even if loading fails. The caller owns the JDBC connection; this class closes only
 * the statements and result sets it opens itself.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;

public class ApprStatusLoad {
	PreparedStatement stmtEmpNumber = null;
	ResultSet rsEmpNumber = null;

	/**
	 * Redis is never touched when the count exceeds 500. Otherwise the count itself becomes the
	 * limit, so the select fetches at most as many rows as were counted a moment earlier.
	 */
	public void recordLoad(Connection con, DataLoadToRedis dataLoad, Utils utility) throws SQLException, InterruptedException {
		List<Map<String, String>> recordList = new ArrayList<Map<String, String>>();
		int count = getCount(con);
		StringBuffer recordQuery = new StringBuffer();
		if (count > 500) {
			// Large result sets only build the query and are not loaded
			for (int rowCount = 501; rowCount <= count; rowCount = rowCount + 100) {
				recordQuery.append(getSelectRecord(rowCount));
			}
			return;
		} else {
			recordQuery.append(getSelectRecord(count));
			recordList = getDBRecords(con, recordQuery.toString(), utility);

		}
		// A new client is opened on each call and connected before being handed on, so
		// loadSetAndHashKey receives a connection that is already open.
		Jedis jedis = new Jedis("localhost");
		jedis.connect();
		try {
			dataLoad.loadSetAndHashKey(utility, jedis, recordList);
		} finally {
			// Running this in finally releases the Redis socket even when writing the records
			// throws.
			jedis.disconnect();
		}

	}

	/**
	 * Get the query counting all the records
	 **/
	private String getCountRecordQuery() {
		StringBuffer countQuery = new StringBuffer();
		// The alias count is the column label that getCount reads back.
		countQuery.append("SELECT COUNT(1) as count FROM xxea_global.XXEA_MOBILITY_PR_APPR_STATUS_V ");
		return countQuery.toString();
	}

	/**
	 * Get the Select PR Approval Status Data Query
	 **/
	private String getSelectRecord(int rowCount) {
		StringBuffer selectQuery = new StringBuffer();
		// These column names must match the labels read in getDBRecords, or getString throws
		// SQLException for the missing column.
		selectQuery.append("SELECT NOTIFICATION_ID, ITEM_KEY, REQUISITION_HEADER_ID, ");
		selectQuery.append("REQUISITION_NUMBER, DESCRIPTION, ");
		selectQuery.append("AMOUNT, MESSAGE_NAME, STATUS, APPROVAL_REQUESTED_DATE, APPROVED_DATE, ");
		selectQuery.append("APPROVAL_REQUESTED_BY, APPROVER_EMPLOYEE_NUMBER, EMERGENCY_PO_NUM, FROM_USER, TO_USER, ");
		selectQuery.append("REQUESTOR, REQUESTOR_EMPLOYEE_NUMBER from xxea_global.XXEA_MOBILITY_PR_APPR_STATUS_V ");
		// Oracle rownum starts at 1, so a rowCount of 500 returns at most 500 rows.
		selectQuery.append("WHERE rownum <= "+rowCount);
		return selectQuery.toString();
	}

	/**
	 * Expects a single-row result; the loop keeps the last value, and 0 is returned if no row
	 * comes back.
	 */
	private int getCount(Connection conn) throws SQLException {
		Statement countStat = conn.createStatement();
		ResultSet rsCount = null;
		int count = 0;
		rsCount = countStat.executeQuery(getCountRecordQuery());
		while (rsCount.next()) {

			count = rsCount.getInt("count");
		}
		countStat.close();
		rsCount.close();
		return count;

	}

	/**
	 * Builds one HashMap per row with 16 fixed upper-case keys without underscores, which are the
	 * names loadSetAndHashKey looks up. REQUISITION_HEADER_ID is selected but not copied into the
	 * map.
	 */
	private List<Map<String, String>> getDBRecords(Connection conn, String query, Utils utility)
			throws SQLException {
		PreparedStatement stmtRecord = null;
		ResultSet rsRecord = null;
		List<Map<String, String>> recordList = new ArrayList<Map<String, String>>();
		stmtRecord = conn.prepareStatement(query);

		rsRecord = stmtRecord.executeQuery();
		while (rsRecord.next()) {
			HashMap<String, String> records = new HashMap<String, String>();

			// getInt returns 0 for a SQL NULL, so a missing id becomes "0" rather than null and
			// later yields the hash key PR-0.
			String notificationID = Integer.toString(rsRecord.getInt("NOTIFICATION_ID"));
			String itemKey = rsRecord.getString("ITEM_KEY");
			String requisitionNumber =rsRecord.getString("REQUISITION_NUMBER");
			String description = rsRecord.getString("DESCRIPTION");
			String amount = rsRecord.getString("AMOUNT");
			String messageName = rsRecord.getString("MESSAGE_NAME");
			String status =rsRecord.getString("STATUS");
			// Dates are read with getString, so the stored text is whatever form the driver
			// renders for the column.
			String approvalReqDate = rsRecord.getString("APPROVAL_REQUESTED_DATE");
			String approvedDate = rsRecord.getString("APPROVED_DATE");
			String approvalReqBy = rsRecord.getString("APPROVAL_REQUESTED_BY");
			String apprEmpNumber = rsRecord.getString("APPROVER_EMPLOYEE_NUMBER");
			String emergencyPoNum = rsRecord.getString("EMERGENCY_PO_NUM");
			String fromUsr = rsRecord.getString("FROM_USER");
			String toUsr = rsRecord.getString("TO_USER");
			String requestor = rsRecord.getString("REQUESTOR");
			String requestorEmpNum = rsRecord.getString("REQUESTOR_EMPLOYEE_NUMBER");
			
			// isNullCheck turns null or empty into a single space, so no value sent to Redis is null.
			records.put("NOTIFICATIONID", utility.isNullCheck(notificationID));
			records.put("ITEMKEY", utility.isNullCheck(itemKey));
			records.put("REQUISITIONNUMBER", utility.isNullCheck(requisitionNumber));
			records.put("DESCRIPTION", utility.isNullCheck(description));
			records.put("AMOUNT", utility.isNullCheck(amount));
			records.put("MESSAGENAME", utility.isNullCheck(messageName));
			records.put("STATUS", utility.isNullCheck(status));
			records.put("APPROVALREQUESTEDDATE", utility.isNullCheck(approvalReqDate));
			records.put("APPROVEDDATE", utility.isNullCheck(approvedDate));
			records.put("APPROVALREQUESTEDBY", utility.isNullCheck(approvalReqBy));
			records.put("APPROVEREMPLOYEENUMBER", utility.isNullCheck(apprEmpNumber));
			records.put("EMERGENCYPONUM", utility.isNullCheck(emergencyPoNum));
			records.put("FROMUSER", utility.isNullCheck(fromUsr));
			records.put("TOUSER", utility.isNullCheck(toUsr));
			records.put("REQUESTOR", utility.isNullCheck(requestor));
			records.put("REQUESTOREMPLOYEENUMBER", utility.isNullCheck(requestorEmpNum));
			
			recordList.add(records);
		}
		
		stmtRecord.close();
		rsRecord.close();
		return recordList;
	}

}
