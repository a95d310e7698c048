/*
 * Manages row permissions per table, each stored either on a data source, when the theme id is
 * null or empty, or on a business theme. Client-facing lookups first assert read access in the
 * catalog tree, and writes assert write access on the theme when one is given, else on the table's
 * data source. getRowPermissionByPriority, getPriorityByTableId and the two checks built on the
 * former do no access check. Every save or delete is followed by a ROW_PERMISSION metadata
 * document note, an operation log entry and a module cache clear.
 */
package quararix.freequery.client.permission;

import java.util.ArrayList;
import java.util.List;

import quararix.QuararixException;
import quararix.catalogtree.PurviewType;
import quararix.framework.IModule;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.BusinessTheme;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.RowPermission;
import quararix.freequery.repository.RowPermissionDAO;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.OperationType;
import quararix.oltp.FreeQueryModule;
import quararix.user.IDepartment;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public class RowPermissionService implements IModule{
	/**
	 * Created lazily by getInstance on first call and reused after that.
	 */
	private static RowPermissionService _instance;
	
	public void activate(){		
	}
	
	/*静态工厂*/
	public static RowPermissionService getInstance() {
		if (_instance == null) {
			_instance = new RowPermissionService();
		}
		return _instance;
	}
	
	protected RowPermissionService() {
	}
	
	/**
	 * 根据数据源Id获取有权限控制的表
	 * @param dsId
	 * @param schemaName
	 * @param themeId 业务主题，如果为空表示从数据源上获取
	 * @return
	 */
	public List<String> getTablesWithPermission(String dsId, String schemaName, String themeId){
		// Read access is checked on the data source even when a theme id is given.
		FreeQueryModule.getInstance().getCatalogTreeModule().assertAccessible(dsId, PurviewType.READ);
		List<RowPermission> perms = FreeQueryDAOFactory.getRowPermissionDAO().getByDataSourceId(dsId, schemaName, themeId);
		List<String> result = new ArrayList<String>();
		for(RowPermission perm : perms){
			result.add(perm.getTable().getId());
		}
		return result;
	}
	
	/**
	 * 查询指定表的行权限
	 * @param tableId
	 * @return
	 */
	public RowPermission getMppTableWithPermission(String tableId){
		// Read access is asserted on this fixed resource id, and only the data-source-level
		// permission, with a null theme, is looked up.
		FreeQueryModule.getInstance().getCatalogTreeModule().assertAccessible("DS.QuararixCache", PurviewType.READ);
		return FreeQueryDAOFactory.getRowPermissionDAO().getByTableId(tableId, null);
	}
	
	/**
	 * 根据表Id获取行权限（给客户端的行权限查询）
	 * @param tableId
	 * @param themeId 业务主题，如果为空表示从数据源上获取
	 * @return
	 */
	public RowPermissionBO getRowPermissionByTableIdForClient(String tableId, String themeId){
		BasicTable table = FreeQueryDAOFactory.getBasicTableDAO().load(tableId);
		// Access is asserted on the table's data source, not on the theme, before the exact
		// table/theme lookup.
		FreeQueryModule.getInstance().getCatalogTreeModule().assertAccessible(table.getDataSource().getId(), PurviewType.READ);
		RowPermission perm = FreeQueryDAOFactory.getRowPermissionDAO().getByTableId(tableId, themeId);
		if(perm == null) return null;
		return new RowPermissionBO(perm);
	}
	
	/**
	 * 根据优先级获得实际有效的行权限（给查询引擎的行权限查询）
	 * @param tableId
	 * @param themeId 业务主题，如果为空表示从数据源上获取
	 * @return 如果主题和数据源上都没有返回null；如果两者都有，数据源的优先级更高时返回数据源的，否则返回主题的
	 */
	public RowPermissionBO getRowPermissionByPriority(String tableId, String themeId){
		RowPermissionDAO rowPermDAO = FreeQueryDAOFactory.getRowPermissionDAO();
		if(StringUtil.isNullOrEmpty(themeId)){//从数据源上获取
			RowPermission perm = rowPermDAO.getByTableId(tableId, null);
			if(perm != null)
				return new RowPermissionBO(perm);
		}else{//主题和数据源都可能有
			RowPermission themeRp = rowPermDAO.getByTableId(tableId, themeId);
			RowPermission dsRp = rowPermDAO.getByTableId(tableId, null);
			// When only one side exists, it is used; when both exist, the data source wins only on
			// strictly higher priority. Example: data source 6 and theme 5 gives data source; 5
			// and 5 gives theme.
			RowPermission perm = themeRp==null?dsRp:dsRp==null?themeRp:
				(dsRp.getPriority()>themeRp.getPriority()?dsRp:themeRp);
			if(perm != null)
				return new RowPermissionBO(perm);
		}
		return null;
	}
	
	/**
	 * 设置指定表的行权限，已存在则直接修改
	 * @param tableId
	 * @param expression 行权限表达式
	 * @param applyRange 权限适用范围
	 * @param priority 优先级
	 * @param isApplicable 是否启用
	 * @param themeId 业务主题，如果为空表示从数据源上获取
	 */
	public void setRowPermission(String tableId, String expression, RowPermissionApplyRange applyRange, 
			int priority, int isApplicable, String themeId){
		BasicTable table = FreeQueryDAOFactory.getBasicTableDAO().load(tableId);
		String resId = table.getDataSource().getId();
		// A theme-level permission needs write access on the theme, a data-source-level one on the
		// data source.
		if(!StringUtil.isNullOrEmpty(themeId)) 
			resId = themeId;
		FreeQueryModule.getInstance().getCatalogTreeModule().assertAccessible(resId, PurviewType.WRITE);
		RowPermission perm = FreeQueryDAOFactory.getRowPermissionDAO().getByTableId(tableId, themeId);
		// Insert path: a new permission gets a fresh UUID, the table and a theme link; an update
		// keeps the existing id, table and theme and rewrites only the four given values.
		// applyRange must be non-null because its XML is taken in both paths.
		if(perm == null){
			perm = new RowPermission();
			perm.setId(UUIDGenerator.generate());
			perm.setTable(table);
			perm.setExpression(expression);
			perm.setApplyRangeDefine(applyRange.toXmlString());
			perm.setPriority(priority);
			perm.setIsApplicable(isApplicable);
			if(StringUtil.isNullOrEmpty(themeId))
				perm.setBizTheme(null);
			else
				perm.setBizTheme(FreeQueryDAOFactory.getBusinessThemeDAO().load(themeId));
			FreeQueryDAOFactory.getRowPermissionDAO().save(perm);
		}else{
			perm.setExpression(expression);
			perm.setApplyRangeDefine(applyRange.toXmlString());
			perm.setPriority(priority);
			perm.setIsApplicable(isApplicable);
			FreeQueryDAOFactory.getRowPermissionDAO().update(perm);
		}
		
		// These steps run after the save or update, so the log detail can read the permission's
		// id, including a newly generated one.
		FreeQueryModule.getInstance().getMetadataModule().addDocument("ROW_PERMISSION");
		OperationLog.getInstance().addOperationLog(OperationType.ADVANCED_SECURITY_ROW_PERMISSION_UPDATE, 
				getRowPermissionLogDetail(tableId, perm));
		FreeQueryModule.getInstance().clearCache();
	}
	
	/**
	 * 删除表的行权限
	 * @param tableId
	 * @param themeId 业务主题，如果为空表示从数据源上获取
	 */
	public void deleteRowPermissionByTableId(String tableId, String themeId){
		BasicTable table = FreeQueryDAOFactory.getBasicTableDAO().load(tableId);
		String resId = table.getDataSource().getId();
		if(!StringUtil.isNullOrEmpty(themeId)) 
			resId = themeId;
		FreeQueryModule.getInstance().getCatalogTreeModule().assertAccessible(resId, PurviewType.WRITE);
		RowPermission perm = FreeQueryDAOFactory.getRowPermissionDAO().getByTableId(tableId, themeId);
		if(perm == null){
			throw new QuararixException(FreeQueryErrorCode.META_ROW_PERMISSION_NOT_EXIST);
		}
		// Logging comes before the delete so the detail can still read the permission's id and
		// expression.
		OperationLog.getInstance().addOperationLog(OperationType.ADVANCED_SECURITY_ROW_PERMISSION_DELETE, 
				getRowPermissionLogDetail(tableId, perm));
		FreeQueryDAOFactory.getRowPermissionDAO().delete(perm);
		FreeQueryModule.getInstance().getMetadataModule().addDocument("ROW_PERMISSION");
		FreeQueryModule.getInstance().clearCache();
	}
	
	/**
	 * Builds text such as "<Table>ID:t1;<RowPermission>ID:p1;<Rowpermissionexpression>:expr",
	 * where each bracketed label is the localized value of that key.
	 */
	private String getRowPermissionLogDetail(String tableId, RowPermission perm) {
		return StringUtil.getLanguageValue("Table")+"ID:"+tableId+
						";"+ StringUtil.getLanguageValue("RowPermission") +"ID:"+
						perm.getId() + ";" + StringUtil.getLanguageValue("Rowpermissionexpression")+":" +perm.getExpression();
	}
	
	/**
	 * 判断表的行权限的groups/roles/users节点内容是否为空
	 * @param tableId
	 * @return 如果为空true，否则false
	 */
	public boolean isApplyRangeEmpty(String tableId, String themeId){
		// Returns true both when no effective permission exists and when its range has no groups,
		// roles or users.
		RowPermissionBO rp = getRowPermissionByPriority(tableId, themeId);
		if(rp != null){
			RowPermissionApplyRange applyRange = rp.getApplyRange();
			if(applyRange != null && !applyRange.checkEmpty())
				return false;
		}
		return true;
	}
	
	/**
	 * 判断当前用户是否行权限是否在适用范围
	 * @param tableId
	 * @param themeId 业务主题，如果为空表示从数据源上获取
	 * @return
	 */
	public boolean checkCurrentUserInApplyRange(String tableId, String themeId) {
		// Uses the same priority choice as the query engine, so the range checked is the one from
		// the winning permission.
		RowPermissionBO rp = getRowPermissionByPriority(tableId, themeId);
		RowPermissionApplyRange applyRange = null;
		if(rp != null){
			applyRange = rp.getApplyRange();
		}
		if(applyRange == null){
			return false;
		}
		List<GroupElement> groups = applyRange.getGroups();
		String currentUserId = FreeQueryModule.getInstance().getStateModule().getCurrentUser().getId();
		boolean findGroup = false;
		if(groups!=null && groups.size()>0){
			for(GroupElement gel : groups){
				if(isUserOfGroupRecursively(currentUserId, gel)){
					findGroup = true;
					break;
				}
			}
		}
		boolean findRole = false;
		List<RoleElement> roles = applyRange.getRoles();
		if(roles!=null && roles.size()>0){
			for(RoleElement rel : roles){
				if(FreeQueryModule.getInstance().getUserManagerModule().hasRoleByUserId(currentUserId, rel.getId())){
					findRole = true;
					break;
				}
			}
		}
		boolean findUser = false;
		List<UserElement> users = applyRange.getUsers();
		if(users!=null && users.size()>0){
			for(UserElement uel : users){
				if(currentUserId.equals(uel.getId())){
					findUser = true;
					break;
				}
			}
		}
		// The result is true when membership equals the enabled flag: a listed user with the rule
		// enabled gets true, an unlisted user with the rule disabled gets true, and a listed user
		// with the rule disabled gets false. An empty range never matches, so it gives true only
		// when the rule is disabled. The range's own applicable attribute is not consulted.
		if((findGroup || findRole || findUser) && rp.isApplicable())return true;
		else if(!findGroup && !findRole && !findUser && !rp.isApplicable())return true;
		else return false;
	}
	
	/**
	 * A direct department match counts whatever the descend flag says; a match on an ancestor
	 * reached by walking parents counts only when descend is true. Example: the user is in C, C's
	 * parent is B and B's parent is A; group A with descend true matches, while with descend false
	 * it does not.
	 */
	private boolean isUserOfGroupRecursively(String userId, GroupElement gel){
		List<? extends IDepartment> groups = FreeQueryModule.getInstance().getUserManagerModule().getAllDepartmentsOfUser(userId);
		if(groups != null){
			for(IDepartment group : groups){
				if(group.getId().equals(gel.getId())){
					return true;
				}else{
					IDepartment pgroup = FreeQueryModule.getInstance().getUserManagerModule().getParentDepartment(group.getId());
					while (pgroup != null) {
						if(pgroup.getId().equals(gel.getId()) && gel.isDescend()){
							return true;
						}
						pgroup = FreeQueryModule.getInstance().getUserManagerModule().getParentDepartment(pgroup.getId());
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Exact lookup with no fallback from theme to data source; returns 0 when no permission exists
	 * for that table and theme.
	 */
	public int getPriorityByTableId(String tableId, String themeId){
		RowPermission perm = FreeQueryDAOFactory.getRowPermissionDAO().getByTableId(tableId, themeId);
		if(perm == null) return 0;
		else return perm.getPriority();
	}
}
