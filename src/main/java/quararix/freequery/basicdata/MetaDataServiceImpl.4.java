package quararix.freequery.basicdata;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.client.businesstheme.BusinessThemeService;
import quararix.freequery.querydata.GridData;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.BusinessObject;
import quararix.freequery.repository.BusinessTheme;
import quararix.freequery.repository.CalcField;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.OrderRule;
import quararix.freequery.repository.Parameter;
import quararix.freequery.repository.ScheduleTask;
import quararix.freequery.repository.ScheduleTaskDAO;
import quararix.freequery.repository.TableLinkView;
import quararix.freequery.repository.TransformRule;
import quararix.freequery.repository.TransformRuleDAO;
import quararix.freequery.repository.mask.MaskingRule;
import quararix.oltp.FreeQueryModule;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;

/**
 * 元数据服务使用Java实现
 */
public class MetaDataServiceImpl{
	private ICatalogTreeModule catalogTreeModule;

	public ReIndexingCache reIndexingCache;

	public void updateTableLinkView(TableLinkView tableLinkView) {
		catalogTreeModule.assertAccessible(tableLinkView.getId(), PurviewType.WRITE);

		FreeQueryDAOFactory.getTableLinkViewDAO().beginTransaction();
		
		TableLinkView dbTableLinkView = (TableLinkView)FreeQueryDAOFactory.getTableLinkViewDAO().load(tableLinkView.getId());
		if(dbTableLinkView==null){
			throw new QuararixException(FreeQueryErrorCode.META_LINK_VIEW_NOT_EXIST);
		}
		if(StringUtil.isNullOrEmpty(tableLinkView.getAlias())){
			tableLinkView.setAlias(dbTableLinkView.getName());
		}
		if(!dbTableLinkView.getAlias().equals(tableLinkView.getAlias()) && FreeQueryDAOFactory.getTableLinkViewDAO().getByAlias(dbTableLinkView.getDataSource().getId(), tableLinkView.getAlias())!=null){
			throw new QuararixException(FreeQueryErrorCode.META_TABLE_LINK_VIEW_EXIST);
		}
		dbTableLinkView.setAlias(tableLinkView.getAlias());
		dbTableLinkView.setDesc(tableLinkView.getDesc());
		dbTableLinkView.setLayout(tableLinkView.getLayout());
		catalogTreeModule.updateCatalogElement(tableLinkView.getId(), tableLinkView.getAlias(), tableLinkView.getDesc());
		
	}

	public TableLinkView getTableLinkView(String id) {
		if(reIndexingCache==null)
			return (TableLinkView)FreeQueryDAOFactory.getTableLinkViewDAO().load(id);
		else
			return reIndexingCache.tableLinkViewsCache.get(id);
	}

	public TableLinksViewBO createTableLinkViewBO(String dataSourceId) {
		ICatalogElement dataSourceCatalog = catalogTreeModule.getCatalogElementById(dataSourceId);
		if(dataSourceCatalog==null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST).setDetail(dataSourceId);
		}
		if(StringUtil.equals("DS.QuararixUnionDB", dataSourceId)){
			dataSourceCatalog = catalogTreeModule.getChildElementByType(dataSourceId, CatalogElementType.DATASOURCE.name());
			if(dataSourceCatalog==null){
				throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(CatalogElementType.DATASOURCE.name());
			}
		}else{
			dataSourceCatalog = catalogTreeModule.getChildElementByType(dataSourceId, CatalogElementType.LINK_VIEWS.name());
			if(dataSourceCatalog==null){
				throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(CatalogElementType.LINK_VIEWS.name());
			}
		}
		catalogTreeModule.assertAccessible(dataSourceCatalog.getId(), PurviewType.WRITE);
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dataSourceId);
		if(ds == null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		return new TableLinksViewBO(ds);
	}
	
	public TableLinksViewBO createThemeTableLinkViewBO(String dataSourceId) {
		ICatalogElement dataSourceCatalog = catalogTreeModule.getCatalogElementById(dataSourceId);
		if(dataSourceCatalog==null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST).setDetail(dataSourceId);
		}
		if(StringUtil.equals("DS.QuararixUnionDB", dataSourceId)){
			dataSourceCatalog = catalogTreeModule.getChildElementByType(dataSourceId, CatalogElementType.DATASOURCE.name());
			if(dataSourceCatalog==null){
				throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(CatalogElementType.DATASOURCE.name());
			}
		}else{
			dataSourceCatalog = catalogTreeModule.getChildElementByType(dataSourceId, CatalogElementType.LINK_VIEWS.name());
			if(dataSourceCatalog==null){
				throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(CatalogElementType.LINK_VIEWS.name());
			}
		}
		if(BusinessThemeService.getInstance().isGlobalTableLinks()){
			catalogTreeModule.assertAccessible(dataSourceCatalog.getId(), PurviewType.WRITE);
		}
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dataSourceId);
		if(ds == null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		return new TableLinksViewBO(ds);
	}

	public TableLinksViewBO getTableLinkViewBO(String id) {
		return new TableLinksViewBO(id);
	}

	public CalcField createCalcField(String parentDataSourceId, String folderId, CalcField calcField) {
		ICatalogElement dataSourceCatalog = catalogTreeModule.getCatalogElementById(parentDataSourceId);
		if(dataSourceCatalog == null){
			throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(parentDataSourceId);
		}
		ICatalogElement folderCatalog = catalogTreeModule.getCatalogElementById(folderId);
		if(folderCatalog == null){
			throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(folderId);
		}
		catalogTreeModule.assertAccessible(folderId, PurviewType.WRITE);
		if(StringUtil.isNullOrEmpty(calcField.getAlias())){
			calcField.setAlias(calcField.getName());
		}
		if(FreeQueryDAOFactory.getCalcFieldDAO().getByName(parentDataSourceId, calcField.getName()) != null){
			throw new QuararixException(FreeQueryErrorCode.META_CALC_FIELD_EXIST);
		}
		calcField.setId("CALCFIELD." + dataSourceCatalog.getName() + "." + calcField.getName());
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(parentDataSourceId);
		if(dataSource == null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		calcField.setDataSource(dataSource);
		FreeQueryDAOFactory.getCalcFieldDAO().save(calcField);
		catalogTreeModule.createResourceNode(folderId, calcField, CatalogElementType.CALC_FIELD.name());
		return calcField;
	}

	public void updateCalcField(CalcField calcField) {
		catalogTreeModule.assertAccessible(calcField.getId(), PurviewType.WRITE);

		FreeQueryDAOFactory.getCalcFieldDAO().beginTransaction();
		
		CalcField dbCalcField = (CalcField)FreeQueryDAOFactory.getCalcFieldDAO().load(calcField.getId());
		if(dbCalcField==null){
			throw new QuararixException(FreeQueryErrorCode.META_CALC_FIELD_NOT_EXIST);
		}
		if(StringUtil.isNullOrEmpty(calcField.getAlias())){
			calcField.setAlias(dbCalcField.getName());
		}
		dbCalcField.setAlias(calcField.getAlias());
		dbCalcField.setDesc(calcField.getDesc());
		dbCalcField.setExpression(calcField.getExpression());
		dbCalcField.setDataType(calcField.getDataType());
		dbCalcField.setDataFormat(calcField.getDataFormat());
		dbCalcField.setCondition(calcField.getCondition());
		dbCalcField.setIsInGroup(calcField.getIsInGroup());
		dbCalcField.setIsBuildSql(calcField.getIsBuildSql());
		catalogTreeModule.updateCatalogElement(calcField.getId(), dbCalcField.getAlias(), dbCalcField.getDesc());
		
	}

	public CalcField getCalcField(String id) {
		return (CalcField)FreeQueryDAOFactory.getCalcFieldDAO().load(id);
	}

	public List<DataSource> getAllDataSource() {
		return FreeQueryDAOFactory.getDataSourceDAO().findAll();
	}


	public Parameter createParameter(String dsId, String parentNodeId, Parameter param) {
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if(dataSource == null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		ICatalogElement parentCatalog = catalogTreeModule.getCatalogElementById(parentNodeId);
		catalogTreeModule.assertAccessible(parentCatalog.getId(), PurviewType.WRITE);
		param.setId("PARAM." + dataSource.getName() + "." + param.getName());
		if(FreeQueryDAOFactory.getParameterDAO().load(param.getId()) != null){
			throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME).setDetail(param.getName());
		}
		param.setDataSource(dataSource);
		FreeQueryDAOFactory.getParameterDAO().save(param);
		
		catalogTreeModule.createResourceNode(parentCatalog.getId(), param, CatalogElementType.PARAM.name());
		return param;
	}

	public Parameter getParameter(String id) {
		return (Parameter)FreeQueryDAOFactory.getParameterDAO().load(id);
	}

	public void updateParameter(Parameter param) {
		catalogTreeModule.assertAccessible(param.getId(), PurviewType.WRITE);

		FreeQueryDAOFactory.getParameterDAO().beginTransaction();
		
		Parameter dbParam = (Parameter)FreeQueryDAOFactory.getParameterDAO().load(param.getId());
		if(dbParam==null){
			throw new QuararixException(FreeQueryErrorCode.META_PARAM_NOT_EXIST);
		}
		dbParam.setAlias(param.getAlias());
		dbParam.setDesc(param.getDesc());
		dbParam.setType(param.getType());
		dbParam.setStandByType(param.getStandByType());
		dbParam.setStandByValue(param.getStandByValue());
		dbParam.setDefaultType(param.getDefaultType());
		dbParam.setDefaultValue(param.getDefaultValue());
		dbParam.setDisplay(param.isDisplay());
		dbParam.setManual(param.isManual());
		dbParam.setComponentType(param.getComponentType());
		dbParam.setComponentDefine(param.getComponentDefine());
		
		dbParam.setRootType(param.getRootType());
		dbParam.setRootValue(param.getRootValue());
		dbParam.setTreeExtType(param.getTreeExtType());
		dbParam.setCheckedInStandby(param.getCheckedInStandby());
		
		dbParam.setMultSelect(param.isMultSelect());
		dbParam.setCacheable(param.getCacheable());
		dbParam.setExtension(param.getExtension());
		catalogTreeModule.updateCatalogElement(param.getId(), dbParam.getAlias(), dbParam.getDesc());
		
	}
	
	public TransformRule createTransformRule(String dsId, String parentNodeId, TransformRule transformRule) {
		
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if(dataSource == null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		ICatalogElement parentCatalog = catalogTreeModule.getCatalogElementById(parentNodeId);
		catalogTreeModule.assertAccessible(parentCatalog.getId(), PurviewType.WRITE);
		transformRule.setId("TRANSFORMRULE." + dataSource.getName() + "." + transformRule.getName());
		
		

		TransformRuleDAO trd = FreeQueryDAOFactory.getTransformRuleDAO();
		
		TransformRule tr = trd.getTransformRuleByName(transformRule.getName());
		if(tr!=null)
			throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME).setDetail(transformRule.getName());
		
		tr = trd.getTransformRuleByAlias(transformRule.getAlias());
		if(tr!=null)
			throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME).setDetail(transformRule.getAlias());
		transformRule.setDataSource(dataSource);
		
		FreeQueryDAOFactory.getTransformRuleDAO().save(transformRule);
		
		catalogTreeModule.createResourceNode(parentCatalog.getId(), transformRule, CatalogElementType.TRANSFORMRULE.name());
		return transformRule;
	}

	public TransformRule getTransformRule(String id) {
		return (TransformRule)FreeQueryDAOFactory.getTransformRuleDAO().load(id);
	}
	
	public List<TransformRule> getAllTransformRules() {
		return FreeQueryDAOFactory.getTransformRuleDAO().getAllTransformRules();
	}
	public List<MaskingRule> getAllMaskingRules() {
		return FreeQueryDAOFactory.getMaskingRuleDAO().maskList();
	}
	
	public List<TransformRule> getAllTransformRulesByDataSourceId(String dataSourceId) {
		return FreeQueryDAOFactory.getTransformRuleDAO().getTransformRuleByDataSourceId(dataSourceId);
	}

	public void updateTransformRule(TransformRule rule) {
		String trid = rule.getId();
		catalogTreeModule.assertAccessible(trid, PurviewType.WRITE);

		FreeQueryDAOFactory.getTransformRuleDAO().beginTransaction();
		
		TransformRule dbTransformRule = (TransformRule)FreeQueryDAOFactory.getTransformRuleDAO().load(trid);
		if(dbTransformRule==null){
			throw new QuararixException(FreeQueryErrorCode.META_PARAM_NOT_EXIST);
		}
		if(!dbTransformRule.getAlias().equals(rule.getAlias()))
		{
			TransformRule tr = FreeQueryDAOFactory.getTransformRuleDAO().getTransformRuleByAlias(rule.getAlias());
			if(tr!=null)
				throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME).setDetail(rule.getAlias());
		}

		dbTransformRule.setAlias(rule.getAlias());
		dbTransformRule.setRuleType(rule.getRuleType());
		dbTransformRule.setRuleValue(rule.getRuleValue());
		dbTransformRule.setRuleDefine(rule.getRuleDefine());
		dbTransformRule.setDesc(rule.getDesc());
		
		catalogTreeModule.updateCatalogElement(dbTransformRule.getId(), dbTransformRule.getAlias(), dbTransformRule.getDesc());

		Map<String,GridData> sqlRuleGridDataMap = (Map<String,GridData>)FreeQueryModule.getInstance().getStateModule().getSessionAttribute("sqlRuleGridDataMap");
		if(sqlRuleGridDataMap!=null && sqlRuleGridDataMap.keySet().contains(trid))
			sqlRuleGridDataMap.remove(trid);
	}
	

	public OrderRule getOrderRule(String id) {
		return (OrderRule)FreeQueryDAOFactory.getOrderRuleDAO().load(id);
	}


	public ScheduleTask createScheduleTask(String parentNodeId, ScheduleTask scheduleTask) {
		ICatalogElement parentCatalog = catalogTreeModule.getCatalogElementById(parentNodeId);
		catalogTreeModule.assertAccessible(parentCatalog.getId(), PurviewType.WRITE);
		scheduleTask.setId("SCHEDULETASK." + scheduleTask.getName());
		ScheduleTaskDAO std = FreeQueryDAOFactory.getScheduleTaskDAO();
		ScheduleTask st = (ScheduleTask)std.load(scheduleTask.getId());
		if(st!=null)
			throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME).setDetail(scheduleTask.getName());
		std.save(scheduleTask);
		catalogTreeModule.createResourceNode(parentCatalog.getId(), scheduleTask, CatalogElementType.SCHEDULETASK.name());
		return scheduleTask;
	}

	public ScheduleTask getScheduleTask(String id) {
		return (ScheduleTask)FreeQueryDAOFactory.getScheduleTaskDAO().load(id);
	}

	public List<ScheduleTask> getAllScheduleTasks() {
		return FreeQueryDAOFactory.getScheduleTaskDAO().findAll();
	}


	public void updateScheduleTask(ScheduleTask scheduleTask) {
		catalogTreeModule.assertAccessible(scheduleTask.getId(), PurviewType.WRITE);
		ScheduleTaskDAO std = FreeQueryDAOFactory.getScheduleTaskDAO();
		std.beginTransaction();
		ScheduleTask s_task = (ScheduleTask)std.load(scheduleTask.getId());
		if(s_task == null){
			throw new QuararixException(FreeQueryErrorCode.META_PARAM_NOT_EXIST);
		}
		s_task.setAlias(scheduleTask.getAlias());
		s_task.setDesc(scheduleTask.getDesc());
		s_task.setStatus(scheduleTask.getStatus());
		s_task.setDefine(scheduleTask.getDefine());
		catalogTreeModule.updateCatalogElement(s_task.getId(), s_task.getAlias(), s_task.getDesc());
	}

	public boolean isThemeNameExist(BusinessTheme theme) {
		BusinessTheme dbTheme = (BusinessTheme)FreeQueryDAOFactory.getBusinessThemeDAO().load("THEME." + theme.getDataSource().getName() + "." + theme.getName());
		return dbTheme != null;
	}

	public boolean isBusinessObjectNameExist(BusinessTheme theme, String bizObjName) {
		BusinessObject bizObj = (BusinessObject)FreeQueryDAOFactory.getBusinessObjectDAO().load("BIZOBJ." + theme.getDataSource().getName() + "." + theme.getName() + "." + bizObjName);
		return bizObj != null;
	}

	public boolean isBusinessAttributeNameExist(BusinessTheme theme, String bizAttrName) {
		BusinessAttribute bizAttr = (BusinessAttribute)FreeQueryDAOFactory.getBusinessAttributeDAO().load("BIZATTR." + theme.getDataSource().getName() + "." + theme.getName() + "." + bizAttrName);
		return bizAttr != null;
	}

	public BusinessTheme openBizTheme(String bizThemeId) {
		catalogTreeModule.assertAccessible(bizThemeId, PurviewType.READ);
		BusinessTheme theme = (BusinessTheme)FreeQueryDAOFactory.getBusinessThemeDAO().load(bizThemeId);
		theme.setRootObjects(FreeQueryDAOFactory.getBusinessObjectDAO().getRoot(bizThemeId));
		if(theme.getRootObjects()!=null){
			for(BusinessObject bo : theme.getRootObjects()){
				initBusinessObject(bo);
			}
		}
		try{
			theme.getDataSource().getAlias();
			if(theme.getTableLinkView()!=null){
				theme.getTableLinkView().getAlias();
			}
		}catch(Exception e){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST, e);
		}
		return theme;
	}
	
	public BusinessTheme openBizThemeWithoutInitChildren(String bizThemeId) {
		catalogTreeModule.assertAccessible(bizThemeId, PurviewType.READ);
		BusinessTheme theme = (BusinessTheme)FreeQueryDAOFactory.getBusinessThemeDAO().load(bizThemeId);
		theme.setRootObjects(FreeQueryDAOFactory.getBusinessObjectDAO().getRoot(bizThemeId));
		try{
			theme.getDataSource().getAlias();
			if(theme.getTableLinkView()!=null){
				theme.getTableLinkView().getAlias();
			}
		}catch(Exception e){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST, e);
		}
		return theme;
	}

	private void initBusinessObject(BusinessObject bo){
		bo.getName();
		if(bo.getChildObjects()!=null){
			for(BusinessObject child : bo.getChildObjects()){
				initBusinessObject(child);
			}
		}
		if(bo.getAttributes() != null){
			for(BusinessAttribute ba : bo.getAttributes()){
				ba.getName();
			}
		}
	}

	public String saveBizTheme(String folderId, BusinessTheme theme, String conditionId) {
		ICatalogElement parentCatalog = catalogTreeModule.getCatalogElementById(folderId);
		if(parentCatalog==null){
			throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		}
		catalogTreeModule.assertAccessible(parentCatalog.getId(), PurviewType.WRITE);
		Map<String, BusinessObject> oldObjIdMap = new HashMap<String, BusinessObject>();
		Map<String, BusinessAttribute> oldAttrIdMap = new HashMap<String, BusinessAttribute>();
		BusinessTheme _theme = rebuildTheme(theme, oldObjIdMap, oldAttrIdMap);
		saveBizTheme(parentCatalog, _theme, conditionId);
		FreeQueryDAOFactory.getBusinessThemeDAO().flush();
		return _theme.getId();
	}

}
