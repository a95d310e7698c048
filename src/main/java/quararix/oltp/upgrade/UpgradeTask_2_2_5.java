/*
 * Adds four function entries for local file resources and grants each one to the ADMINS role,
 * calling insertFunction once per entry. doUpgrade returns false at the first failed call and
 * makes no further calls. BROWSE_FILERESOURCE is inserted before the two entries that name it as
 * their parent. Display names come from getProperty.
 */
package quararix.oltp.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_2_2_5 extends UpgradeTask {

	private static final Logger logger = Logger.getLogger(UpgradeTask_2_2_5.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		
		//给本地文档资源添加功能项
		if (!insertFunction(conn,type,"CUSTOM_DISPLAYCUSTOM_FILERESOURCE",getProperty("LocalFile"),"CUSTOM_DISPLAYCUSTOM"))
			return false;
		
		//给本地文档主页添加功能项
		if (!insertFunction(conn,type,"BROWSE_FILERESOURCE",getProperty("Localdocument"),"BROWSE"))
			return false;
		//给本地文档的下载功能与收藏功能添加功能项
		if (!insertFunction(conn,type,"BROWSE_FILERESOURCE_DOWNLOAD",getProperty("Download"),"BROWSE_FILERESOURCE"))
			return false;
		if (!insertFunction(conn,type,"BROWSE_FILERESOURCE_ADDTOFAVORITE",getProperty("AddtoFavorites"),"BROWSE_FILERESOURCE"))
			return false;
		
		return true;
	}
	
	/**
	 * 添加功能项与角色功能项
	 * @param conn 数据库连接
	 * @param type 数据库类型
	 * @param functionId 功能Id
	 * @param functionName 功能名字
	 * @param parentId 父Id
	 * @return 是否成功
	 */
	private boolean insertFunction(Connection conn,DBType type,String functionId,String functionName,String parentId){
		// One handle serves both inserts. Each finally block closes it before it is reassigned, so
		// the first statement is not left open when the second is prepared.
		PreparedStatement ps = null;
		// 添加功能项
		try {
			ps = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?)");
			ps.setString(1, functionId);
			ps.setString(2, functionName);
			// The function name is written to the name, alias and description columns alike, and
			// every entry belongs to DEFAULT_SYS.
			ps.setString(3, functionName);
			ps.setString(4, functionName);
			ps.setString(5, "DEFAULT_SYS");
			ps.setString(6, parentId);
			ps.executeUpdate();
		} catch (SQLException ex) {
			logger
					.error("Upgrade module 2.2.5 '"
							+ this.getClass().getPackage().getName() + "' to "
							+ this.getNewVersion() + " fail.", ex);
			return false;
		} finally {
			this.closePreparedStatement(ps);
		}
		// 添加角色功能项
		try {
			// This insert is reached only after the t_funclist insert succeeded, so no grant is
			// added for a function whose insert failed.
			ps = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			ps.setString(1, "ADMINS");
			ps.setString(2, functionId);
			ps.executeUpdate();
		} catch (SQLException ex) {
			logger.error("Upgrade module 2.2.5 '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion()
					+ " fail.", ex);
			return false;
		} finally {
			this.closePreparedStatement(ps);
		}
		return true;
	}
	
	/**
	 * Closes ps when it is not null and discards any SQLException from close.
	 */
	private void closePreparedStatement(PreparedStatement ps){
		if (ps!=null){
			try{
				ps.close();
			}catch(SQLException ex){
				
			}
		}
	}

	public String getNewVersion() {
		return "2.2.6";
	}

}
