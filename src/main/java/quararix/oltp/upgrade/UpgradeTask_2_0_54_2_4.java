/*
 * Reads the c_perm text of the DATATYPE_REF_PARAM node in t_restree as a character stream. If the
 * text equals the inherited="true" ADMINS permission exactly, it writes back the inherited="false"
 * form, which is the value the 2.0.47 task inserts. SQL and stream errors are logged, and the
 * method returns false.
 */
package quararix.oltp.upgrade;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_54_2_4 extends UpgradeTask {

	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_54_2_4.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			String resId = "DATATYPE_REF_PARAM";
			
			//使用流操作c_perm 
			String querySql = "select c_perm from t_restree where c_resid=?";
			PreparedStatement prep = conn.prepareStatement(querySql);
			prep.setString(1,resId);
			ResultSet rs = prep.executeQuery();
			// The empty default covers a missing row: it matches nothing below, so no update runs.
			String content = "";
			if (rs.next()){				
				Reader reader = null;
				try
				{
					// Reads through a Reader rather than getString, so the column can be a
					// character LOB; chunks of 4096 chars are appended until read returns -1.
					reader = rs.getCharacterStream("c_perm");
					StringBuilder buff = new StringBuilder(4096);
					char[] charbuf = new char[4096];
					int readed = 0;
					while ((readed = reader.read(charbuf)) > 0)
					{
						buff.append(charbuf, 0, readed);
					}
					content = buff.toString();
				}
				finally
				{
					if (reader != null)
					{
						reader.close();
					}
				}
			}
			//关闭
			rs.close();
			prep.close();
			
			// The comparison is exact, so any difference in spacing, quoting or attribute order
			// leaves the row unchanged.
			if (content.equals("<Permissions inherited=\"true\" role=\"ADMINS\"/>")) {
				String newContent = "<Permissions inherited=\"false\" role=\"ADMINS\"/>";
				prep = conn.prepareStatement("update t_restree set c_perm = ? where c_resid = ?");
				// The length argument is the character count of newContent, matching what the
				// StringReader supplies.
				prep.setCharacterStream(1,new StringReader(newContent),newContent.length());
				prep.setString(2,resId);
				prep.executeUpdate();
				prep.close();
			}
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		} catch (IOException e) {
			log.error("Error", e);
			Logger.getLogger(getClass()).error(e.getMessage(),e);
			return false;
		}
	}

	@Override
	public String getNewVersion() {
		return "2.0.54.2.5";
	}
}
