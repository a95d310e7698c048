/*
 * Adds session-management function entries, grants them to the ADMINS role, and creates the
 * t_session table. Each of the two insert phases sits in its own try block whose exceptions are
 * dropped. Because of that, only a SQLException while creating the table makes the method log the
 * error and return false. MANAGE_SESSION is placed under MANAGE, and the close and config entries
 * are placed under MANAGE_SESSION.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * 添加会话管理功能资源
 */
public class UpgradeTask_2_0_97 extends UpgradeTask {
    private static final Logger log = Logger.getLogger(UpgradeTask_2_0_97.class);
    public boolean doUpgrade(Connection conn, DBType type) {
        try {

            // 添加功能资源
            try {
				String sql = "insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?)";
				PreparedStatement prep = conn.prepareStatement(sql);
				prep.setString(1, "MANAGE_SESSION");
				// Name, alias and description all take the same text, looked up by key through
				// getProperty.
				prep.setString(2, getProperty("Sessionmanagement"));
				prep.setString(3, getProperty("Sessionmanagement"));
				prep.setString(4, getProperty("Sessionmanagement"));
				prep.setString(5,"DEFAULT_SYS");
				prep.setString(6,"MANAGE");
				// Each addBatch records the current parameter values, so the next row can
				// overwrite them safely.
				prep.addBatch();

				prep.setString(1, "MANAGE_SESSION_CLOSE");
				prep.setString(2, getProperty("Disconnectasession"));
				prep.setString(3, getProperty("Disconnectasession"));
				prep.setString(4, getProperty("Disconnectasession"));
				prep.setString(5,"DEFAULT_SYS");
				prep.setString(6,"MANAGE_SESSION");
				prep.addBatch();

				prep.setString(1, "MANAGE_SESSION_CONFIG");
				prep.setString(2, getProperty("SessionConfig"));
				prep.setString(3, getProperty("SessionConfig"));
				prep.setString(4, getProperty("SessionConfig"));
				prep.setString(5,"DEFAULT_SYS");
				prep.setString(6,"MANAGE_SESSION");
				prep.addBatch();
				// All three function rows are sent in one batch.
				prep.executeBatch();
				prep.close();
			} catch (Exception e) {
			}

            // 分配权限给系统管理员
            try {
				String sql = "insert into t_role_func(c_roleid, c_funcid) values(?,?)";
				PreparedStatement prep = conn.prepareStatement(sql);
				prep.setString(1, "ADMINS");
				prep.setString(2, "MANAGE_SESSION");
				prep.addBatch();

				prep.setString(1, "ADMINS");
				prep.setString(2, "MANAGE_SESSION_CLOSE");
				prep.addBatch();

				prep.setString(1, "ADMINS");
				prep.setString(2, "MANAGE_SESSION_CONFIG");
				prep.addBatch();

				prep.setString(1, "GROUPADMINS");
				prep.setString(2, "MANAGE_SESSION");
				prep.executeBatch();
				prep.close();
			} catch (Exception e) {
			}

            //新建t_session表

            String sql = UpgradeHelper.getCreateSQL(type, "t_session",new String[]{
            		"c_serverip","c_startuptime","c_currenttime","c_sessioncount","c_sessionids"},
            		new ValueType[]{ValueType.STRING,ValueType.DATETIME,ValueType.DATETIME,ValueType.INTEGER,
            						ValueType.STRING
            		},	new boolean[]{false,false,false,false,false}, null);
            // The generated table has no key columns, because null is passed as the key list; the
            // 2.0.98 task later adds c_id as its primary key.
            Statement stmt = conn.createStatement();
            stmt.executeUpdate(sql);
            stmt.close();
            return true;
        } catch (SQLException e) {
            log.error("Error", e);
            return false;
        }
    }

    public String getNewVersion() {
        return "2.0.98";
    }
}
