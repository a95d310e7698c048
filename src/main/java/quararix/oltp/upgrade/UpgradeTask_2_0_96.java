/*
 * Registers six frequency-date picker helper functions as FUNCTION resources under the
 * catalog_string node in t_restree. The method first looks up the id of the first function, and
 * inserts all six only when that id is absent, so running it again after a success adds nothing.
 * Each insert gets its own prepared statement. Any SQLException is logged with the target version,
 * and the task then returns false.
 */
package quararix.oltp.upgrade;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_0_96 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_96.class);
	public boolean doUpgrade(Connection conn, DBType type) {
    	try {
    		//增加频度日期函数
    		String[][] funcs={
    			{	"GetFDPickerFrequencyCaption",
    				"获取频度日期参数的频度Caption，返回值为"+"\"年, 半年, 季, 月, 旬, 周, 五日, 日\"中的一个"
    			},
    			{"GetFDPickerFrequencyValue",
    				"获取频度日期参数的频度Value，返回值为\"YEAR,HALFYEAR,QUARTER,MONTH,TENDAYS,WEEK,FIVEDAYS,DAY\"中的一个"

    			},
    			{
    				"GetFDPickerDate",
    				"获取频度日期参数的日期值，返回值示例\"1997-06-30\"。\n参数1：参数值[类型为\"字符串\"，格式为\"1997-06-30#MONTH#月\"]"
    			},
    			{
    				"GetFDPickerDay",
    				"获取频度日期参数日期值中的日，返回值示例\"30\"。\n参数1：参数值[类型为\"字符串\"，格式为\"1997-06-30#MONTH#月\"]"
    			},
    			{
    				"GetFDPickerMonth",
    				"获取频度日期参数日期值中的月，返回值示例\"06\"。\n参数1：参数值[类型为\"字符串\"，格式为\"1997-06-30#MONTH#月\"]"
    			},
    			{
    				"GetFDPickerYear",
    				"获取频度日期参数日期值中的年，返回值示例\"1997\"。\n参数1：参数值[类型为\"字符串\"，格式为\"1997-06-30#MONTH#月\"]"
    			}
        	};    					
    		// Resource ids are this prefix plus the function name, e.g. func_GetFDPickerDate,
    		// while the name and alias columns get the bare name.
    		String prefix="func_";
    		PreparedStatement prep=null;
			String sql=null;
			// Only the first entry's id is probed, and its presence is taken to mean that all six
			// entries exist.
			String testId=prefix+funcs[0][0];
			//判断是否已经建好
			sql="select c_resid from t_restree where c_resid=?";
			prep=conn.prepareStatement(sql);	
			prep.setString(1, testId);
			ResultSet rs=prep.executeQuery();
			// No matching row means the functions have not been added yet.
			boolean notUpdated=!rs.next();
			rs.close();
			prep.close();
			if(notUpdated)
			{
				String pid="catalog_string";
				// The same permission XML is stored with each resource, and it is bound to
				// parameter 7 as a character stream sized by its char length.
				String perm="<Permissions inherited=\"false\" role=\"ADMINS\">"+
						"<Permission perm=\"READ\" descend=\"FOLDER_FILE\"/>"+
						"</Permissions>";
				//执行增加函数的sql
				sql="insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order," +
				" c_perm, c_resdesc, c_created, c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				for(String[] infos:funcs)
				{
					prep=conn.prepareStatement(sql);
					prep.setString(1,prefix+infos[0]);
					prep.setString(2,infos[0]);
					prep.setString(3,infos[0]);
					prep.setString(4,pid);
					prep.setString(5, "FUNCTION");
					// Every inserted function gets the same sort order value.
					prep.setInt(6, 10000);
					prep.setCharacterStream(7, new StringReader(perm), perm.length());
					prep.setString(8, infos[1]);
					// Created and last-modified come from two separate clock reads, so they may
					// differ by a millisecond.
					prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
					prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
					prep.executeUpdate();
					prep.close();							
				}
			}
        	return true;
        } catch (SQLException e) {
            // The failure message names this class's package and the version returned by
            // getNewVersion.
            log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
            return false;
        }    	
	}

	@Override
	public String getNewVersion() {
		return "2.0.97";
	}

}
