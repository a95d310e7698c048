package quararix.freequery.basicdata;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.lang.StringUtils;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.IResourcePermission;
import quararix.catalogtree.PurviewType;
import quararix.connectionpool.ConnectionPool;
import quararix.connectionpool.QuararixConnectionProxy;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.SQLExecutor;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.BusinessObject;
import quararix.freequery.repository.BusinessTheme;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.Parameter;
import quararix.jdbc.ScriptConnection;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.util.CatalogElementType;
import quararix.util.JSONUtil;
import quararix.util.StringUtil;

public class MetaDataServiceImpl {

	private ICatalogTreeModule catalogTreeModule;
	
	/**
	 * Saves a changed business object with its child objects and changed attributes,
	 * creating or updating their catalog nodes.
	 */
	private void saveOrUpdateBusinessObject(ICatalogElement parentCatalog, BusinessObject obj, 
			Map<String, IResourcePermission> idPermissionMap, 
			Map<String, String> idExtendedMap, Map<String, Integer> oldIdOrderMap) {
		
		if (!obj.isChange()) return;
		
		ICatalogElement objCatalog = null;
		
		FreeQueryDAOFactory.getBusinessObjectDAO().save(obj);
		
		if (catalogTreeModule.getCatalogElementById(obj.getId()) == null) {
			objCatalog = catalogTreeModule.createResourceNode(parentCatalog.getId(), obj, CatalogElementType.BUSINESS_OBJECT.name(), 0);
			IResourcePermission objPermission = idPermissionMap.get(obj.getId());
			if (objPermission != null)
				catalogTreeModule.setAssignedPermissions(objCatalog.getId(), objPermission.isInherited(), objPermission.getPermissionItems());		
			
			// 记录扩展信息
			String extended = idExtendedMap.get(obj.getId());
			if (!StringUtil.isNullOrEmpty(extended))
				catalogTreeModule.updateCatalogElementExtended(obj.getId(), extended);
			
		} else {
			catalogTreeModule.updateCatalogElement(obj.getId(), obj.getAlias(), obj.getDesc());
		}
		
		int childIndex = obj.getChildObjects() == null ? 0 : obj.getChildObjects().size();
		childIndex += obj.getAttributes() == null ? 0: obj.getAttributes().size();
		// save children objects
		if (obj.getChildObjects() != null) {
			objCatalog = catalogTreeModule.getCatalogElementById(obj.getId());
			for(BusinessObject child : obj.getChildObjects()) {
				saveOrUpdateBusinessObject(objCatalog, child, idPermissionMap, idExtendedMap, oldIdOrderMap);
			}
		}
		
		// save attributes
		Map<String, List> parameterSettingMap = (Map<String, List>)(FreeQueryModule.getInstance().getStateModule().getRequestAttribute("parameter_setting_map"));
        String dsId = obj.getDataSource().getId();
		if (obj.getAttributes() != null) {
			List<BusinessAttribute> attrList = obj.getAttributes();
			//attributes排序
            Map<String, Integer> idOrderMap = new HashMap<String, Integer>();
            List<? extends ICatalogElement> children = catalogTreeModule.getChildElements(obj.getId());
            for (ICatalogElement attr : children) {
            	idOrderMap.put(attr.getId(), attr.getOrder());
            }
            sortAttribute(attrList, idOrderMap);
            int order = attrList.size();
    		for(BusinessAttribute attr : attrList) {
    			if (!attr.isChange()) {
    				order = idOrderMap.get(attr.getId()) != null ?
    						Math.min(order, idOrderMap.get(attr.getId())) : order;
    			}
    		}
    		order--;
    		
            for(BusinessAttribute attr : attrList) {
            	if (!attr.isChange()) {
            		continue;
            	}
            	FreeQueryDAOFactory.getBusinessAttributeDAO().save(attr);
            	
		    	ICatalogElement attrElem = catalogTreeModule.getCatalogElementById(attr.getId());
		    	if (attrElem == null) {
		    		catalogTreeModule.createResourceNode(objCatalog.getId(), attr, CatalogElementType.BUSINESS_ATTRIBUTE.name(), order--);
		    		IResourcePermission attrPermission = idPermissionMap.get(attr.getId());
		    		if (attrPermission != null)
		    			catalogTreeModule.setAssignedPermissions(attr.getId(), attrPermission.isInherited(), attrPermission.getPermissionItems());	
		    		
		    		if (parameterSettingMap != null) {
		    			List list = parameterSettingMap.get(attr.getId());
		    			if (list != null && list.size() >= 2) {
			    			String oldexpr = (String)list.get(0);
			    			String expr = attr.getExpressionText();
			    			//若修改后的表达式未变，则不对替换后的sql进行解析
			    			if(StringUtil.equals(oldexpr, expr)) {
				    			JSONObject paramJObj = (JSONObject)(list.get(1));
				    			try {
						            Parameter p = (Parameter) JSONUtil.jsonToObject(paramJObj, Parameter.class, Parameter.class);
						            //创建该字段的默认参数
						            createFieldDefaultParameterInner(dsId, attr.getId(), attr.getName(), attr.getAlias(), attr.getDataType(), null, "", p, false);
					            } catch (Exception e) {}
	    					}
		    			}
		    		}
		    	} else {
		    		catalogTreeModule.updateCatalogElement(attr.getId(), attr.getAlias(), attr.getDesc());
		    		int currentOrder = order--;
		    		if(oldIdOrderMap.get(attr.getId()) != null
		    				&& currentOrder != oldIdOrderMap.get(attr.getId())) {
		    			catalogTreeModule.changeOrder(attr.getId(), currentOrder);
		    		}
		    	}
	    	}
		}
	}

	private void getIDOrderMap(String id, Map<String, Integer> idOrderMap, Map<String, IResourcePermission> idPermissionMap, Map<String, String> idExtendedMap) {
		
		if (catalogTreeModule.getCatalogElementById(id) == null)
			return;
		
		List<? extends ICatalogElement> children = catalogTreeModule.getChildElements(id);
		for (int i=children.size()-1; i>=0; i--) {
			ICatalogElement child = children.get(i);
			try {
				Method m = child.getClass().getDeclaredMethod("getAssignedPermission");
				IResourcePermission perm = (IResourcePermission)m.invoke(child);
				idPermissionMap.put(child.getId(), perm);
			} catch (Exception e) {}
			idOrderMap.put(child.getId(), child.getOrder());
			
			idExtendedMap.put(child.getId(), child.getExtended());
			
			getIDOrderMap(child.getId(), idOrderMap, idPermissionMap, idExtendedMap);
		}
	}

	private BusinessTheme rebuildTheme(BusinessTheme theme, Map<String, BusinessObject> bizObjMap,
			Map<String, BusinessAttribute> bizAttrMap) {
		BusinessTheme newTheme = new BusinessTheme();

		newTheme.setId("THEME." + theme.getDataSource().getName() + "." + theme.getName());
		newTheme.setName(theme.getName());
		newTheme.setAlias(theme.getAlias());
		newTheme.setDesc(theme.getDesc());
		newTheme.setDefineXml(theme.getDefineXml());
		newTheme.setDataSource(theme.getDataSource());
		newTheme.setTableLinkView(theme.getTableLinkView());

		List<BusinessObject> rootObjs = new ArrayList<BusinessObject>();
		if (theme.getRootObjects() != null) {
			for(BusinessObject obj : theme.getRootObjects()) {
				BusinessObject newObj = rebuildBusinessObject(newTheme, null, obj,bizObjMap, bizAttrMap);
				newObj.setTheme(newTheme);
				rootObjs.add(newObj);
			}
		}
		newTheme.setRootObjects(rootObjs);

		return newTheme;
	}

	private void copyBizAttrMap(BusinessTheme theme, Map<String, BusinessAttribute> bizAttrMap) {
		Map<String, BusinessObject> newBizObjMap = new HashMap<String, BusinessObject>();
		if (theme.getRootObjects() != null) {
			for(BusinessObject obj : theme.getRootObjects()) {
				rebuildBusiness(obj, newBizObjMap, bizAttrMap);
			}
		}
	}

	private void rebuildBusiness(BusinessObject obj, Map<String, BusinessObject> bizObjMap,	Map<String, BusinessAttribute> bizAttrMap) {
		BusinessObject newObj = new BusinessObject();
		newObj.setId("BIZOBJ." + obj.getTheme().getDataSource().getName() + "."	+ obj.getTheme().getName() + "." + obj.getName());

		if (obj.getChildObjects() != null) {
			for(BusinessObject child : obj.getChildObjects()) {
				rebuildBusiness(child, bizObjMap, bizAttrMap);
			}
		}

		if (obj.getAttributes() != null) {
			for(BusinessAttribute attr : obj.getAttributes()) {
				rebuildBusinessAttribute(newObj, attr, bizAttrMap);
			}
		}
		bizObjMap.put(newObj.getId(), newObj);

	}

	private BusinessObject rebuildBusinessObject(BusinessTheme theme, BusinessObject parentObj,
			BusinessObject obj, Map<String, BusinessObject> bizObjMap, Map<String, BusinessAttribute> bizAttrMap) {
		BusinessObject newObj = new BusinessObject();
		newObj.setId("BIZOBJ." + obj.getTheme().getDataSource().getName() + "."	+ obj.getTheme().getName() + "." + obj.getName());
		newObj.setName(obj.getName());
		newObj.setAlias(obj.getAlias());
		newObj.setDesc(obj.getDesc());

		newObj.setParentObject(parentObj);
		newObj.setTheme(theme);
		newObj.setDataSource(obj.getDataSource());

		List<BusinessObject> childObjects = new ArrayList<BusinessObject>();
		if (obj.getChildObjects() != null) {
			for(BusinessObject child : obj.getChildObjects()) {
				childObjects.add(rebuildBusinessObject(theme, newObj, child, bizObjMap, bizAttrMap));
			}
		}
		newObj.setChildObjects(childObjects);

		List<BusinessAttribute> attributes = new ArrayList<BusinessAttribute>();
		if (obj.getAttributes() != null) {
			for(BusinessAttribute attr : obj.getAttributes()) {
				attributes.add(rebuildBusinessAttribute(newObj, attr, bizAttrMap));
			}
			newObj.setAttributes(attributes);
		}
		bizObjMap.put(newObj.getId(), newObj);

		return newObj;
	}

	private BusinessAttribute rebuildBusinessAttribute(BusinessObject parentObj,
			BusinessAttribute attr, Map<String, BusinessAttribute> bizAttrMap) {
		BusinessAttribute newAttr = new BusinessAttribute();

		newAttr.setId("BIZATTR." + attr.getTheme().getDataSource().getName() + "."+ attr.getTheme().getName() + "." + attr.getName());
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
			newAttr.setAssociationPropertyId("BIZATTR." + attr.getTheme().getDataSource().getName() + "."+ attr.getTheme().getName() + "." + attr.getAssociationPropertyName());
			newAttr.setAssociationPropertyName(attr.getAssociationPropertyName());
		}
		
		bizAttrMap.put(newAttr.getId(), newAttr);

		return newAttr;
	}

	/**
	 * Counts the rows of a basic table.
	 * @param tableId
	 * @return
	 */
	public int getTableRowCount(String tableId) {

		BasicTable table = (BasicTable) FreeQueryDAOFactory.getBasicTableDAO().load(tableId);
		if (table == null) throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);

		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(table.getDataSource().getId());

		StringBuilder buff = new StringBuilder("select count(*) ");

		buff.append(" from ");
		if (!StringUtil.isNullOrEmpty(table.getSchema()))
			buff.append(table.getSchema()).append('.');

		String tabName = null;
		if (table.getId().startsWith("TABREF")) // 表引用
			tabName = table.getName().substring(table.getName().indexOf('.') + 1);
		else
			tabName = table.getName();
		buff.append(tabName);

		GridData data = SQLExecutor.execute(ds.getId(), buff.toString(), tableId);
		if (data != null)
			return data.get(0, 0).getIntValue();

		return 0;
	}

	/**
	 * 获取表数据迭代器
	 * @param tableId
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Iterator<List<CellData>> getTableDataIterator(String tableId) {
		ICatalogElement element = catalogTreeModule.getCatalogElementById(tableId);
		
		 if (element == null) 
			 throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
        
        CatalogElementType type = CatalogElementType.valueOf(element.getType());
        if (type != CatalogElementType.BASETABLE &&
            type != CatalogElementType.BASETABLE_REF &&
            type != CatalogElementType.BASEVIEW &&
            type != CatalogElementType.BASEVIEW_REF)
            throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
 
         //assert accessible for current user
        catalogTreeModule.assertAccessible(element.getId(), PurviewType.READ);
		
		BasicTable table = (BasicTable) FreeQueryDAOFactory.getBasicTableDAO().load(tableId);
		if (table == null) throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
		
		String identifierQuoteString = table.getDataSource().getIdentifierQuoteString();
		if (StringUtil.isNullOrEmpty(identifierQuoteString))
			identifierQuoteString = "";
		
		StringBuilder buff = new StringBuilder();

		buff.append("select ");
		
		List<BasicField> fields = new ArrayList<BasicField>();
		
		List<? extends ICatalogElement> children = catalogTreeModule.getChildElements(element.getId());
		for (ICatalogElement child : children) {
			buff.append(identifierQuoteString + child.getName() + identifierQuoteString).append(',');
			fields.add(FreeQueryDAOFactory.getBasicFieldDAO().load(child.getId()));
		}
		buff.setLength(buff.length() - 1);
		
		buff.append(" from ");
		if (!StringUtil.isNullOrEmpty(table.getSchema()))
			buff.append(table.getSchema()).append('.');
		String tabName = null;
		if (table.getId().startsWith("TABREF")) // 表引用
			tabName = table.getName().substring(table.getName().indexOf('.') + 1);
		else
			tabName = table.getName();
		buff.append(identifierQuoteString + tabName + identifierQuoteString);
		
		String sql = buff.toString();
        String dsId = table.getDataSource().getId();
        ICatalogElement ds = catalogTreeModule.getCatalogElementById(dsId);
        Iterator<List<CellData>> scriptIt = null;
        
        if (CatalogElementType.SCRIPTDATASOURCE.name().equals(ds.getType())) {
            Connection conn = null;
            try {
            	conn = ConnectionPool.getInstance().getConnection(dsId);
            	
            	PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);	
        		if (conn instanceof QuararixConnectionProxy) {
        			conn = ((QuararixConnectionProxy) conn).getOriginalConnection();
        		}	
        		Connection c = (conn instanceof DelegatingConnection) ? 
        				((DelegatingConnection)conn).getInnermostDelegate() : conn;
    			if (c != null && (c instanceof ScriptConnection.TableDataProvider)) {
    				ScriptConnection.TableDataProvider provider = ((ScriptConnection.TableDataProvider)c);
            		ResultSet rs = provider.getTableData(tableId, 0, Integer.MAX_VALUE);
    				
                    scriptIt = SQLExecutor.getResultSetIterator(new ResultSetDelegate(conn, rs), 
                    										null, 
                    										table.getDataSource().getDriverType());
    			}
    			else {
    				conn.close();
    			}
            }
            catch (Exception e) {
            	if (conn != null) {
            		try{conn.close(); }catch (SQLException ex){}
            	}
            	throw new QuararixException(FreeQueryErrorCode.CONNECTION_POOL_NOT_INITIAL, e);
            }
        }
	    final Iterator<List<CellData>> it = 
	    	(scriptIt == null) ? SQLExecutor.executeIterator(dsId, sql) : scriptIt;

		final DataFormatBO format = new DataFormatBO();

		return new Iterator<List<CellData>>() {
			public boolean hasNext() {
				return it.hasNext();
			}

			public List<CellData> next() {
				List<CellData> row = it.next();
				// add data format
				for (int i=0; i<row.size(); i++) {
					CellData cell = row.get(i);
					if (!cell.isNull()) {
						BasicField field = fields.get(i);
						switch(field.getDataType()) {
						case DATE:
							cell.setDisplayValue(format.formatDate(cell.getDateValue(), field.getDataFormat()));
							break;
						case DATETIME:
							cell.setDisplayValue(format.formatTimestamp(cell.getDateValue(), field.getDataFormat()));
							break;
						case TIME:
							cell.setDisplayValue(format.formatTime(cell.getDateValue(), field.getDataFormat()));
							break;
						case INTEGER:
							switch(cell.getType()) {
							case INTEGER:
								cell.setDisplayValue(format.formatInteger(cell.getIntValue(), field.getDataFormat()));
								break;
							case DOUBLE:
								cell.setDisplayValue(format.formatInteger((int)cell.getDoubleValue(), field.getDataFormat()));
								break;
							case STRING:
							    cell.setDisplayValue(format.formatInteger(Integer.parseInt(cell.getStringValue()), field.getDataFormat()));
								break;
							}
							break;
						case DOUBLE:
							switch(cell.getType()) {
							case INTEGER:
								cell.setDisplayValue(format.formatDouble(cell.getIntValue(), field.getDataFormat()));
								break;
							case DOUBLE:
								cell.setDisplayValue(format.formatDouble(cell.getDoubleValue(), field.getDataFormat()));
								break;
							case STRING:
							    cell.setDisplayValue(StringUtil.isNullOrEmpty(cell.getStringValue()) ? 
							    		cell.getStringValue() : format.formatDouble(Double.parseDouble(cell.getStringValue()), field.getDataFormat()));
								break;
							}
							break;
						case STRING:
						case ASCII:
							switch(cell.getType()) {
							case INTEGER:
								cell.setDisplayValue(format.formatString(Integer.toString(cell.getIntValue()), field.getDataFormat()));
								break;
							case DOUBLE:
								cell.setDisplayValue(format.formatString(Double.toString(cell.getDoubleValue()), field.getDataFormat()));
								break;
							case STRING:
							    cell.setDisplayValue(StringUtil.isNullOrEmpty(cell.getStringValue()) ? 
							    		cell.getStringValue() : format.formatString(cell.getStringValue(), field.getDataFormat()));
								break;
							}
							break;
						}
					}
				}
				return row;
			}

			public void remove() {
				it.remove();
			}
		};
	}
}
