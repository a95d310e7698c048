package quararix.usermanager;
import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;
import quararix.QuararixException;
import quararix.framework.IFrameworkAware;
import quararix.state.IStateModule;
import quararix.user.IDepartment;
import quararix.user.IFunction;
import quararix.user.IGroup;
import quararix.user.IRole;
import quararix.user.IUser;
import quararix.util.StringUtil;

@WebService(serviceName = "UserManagerService", targetNamespace = "http://quararix/UserManagerService")
public class UserManagerModule implements IUserManagerWebService, IUserManagerModule, IFrameworkAware {
	private static UserManagerModule userManagerModule = new UserManagerModule();
	private IStateModule stateModule;

	@Override
	public boolean createFunction(String funcId, String parentFuncId, String funcName, String funcAlias, String funcDesc) {
		//假如参数合法，就创建功能到该功能分类下，否则，抛出异常
		String userId = stateModule.getCurrentUser().getId();
		if (! isAdmin(userId)) {
			throw new QuararixException(UserManagerErrorCode.USER_IS_NOT_ADMIN);
		}			
		
		if (funcId == null || funcId.equals("")){
			throw new QuararixException(UserManagerErrorCode.FUNCTION_ID_IS_NULL);
		}
		
		if (isExistFunction(funcId)){
			throw new QuararixException(UserManagerErrorCode.FUNCTION_ID_EXISTS);
		}
		
		if (!isCode(funcId)) {
			throw new QuararixException(UserManagerErrorCode.FUNCID_IS_NOT_CODE);
		}
		
		if(StringUtil.isNullOrEmpty(funcName)){
			throw new QuararixException(UserManagerErrorCode.FUNCTION_NAME_IS_NULL);
		}
		
		if (isExistFunctionName(parentFuncId,funcName)){
			throw new QuararixException(UserManagerErrorCode.FUNCTION_NAME_EXISTS);
		}
		
		if (isExistFunctionAlias(parentFuncId, funcAlias)) {
			throw new QuararixException(UserManagerErrorCode.FUNCTION_ALIAS_EXISTS);
		}		
		
		Function func = new Function();
		func.setId(funcId);
		func.setName(funcName);
		func.setAlias(funcAlias);
		func.setDesc(funcDesc);
		func.setSystemId(getSystemId());
		func.setBuiltIn("0");
		Function parentFunction = null;
		if (!StringUtil.isNullOrEmpty(parentFuncId)) {
			parentFunction = (Function)FunctionDAO.getInstance().load(parentFuncId);
		}
		func.setParentFunction(parentFunction);
		FunctionDAO.getInstance().save(func);
		//将功能赋予系统管理员角色
		addFunctionToRoleIntern("ADMINS", funcId);
		
		if (parentFunction != null) {
			parentFunction.getSubFunctions().add(func);
			FunctionDAO.getInstance().update(parentFunction);
		}
		return true;
		
	}

	@Override
	public boolean updateFunction(String funcId, String funcAlias, String funcDesc) {
		//假如参数合法，就修改功能的别名和描述，否则，抛出异常
		String userId = stateModule.getCurrentUser().getId();
		if (! isAdmin(userId)) {
			throw new QuararixException(UserManagerErrorCode.USER_IS_NOT_ADMIN);
		}
		
		if (!isExistFunction(funcId)) {
			throw new QuararixException(UserManagerErrorCode.NOT_EXIST_FUNCTION).setDetail(funcId);
		}
		
		Function func = getFunctionById(funcId);
		String pid = func.getParentFunction() == null ? null : func.getParentFunction().getId();
		if (! func.getAlias().equals(funcAlias)) {
			if (isExistFunctionAlias(pid, funcAlias)) {
				throw new QuararixException(UserManagerErrorCode.FUNCTION_ALIAS_EXISTS);
			}
		}
		
		func.setAlias(funcAlias);
		func.setDesc(funcDesc);
		FunctionDAO.getInstance().update(func);
		return true;
		
	}

	@Override
	public boolean deleteFunction(String funcId) {
		
		//假如参数合法，就删掉该功能，否则，抛出异常
		String userId = stateModule.getCurrentUser().getId();
		if (! isAdmin(userId)) {
			throw new QuararixException(UserManagerErrorCode.USER_IS_NOT_ADMIN);
		}			
		
		if (! isExistFunction(funcId)) {
			throw new QuararixException(UserManagerErrorCode.NOT_EXIST_FUNCTION).setDetail(funcId);
		}
	
		if (isBuiltInFunction(funcId)) {
			throw new QuararixException(UserManagerErrorCode.CANNOT_DELETE_BUILTIN_FUNCTION);
		}
		//假如存在子功能，则不能删除。
		Function func = userManagerModule.getFunctionById(funcId);
		List<? extends IFunction> subFuncList = userManagerModule.getSubFunctions(funcId);
		if (subFuncList != null && subFuncList.size() > 0) {
			throw new QuararixException(UserManagerErrorCode.CANNOT_DELETE_NONEMPTY_FUNCTION);
		}
		
		Function parentFunction = (func).getParentFunction();
		
		//从角色中去掉这个功能
		List<Role> roles =  (func).getRolesToFunction();
		if(roles != null && roles.size() > 0) {
			for(int i=roles.size()-1;i >= 0;i--) {
				Role role = roles.get(i);
				removeFunctionFromRoleIntern(role.getId(),funcId);
			}
		}
		
		FunctionDAO.getInstance().deleteById(funcId);
		if (parentFunction != null) {
			parentFunction.getSubFunctions().remove(func);
			FunctionDAO.getInstance().update(parentFunction);
		}
		return true;
		
	}

	@Override
	public List<? extends IFunction> getRootFunctions() {
		//返回根功能列表，并去掉license不包含的功能
		stateModule.getCurrentUser().getId();
		String systemId = getSystemId();
		List<? extends IFunction> funcList = FunctionDAO.getInstance().getRootFunctions(systemId);
		List<String> licenses = getLicenses();
		if (funcList != null && licenses != null) {
			boolean hasQueryLicense = licenses.contains("Query");//ad_hoc_query	即席查询
			licenses.contains("BI3Insight"); 	//multidimensional_analysis 多维报表。
			boolean hasDashboardLicense = licenses.contains("Portal"); 		//dashboard 仪表盘/portal
			boolean hasComplexReportLicense = licenses.contains("ComplexReport"); 
			boolean hasMetricReportLicense = licenses.contains("MetricReport");
			List<String> denyFuncIds = new ArrayList<String>();
			if (!hasQueryLicense) {
				//动态分类
				denyFuncIds.add("RESOURCEAUDIT");
	
			}
			if (!hasDashboardLicense) {
				//报表分析
				denyFuncIds.add("DASHBOARD");
			}
			
			if (!hasComplexReportLicense && !hasMetricReportLicense) {
				//制作报表
				denyFuncIds.add("CREATEBIZREPORT");
			}
			if (denyFuncIds.size() > 0) {
				for (int i=funcList.size()-1; i >= 0; i--) {
					String funcId = funcList.get(i).getId();
					if (denyFuncIds.contains(funcId)) {
						funcList.remove(i);
					}
				}
			}
			
		}
		return funcList;
		
	}

	public List<? extends IFunction> getRootFunctionsOfCurrentUser() {
		//当前用户可用的根功能
		List<? extends IFunction> result = filterFunctionsByCurrentUser(getRootFunctions());
		return result;
	}

	@Override
	public IFunction getParentFunction(String funcId) {
		//根据功能id返回其父功能
		stateModule.getCurrentUser().getId();
		if (!isExistFunction(funcId)) {
			throw new QuararixException(UserManagerErrorCode.NOT_EXIST_FUNCTION).setDetail(funcId);
		}
	
		IFunction func = getFunctionById(funcId);
		return func.getParentIFunction();
	}

	@Override
	public List<? extends IFunction> getSubFunctions(String funcId) {
		//根据父功能id返回子功能，并去掉license不包含的功能
		if (!isExistFunction(funcId)) {
			throw new QuararixException(UserManagerErrorCode.NOT_EXIST_FUNCTION).setDetail(funcId);
		}
		
		IFunction func = getFunctionById(funcId);
		List<? extends IFunction> result = func.getSubFunctions();
		//处理license相关功能，忽略license没有部分
		List<String> licenses = getLicenses();
		if (result != null && licenses != null) {
			//过滤不包含的功能
			boolean hasQueryLicense = licenses.contains("Query");//ad_hoc_query	即席查询
			boolean hasBI3InsightLicense = licenses.contains("BI3Insight"); 	//multidimensional_analysis 多维报表。
			licenses.contains("Portal"); 		//dashboard 仪表盘/portal
			boolean hasPageLicense = licenses.contains("Page"); 				//page 页面组件
			boolean hasMapLicense = licenses.contains("Map"); 				//地图。
			boolean hasChartLicense = licenses.contains("Chart"); 			//chart 图表组件
			boolean hasComplexReportLicense = licenses.contains("ComplexReport"); //free_analysis_report 自由格式报表。
			boolean hasMetricReportLicense = licenses.contains("MetricReport"); //indicator_report 指标报表。
			boolean hasAnalysisLicense = licenses.contains("Analysis");  		//ap  专业分析。
			boolean hasOlapQueryLicense = licenses.contains("OlapQuery");
			boolean hasWritebackLicense = licenses.contains("Writeback");  
			boolean hasJavaQueryLicense = licenses.contains("JavaQuery");  //javaQuery		
			boolean hasVisualQueryLicense = licenses.contains("VisualQuery");  //visual_query  高级关联向导等。
			boolean hasMigrationLicense = licenses.contains("Migration");  
			boolean hasRepositoryBackupLicense = licenses.contains("RepositoryBackup"); 
			boolean hasSessionManagerLicense = licenses.contains("SessionManager"); 
			boolean hasFileManagerLicense = licenses.contains("FileManager"); 
			boolean hasScheduleTaskLicense = licenses.contains("ScheduleTask"); 
			licenses.contains("Macro");  
			licenses.contains("Metadata");
			boolean hasInsightLicense = licenses.contains("Insight");
			List<String> denyFuncIds = new ArrayList<String>();
			//分析管理—>显示定制— > 设回跳规则
			denyFuncIds.add("CUSTOM_COMMONSETTINGS_JUMPRULE");
			//通用设置—>报表宏
			denyFuncIds.add("CUSTOM_COMMONSETTINGS_REPORTMACRO");
			
			if (!hasQueryLicense) {
				//分析管理—>显示定制—>自由格式报表
				denyFuncIds.add("CUSTOM_DISPLAYCUSTOM_FLEXIBLEREPORT");
				//浏览分析—->浏览自由格式报表
				denyFuncIds.add("BROWSE_FLEXIBLEREPORT");
			}
	
			if (!hasBI3InsightLicense) {
				//分析管理—>显示定制—>多维分析报表
				denyFuncIds.add("CUSTOM_DISPLAYCUSTOM_MULTIDIMENSIONREPORT");
			}
			if (!hasPageLicense) {
				//门户管理
				denyFuncIds.add("CUSTOM_PORTALMANAGER");
				//分析管理—>门户管理->公共组件
				denyFuncIds.add("CUSTOM_PORTALMANAGER_PUBLICMANAGER");
			}
			
			if (!hasChartLicense) {
				//分析管理—>显示定制—>仪表盘。
				denyFuncIds.add("CUSTOM_DISPLAYCUSTOM_DASHBOARD");
				//浏览分析—>仪表盘。
				denyFuncIds.add("BROWSE_DASHBOARD");
			}
			
			if (!hasMapLicense) {
				//分析管理—>显示定制—>地图仪表盘
				denyFuncIds.add("CUSTOM_DISPLAYCUSTOM_DASHBOARMAP");
				//通用设置—>地域地图
				denyFuncIds.add("CUSTOM_COMMONSETTINGS_REGIONALMAP");
				//浏览分析—>浏览地图。
				denyFuncIds.add("BROWSE_DMAP");
			}
			
			if (!hasComplexReportLicense && !hasMetricReportLicense) {
				//浏览分析—>浏览业务报表。
				denyFuncIds.add("BROWSE_BIZREPORT");
			}
			
			if (!hasMetricReportLicense) {
				//分析管理—>显示定制—>指标报表
				denyFuncIds.add("CUSTOM_DISPLAYCUSTOM_INDICATEREPORT");
				//浏览分析—>指标报表
				denyFuncIds.add("BROWSE_METRICREPORT");
				//浏览分析—>引用模型指标
				denyFuncIds.add("CREATE_METRICREPORT");
				//浏览分析—>新建指标报表
				denyFuncIds.add("CREATEBIZREPORT_METRIC");
				//软件模块—>指标报表模块，于业务流程相关的权限--写回
				denyFuncIds.add("WRITE_BACK");
				//软件模块—>指标报表模块，于业务流程相关的权限--数据保存
				denyFuncIds.add("DATA_SAVE");
				//软件模块—>指标报表模块，于业务流程相关的权限--数据审核
				denyFuncIds.add("DATA_AUDIT");
				//软件模块—>指标报表模块，于业务流程相关的权限--审核回滚
				denyFuncIds.add("AUDIT_ROLLBACK");
				//软件模块—>指标报表模块，于业务流程相关的权限--数据归档
				denyFuncIds.add("ARCHIVE");
				//软件模块—>指标报表模块，于业务流程相关的权限-归档回滚
				denyFuncIds.add("ARCHIVE_ROLLBACK");
				//软件模块—>指标报表模块，于业务流程相关的权限--本期审核回滚
				denyFuncIds.add("CURRENT_AUDIT_ROLLBACK");
			}
			
			if (!hasComplexReportLicense) {
				//分析管理—>显示定制—>自由格式报表(走报表格式) 写回的相关权限，也是走报表格式权限
				denyFuncIds.add("CUSTOM_DISPLAYCUSTOM_FREEREPORT");
				//浏览分析—>浏览报表(走报表格式)
				denyFuncIds.add("BROWSE_FREEREPORT");
				//浏览分析—>新建业务报表(走报表格式)
				denyFuncIds.add("CREATEBIZREPORT_FREE");
			}
			
			if (!hasJavaQueryLicense) {
				//分析管理—>定义数据集—>JAVA查询。
				denyFuncIds.add("CUSTOM_DEFINEDATASET_JAVAQUERY");
			}
			
			if (!hasVisualQueryLicense) {
				//分析管理—>定义数据集—>可视化查询
				denyFuncIds.add("CUSTOM_DEFINEDATASET_VISUALQUERY");
			}
			
			if (!hasWritebackLicense) {
				//浏览分析，报表保存，添加列，添加行，删除列，删除行等权限。
				denyFuncIds.add("BROWSE_FREEREPORT_SAVE");
				denyFuncIds.add("BROWSE_FREEREPORT_DELCOLUMN");
				denyFuncIds.add("BROWSE_FREEREPORT_DELROW");
				denyFuncIds.add("BROWSE_FREEREPORT_APPENDCOLUMN");
				denyFuncIds.add("BROWSE_FREEREPORT_APPENDROW");
			}
			if (!hasAnalysisLicense) {
				//浏览分析—>浏览专业分析报表
				denyFuncIds.add("BROWSE_ANALYSISREPORT");
				//分析管理—>显示定制—>专业分析报表
				denyFuncIds.add("CUSTOM_DISPLAYCUSTOM_ANALYSISREPORT");
			}
			
			if (!hasOlapQueryLicense) {
				//分析管理—>定义数据集—>OLAP查询
				denyFuncIds.add("CUSTOM_DEFINEDATASET_OLAPQUERY");
			}
			if (!hasAnalysisLicense && !hasOlapQueryLicense) {
				//资源管理—>新建数据源—->OLAP数据源
				denyFuncIds.add("CREATENEW_DATASOURCE_AP");
				//通用设置—>MDX模板
				denyFuncIds.add("CUSTOM_COMMONSETTINGS_MDXTEMPLATES");
			}

			if (!hasAnalysisLicense && !hasInsightLicense) {
				//通用设置-大图预警设置
				denyFuncIds.add("CUSTOM_COMMONSETTINGS_AP_WARNING_STYLE_SETTTING");
			}
			
			if (!hasMigrationLicense) {
				//分析管理->管理工具->导入资源
				denyFuncIds.add("MANAGE_TOOLKIT_IMPORTRESOURCE");
				//分析管理->管理工具->导出资源
				denyFuncIds.add("MANAGE_TOOLKIT_EXPORTRESOURCE");
			}
			
			if (!hasRepositoryBackupLicense) {
				//分析管理->管理工具->资源库备份
				denyFuncIds.add("MANAGE_TOOLKIT_REPOSITORYBACKUP");
				//分析管理->管理工具->资源库还原
				denyFuncIds.add("MANAGE_TOOLKIT_REPOSITORYRESTORE");
			}

			if (!hasSessionManagerLicense) {
				//分析管理—>会话管理
				denyFuncIds.add("MANAGE_SESSION");
			}
			
			if (!hasFileManagerLicense) {
				//分析管理->显示定制->知识库
				denyFuncIds.add("CUSTOM_DISPLAYCUSTOM_FILERESOURCE");
				//浏览分析-> 知识库
				denyFuncIds.add("BROWSE_FILERESOURCE");
			}
			
			if (!hasScheduleTaskLicense) {
				//分析管理->定义数据集->临时表查询
				denyFuncIds.add("CUSTOM_DEFINEDATASET_TEMPTABLE");
			}
			
			//通用设置->数据类型与引用参数
			denyFuncIds.add("CUSTOM_COMMONSETTINGS_DATATYPEREFPARAM");			
			
			if (denyFuncIds.size() > 0) {
				for (int i=result.size()-1; i >= 0; i--) {
					String fid = result.get(i).getId();
					if (denyFuncIds.contains(fid)) {
						result.remove(i);
					}
				}
			}
		}
		return result;
		
	}

	public List<? extends IFunction> getSubFunctionsOfCurrentUser(String funcId) {
		//当前用户可用的子功能
		List<? extends IFunction> result = filterFunctionsByCurrentUser(getSubFunctions(funcId));
		return result;
	}

	@Override
	public List<? extends IFunction> getAllFunctions() {
		
		//返回所有功能
		List<? extends IFunction> funcList = FunctionDAO.getInstance().getAllFunctions();
		return funcList;
		
	}

	@Override
	public List<? extends IFunction> getFunctionsOfRole(String roleId) {
		//给定一个角色，返回其功能
		IRole role = getRoleById(roleId);
		List<? extends IFunction> funcList = role.getAssignedFunctions();
		return funcList;
		
	}

	public List<? extends IUser> getUsersOfGroup(String groupId) {
		return getUsersOfGroupIntern(groupId);
		
	}

	public List<? extends IGroup> getGroupsOfUser(String userId) {
		//给定一个用户，返回其所属组（不含部门）
		List<? extends IGroup> groups = getGroupsOfUserIntern(userId, false);
		List<IGroup> result = new ArrayList<IGroup>();
		for(IGroup group : groups) {
			if(StringUtil.isNullOrEmpty(group.getDepartmentCode())) {
				result.add(group);
			}
		}
		return result;
		
	}

	public boolean assignGroupsToUser(String userId, List<String> groupIdList) {
		//给用户分配组，同时保留用户原有的部门
		List<? extends IDepartment> deps = getDepartmentsOfUser(userId);
		for(IDepartment dep : deps) {
			groupIdList.add(dep.getId());
		}
		boolean result = assignGroupsToUserIntern(userId, groupIdList);
		return result;
		
	}

	/**
	 * 返回用户的默认组id列表
	 */
	public List<String> getDefaultGroups(String userId) {
		UserBO userBO = new UserBO((User)(UserDAO.getInstance().load(userId)));
		return userBO.getDefaultGroups();
	}
	
	public boolean setDefaultGroups(String userId, List<String> defaultGroups) {
		UserBO userBO = new UserBO((User)(UserDAO.getInstance().load(userId)));
		userBO.setDefaultGroups(defaultGroups);
		return true;
	}
	
	public List<? extends IGroup> getGrantableGroupsOfCurrentUser() {
		//返回当前用户可以授予的组 =  自己所属组 + 自己集成有效的所属组(底下任何一级)
		String userId = this.getCurrentUser().getId();
		List<IGroup> result = new ArrayList<IGroup>();
		List<? extends IGroup> groups = getGroupsOfUser(userId);
		result.addAll(groups);
		
		for (IGroup group : groups) {
			List<? extends IGroup> subGroups = getSubGroups(group.getId());
			result.addAll(subGroups);
			
			for (IGroup subGroup : subGroups) {
				result.addAll(getSubGroupsRecursively(subGroup.getId()));
			}
		}
		
		return result;
		
	}
	
	public List<? extends IDepartment> getGrantableDepartmentsOfCurrentUser() {
		//返回当前用户可以授予的组 =  自己所属部门 + 自己集成有效的所属组(底下任何一级)
		String userId = this.getCurrentUser().getId();
		List<IDepartment> result = new ArrayList<IDepartment>();
		List<? extends IDepartment> departments = getAllDepartmentsOfUser(userId);
		result.addAll(departments);
		
		for (IDepartment department : departments) {
			List<? extends IDepartment> subDepartments = getSubDepartments(department.getId());
			result.addAll(subDepartments);
			
			for (IDepartment subDepartment : subDepartments) {
				result.addAll(getSubDepartmentsRecursively(subDepartment.getId()));
			}
		}
		
		return result;
		
	}

	public boolean assignUsersToGroup(String groupId, List<String> userIdList) {
		//把用户分配到组中：先去掉当前用户可访问部门下的用户与该组的关系，再重新加入
		Group group = getGroupById(groupId);
		group.getAssignedUsers();
		
		List<IDepartment> groupList = new ArrayList<IDepartment>();
		List<? extends IDepartment> deps = this.getDepartmentsOfUser(this.getCurrentUser().getId());
		for(IDepartment dep : deps) {
			if( isGroupAccessibleOfCurUser(dep.getId()) ) {
				groupList.add(dep);
			}
		}
		
		List<IUser> usersList = new ArrayList<IUser>();
		for (IDepartment g : groupList) {
			List<? extends IUser> userList = this.getUsersOfGroup(g.getId());
			usersList.addAll(userList);
		}
		
		List<GroupToUser> getGroupToUserList = group.getGroupToUserList();
		if(getGroupToUserList != null && getGroupToUserList.size() > 0) {
			for(GroupToUser gtu : getGroupToUserList) {
				if(usersList.contains(gtu.getUser())){
					GroupToUserDAO.getInstance().delete(gtu);
					gtu.getUser().getGroupToUserList().remove(gtu);
				}
			}
		}
		getGroupToUserList.removeAll(getGroupToUserList);
				
		
		for(String userId : userIdList) {
			if(isBuiltIn(userId)) {
				throw new QuararixException(group.isDepartment() ? UserManagerErrorCode.CANNOT_CHANGED_BUILTIN_USER_DEPARTMENT : UserManagerErrorCode.CANNOT_CHANGED_BUILTIN_USER_GROUP);
			}
			else {
				UserBO ubo = UserManager.getInstance().getUserById(userId);
				ubo.addUserToGroup(groupId );			}
		}
		return true;
	
	}

	public List<? extends IUser> getGrantableUsersOfDepartment(String departmentId) {
		// 得到某个部门下用户为当前用户所拥有 -> 当前用户自身或者子部门所有用户
		// 当前用户为系统管理员，用户管理员 -> 该部门下的所有用户
		List<? extends IUser> usersOfDep = getUsersOfDepartment(departmentId);
		
		if (isAdmin(this.getCurrentUser().getId()) || isGroupAdminOfRootGroup(this.getCurrentUser().getId())) {
			return usersOfDep;
		}
		List<? extends IDepartment> groupList = getGrantableDepartmentsOfCurrentUser();
		List<IUser> allUserList = new ArrayList<IUser>();
		for (IDepartment group : groupList) {
			List<? extends IUser> userList = this.getUsersOfGroup(group.getId());
			allUserList.addAll(userList);
		}
		
		List<IUser> result = new ArrayList<IUser>();
		if (usersOfDep == null) return null;
		for (IUser user : usersOfDep) {
			if (allUserList.contains(user)) {
				result.add(user);
			}
		}
		
		return result;
	
	}
	
	public List<? extends IGroup> getRootGrantableGroupsOfCurrentUser() {
		// 管理的顶层组 = 自己所属组 - 自己所属组的父组
		List<IGroup> result = new ArrayList<IGroup>();
		String userId = this.getCurrentUser().getId();
		if (isAdmin(userId)) {
			IGroup group = this.getGroupById("GROUP");
			result.add(group);
			return result;
		}
		
		List<? extends IGroup> groups = getGroupsOfUser(userId);
		result.addAll(groups);
		for (IGroup group : groups) {
			IGroup pgroup = this.getParentGroup(group.getId());
			if (groups.contains(pgroup)) {
				result.remove(group);
			}
		}
		
		return result;
		
	}

	public List<? extends IGroup> getGroupsOfRole(String roleId) {
		//得到拥有此角色的组
		if (roleId == null) {
			return null;
		}
		Role role = getRoleById(roleId);
		List<IGroup> groups = new ArrayList<IGroup>();
		List<GroupToRole> groupToRoleList = role.getGroupToRole();
		if(groupToRoleList != null) {
			for(GroupToRole gtr : groupToRoleList) {
				groups.add(gtr.getGroup());
			}
		}
		return groups;
	
	}

	@Override
	public List<? extends IUser> getUsersOfDepartment(String groupId) {
		return getUsersOfGroupIntern(groupId);
		
	}

	public List<? extends IDepartment> getDepartmentsOfUserInCurHier(String userId) {
		List<? extends IDepartment> groups = getGroupsOfUserIntern(userId, true);
		List<IDepartment> result = new ArrayList<IDepartment>();
		for(IDepartment group : groups) {
			if(group.getId().equals("DEPARTMENT") || !StringUtil.isNullOrEmpty(group.getDepartmentCode())) {
				result.add(group);
			}
		}
		return result;
	
	}

	public List<? extends IDepartment> getDepartmentsOfUserInCurUser(String userId) {

		List<? extends IDepartment> groups = getGroupsOfUserIntern(userId, true);
		List<IDepartment> result = new ArrayList<IDepartment>();
		for(IDepartment group : groups) {
			if(
				(group.getId().equals("DEPARTMENT") || !StringUtil.isNullOrEmpty(group.getDepartmentCode()))
				&& isGroupAccessibleOfCurUser(group.getId())
				&& !result.contains(group)
				) {
				result.add(group);
			}
		}
		return result;
	}
	
	@Override
	public List<? extends IDepartment> getDepartmentsOfUser(String userId) {

		List<? extends IDepartment> groups = getGroupsOfUserIntern(userId, false);
		List<IDepartment> result = new ArrayList<IDepartment>();
		for(IDepartment group : groups) {
			if(!StringUtil.isNullOrEmpty(group.getDepartmentCode())) {
				result.add(group);
			}
		}
		return result;
	}
	
	@Override
	public List<? extends IDepartment> getAllDepartmentsOfUser(String userId) {
		List<? extends IDepartment> groups = getGroupsOfUserIntern(userId, false);
		List<IDepartment> result = new ArrayList<IDepartment>();
		for(IDepartment group : groups) {
			if(group.getId().equals("DEPARTMENT")) {
				result.add(getDepartmentById("DEPARTMENT"));
			}
			else if(!StringUtil.isNullOrEmpty(group.getDepartmentCode())) {
				result.add(group);
			}
		}
		
		return result;
	}
}
