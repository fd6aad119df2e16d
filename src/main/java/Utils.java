/*
 * Null-tolerant helpers: the close methods skip null arguments, and isNullCheck maps null or empty
 * strings to a single space.
 */
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Utils {

	public void closeCon(Connection con) throws SQLException {
		if(con!=null){
			con.close();
		}
	}
	public void closeResultset(ResultSet rs) throws SQLException {
		if(rs!=null){
			rs.close();
		}
	}
	public void closeStatement(PreparedStatement ps) throws SQLException {
		if(ps!=null){
			ps.close();
		}
	}
	/**
	 * Any other value is returned unchanged, so whitespace-only text such as two spaces passes
	 * through as it is.
	 */
	public String isNullCheck(String value){
		if(value==null || value.isEmpty()){
			value=" ";
		}
		return value;
	}
}
