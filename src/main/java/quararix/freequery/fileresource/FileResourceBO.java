/*
 * Manages file resources kept as catalog tree elements. It creates one under an existing folder
 * with a generated ID, and updates alias, description and image through the catalog tree module.
 * It reads the setting text back with a direct JDBC query on t_fileresource. Each tree call
 * fetches the catalog tree module from FreeQueryModule at the time of the call.
 */
package quararix.freequery.fileresource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.framework.IModule;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.repository.FileResource;
import quararix.oltp.FreeQueryModule;
import quararix.repository.IDAOModule;
import quararix.util.CatalogElementType;
import quararix.util.UUIDGenerator;

public class FileResourceBO implements IModule{

	private static final Logger LOG = Logger.getLogger(FileResourceBO.class);
	private static FileResourceBO fileResourceBO=null;
	
	protected FileResourceBO(){
	}
	public void activate() {
	}
	/**
	 * Creates the shared instance on the first call and returns that object on later calls.
	 */
	public static FileResourceBO getInstance(){
		if(fileResourceBO == null)
			fileResourceBO = new FileResourceBO();
		return fileResourceBO;
	}
	public ICatalogTreeModule getTreeModule(){
		return FreeQueryModule.getInstance().getCatalogTreeModule();
	}
	/**
	 * The parent folder must already exist: otherwise it throws CATALOG_ELEMENT_NOT_FOUND with the
	 * folder ID as detail, and nothing is created. It returns the new resource's generated ID.
	 */
	public String createFileResourceElement(String parentFolderId,String fileName, String fileAlias,
			String fileDesc, String setting) {
		ICatalogElement catalog = getTreeModule().getCatalogElementById(parentFolderId);
		if(catalog == null) {
			throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(parentFolderId);
		}
		FileResource fileResource=new FileResource();
		fileResource.setId(UUIDGenerator.generate());
		fileResource.setName(fileName);
		fileResource.setAlias(fileAlias);
		fileResource.setDesc(fileDesc);
		fileResource.setSetting(setting);
		getTreeModule().createResourceNode(parentFolderId, fileResource, CatalogElementType.FILE_RESOURCE.name());
		return fileResource.getId();
	}
	
	public void updateResourceElement(String id,String alias,String desc){
		this.getTreeModule().updateCatalogElement(id, alias, desc);
	}
	
	public void updateCatalogElementImage(String resID,String image){
		this.getTreeModule().updateCatalogElementImage(resID, image);
	}
	
	/**
	 * Returns null when no row matches or the query fails; SQL errors are only logged as warnings,
	 * never rethrown.
	 */
	public String getFileResourceSetting(String id){
		IDAOModule daoModule = FreeQueryModule.getInstance().getDaoModule();
		Connection conn = daoModule.getConnection();
		String setting = null;
		PreparedStatement prep = null;
		ResultSet rs = null;
		try{
			String sql = "select c_setting from t_fileresource where c_id=?";
			prep = conn.prepareStatement(sql);
			prep.setString(1, id);
			rs = prep.executeQuery();
			if(rs.next()){
				setting = rs.getString(1);
			}
		} catch (SQLException e) {
			LOG.warn(e.getMessage(),e);
		} finally {
			// Errors while closing are swallowed, so they cannot replace the setting already read.
			try{
				if(rs!=null){
					rs.close();
					rs = null;
				}
				if(prep != null){
					prep.close();
					prep = null;
				}
			} catch (SQLException e) {}
		}
		return setting;
	}
}
