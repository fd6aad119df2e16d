/*
 * Entry point that registers the Oracle JDBC driver and opens one connection from the db.url,
 * db.user and db.password system properties, falling back to built-in defaults when they are
 * unset. It then runs one ApprStatusLoad.recordLoad pass with fresh Utils and DataLoadToRedis
 * instances, and closes the connection in finally whether the load succeeds or not.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleDriver;

public class DataLoad {

	public static void main(String[] args) throws SQLException, InterruptedException {
		Connection con = null;
		Utils utility = new Utils();
		DataLoadToRedis dataToRedis = new DataLoadToRedis();
		ApprStatusLoad apprStatusLoad = new ApprStatusLoad();
		try {
			DriverManager.registerDriver(new OracleDriver());
			String url = System.getProperty("db.url", "jdbc:oracle:thin:@db.example:10710:DEARTI");
			con = DriverManager.getConnection(url, System.getProperty("db.user", "xxea_fusion"),
					System.getProperty("db.password", "<password>"));
			apprStatusLoad.recordLoad(con, dataToRedis, utility);
		} catch (Exception e) {
			// A failure is printed and thrown on, so the program ends with an error status.
			e.printStackTrace();
			throw e;
		} finally {

			if (con != null) {
				con.close();
			}
		}
	}
}
