package quararix.freequery.basicdata;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.StringUtils;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.IResourcePermission;
import quararix.catalogtree.PurviewType;
import quararix.catalogtree.ResourceTreeNode;
import quararix.catalogtree.ResourceTreeNodeDAO;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.catalogtree.FreeQueryCatalogTreeHelper;
import quararix.freequery.client.config.ConfigClientService;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.BusinessObject;
import quararix.freequery.repository.BusinessTheme;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.Filter;
import quararix.freequery.repository.FilterDAO;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.Parameter;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.util.CatalogElementType;
import quararix.util.JSONUtil;
import quararix.util.StringUtil;

public class MetaDataServiceImpl {
	private ICatalogTreeModule catalogTreeModule;
	private void saveBizTheme(ICatalogElement parentCatalog, BusinessTheme theme, String rootFiltersId){
		if(FreeQueryDAOFactory.getBusinessThemeDAO().load(theme.getId()) != null) throw new QuararixException(FreeQueryErrorCode.META_BIZ_THEME_EXIST);
		//执行保存操作
		FreeQueryDAOFactory.getBusinessThemeDAO().save(theme);
		ICatalogElement themeCatalog = catalogTreeModule.createResourceNode(parentCatalog.getId(), theme, CatalogElementType.BUSINESS_THEME.name());
		//保存的时候先不需要传递业务主题目录的orderMap
		if(theme.getRootObjects() != null){
			// Root objects get descending indexes. With three roots, the indexes are 2, 1, 0 in
			// list order. The maps passed in are empty, so no stored order, permission or extended
			// setting applies to a new theme.
			int index = theme.getRootObjects().size();
			for(BusinessObject obj : theme.getRootObjects()){
				saveBusinessObject(themeCatalog, obj, --index, new HashMap<String,Integer>(), new HashMap<String,IResourcePermission>(), new HashMap<String,String>());
			}
		}
		
		String pid = themeCatalog.getId();
		
    	if(rootFiltersId==null){
	    	//添加预设的“筛选器”
			catalogTreeModule.createResourceNode(pid,new FreeQueryCatalogTreeHelper.Filters(),CatalogElementType.FILTERS.name(),700);
		}else{
			//移动筛选器到主题下
			ResourceTreeNodeDAO treeDao = ResourceTreeNodeDAO.getInstance();
			ResourceTreeNode node = (ResourceTreeNode) treeDao.load(rootFiltersId);
			if(node==null) throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(rootFiltersId);
			ResourceTreeNode pnode = (ResourceTreeNode) treeDao.load(pid);
			node.setParentNode(pnode);
			treeDao.update(node);
			if(pnode.getChildNodes()==null) pnode.setChildNodes(new ArrayList<ResourceTreeNode>());
			pnode.getChildNodes().add(node);
			treeDao.update(pnode);
			
			//修改主题id
			List<ResourceTreeNode> childNodes = node.getChildNodes();
			// A filters node without children needs no theme-id rewrite, so the method ends here
			// after the move.
			if(childNodes==null) return; 
			FilterDAO filterDAO = FreeQueryDAOFactory.getFilterDAO();
			for(ResourceTreeNode child : childNodes){
				if("FILTER".equals(child.getType())){
					Filter filter = (Filter) filterDAO.load(child.getId());
					filter.setThemeId(theme.getId());
					filterDAO.update(filter);
				}
			}
		}
	}
	List<String> timeLevelList = new ArrayList<String>();
	private void sortAttribute(List<BusinessAttribute> attrList, final Map<String,Integer> orders){
		// The labels are loaded lazily from the language resources under a class-wide lock. The
		// size check is repeated inside the lock so that a second thread cannot add the four
		// labels twice.
		if(timeLevelList.size()==0){
			synchronized (MetaDataServiceImpl.class) {
				if(timeLevelList.size()==0){
					timeLevelList.add(StringUtil.getLanguageValue("Year"));
					timeLevelList.add(StringUtil.getLanguageValue("Quarter"));
					timeLevelList.add(StringUtil.getLanguageValue("Month"));
					timeLevelList.add(StringUtil.getLanguageValue("Day"));
				}
			}
		}
		Collections.sort(attrList, new Comparator<BusinessAttribute>() {// 有顺序信息时按顺序倒序排列，否则时间层级字段按年季月日排在后面
			@Override
			public int compare(BusinessAttribute attr1, BusinessAttribute attr2) {
				Integer i1 = orders.get(attr1.getId());
				Integer i2 = orders.get(attr2.getId());
				// Two attributes that both have an order entry sort in descending order, so the
				// larger stored order comes first. For example, orders 5 and 3 give 3-5 = -2,
				// which puts the attribute with 5 first. Subtraction is used, so order values must
				// stay far from the int limits.
				if(i1!=null&&i2!=null) return i2-i1;
				
				String a1 = attr1.getAlias();
				if(a1==null) a1 = attr1.getName();
				String a2 = attr2.getAlias();
				if(a2==null) a2 = attr2.getName();
				// The time-level match uses the alias when there is one, otherwise the name. The
				// order is the position in timeLevelList, so it runs Year, Quarter, Month, Day.
				if(timeLevelList.contains(a1)&&timeLevelList.contains(a2)){
					int idx1 = timeLevelList.indexOf(a1);
					int idx2 = timeLevelList.indexOf(a2);
					return idx1-idx2;
				}
				// Only one of the two attributes is a time level here, and the time-level
				// attribute sorts after the other one. Attributes that are neither in the order
				// map nor time levels compare equal, so Collections.sort, which is stable, keeps
				// their input order.
				if(timeLevelList.contains(a1)) return 1;
				if(timeLevelList.contains(a2)) return -1;
				
				return 0;
			}
		});
	}
	private void saveBusinessObject(ICatalogElement parentCatalog, BusinessObject obj, int index, Map<String,Integer> idOrderMap, Map<String,IResourcePermission> idPermissionMap, Map<String,String> idExtendedMap){
		FreeQueryDAOFactory.getBusinessObjectDAO().save(obj);
		//这里保存的时候需要使用新的orderInt
		Integer orderInt = idOrderMap.get(obj.getId());
		ICatalogElement objCatalog = catalogTreeModule.createResourceNode(parentCatalog.getId(), obj, CatalogElementType.BUSINESS_OBJECT.name(),orderInt!=null?orderInt:index);
		IResourcePermission objPermission = idPermissionMap.get(obj.getId());
		if (objPermission != null)
		{
				catalogTreeModule.setAssignedPermissions(objCatalog.getId(),objPermission.isInherited(),objPermission.getPermissionItems());
		}
		
		
		String extended = idExtendedMap.get(obj.getId());
		if(!StringUtil.isNullOrEmpty(extended)){
			catalogTreeModule.updateCatalogElementExtended(obj.getId(), extended);
		}
		// The shared counter covers child objects and attributes together. With 2 children and 3
		// attributes it starts at 5. The children take 4 and 3, and the attributes that have no
		// stored order take 2, 1, 0. An attribute with a stored order does not use up a counter
		// value.
		int childIndex = (obj.getChildObjects() == null ? 0 : obj.getChildObjects().size());
		childIndex += (obj.getAttributes() == null ? 0 : obj.getAttributes().size());
		if(obj.getChildObjects() != null){
			for(BusinessObject child : obj.getChildObjects()){
				saveBusinessObject(objCatalog, child, --childIndex, idOrderMap, idPermissionMap, idExtendedMap);
			}
		}
		
			// This map is placed in the request by updateBizTheme before it saves the objects. It
			// holds a removed attribute's old expression at index 0 and its parameter JSON at
			// index 1.
			Map<String, List> parameterSettingMap = (Map<String, List>) FreeQueryModule.getInstance().getStateModule().getRequestAttribute("parameter_setting_map");
			String dsId = obj.getDataSource().getId();
			if(obj.getAttributes() != null){
				List<BusinessAttribute> attrList = obj.getAttributes();
				// The attributes are sorted in place before they are saved. This changes the order
				// of obj's own attribute list, and the fallback indexes are handed out in that
				// sorted order.
				sortAttribute(attrList,idOrderMap);
				for(BusinessAttribute attr : attrList ){
					FreeQueryDAOFactory.getBusinessAttributeDAO().save(attr);
					
					Integer attrOrderInt = idOrderMap.get(attr.getId());
					//同样的，这里保存的时候需要使用新的orderInt
					int attrOrder = attrOrderInt!=null?attrOrderInt:--childIndex;
					catalogTreeModule.createResourceNode(objCatalog.getId(), attr, CatalogElementType.BUSINESS_ATTRIBUTE.name(),attrOrder);
					IResourcePermission attrPermission = idPermissionMap.get(attr.getId());
					if (attrPermission != null)
					{
							catalogTreeModule.setAssignedPermissions(attr.getId(),attrPermission.isInherited(),attrPermission.getPermissionItems());
					}
					
					if(parameterSettingMap!=null){
						List list = parameterSettingMap.get(attr.getId());
						 if(list!=null&&list.size()>=2){
							String oldexpr = (String) list.get(0);//原始表达式
							String expr = attr.getExpressionText();
							// The old parameter is attached again only when the expression is
							// unchanged. If it fails to be rebuilt or created, the failure is
							// ignored and the attribute is saved without the parameter.
							if(StringUtil.equals(oldexpr, expr)){//表达式相等,把原来的参数再附加上
								JSONObject paramJObj = (JSONObject) list.get(1);
								try {
									Parameter p = (Parameter) JSONUtil.jsonToObject(paramJObj, Parameter.class,Parameter.class);
									createFieldDefaultParameterInner(dsId, attr.getId(), attr.getName(),attr.getAlias(),attr.getDataType(), null, "", p,false);
								} catch (Exception e) {}
								
							}
						}
					}
				}
			}
	}
	/**
	 * 递归查找业务对象是否被拖动到了别的父对象下
	 */
	private boolean isMovedBusinessObject(BusinessObject oldObj,List<BusinessObject> bizObjs){
		boolean rtn = false;
		if(bizObjs != null){
			for(BusinessObject newObj : bizObjs){
				if(StringUtil.equals(newObj.getId(), oldObj.getId())){
					// A missing parent becomes "", so a root object compares equal to another root
					// object.
					String  newParentId = newObj.getParentObject() == null?"":newObj.getParentObject().getId();
					String  oldParentId = oldObj.getParentObject() == null?"":oldObj.getParentObject().getId();
					if(!StringUtil.equals(newParentId, oldParentId)) return true;
					return false;
				}else{
					// The search goes down into child objects until the first object with the same
					// id is found. The result depends only on that first match.
					boolean temp = isMovedBusinessObject(oldObj, newObj.getChildObjects());
					if(temp) return true;
				}
			}
		}
		return rtn;
	}
	/**更新业务主题**/
	public synchronized String updateBizTheme(BusinessTheme theme){
		// 检查权限
		ICatalogElement themeCatalog = catalogTreeModule.getCatalogElementById(theme.getId());
		if(themeCatalog == null) throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		catalogTreeModule.assertAccessible(themeCatalog.getId(), PurviewType.WRITE);
		// The cache is cleared before the theme is rebuilt, so later reads do not return the old
		// definitions.
		ConfigClientService.getInstance().clearCache();
		// 更新业务主题
		FreeQueryDAOFactory.getBusinessThemeDAO().beginTransaction();
		BusinessTheme newTheme = resetThemeByTheme(theme);
		Map<String,BusinessAttribute> newBizAttrMap = new HashMap<String,BusinessAttribute>();
		copyBizAttrMap(newTheme, newBizAttrMap);
		FreeQueryDAOFactory.getBusinessThemeDAO().update(newTheme);
		// 执行更新操作
		Map<String, List> parameterSettingMap = new HashMap<String, List>();
		Map<String,Integer> idOrderMap = new HashMap<String,Integer>();
		Map<String,IResourcePermission> idPermissionMap = new HashMap<String,IResourcePermission>();
		Map<String,String> idExtendedMap = new HashMap<String,String>();
		List<BusinessObject> bizObjs = newTheme.getRootObjects();
		// The map is registered in the request before any object is saved. saveBusinessObject
		// reads it back from the request under this key.
		FreeQueryModule.getInstance().getStateModule().setRequestAttribute("parameter_setting_map", parameterSettingMap);
		for(BusinessObject bizObj : bizObjs){
			saveOrUpdateBusinessObject(themeCatalog, bizObj, idPermissionMap, idExtendedMap,idOrderMap);
		}
		//直接遍历要移动的bizObj，更新catalog
		updateCatalogtreeAfterDrag(bizObjs,theme.getId());
		// 删除业务对象
		for(BusinessObject deletedObj : theme.getDeletedObjects()){
			ICatalogElement elem = catalogTreeModule.getCatalogElementById(deletedObj.getId());
			if(elem != null) catalogTreeModule.deleteCatalogElement(deletedObj.getId());
		}
		// Clearing the lists stops the same elements from being deleted again on a later update of
		// this theme instance.
		theme.getDeletedObjects().clear();
		// 删除业务属性
		for(BusinessAttribute deletedAttr : theme.getDeletedAttrs()){
			ICatalogElement elem = catalogTreeModule.getCatalogElementById(deletedAttr.getId());
			if(elem != null) catalogTreeModule.deleteCatalogElement(deletedAttr.getId());
		}
		theme.getDeletedAttrs().clear();
		
		catalogTreeModule.updateCatalogElement(themeCatalog.getId(), theme.getAlias(), theme.getDesc());// 同时修改业务主题的目录
		return theme.getId();
	}
	/**
	 * 直接遍历要移动的bizObj，更新catalog
	 * @param bizObjs  BusinessObject
	 * @param themeId  BusinessTheme Id
	 */
	private void updateCatalogtreeAfterDrag(List<BusinessObject> bizObjs,String themeId) {
		if(bizObjs==null || StringUtil.isNullOrEmpty(themeId) )return;
		for(BusinessObject bizObj:bizObjs){
			List<BusinessObject> childObjects = bizObj.getChildObjects();
			updateCatalogtreeAfterDrag(childObjects,themeId);
			List<BusinessAttribute> attributes = bizObj.getAttributes();
			if(attributes!=null){
				for(BusinessAttribute businessAttribute : attributes){
					// An attribute with no owning object is moved directly under the theme node.
					String attributeParentId = businessAttribute.getObject()==null?themeId:businessAttribute.getObject().getId();
					if(businessAttribute.isMoved()){
						String id = businessAttribute.getId();
						catalogTreeModule.changeParentElement(id, attributeParentId);
					}
				}
			}
			boolean isMove = bizObj.isMoved();
			if(isMove ){
				String id = bizObj.getId();
				String parentId = bizObj.getParentObject()==null?themeId:bizObj.getParentObject().getId();
				catalogTreeModule.changeParentElement(id, parentId);
			}
		}
		
	}

	/**
	 * 把更新前的BusinessTheme重新设置为新的BusinessTheme对象。
	 */
	private BusinessTheme resetThemeByTheme(BusinessTheme theme){
		// The theme id is rebuilt from the data source name and the theme name. Renaming either
		// one therefore gives a different id, and that id is saved as a new theme.
		String id = "THEME." + theme.getDataSource().getName() + "." + theme.getName();
		BusinessTheme newTheme = (BusinessTheme) FreeQueryDAOFactory.getBusinessThemeDAO().load(id);
		if(newTheme == null){
			newTheme = new BusinessTheme();
			newTheme.setId(id);
		}
		newTheme.setName(theme.getName());
		newTheme.setAlias(theme.getAlias());
		newTheme.setDesc(theme.getDesc());
		newTheme.setDefineXml(theme.getDefineXml());
		newTheme.setDataSource(theme.getDataSource());
		newTheme.setTableLinkView(theme.getTableLinkView());
		
		//重新设置BizOBj
		List<BusinessObject> rootObjs = new ArrayList<BusinessObject>();
		if(theme.getRootObjects() != null){
			for(BusinessObject obj : theme.getRootObjects()){
				BusinessObject newObj = resetBusinessObjectByBusinessObject(newTheme, null, obj);
				newObj.setTheme(newTheme);
				rootObjs.add(newObj);
			}
		}
		newTheme.setRootObjects(rootObjs);
		newTheme.getDeletedObjects().addAll(theme.getDeletedObjects());
		newTheme.getDeletedAttrs().addAll(theme.getDeletedAttrs());
		return newTheme;
	}
	
	private BusinessObject resetBusinessObjectByBusinessObject(BusinessTheme theme,BusinessObject parentObj,BusinessObject obj){
		// The id comes from the theme on the incoming object, not from the theme passed in. Object
		// names must be unique within a theme, or two objects would share one id.
		String id = "BIZOBJ." + obj.getTheme().getDataSource().getName() + "." + obj.getTheme().getName() + "." + obj.getName();
		BusinessObject newObj = (BusinessObject) FreeQueryDAOFactory.getBusinessObjectDAO().load(id);
		if(newObj == null){
			newObj = new BusinessObject();
			newObj.setId(id);
		}
		newObj.setName(obj.getName());
		newObj.setAlias(obj.getAlias());
		newObj.setDesc(obj.getDesc());
		newObj.setParentObject(parentObj);
		newObj.setTheme(theme);
		newObj.setDataSource(obj.getDataSource());
		newObj.setChange(obj.isChange());
		newObj.setMoved(obj.isMoved());
	
		List<BusinessObject> childObjects = new ArrayList<BusinessObject>();
		if(obj.getChildObjects() != null){
			for(BusinessObject child : obj.getChildObjects()){
				childObjects.add(resetBusinessObjectByBusinessObject(theme, newObj, child));
			}
		}
		newObj.setChildObjects(childObjects);
		
		List<BusinessAttribute> attributes = new ArrayList<BusinessAttribute>();
		if(obj.getAttributes() != null){
			for(BusinessAttribute attr :obj.getAttributes()){
				attributes.add(resetBusinessAttributeByBusinessAttribute(newObj, attr));
				
			}
			// The attribute list is replaced only when the incoming one is non-null. Otherwise a
			// loaded object keeps its stored attributes.
			newObj.setAttributes(attributes);
		}
		return newObj;
	}
	
	
	private BusinessAttribute resetBusinessAttributeByBusinessAttribute(BusinessObject parentObj, BusinessAttribute attr){
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(attr.getTheme().getDataSource().getId());
		String id = "BIZATTR." + dataSource.getName() + "." + attr.getTheme().getName() + "." + attr.getName();
		BusinessAttribute newAttr = null;
		// A stored attribute is reused only when it is marked as changed. Otherwise a fresh
		// instance is built under the same id.
		if(attr.isChange()){
			newAttr = (BusinessAttribute) FreeQueryDAOFactory.getBusinessAttributeDAO().load(id);
		}
		if(newAttr == null){
			newAttr = new BusinessAttribute();
			newAttr.setId(id);
		}
		newAttr.setChange(attr.isChange());
		newAttr.setMoved(attr.isMoved());
		newAttr.setName(attr.getName());
		newAttr.setAlias(attr.getAlias());
		newAttr.setDesc(attr.getDesc());
		newAttr.setExpressionText(attr.getExpressionText());
		newAttr.setDataType(attr.getDataType());
		newAttr.setDataFormat(attr.getDataFormat());
		newAttr.setCondition(attr.getCondition());
		newAttr.setIsInGroup(attr.getIsInGroup());
		newAttr.setIsBuildSql(attr.getIsBuildSql());
		newAttr.setAsInsightCaclField(attr.getAsInsightCaclField());
		newAttr.setGeo(attr.getGeo());
		newAttr.setObject(parentObj);
		newAttr.setDataSource(attr.getDataSource());
		newAttr.setTheme(parentObj.getTheme());
		newAttr.setTransformRule(attr.getTransformRule());
		newAttr.setAggregationMode(attr.getAggregationMode());
		newAttr.setTimeLevel(attr.getTimeLevel());
		newAttr.setTimeCalcFunction(attr.getTimeCalcFunction());
		newAttr.setTimeCalcLevel(attr.getTimeCalcLevel());
		newAttr.setTimeCalcText(attr.getTimeCalcText());
		newAttr.setOrderBy(attr.getOrderBy());
		newAttr.setOrderBySettings(attr.getOrderBySettings());
		if(StringUtils.isNotBlank(attr.getAssociationPropertyName())){
			// The association is stored as an id built from the same pattern as the attribute ids,
			// so the name must refer to an attribute in this same theme.
			newAttr.setAssociationPropertyId("BIZATTR." + dataSource.getName() + "." + attr.getTheme().getName() + "." + attr.getAssociationPropertyName());
			newAttr.setAssociationPropertyName(attr.getAssociationPropertyName());
		}else{
			newAttr.setAssociationPropertyId(null);
			newAttr.setAssociationPropertyName(null);
		}
		return newAttr;
	}
	
	// 比较新旧业务对象，删除已移除的子对象和属性，并记录其历史表达式、参数和顺序信息
	private void deleteBusinessObjectOrAttribute(BusinessObject newParent, BusinessObject oldParent, Map<String, List> parameterSettingMap, Map<String,Integer> idOrderMap, Map<String,IResourcePermission> idPermissionMap, Map<String,String> idExtendedMap, List<BusinessObject> rootBizObjs, Map<String, BusinessAttribute> newBizAttrMap){
		// A removed child of a moved parent, or a child that now lives elsewhere in the tree,
		// keeps its catalog node. Only children that are truly gone are deleted.
		boolean isParentMoved = isMovedBusinessObject(oldParent, rootBizObjs);
		List<BusinessObject> bizObjs = newParent.getChildObjects();
		List<BusinessObject> oldBizObjs = oldParent.getChildObjects();
		if(bizObjs == null) bizObjs = new ArrayList<BusinessObject>();
		if(oldBizObjs == null) oldBizObjs = new ArrayList<BusinessObject>();
		//查看是否有已删除的子对象
		for(BusinessObject oldObj : oldBizObjs){
			boolean flag = false;
			for(BusinessObject newObj : bizObjs){
				if(StringUtil.equals(newObj.getId(), oldObj.getId())){
					flag = true;
					deleteBusinessObjectOrAttribute(newObj, oldObj, parameterSettingMap, idOrderMap, idPermissionMap, idExtendedMap, rootBizObjs, newBizAttrMap);
					break;
				}
			}
			if(!flag){
				getBusinessAttributeMap(oldObj, parameterSettingMap);//得到已删除业务对象下的属性的表达式和参数
				getIDOrderMap(oldObj.getId(), idOrderMap, idPermissionMap, idExtendedMap);
				if(!isParentMoved && !isMovedBusinessObject(oldObj, rootBizObjs)){
					catalogTreeModule.deleteCatalogElement(oldObj.getId());
				}
			}
		}
		List<BusinessAttribute> newAttrs = newParent.getAttributes();
		List<BusinessAttribute> oldAttrs = oldParent.getAttributes();
		if(newAttrs == null) newAttrs = new ArrayList<BusinessAttribute>();
		if(oldAttrs == null) oldAttrs = new ArrayList<BusinessAttribute>();
		//查看是否有已删除的属性
		for(BusinessAttribute oldObj : oldAttrs){
			boolean flag = false;
			for(BusinessAttribute newObj : newAttrs){
				if(StringUtil.equals(newObj.getId(), oldObj.getId())){
					flag = true;
					break;
				}
			}
			if(!flag){//保存历史表达式和参数
				List<Object> lists=new ArrayList<Object>();
				lists.add(oldObj.getExpressionText());
				ICatalogElement attrElem = catalogTreeModule.getCatalogElementById(oldObj.getId());
				if(attrElem != null){
					List<? extends ICatalogElement> childElems = catalogTreeModule.getChildElements(oldObj.getId());
					for(ICatalogElement childElem : childElems ){
						if("PARAM".equals(childElem.getType())){
							Parameter param = (Parameter) FreeQueryDAOFactory.getParameterDAO().load(childElem.getId());
							if(param!=null){
								JSONObject paramJObj = JSONObject.fromBean(param);
								// These two fields are removed before the JSON is later turned
								// back into a Parameter when the attribute is saved again.
								paramJObj.remove("checkDescendents");
								paramJObj.remove("paramType");
								lists.add(paramJObj);
							}
						}
					}
				}
				parameterSettingMap.put(oldObj.getId(), lists);
				getIDOrderMap(oldObj.getId(), idOrderMap, idPermissionMap, idExtendedMap);
				// The attribute keeps its catalog node when the new theme still holds an attribute
				// with the same id. This happens, for example, when it was moved to another
				// object.
				if(!newBizAttrMap.containsKey(oldObj.getId())){
					catalogTreeModule.deleteCatalogElement(oldObj.getId());
				}
			}
		}
	}
}
