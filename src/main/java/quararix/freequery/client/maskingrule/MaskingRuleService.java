/*
 * Looks up, filters and maintains data masking rules through one lazily created shared instance.
 * Read paths load rule records from the masking-rule DAO and wrap each in a MaskingRuleBO. The
 * query-time variants then keep only rules whose apply range matches the current user taken from
 * the state module, checked by user id, then role, then department hierarchy. Save and delete go
 * through the metadata service or DAO and write an operation log entry; save also queues a
 * background job that clears cached results of views referencing the rule. The remaining methods
 * feed the rule editor's catalog tree, narrowing children and search paths to string-typed fields.
 */
package quararix.freequery.client.maskingrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.CatalogTreeModule;
import quararix.framework.IModule;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.client.permission.GroupElement;
import quararix.freequery.client.permission.RoleElement;
import quararix.freequery.client.permission.RowPermissionApplyRange;
import quararix.freequery.client.permission.UserElement;
import quararix.freequery.client.simplereport.JobService;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.mask.MaskingRule;
import quararix.freequery.repository.mask.MaskingRuleBO;
import quararix.freequery.repository.mask.MaskingRuleField;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.OperationType;
import quararix.index.IDocument;
import quararix.metadata.assist.CategoryResource;
import quararix.oltp.FreeQueryModule;
import quararix.pool.DBSQLResultStorePool;
import quararix.state.IStateModule;
import quararix.user.IDepartment;
import quararix.user.IGroup;
import quararix.user.IUser;
import quararix.usermanager.IUserManagerModule;
import quararix.util.CatalogElementType;
import quararix.util.MaskingType;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class MaskingRuleService implements IModule {
	
	public IStateModule getStateModule() {
		return stateModule;
	}
	
	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}
	
	private static MaskingRuleService _instance = null;
	
	/**
	 * Supplies the current user to the filtering methods; it stays null until setStateModule is
	 * called, so those methods need it set first.
	 */
	private IStateModule stateModule;
	
	protected MaskingRuleService() {

	}
	
	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static MaskingRuleService getInstance() {
		if (null==_instance) {
			_instance = new MaskingRuleService();
		}
		return _instance;
	}
	
	@Override
	public void activate() {
		
	}
	
	/**
	 * Returns all masking rules that are not disabled.
	 * @return the enabled masking rules
	 */
	public List<MaskingRuleBO> maskListWithNoDisabled() {
		// The DAO query already excludes disabled rules; each record is only wrapped, keeping the
		// DAO's order.
		List<MaskingRule> findAll = FreeQueryDAOFactory.getMaskingRuleDAO().maskListNoDisabled();
		List<MaskingRuleBO> list = new ArrayList<MaskingRuleBO>();
		for(MaskingRule maskingRule:findAll){
			list.add(new MaskingRuleBO(maskingRule));
		}
		return list;
	}

	// Adds to list the rules whose apply range covers the current user:
	// applicable == 0 means the rule applies to everyone outside the scope,
	// otherwise it applies to everyone inside the scope.
	private void filterMaskList(List<MaskingRuleBO> list,IUser  currentUser,List<MaskingRule> findAll){
		IUserManagerModule userManagerModule = FreeQueryModule.getInstance().getUserManagerModule();
		// Each record is wrapped before its apply range can be read, and matching rules are
		// appended to the caller's list.
		for (MaskingRule maskingRule : findAll) {
			MaskingRuleBO maskingRuleBO = new MaskingRuleBO(maskingRule);
			RowPermissionApplyRange applyRange = maskingRuleBO.getApplyRange();
			// A rule with no apply range is never added, whatever its applicable flag.
			if (applyRange != null) {
				int applicable = applyRange.getApplicable();
				boolean innerUser = innerScope(currentUser, userManagerModule, applyRange);
				// For example, applicable 0 with the user outside the scope adds the rule,
				// applicable 1 with the user inside adds it, and applicable 0 with the user inside
				// skips it.
				if (!innerUser && applicable == 0) {
					list.add(maskingRuleBO);
				} else if (innerUser && applicable != 0) {
					list.add(maskingRuleBO);
				}
			}
		}
	}

	/**
	 * Keeps only the rules that apply to the current user.
	 * @param list arg
	 * @return list
	 */
	public List<MaskingRuleBO> filterUserMaskList (List<MaskingRuleBO> list) {
		IUserManagerModule userManagerModule = FreeQueryModule.getInstance().getUserManagerModule();
		// The input list is left unchanged; matches go into this new list in input order.
		List<MaskingRuleBO> newList = new ArrayList<MaskingRuleBO>();
		IUser currentUser = stateModule.getCurrentUser();
		// Same membership test as filterMaskList, applied to rules that are already wrapped.
		for (MaskingRuleBO maskingRuleBO : list) {

			RowPermissionApplyRange applyRange = maskingRuleBO.getApplyRange();
			if (applyRange != null) {
				int applicable = applyRange.getApplicable();
				boolean innerUser = innerScope(currentUser, userManagerModule, applyRange);
				if (!innerUser && applicable == 0) {
					newList.add(maskingRuleBO);
				} else if (innerUser && applicable != 0) {
					newList.add(maskingRuleBO);
				}
			}
		}
		return newList;
	}

	/**
	 * Returns the enabled rules for viewing or exporting that apply to the current user.
	 * @param state
	 * @param exportType export type; empty or "refresh" means viewing
	 * @return the applicable masking rules
	 */
	public List<MaskingRuleBO> maskListWithNoDisabledAndPre(BusinessViewState state, String exportType) {
		// The choice of DAO query depends on viewing versus exporting and on whether the basic
		// state includes a dataset; with exportType "refresh" and a dataset included, the
		// look-with-dataset query is used.
		List<MaskingRuleBO> list = new ArrayList<MaskingRuleBO>();
		IUser currentUser = stateModule.getCurrentUser();
		List<MaskingRule> findAll = null;
		if (StringUtil.isNullOrEmpty(exportType) || exportType.equals("refresh")) {
			if (state != null && state.getBasicState() != null && state.getBasicState().isIncludeDataset()) {
				findAll = FreeQueryDAOFactory.getMaskingRuleDAO().maskListNoDisabledAndLookIncludeDataSet();
			} else {
				findAll = FreeQueryDAOFactory.getMaskingRuleDAO().maskListNoDisabledAndLook();
			}
		} else {
			// Any exportType other than empty or "refresh" is treated as an export.
			if (state != null && state.getBasicState() != null && state.getBasicState().isIncludeDataset()) {
				findAll = FreeQueryDAOFactory.getMaskingRuleDAO().maskListNoDisabledAndExportIncludeDataSet();
			} else {
				findAll = FreeQueryDAOFactory.getMaskingRuleDAO().maskListNoDisabledAndExport();
			}
		}
		filterMaskList(list, currentUser, findAll);
		return list;
	}
	
	
	/**
	 * Returns the enabled rules that apply to the current user, only for supported view types.
	 * @param state
	 * @param view the business view being queried
	 * @return the applicable masking rules
	 */
	public List<MaskingRuleBO> maskListWithNoDisabledAndPre(BusinessViewState state, BusinessViewBO view){
		List<MaskingRuleBO> list = new ArrayList<MaskingRuleBO>();
		// Rules apply to plain business views for any resource, and to raw-SQL business views only
		// when the resource is a spreadsheet report or an insight; in every other case the empty
		// list is returned. Both state and view are dereferenced, so neither may be null.
		if ((view.getQueryType() == CatalogElementType.BUSINESS_VIEW)
				|| (((state.getResType() == CatalogElementType.SPREADSHEET_REPORT) || (state.getResType() == CatalogElementType.INSIGHT)) && (view.getQueryType() == CatalogElementType.RAWSQL_BUSINESS_VIEW))) {
			IUser currentUser = stateModule.getCurrentUser();
			List<MaskingRule> findAll = null;
			// The export type comes from the state here instead of from a parameter; the four-way
			// query choice then matches the other overload.
			String exportType = state.getExportType();
			if (StringUtil.isNullOrEmpty(exportType) || exportType.equals("refresh")) {
				if (state != null && state.getBasicState() != null && state.getBasicState().isIncludeDataset()) {
					findAll = FreeQueryDAOFactory.getMaskingRuleDAO().maskListNoDisabledAndLookIncludeDataSet();
				} else {
					findAll = FreeQueryDAOFactory.getMaskingRuleDAO().maskListNoDisabledAndLook();
				}
			} else {
				if (state != null && state.getBasicState() != null && state.getBasicState().isIncludeDataset()) {
					findAll = FreeQueryDAOFactory.getMaskingRuleDAO().maskListNoDisabledAndExportIncludeDataSet();
				} else {
					findAll = FreeQueryDAOFactory.getMaskingRuleDAO().maskListNoDisabledAndExport();
				}
			}
			filterMaskList(list, currentUser, findAll);
		}
		return list;
	}
	
	public MaskingRuleBO getMaskingRuleBOById(String id){
		MaskingRule maskingRule = FreeQueryDAOFactory.getMaskingRuleDAO().load(id);
		return new MaskingRuleBO(maskingRule);
	}

	
	// Whether the current user is in the apply range, by user, then role, then group.
	private boolean innerScope(IUser currentUser,IUserManagerModule userManagerModule,RowPermissionApplyRange applyRange){
		List<GroupElement> groups = applyRange.getGroups();
		List<RoleElement> roles = applyRange.getRoles();
		List<UserElement> users = applyRange.getUsers();
		// The checks run in order and stop at the first match, so roles are only queried when no
		// user id matched, and groups only when no role matched.
		boolean flag = false;
		if (users != null) {
			for (UserElement ue : users) {
				// Matching is by id equality against each listed user; a null users list is
				// skipped.
				if (currentUser.getId().equals(ue.getId())) {
					flag = true;
					break;
				}
			}
		}
		if (!flag) {
			if (roles != null) {
				for (RoleElement re : roles) {
					// Role membership is resolved by the user manager per role, one call per
					// listed role until one matches.
					if (userManagerModule.hasRoleByUserId(currentUser.getId(), re.getId())) {
						flag = true;
						break;
					}
				}
			}
		}
		if(!flag){
			if (groups != null) {
				for (GroupElement gel : groups) {
					// Each listed group triggers a fresh department lookup for the user inside
					// isUserOfGroupRecursively.
					if (isUserOfGroupRecursively(currentUser.getId(), gel)) {
						flag = true;
						break;
					}
				}
			}
		}
		return flag;
	}
	
	// Whether the user belongs to the group, or to a sub-group of it when the group includes descendants.
	private boolean isUserOfGroupRecursively(String userId,GroupElement gel){
		// Every department the user belongs to is compared with the group element; a null result
		// means no match.
		List<? extends IDepartment> groups = FreeQueryModule.getInstance().getUserManagerModule()
		.getAllDepartmentsOfUser(userId);
		if(null!=groups){
			for(IDepartment group:groups){
				if (group.getId().equals(gel.getId())) {
					return true;
				} else {
					// Only groups marked descend accept members of sub-departments; otherwise an
					// exact id match is required.
					if (gel.isDescend()) {
						// Each department is cast to IGroup so its parent chain can be walked.
						IGroup _group = (IGroup) group;
						// Walks upward from the user's department to the root; for a user in C
						// with parent B and grandparent A, group A with descend matches on the
						// third step.
						while (_group != null) {
							if (_group.getId().equals(gel.getId())) {
								return true;
							} else {
								_group = _group.getParentGroup();
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Unlike maskListWithNoDisabled, this includes disabled rules.
	 */
	public List<MaskingRuleBO> maskList() {
		List<MaskingRule> findAll = FreeQueryDAOFactory.getMaskingRuleDAO().findAll();
		List<MaskingRuleBO> list = new ArrayList<MaskingRuleBO>();
		for(MaskingRule maskingRule:findAll){
			list.add(new MaskingRuleBO(maskingRule));
		}
		return list;
	}

	public static final int APPLYLOOK=1;
	public static final int APPLYEXPORT=2;

	public static final int APPLYEXTRACTLOOK=3;
	public static final int APPLYEXTRACTEXPORT=4;

	public static final int APPLYENTIRE = 5;

	/**
	 * Builds pairs of masking type key and its localized label, in the map's iteration order.
	 */
	public List<String[]> getMaskingArithmetic() {
		Map<String, String> localMap = MaskingType.getAll();
		List<String[]> list = new ArrayList<String[]>();
		Iterator<Map.Entry<String, String>> iterator = localMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> next = iterator.next();
			// The PRESERVING type is left out of the offered choices.
			if (next.getKey().equals(MaskingType.PRESERVING.name())) {
				continue;
			}
			list.add(new String[] { next.getKey(), StringUtil.getLanguageValue(next.getKey()) });
		}

		return list;
	}

	
	/**
	 * Returns null and does nothing when maskingRule is null.
	 */
	public MaskingRuleBO save(MaskingRule maskingRule, RowPermissionApplyRange applyRange, String parentNodeId) {
		MaskingRuleBO maskingRuleBO = null;
		if (maskingRule != null) {
			// The apply range is stored on the rule as XML, and a null range clears the scope.
			maskingRule.setScope(applyRange != null ? applyRange.toXmlString(): null);
			// An empty id means a new rule, created under parentNodeId; otherwise the existing
			// rule is updated and parentNodeId is not used.
			if(StringUtil.isNullOrEmpty(maskingRule.getId())){
				maskingRuleBO = MetaDataServiceImpl.getInstance().createMaskingRule(parentNodeId, maskingRule);
				OperationLog.getInstance().addOperationLog(CatalogElementType.MASKINGRULE, maskingRule.getId(), maskingRule.getAlias(), "", OperationType.ADVANCED_SECURITY_MASKINGRULE_CREATE);
			}else{
				maskingRuleBO = MetaDataServiceImpl.getInstance().updateMaskingRule(maskingRule);
				OperationLog.getInstance().addOperationLog(CatalogElementType.MASKINGRULE, maskingRule.getId(), maskingRule.getAlias(), "", OperationType.ADVANCED_SECURITY_MASKINGRULE_UPDATE);
			}
			// Cache clearing uses the rule returned by the metadata service, so the id it searches
			// for is the stored one.
			clearCache(maskingRuleBO.getMaskingRule());
		}
		return maskingRuleBO;
	}

	/**
	 * Asynchronously invalidates cached results of the views that reference the rule.
	 * @param maskingRule
	 */
	private void clearCache(final MaskingRule maskingRule) {
		// The search and invalidation run as a job, so save returns without waiting for them.
		Callable<Boolean> delCallable = new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				String ruleId = maskingRule.getId();
				// The rule is described as a catalog resource so the metadata index can find
				// documents that reference it.
				CategoryResource categoryResource = new CategoryResource(ruleId, maskingRule.getName(), "", "", CatalogElementType.MASKINGRULE.name());
				List<String> filters = new ArrayList<String>();
				filters.add(CatalogElementType.BUSINESS_VIEW.name());
				filters.add(CatalogElementType.TEXT_BUSINESS_VIEW.name());
				filters.add(CatalogElementType.PROC_BUSINESS_VIEW.name());
				filters.add(CatalogElementType.RAWSQL_BUSINESS_VIEW.name());
				filters.add(CatalogElementType.JAVA_BUSINESS_VIEW.name());
				// Insight and combined query documents are included by type name alongside the
				// business view kinds.
				filters.add("INSIGHT");
				filters.add("COMBINED_QUERY");
				List<IDocument> searchByReferenced = FreeQueryModule.getInstance().getMetadataModule().searchByReferenced(categoryResource, filters);
				if (searchByReferenced != null) {
					for (IDocument iDocument : searchByReferenced) {
						// Each referencing document id is treated as a business view id whose
						// stored results are invalidated.
						DBSQLResultStorePool.getInstance().clearInvalidateByBizViewId(iDocument.getId());
					}
				}
				return true;
			}
		};
		
		JobService.getInstance().submit(delCallable);
	}
	
	public void deleteMaskingRule(String id) {
		if(!StringUtil.isNullOrEmpty(id)){
			// The record is loaded before deletion so the log entry can still carry its id and
			// alias; an empty id does nothing.
			MaskingRule maskingRule = FreeQueryDAOFactory.getMaskingRuleDAO().load(id);
			FreeQueryDAOFactory.getMaskingRuleDAO().deleteById(id);
			OperationLog.getInstance().addOperationLog(CatalogElementType.MASKINGRULE, maskingRule.getId(), maskingRule.getAlias(), "", OperationType.ADVANCED_SECURITY_MASKINGRULE_DELETE);
		}
	}
	
	public List<CatalogElement> getTableFields() {
		// Returns every element under the root id "", the same call getThemeFields makes.
		return CatalogTreeModule.getInstance().getAllChildElements("");
	}

	/**
	 * Returns the child nodes for the masking tree; under tables and views only string fields are kept.
	 * @param parentNodeId
	 * @param type
	 * @param activityType
	 * @return
	 */
	public List<CatalogElement> getChildElements(String parentNodeId, String type,String activityType) {
		// Which subtree is offered depends on activityType; any value other than DATASOURCE or
		// BUSINESS_THEME yields an empty list.
		String[] types = null;
		List<CatalogElement> childElements = new ArrayList<CatalogElement>();
		List<CatalogElement> list = new ArrayList<CatalogElement>();
		CatalogElement parent = CatalogTreeModule.getInstance().getCatalogElementById(parentNodeId);
		if (CatalogElementType.DATASOURCE.name().equals(activityType)) {
			types = new String[] { CatalogElementType.DATASOURCES.name(), CatalogElementType.DATASOURCE.name(), CatalogElementType.SCHEMA.name(),
					CatalogElementType.FIELD.name(), CatalogElementType.DEFAULT_TREENODE.name(), CatalogElementType.BASEVIEW.name(),
					CatalogElementType.BASETABLE.name(), CatalogElementType.BASETABLE_REF.name(), CatalogElementType.QUARARIX_CACHE.name(),
					CatalogElementType.QUARARIX_UNIONDB.name(), CatalogElementType.SELF_TREENODE.name() };
			childElements = CatalogTreeModule.getInstance().getChildElementsByTypes(parentNodeId, types);
			// Children of nodes other than base tables, base views and table references are
			// returned without the string-field filter.
			if (!CatalogElementType.BASETABLE.name().equals(parent.getType()) && !CatalogElementType.BASEVIEW.name().equals(parent.getType())
					&& !CatalogElementType.BASETABLE_REF.name().equals(parent.getType())) {
				return childElements;
			}
			// Non-field children pass unchanged; a field is kept only if its stored definition
			// exists and has STRING data type.
			for (CatalogElement catalogElement : childElements) {
				if (CatalogElementType.FIELD.name().equals(catalogElement.getType())) {
					BasicField basicField = FreeQueryDAOFactory.getBasicFieldDAO().load(catalogElement.getId());
					if (basicField != null && basicField.getDataType() == ValueType.STRING) {
						list.add(catalogElement);
					}
				} else {
					list.add(catalogElement);
				}
			}
			return list;
		} else if (CatalogElementType.BUSINESS_THEME.name().equals(activityType)) {
			types = new String[] { CatalogElementType.BUSINESS_THEMES.name(), CatalogElementType.BUSINESS_THEME.name(),
					CatalogElementType.BUSINESS_OBJECT.name(), CatalogElementType.BUSINESS_ATTRIBUTE.name(), CatalogElementType.DEFAULT_TREENODE.name(),
					CatalogElementType.SELF_TREENODE.name() };
			childElements = CatalogTreeModule.getInstance().getChildElementsByTypes(parentNodeId, types);
			// In the business theme tree every parent gets the filter: attributes must load and be
			// STRING, other nodes pass.
			for (CatalogElement catalogElement : childElements) {
				if (CatalogElementType.BUSINESS_ATTRIBUTE.name().equals(catalogElement.getType())) {
					BusinessAttribute businessAttribute = FreeQueryDAOFactory.getBusinessAttributeDAO()
							.load(catalogElement.getId());
					if (businessAttribute != null && businessAttribute.getDataType() == ValueType.STRING) {
						list.add(catalogElement);
					}
				} else {
					list.add(catalogElement);
				}
			}
			return list;
		}
		return list;
	}

	/**
	 * Searches nodes with their parent paths; for data sources only paths that contain a field are kept.
	 * @param condition search condition
	 * @param purview purview
	 * @param limit maximum number of results
	 * @param type type
	 * @param activityType tree type
	 * @return list
	 */
	public List<List<CatalogElement>> getNodesAndParentByTypes(String condition, String purview, int limit,String type, String activityType) {
		// Each inner list is one search hit together with its parent path; for activity types
		// other than DATASOURCE they are returned as found.
		List<List<CatalogElement>> childElements = CatalogTreeModule.getInstance().getNodesAndParent(condition, purview, limit);
		if (CatalogElementType.DATASOURCE.name().equals(activityType)) {
			String[] types = new String[] {CatalogElementType.DATA_MANAGEMENT.name(), CatalogElementType.DATASOURCES.name(), CatalogElementType.DATASOURCE.name(),
					CatalogElementType.SCHEMA.name(), CatalogElementType.FIELD.name(), CatalogElementType.DEFAULT_TREENODE.name(),
					CatalogElementType.BASEVIEW.name(), CatalogElementType.BASETABLE.name(), CatalogElementType.QUARARIX_CACHE.name(),
					CatalogElementType.QUARARIX_UNIONDB.name() };
			// Membership is checked against this fixed list of data source tree types.
			List<String> asList = Arrays.asList(types);
			Iterator<List<CatalogElement>> iterator = childElements.iterator();
			while (iterator.hasNext()) {
				List<CatalogElement> list = iterator.next();
				boolean hasField = false;
				if (list != null) {
					Iterator<CatalogElement> ci = list.iterator();
					// Lists are edited in place, so the lists returned by the catalog tree must
					// support removal.
					while (ci.hasNext()) {
						CatalogElement c = ci.next();
						// Null entries are skipped and kept in the path.
						if (c == null) continue;
						// An entry of another type, such as a business view, is removed from the
						// path but the path itself may still be kept.
						if (!asList.contains(c.getType())) {
							ci.remove();
						}
						if (!hasField && CatalogElementType.FIELD.name().equals(c.getType())) {
							hasField = true;
						}
					}
				}
				// A path with no field anywhere, or a null path, is dropped entirely, so only
				// searches that reach a field survive.
				if (!hasField) {
					iterator.remove();
				}
			}
		}
		return childElements;
	}

	public List<CatalogElement> getThemeFields() {
		return CatalogTreeModule.getInstance().getAllChildElements("");
	}
	
	/**
	 * Loads the rule without its fields of source 4.
	 * @param id
	 * @return
	 */
	public MaskingRuleBO getMaskingRuleFilterExtract(String id){
		// Returns null when no rule has this id.
		MaskingRule maskingRule = FreeQueryDAOFactory.getMaskingRuleDAO().load(id);
		if (maskingRule != null) {
			MaskingRuleBO maskingRuleBO = new MaskingRuleBO(maskingRule);
			List<MaskingRuleField> maskingRuleField = maskingRuleBO.getMaskingRule().getMaskingRuleField();
			// Fields are removed from the rule's own field list in place, so the returned object
			// no longer holds them.
			Iterator<MaskingRuleField> iterator = maskingRuleField.iterator();
			while (iterator.hasNext()) {
				MaskingRuleField next = iterator.next();
				if (next != null &&  next.getSource() == 4) {
					iterator.remove();
				}
			}
			return maskingRuleBO;
		}
		return null;
	}

}
