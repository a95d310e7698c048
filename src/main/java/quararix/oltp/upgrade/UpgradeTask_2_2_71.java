/*
 * Updates function-list row BROWSE_FILERESOURCE so its alias and description both take the
 * localized text for key "Localdocument", then deletes the BROWSE_FILERESOURCE_ADDTOFAVORITE row;
 * returns true after both run, or false with a logged error on the first SQLException.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

//2.2.71
public class UpgradeTask_2_2_71  extends UpgradeTask
{
	private static final Logger LOG = Logger.getLogger(UpgradeTask_2_2_71.class);

	public boolean doUpgrade(Connection conn, DBType type)
	{
		PreparedStatement prep = null;
		String sql = null;

		try
		{
			sql = "update t_funclist set c_funcalias=?,c_funcdesc=? where c_funcid=?";
			prep = conn.prepareStatement(sql);
			String alias= getProperty("Localdocument");
			prep.setString(1, alias);
			prep.setString(2, alias);
			prep.setString(3, "BROWSE_FILERESOURCE");
			prep.executeUpdate();
			// Closed and set to null so the variable can take the delete statement; after a
			// failure the finally block passes whichever statement prep holds to closeDBObject.
			prep.close();
			prep = null;

			//删除收藏到资源盒子的功能菜单
			sql = "delete from t_funclist where c_funcid=?";
			prep = conn.prepareStatement(sql);
			prep.setString(1, "BROWSE_FILERESOURCE_ADDTOFAVORITE");
			prep.executeUpdate();
			return true;
		}
		catch (SQLException e)
		{
			LOG.error("Upgrade " + this.getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		}
		finally
		{
			closeDBObject(null, prep);
		}
	}

	/**
	 * Reports the version reached after this task, one step past the class's own number: 2.2.71
	 * leads to 2.2.72.
	 */
	public String getNewVersion()
	{
		return "2.2.72";
	}
}
