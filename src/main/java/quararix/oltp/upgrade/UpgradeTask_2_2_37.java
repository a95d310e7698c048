/*
 * Adds two frequency-parameter FUNCTION entries to t_restree under catalog_string, skipping any
 * whose func_-prefixed id is already present. It then deletes every resource whose id matches
 * func_GetFDPicker%. Descriptions come from the overriding getProperty, which reads language
 * values for the locale held by CommonConfiguration. Statements are set to null after each close,
 * so the finally block closes only what an exception left open. An SQLException is logged and
 * returns false, and if an insert fails the delete does not run.
 */
package quararix.oltp.upgrade;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import quararix.CommonConfiguration;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.StringUtil;

/**
 * 对于Smartbi 2.2 版本的升级，增加频度参数相关函数
 * 版本号2.2.38.
 */
public class UpgradeTask_2_2_37 extends UpgradeTask {
	
	private static final Logger log = Logger.getLogger(UpgradeTask_2_2_37.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		Statement stat = null;
		try{
			String[][] funcs = new String[][]{
					{"GetFirstDayOfFrequencyParameter",getProperty("GetFirstDayOfFrequencyParameter")},
					{"GetLastDayOfFrequencyParameter",   getProperty("GetLastDayOfFrequencyParameter")}
				};
			String prefix = "func_";
			String sql= null;
			String pid = "catalog_string";
			String perm = "<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/></Permissions>";
			sql = "insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc, c_created, c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			for (String[] infos : funcs) {
				stat = conn.createStatement();
				// Looks up the id built from the prefix and a fixed name, for example
				// func_GetFirstDayOfFrequencyParameter; a found row skips the insert, so a rerun
				// leaves existing entries alone.
				String sql2 = "select c_resid from t_restree where c_resid = '" + prefix + infos[0] +"'";
				ResultSet rs = stat.executeQuery(sql2);
				if (! rs.next()) {
					prep = conn.prepareStatement(sql);
					prep.setString(1, prefix + infos[0]);
					prep.setString(2, infos[0]);
					prep.setString(3, infos[0]);
					prep.setString(4, pid);
					prep.setString(5, "FUNCTION");
					prep.setInt(6, 10000);
					// The permission XML is bound as a character stream with its length in chars,
					// while the 2.2.36 step uses setString for the same column.
					prep.setCharacterStream(7, new StringReader(perm),perm.length());
					prep.setString(8, infos[1]);
					prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
					prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
					prep.executeUpdate();
					prep.close();
					prep = null;
				}
				rs.close();
				rs = null;
				stat.close();
				stat = null;
			}
			// In LIKE the underscore matches any single character, so this pattern also removes
			// ids that differ from func_GetFDPicker only in that position.
			prep = conn.prepareStatement("delete from t_restree where c_resid like 'func_GetFDPicker%'");
			prep.executeUpdate();
			prep.close();
			prep = null;
	
		}catch (SQLException e) {
			log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion()+ " fail.", e);
            return false;
		}finally {
            try {
                if (prep != null){
                	prep.close();
                	prep = null;
                }
        		if (stat != null){
        			stat.close();
        			stat = null;
        		}
            } catch (SQLException e) {
            }
        }
		return true;
	}
    /**
     * Resolves keys through StringUtil.getLanguageValue with the locale from the
     * CommonConfiguration singleton, so both descriptions follow the configured language.
     */
    @Override
    public String getProperty(String key) {
        return StringUtil.getLanguageValue(key, CommonConfiguration.getInstance().getLocale());
    }
    public String getNewVersion() {
        return "2.2.38";
    }
}
