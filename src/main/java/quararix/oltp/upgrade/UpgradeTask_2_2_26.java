/*
 * Upgrade step that replaces a BUSINESSVIEWBOPOOL_MAXTOTAL value of -1 in t_systemconfig with 300.
 * It reads every row for that key and updates only when some row holds exactly "-1". It returns
 * false after logging any SQLException.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_26 extends UpgradeTask
{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_26.class);
	
	public boolean doUpgrade(Connection conn,DBType dbtype)
	{
		ResultSet rs = null;
		PreparedStatement prep = null;
		boolean bs = false;
		try
		{
			prep = conn.prepareStatement("select c_value from t_systemconfig where c_key=?");
			prep.setString(1, "BUSINESSVIEWBOPOOL_MAXTOTAL");
			
			rs = prep.executeQuery();
			// Every row for the key is scanned. bs becomes true if any value equals "-1", so a
			// value such as "200" leaves the setting as it is.
			while (rs.next())
			{
				String value = rs.getString(1);
				if(value.equals("-1"))
				{
					bs = true;
				}
			}
			rs.close();
			prep.close();
			
			// The update sets all rows with this key to 300, not just the ones that held -1.
			if(bs)
			{
				prep = conn.prepareStatement("update t_systemconfig set c_value='300' where c_key=?");
				prep.setString(1, "BUSINESSVIEWBOPOOL_MAXTOTAL");
				prep.executeUpdate();
				prep.close();
			}
						
		} catch (SQLException e)
		{
			log.error("Error", e);
			return false;
		}
		
		// A missing key, or one with no -1 value, still counts as success.
		return true;
	}
	
	@Override
	public String getNewVersion() {
		return "2.2.27";
	}
}
