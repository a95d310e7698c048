/*
 * Reads and deletes t_fileresource rows with plain JDBC on a connection from the FreeQueryModule
 * DAO module. It also gathers the file resources that system settings mark as customised. One
 * shared instance is created when the class loads and is handed out by getInstance.
 * getSettingFileResource asks getSettingFileResourceId which IDs apply, then loads each through
 * the inherited load. SQL failures are logged and rethrown as UNKOWN_ERROR, with the failing SQL
 * in the detail.
 */
package quararix.freequery.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;
import quararix.repository.IDAOModule;
import quararix.util.StringUtil;

public class FileResourceDAO extends AbstractDAO<FileResource, String>
{
	
	/**
	 * Replaces the inherited delete with a direct SQL delete on c_id. An ID with no row changes
	 * nothing, and the row count is not checked, so nothing is raised.
	 */
	@Override
	public void deleteById(String id) 
	{
		IDAOModule idaom = FreeQueryModule.getInstance().getDaoModule();
		Connection conn = idaom.getConnection();
		PreparedStatement stat = null;
		String sql = "delete from t_fileresource where " + "c_id" + " = ?";
		try {
			stat = conn.prepareStatement(sql);
			stat.setString(1, id);
			stat.executeUpdate();
		} catch (Exception e) {
			LOG.error(e);
			throw new QuararixException(FreeQueryErrorCode.UNKOWN_ERROR).setDetail(StringUtil.getLanguageValue("ExecuteSQLerror") + ":" + sql);
		} finally {
			// A failure while closing is only logged, so it cannot replace the exception already
			// being thrown.
			try {
				if (stat != null) {
					stat.close();
					stat = null;
				}
			} catch (SQLException e) {
				LOG.error(e);
			}
		}
	}
	
   private final static Logger LOG = Logger.getLogger(FileResourceDAO.class); 
    
    FileResourceDAO()
    {
        super(FreeQueryModule.getInstance().getDaoModule());
    }

	/**
	 * Created eagerly when the class loads.
	 */
	private static FileResourceDAO fileResourceDAO = new FileResourceDAO();
	public static FileResourceDAO getInstance() {
		return fileResourceDAO;
	}
	
	public FileResource getFileResource(String id) {
		// A new object is returned even when no row matches; in that case all of its fields stay
		// unset rather than the method returning null.
		FileResource fileResource = new FileResource();
		IDAOModule idaom = FreeQueryModule.getInstance().getDaoModule();
		Connection conn = idaom.getConnection();
		PreparedStatement stat = null;
		ResultSet rs = null ;
		String sql = "select " + "c_id" + ","+ "c_name" + ","+ "c_alias" + ","+ "c_setting" + ","+ "c_desc" + ","+ "c_orgname" +" from t_fileresource where " + "c_id" + " = ?";
		try {
			stat = conn.prepareStatement(sql);
			stat.setString(1, id);
			rs = stat.executeQuery();
			// Columns are read by position in select-list order, so the SQL and these setters must
			// change together.
			if (rs.next()) {
				fileResource.setId(rs.getString(1));
				fileResource.setName(rs.getString(2));
				fileResource.setAlias(rs.getString(3));
				fileResource.setSetting(rs.getString(4));
				fileResource.setDesc(rs.getString(5));
				fileResource.setOrgname(rs.getString(6));
			}
		} catch (Exception e) {
			LOG.error(e);
			throw new QuararixException(FreeQueryErrorCode.UNKOWN_ERROR).setDetail(StringUtil.getLanguageValue("ExecuteSQLerror") + ":" + sql);
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (stat != null) {
					stat.close();
					stat = null;
				}
			} catch (SQLException e) {
				LOG.error(e);
			}
		}
		return fileResource;
	}
	
	
	public List<FileResource> getSettingFileResource() {
		List<FileResource> list = new ArrayList<FileResource>();
		List<String> resourceIds = getSettingFileResourceId();
		for(String id : resourceIds) {
			FileResource res = load(id);
			// IDs that load nothing are skipped, so the result can be shorter than the ID list.
			if(res != null) {
				list.add(res);
			}
		}
		return list;
	}
	
	/**
	 * 获取系统所有自定义文件资源ID
	 */
	private List<String> getSettingFileResourceId() {
		// Order is fixed: the login background ID first, then the UI style image IDs. When both
		// settings are CUSTOM, the list holds 16 IDs.
		List<String> list = new ArrayList<String>();
		
		//登录界面是否填充背景
		String loginBackgroundImg = FreeQueryModule.getInstance().getSystemConfigService().getValue("LOGIN_BACKGROUND_IMG");
		
		// Only the exact value CUSTOM adds the ID; a missing setting or any other value leaves it
		// out.
		if(loginBackgroundImg != null && loginBackgroundImg.equals("CUSTOM")) {
			list.add("LOGIN_BG_IMG");
		}
		
		String sysUiStyleSetting = FreeQueryModule.getInstance().getSystemConfigService().getValue("SYS_UI_STYLE_SETTING");
		if(sysUiStyleSetting != null && sysUiStyleSetting.equals("CUSTOM")) {
			// Each of these 15 names gets the suffix _fileResId; for example, _LoginLogo becomes
			// _LoginLogo_fileResId.
			List<String> ids = Arrays.asList("_LoginLogo","_AboutLogo","_PageHeadLogo","_SearchBtnImg","_CreateBtnImg","_MyToDoListImg","_LoginUserMenuUnExpandImg","_LoginUserMenuExpandImg","_TopDirectoryImg","_TopSourceImg","_TopDirExpandImg","_TopDirUnExpandImg","_NotTopDirExpandImg","_NotTopDirUnExpandImg","_CustomManagerImg");
			for(String id :ids) {
				list.add(id+"_fileResId");
			}
		}
		return list;
	}
	
	
	
}
