/*
 * Seeds t_systemconfig with the key QUERY_DEFAULT_ROWS only when a select finds no row for that
 * key, so rerunning leaves an existing value as it is. An SQLException from the select or the
 * insert is logged and returns false.
 */
package quararix.repository.upgrade;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 检查系统配置表中QUERY_DEFAULT_ROWS的值，如果存在则不做处理，
 * 否则进行插入数据
 *
 */
public class UpgradeTask_0_0_4 extends UpgradeTask {
	private final static Logger log = Logger.getLogger(UpgradeTask_0_0_4.class);
	@Override
	public boolean doUpgrade(Connection conn,DBType dbType) {
		try{
			Statement stat = conn.createStatement();
			String sql = "select * from t_systemconfig where t_systemconfig.c_key = 'QUERY_DEFAULT_ROWS'";
			// The value is written as the string '10' into c_value.
			String sql_insert = "insert into t_systemconfig(c_key, c_value) values('QUERY_DEFAULT_ROWS', '10')";
			log.debug(sql);
			log.debug(sql_insert);
			ResultSet rest = stat.executeQuery(sql);
			// 如果存在，则直接返回
			if(rest.next()){
				// A row with the key already exists, so the method returns true here, before the
				// insert and the two close calls.
				return true;
			}
			// 不存在才进行插入
			stat.executeUpdate(sql_insert);
			rest.close();
			stat.close();
		}catch(SQLException e){
			log.error("Error", e);
			return false;
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.5";
	}

}
