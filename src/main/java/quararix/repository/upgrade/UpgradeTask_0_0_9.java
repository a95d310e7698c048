/*
 * Seeds t_operationlog_type, the table that UpgradeTask_0_0_8 creates, with a two-level tree of
 * operation kinds, and moves the version to 0.0.10. Every row is queued on one prepared insert and
 * sent by a single executeBatch, so nothing reaches the database until all rows are queued.
 * Top-level rows have a null parent and orders that step by ten from 10 to 140. Child rows name
 * their parent's id and are numbered from 1 within that parent. Each row's display text is the
 * value getProperty returns for its key.
 */
package quararix.repository.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_9 extends UpgradeTask {

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement ps1=null;
		try {
			// The seven placeholders follow the column order id, name, alias, description, parent
			// id, write-log flag and order, and insertOperationLogType fills them by position.
			ps1=conn.prepareStatement("insert into t_operationlog_type(c_id, c_name, c_alias, c_desc, c_pid, c_write_log, c_order) values(?, ?, ?, ?, ?, ?, ?)");
			// Every row passes 1 as the write-log value. A null parent marks a top-level entry;
			// this one, SIMPLE_REPORT, takes order 10.
			insertOperationLogType(ps1,"SIMPLE_REPORT", getProperty("Flexibleanalysis"), null,1,10);
			insertOperationLogType(ps1,"SIMPLE_REPORT_SEARCH", getProperty("BrowseQuery"),"SIMPLE_REPORT",1,1);
			insertOperationLogType(ps1,"DASHBOARD", getProperty("Instrumentanalysis"),null,1,20);
			insertOperationLogType(ps1,"BROWASHBOARD", getProperty("BrowseInstrumentAnalysis"),"DASHBOARD",1,1);
			insertOperationLogType(ps1,"MAP", getProperty("Mapanalysis"),null,1,30);
			insertOperationLogType(ps1,"BROWMAP", getProperty("BrowseMapAnalysis"),"MAP",1,1);
			insertOperationLogType(ps1,"OLAP_REPORT", getProperty("Multidimensionalanalysis"),null,1,40);
			insertOperationLogType(ps1,"OLAP_REPORT_OPEN", getProperty("BrowsesMultidimensionAlanalysis"),"OLAP_REPORT",1,1);
			insertOperationLogType(ps1,"OLAP_REPORT_DISCOVER", getProperty("DiscoverMultidimensionAlanalysis"),"OLAP_REPORT",1,2);
			insertOperationLogType(ps1,"URL", getProperty("WebLink"),null,1,50);
			insertOperationLogType(ps1,"URL_OPEN", getProperty("OpenLink"),"URL",1,1);
			insertOperationLogType(ps1,"USER", getProperty("User"),null,1,60);
			insertOperationLogType(ps1,"ADDUSER", getProperty("AddUser"),"USER",1,1);
			insertOperationLogType(ps1,"UPDATEUSER", getProperty("UpdateUser"),"USER",1,2);
			insertOperationLogType(ps1,"DELETEUSER", getProperty("Deleteuser"),"USER",1,3);
			insertOperationLogType(ps1,"CHANGEPASSWORD", getProperty("ChangePassword"),"USER",1,4);
			insertOperationLogType(ps1,"GROUP", getProperty("Usergroup"),null,1,70);
			insertOperationLogType(ps1,"ADDGROUP", getProperty("AddUserGroup"),"GROUP",1,1);
			insertOperationLogType(ps1,"UPDATEGROUP", getProperty("UpdateUserGroup"),"GROUP",1,2);
			insertOperationLogType(ps1,"DELETEGROUP", getProperty("Deleteusergroup"),"GROUP",1,3);
			insertOperationLogType(ps1,"ROLE", getProperty("Role"),null,1,80);
			insertOperationLogType(ps1,"ADDROLE", getProperty("AddRole"),"ROLE",1,1);
			insertOperationLogType(ps1,"UPDATEROLE", getProperty("UpdateRole"),"ROLE",1,2);
			insertOperationLogType(ps1,"DELETEROLE", getProperty("Deletingarole"),"ROLE",1,3);
			insertOperationLogType(ps1,"SETROLERIGHT", getProperty("SetRoleFunctions"),"ROLE",1,4);
			insertOperationLogType(ps1,"ASSIGNROLESTOUSER", getProperty("UpdateUserRole"),"ROLE",1,5);
			insertOperationLogType(ps1,"DATASOURCES", getProperty("Datasourcemanagement"),null,1,90);
			insertOperationLogType(ps1,"DATASOURCES_SCHEMA_SYNCHRONIZATION", getProperty("SynchronizationSchema"),"DATASOURCES",1,1);
			insertOperationLogType(ps1,"DATAOURCES_MANAGER", getProperty("Databasemanagement"),"DATASOURCES",1,2);
			insertOperationLogType(ps1,"OLAP_DATASOURCE", getProperty("Amultidimensionaldatasource"),null,1,100);
			insertOperationLogType(ps1,"OLAP_CUBE_SYNCHRONIZATION", getProperty("SyncCubes"),"OLAP_DATASOURCE",1,1);
			// This child of DATASOURCES is queued after the OLAP entries but keeps order 3, so
			// sibling order comes from the last argument, not from batch position.
			insertOperationLogType(ps1,"DATASOURCES_TABLE_SYNCHRONIZATION", getProperty("Synchronizationtable"),"DATASOURCES",1,3);
			insertOperationLogType(ps1,"RESOURCENODE", getProperty("ResourceNode"),null,1,110);
			insertOperationLogType(ps1,"SETRESOURCERIGHT", getProperty("Resourceauthorization"),"RESOURCENODE",1,1);
			insertOperationLogType(ps1,"IMPORTANDEXPORT", getProperty("ImportExportResources"),null,1,120);
			insertOperationLogType(ps1,"IMPORT", getProperty("Importresources"),"IMPORTANDEXPORT",1,1);
			insertOperationLogType(ps1,"EXPORT", getProperty("Exportresources"),"IMPORTANDEXPORT",1,2);
			insertOperationLogType(ps1,"FILE_RESOURCE", getProperty("Localdocument"),null,1,130);
			insertOperationLogType(ps1,"FILE_RESOURCE_DOWNLOAD", getProperty("DownloadLocalDocuments"),"FILE_RESOURCE",1,1);
			insertOperationLogType(ps1,"FILE_RESOURCE_OPEN", getProperty("OpenLocalDocuments"),"FILE_RESOURCE",1,2);
			// EXECUTE_SQL is the only top-level entry queued without children.
			insertOperationLogType(ps1,"EXECUTE_SQL", getProperty("ExecuteSQL"),null,1,140);
			// Sends all queued rows in one call. If any row is rejected, executeBatch throws a
			// SQLException (a BatchUpdateException), and the catch below logs it so the method
			// returns false.
			ps1.executeBatch();
			ps1.close();
			return true;
		} catch (SQLException e) {
			Logger.getLogger(this.getClass()).error("upgrade failed",e);
		}
				
		return false;
	}
	
	/**
	 * Short form for rows whose alias and description equal the display name; it passes name three
	 * times to the full overload.
	 */
	private void insertOperationLogType(PreparedStatement ps,String id,String name,String pid,int writelog,int order) throws SQLException{
		insertOperationLogType(ps, id, name, name, name, pid, writelog, order);
	}
	/**
	 * Binds all seven parameters and then queues the row with addBatch, so each call replaces the
	 * previous row's values before adding its own.
	 */
	private void insertOperationLogType(PreparedStatement ps,String id,String name,String alias,String desc,String pid,int writelog,int order) throws SQLException{
		ps.setString(1, id);
		ps.setString(2,name);
		ps.setString(3, alias);
		ps.setString(4, desc);
		// A null parent is bound as SQL NULL of type VARCHAR instead of going through setString,
		// which marks the row as a top-level entry.
		if(pid==null){
			ps.setNull(5, java.sql.Types.VARCHAR);			
		}else{
			ps.setString(5, pid);
		}
		ps.setInt(6, writelog);
		ps.setInt(7, order);
		ps.addBatch();
	}
	
	public String getNewVersion() {
		return "0.0.10";
	}

}
