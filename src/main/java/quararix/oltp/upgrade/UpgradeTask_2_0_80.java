/*
 * Registers CUSTOM_DEFINEDATASET_TEMPTABLE in t_funclist under CUSTOM_DEFINEDATASET, with its
 * texts taken from getProperty. It then grants that function to the ADMINS role in t_role_func.
 * Finally it adds the integer column c_isbuildsql to t_calcfield and sets it to 1. The column must
 * be added before the update that fills it. No step checks for existing rows first. Any
 * SQLException is logged and returns false.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * 增加“临时表”功能，并为计算字段增加c_isbuildsql字段
 */
public class UpgradeTask_2_0_80 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_80.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			PreparedStatement prep = null;
			ResultSet rs = null;

			// 函数树中增加“临时表”功能
			prep = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname,c_sysid,c_funcalias,c_funcdesc,c_pfuncid) values(?,?,?,?,?,?)");
			prep.setString(1, "CUSTOM_DEFINEDATASET_TEMPTABLE");
			// The display name and the alias both use the Temporarytables text, and the
			// description uses the Createtemporarytable text.
			prep.setString(2, getProperty("Temporarytables"));
			prep.setString(3, "DEFAULT_SYS");
			prep.setString(4, getProperty("Temporarytables"));
			prep.setString(5, getProperty("Createtemporarytable"));
			prep.setString(6, "CUSTOM_DEFINEDATASET");	
			prep.executeUpdate();
			prep.close();
			
			// 管理员赋予“临时表”权限
			prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			prep.setString(1, "ADMINS");
			prep.setString(2, "CUSTOM_DEFINEDATASET_TEMPTABLE");
			prep.executeUpdate();
			prep.close();
			
			// 计算字段能被生成到sql中
            Statement stat = conn.createStatement();
         	String sql = UpgradeHelper.getAddColumnSQL(type, "t_calcfield", "c_isbuildsql", ValueType.INTEGER, true);
            stat.executeUpdate(sql);
            // Every row present at this point gets c_isbuildsql set to 1.
            prep = conn.prepareStatement("update t_calcfield set c_isbuildsql=1");
            prep.executeUpdate();
            stat.close();
            prep.close();
            
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
	}

	public String getNewVersion() {
		return "2.0.81";
	}
}
