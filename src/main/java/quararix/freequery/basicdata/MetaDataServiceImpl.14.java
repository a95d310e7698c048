package quararix.freequery.basicdata;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.QuararixException;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.connectionpool.ConnectionPool;
import quararix.framework.rmi.ClientService;
import quararix.framework.rmi.RMIModule;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.catalogtree.FreeQueryCatalogTreeHelper;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicFieldDAO;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.BusinessView;
import quararix.freequery.repository.DataFormat;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.mask.MaskingRule;
import quararix.freequery.repository.mask.MaskingRuleBO;
import quararix.freequery.repository.mask.MaskingRuleDAO;
import quararix.freequery.repository.mask.MaskingRuleField;
import quararix.freequery.repository.mask.MaskingRuleFieldDAO;
import quararix.metadata.MetadataModule;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.ValueType;
import quararix.util.XmlUtility;

public class MetaDataServiceImpl {
	private ICatalogTreeModule catalogTreeModule;

	public void addTables(String dsId, List<JDBCTable> tableList, boolean isImport, String pid,
			String tableId) {
		//向指定目录节点添加表元数据
		catalogTreeModule.assertAccessible(dsId, PurviewType.WRITE);
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);

		Set<String> schemaList = new HashSet<String>();
		for (JDBCTable t : tableList) {
			schemaList.add(t.getSchema());
		}
		if (dataSource == null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		Map<String, Map<String, List<BasicField>>> basicFieldsMap = null;
		// For more than 100 tables, fields are read for all schemas in one go, and tables missing
		// from that map fall back to per-table reading.
		if(tableList.size() > 100){
			basicFieldsMap = getAllFields(dataSource, schemaList);
		}
		
		ICatalogElement dsCatalog = catalogTreeModule.getCatalogElementById(dsId);
		if (dataSource == null || dsCatalog == null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}

		List<BasicTable> addedTables = new ArrayList<>();
		boolean isExcel = dataSource.getDriverType() == DBType.EXCEL;
		BasicFieldDAO fieldDAO = FreeQueryDAOFactory.getBasicFieldDAO();
		Connection conn = null;
		try {
			// The system repository data source is fetched from the pool by id; other Oracle
			// sources get their own connection, and all others come from the pool by data source
			// object.
			if(!dataSource.getId().equals("DS.SYSTEM知识库") && (
					dataSource.getDriverType() == DBType.ORACLE || 
					dataSource.getDriverType() == DBType.ORACLE_OCI)){
				conn = getOracleConnection(dataSource);
			} else if (dataSource.getId().equals("DS.SYSTEM知识库")){
				conn = ConnectionPool.getInstance().getConnection(dataSource.getId());
			}else{
				conn = ConnectionPool.getInstance().getConnection(dataSource);
			}
			// This set holds schema.alias for every table already stored under this data source,
			// so new aliases do not clash with existing ones.
			Set<String> aliasMap = new HashSet<>();
			List<BasicTable> allTables = FreeQueryDAOFactory.getBasicTableDAO().getByDsId(dsId);
			for (BasicTable basicTable : allTables) {
				aliasMap.add(basicTable.getSchema() + "." + basicTable.getAlias());
			}
			for (JDBCTable table : tableList) {
				BasicTable newTable = new BasicTable();
				String schemaName = table.getSchema();

				// The data source is loaded again on each pass only to build the default table id
				// "TAB.<source name>.<schema>.<table>"; a given tableId replaces it for every
				// table in the list.
				DataSource ds = getDataSource(dsId);
				if (StringUtil.isNullOrEmpty(tableId)) {
					//设置新tableid，规则：TAB.数据源名称.模式名.表名称
					newTable.setId("TAB." + ds.getName() + "." + schemaName + "." + table.getName());

				} else {
					newTable.setId(tableId);
				}
				boolean exist = false;
				// If a table with this id already exists, it is updated in place and its catalog
				// node is renamed; otherwise a new table and a new node are created.
				BasicTable dbTable = (BasicTable) FreeQueryDAOFactory.getBasicTableDAO().load(newTable.getId());
				if (dbTable != null) {
					newTable = dbTable;
					exist = true;
				}
				if (isExcel) {
					newTable.setName("[" + table.getName() + "]");
				} else {
					newTable.setName(table.getName());
				}
				String alias = table.getName();
				if (isCommentAsAias() && !StringUtil.isNullOrEmpty(table.getDesc())) {
					alias = table.getDesc();
				}
				// Characters other than word characters, CJK ideographs, underscore and space are
				// stripped from the alias.
				alias = alias.replaceAll("[^\\w\\u4e00-\\u9fa5\\_\\ ]", "");
				String newAlias = alias;
				int suffix = 1;
				//同一模式下别名重复时追加数字后缀
				while(!aliasMap.add(table.getSchema() + "." + newAlias)){
					newAlias = alias + (suffix++);
				}
				
				newTable.setAlias(newAlias);
				newTable.setDesc(table.getDesc());
				newTable.setSchema(table.getSchema());
				newTable.setDataSource(dataSource);
				JDBCTable.Type type = table.getType();
				if (exist) {
					FreeQueryDAOFactory.getBasicTableDAO().update(newTable);
				} else {
					FreeQueryDAOFactory.getBasicTableDAO().save(newTable);
				}
				ICatalogElement schemaCatalog = null;
				schemaCatalog = FreeQueryCatalogTreeHelper.getInstance().getSchemaCatalogElement(newTable);

				// On import the node goes under pid when one is given, or under the schema's
				// DATAACQUISITIONSPACE child; an unknown pid is an error.
				if (isImport) {
					if (!StringUtil.isNullOrEmpty(pid)) {
						ICatalogElement pelem = catalogTreeModule.getCatalogElementById(pid);
						if (pelem == null) {
							throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(pid);
						}
						schemaCatalog = pelem;
					} else {
						//数据获取空间节点名称
						String dataSpaceNodeName = "DATAACQUISITIONSPACE";
						schemaCatalog = CatalogTreeModule.getInstance().getChildElementByName(schemaCatalog.getId(),
								dataSpaceNodeName);
					}
				}
				ICatalogElement tableNode = null;
				if (exist) {
					tableNode = catalogTreeModule.getCatalogElementById(newTable.getId());
					catalogTreeModule.updateCatalogElement(newTable.getId(), newTable.getAlias(), newTable.getDesc());
				} else {
					tableNode = catalogTreeModule.createResourceNode(schemaCatalog.getId(), newTable,
							(type == JDBCTable.Type.VIEW ? CatalogElementType.BASEVIEW.name() : CatalogElementType.BASETABLE.name()));
				}

				if (basicFieldsMap  == null) {
					// Union data sources whose driver type is in this list have their fields added
					// through addPrestoAllFields.
					if (dsId.startsWith("DS.QuararixUnionDB.") &&
						(dataSource.getDriverType() == DBType.ORACLE
						|| dataSource.getDriverType() == DBType.ORACLE_OCI
						|| dataSource.getDriverType() == DBType.MSSQL
						|| dataSource.getDriverType() == DBType.POSTGRESQL
						|| dataSource.getDriverType() == DBType.GAUSSDB
						|| dataSource.getDriverType() == DBType.CLICK_HOUSE
						|| dataSource.getDriverType() == DBType.HADOOP_HIVE
						|| dataSource.getDriverType() == DBType.IMPALA
						|| dataSource.getDriverType() == DBType.GREENPLUM
						|| dataSource.getDriverType() == DBType.XINGHUAN
						|| dataSource.getDriverType() == DBType.DB2_V9
						|| dataSource.getDriverType() == DBType.INFORMIX
						|| dataSource.getDriverType() == DBType.TERADATA_V12
						|| dataSource.getDriverType() == DBType.TERADATA
						|| dataSource.getDriverType() == DBType.SPARK_SQL
						|| dataSource.getDriverType() == DBType.QUARARIX_EXCEL
						|| dataSource.getDriverType() == DBType.VERTICA
						)) {
						addPrestoAllFields(conn, tableNode, dataSource, newTable);
					} else {

						addAllFields(conn, tableNode, dataSource, newTable);
					}
				} else {
					List<BasicField> fields = basicFieldsMap.get(table.getSchema()).get(table.getName());
					if (fields == null) {
						addAllFields(conn, tableNode, dataSource, newTable);
					} else {
						for (BasicField field : fields) {
							field.setTable(newTable);
						}
						newTable.setFields(fields);
						// Field nodes are created with descending order values, from size-1 down
						// to 0.
						int index = fields.size();
						for (BasicField field : fields) {
							fieldDAO.save(field);
							catalogTreeModule.createResourceNode(tableNode.getId(), field,
									CatalogElementType.FIELD.name(), --index);
						}
					}
				}

				addedTables.add(newTable);

			}
		} catch (QuararixException e) {
			throw e;
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR, e);
		} finally {
			// Errors on closing the connection are ignored so they cannot hide the result or the
			// original exception.
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ignore) {
			}

		}
		// The table list on the data source is only extended after all tables have been saved and
		// flushed.
		FreeQueryDAOFactory.getBasicTableDAO().flush();
		if (dataSource.getTables() == null) {
			dataSource.setTables(addedTables);
		} else {
			dataSource.getTables().addAll(addedTables);
		}
	}
	
	/**
	 * The comma-separated fieldTypeList is matched to table fields by position; a field past the
	 * end of the list, or one whose update fails, is skipped.
	 */
	private void handlerHiveCSVDataType(JSONObject jsonObjConfig,BasicFieldDAO fieldDAO,BasicTable newTable){
    	List<ValueType> fieldTypeList = new ArrayList<>();
	    String fieldTypes = jsonObjConfig.optString("fieldTypeList", null);
	    if(!StringUtil.isNullOrEmpty(fieldTypes)){
	    	String[] valueTypes = fieldTypes.split(",");
	    	for (String value : valueTypes) {
				fieldTypeList.add(ValueType.valueOf(value));
			}
	    }
    	List<BasicField> fields = newTable.getFields();
    	for (int i=0;i < fields.size() ;i++) {
    		try {
    			BasicField basicField = fields.get(i);
        		ValueType valueType = fieldTypeList.get(i);
   		    	if(basicField != null && valueType != null){
   		    	   basicField.setDataType(valueType);
   				   fieldDAO.update(basicField);
   		    	}
			} catch (Exception e) {
			}
    	}
    }

	// -------------------------------------------数据脱敏-------------------------------------------------
	/**
	 * 获取脱敏规则
	 */
	public MaskingRule getMaskingRule(String id) {
		return (MaskingRule) FreeQueryDAOFactory.getMaskingRuleDAO().load(id);
	}

	/**
	 * 获取脱敏规则明细
	 */
	public MaskingRuleField getMaskingRuleField(String id) {
		return (MaskingRuleField) FreeQueryDAOFactory.getMaskingRuleFieldDAO().load(id);
	}

	/**
	 * 获取字段的脱敏规则明细
	 */
	public List<MaskingRuleField> getMaskingRuleFieldByFieldId(String fieldId) {
		return FreeQueryDAOFactory.getMaskingRuleFieldDAO()
				.getMaskingRuleFieldByFieldId(fieldId);
	}

	/**
	 * 创建脱敏规则 并把节点加到目录树上
	 */
	public MaskingRuleBO createMaskingRule(String parentNodeId, MaskingRule rule) {
		// The shorter overload passes order 0; order is not used further on in this method.
		return createMaskingRule(parentNodeId, rule, 0);
		
	}
	
	public MaskingRuleBO createMaskingRule(String parentNodeId, MaskingRule rule, int order) {
		ICatalogElement parentCatalog = catalogTreeModule.getCatalogElementById(parentNodeId);
		catalogTreeModule.assertAccessible(parentCatalog.getId(), PurviewType.WRITE);

		// A rule with no id gets a generated one; an empty alias falls back to the name.
		if (StringUtil.isNullOrEmpty(rule.getId())) {
			rule.setId(UUIDGenerator.generate());
		}
		rule.setAlias(StringUtil.isNullOrEmpty(rule.getAlias()) ? rule.getName() : rule.getAlias());
		MaskingRuleDAO dao = FreeQueryDAOFactory.getMaskingRuleDAO();
		MaskingRule mr = dao.getByName(rule.getName());
		// Rule names must be unique, and this check runs before any catalog node or record is
		// created.
		if (mr != null) { // 规则名称是否重复
			throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME).setDetail(rule.getName());
		}
		catalogTreeModule.createResourceNode(parentCatalog.getId(), rule, CatalogElementType.MASKINGRULE.name());
		dao.save(rule);
		createMaskingRuleFields(rule); // 数据脱敏明细
		return new MaskingRuleBO(rule);
	}

	private List<MaskingRuleField> createMaskingRuleFields(MaskingRule rule) {
		if (rule.getMaskingRuleField() != null) {
			Set<String> set = new HashSet<String>();
			for (MaskingRuleField maskingRuleField : rule.getMaskingRuleField()) {
				// The detail id is ruleId.fieldId, so only the first detail for each field id is
				// saved and later duplicates are skipped.
				String id = rule.getId() + "." + maskingRuleField.getFieldId();
				if (set.contains(maskingRuleField.getFieldId())) {
					continue;
				}
				maskingRuleField.setMaskingRule(rule);
				maskingRuleField.setId(id);
				maskingRuleField.setFieldAlias(maskingRuleField.getFieldAlias());
				FreeQueryDAOFactory.getMaskingRuleFieldDAO().save(maskingRuleField);

				set.add(maskingRuleField.getFieldId());
				updateViewFieldMask(rule, maskingRuleField, true);
			}
			// Search documents are only rebuilt when at least one detail was saved.
			if (!set.isEmpty()) {
				MetadataModule.getInstance().deleteDocuments(set);
				MetadataModule.getInstance().addDocuments(set);
			}
		}

		return rule.getMaskingRuleField();
	}

	private List<MaskingRuleField> updateMaskingRuleFields(MaskingRule rule,
			List<MaskingRuleField> oldFields) {

		MaskingRuleFieldDAO maskingRuleFieldDAO = FreeQueryDAOFactory.getMaskingRuleFieldDAO();
		Set<String> set = new HashSet<String>();
		if (rule.getMaskingRuleField() != null) {
			Iterator<MaskingRuleField> iterator = null;
			for (MaskingRuleField maskingRuleField : rule.getMaskingRuleField()) {
				iterator = oldFields.iterator();
				set.add(maskingRuleField.getFieldId());
				set.add(maskingRuleField.getSourceId());
				boolean found = false;
				while (iterator.hasNext()) {
					MaskingRuleField next = iterator.next();
					// Detail ids follow the pattern ruleId.fieldId, so an old detail with the same
					// id is kept as is and taken out of oldFields; whatever is left in oldFields
					// after this loop gets deleted.
					if (next.getId().equals(rule.getId() + "." + maskingRuleField.getFieldId())) {
						found = true;
						iterator.remove();
						break;
					}
				}
				if (found) {
					continue;
				}
				maskingRuleField.setId(rule.getId() + "." + maskingRuleField.getFieldId());
				maskingRuleField.setMaskingRule(rule);
				maskingRuleField.setFieldAlias(maskingRuleField.getFieldAlias());
				maskingRuleFieldDAO.save(maskingRuleField);
				updateViewFieldMask(rule, maskingRuleField, true);
			}
		}

		if (oldFields != null) {
			for (MaskingRuleField maskingRuleField : oldFields) {
				// Old details with source 4 are neither deleted nor unmasked on the view, even
				// when the new field list no longer contains them.
				if (maskingRuleField.getSource() == 4) {
					continue;
				}
				set.add(maskingRuleField.getFieldId());
				set.add(maskingRuleField.getSourceId());
				maskingRuleFieldDAO.delete(maskingRuleField);
				updateViewFieldMask(rule, maskingRuleField, false);
			}
		}
		// Search documents are rebuilt for every field id and source id touched, added or removed.
		if (!set.isEmpty()) {
			MetadataModule.getInstance().deleteDocuments(set);
			MetadataModule.getInstance().addDocuments(set);
		}
		return rule.getMaskingRuleField();
	}

	public void updateViewFieldMask(MaskingRule rule, MaskingRuleField maskingRuleField, boolean isAdd) {
		
		if (maskingRuleField.getSource() == 3
				&& !StringUtil.isNullOrEmpty(maskingRuleField.getSourceId())) {
			JSONObject jsonObject = new JSONObject(maskingRuleField.getContent());
			// Insight output fields and QuararixX dataset fields are handed to the matching remote
			// service as [rule, field, isAdd], and this method returns without touching any
			// business view.
			if("INSIGHT_OUTPUT_FIELD".equals(jsonObject.optString("type")) || "SMARTBIX_DATASET_FIELD".equals(jsonObject.optString("type"))) {
				ClientService service = null;
				JSONArray jsonArray = new JSONArray();
				jsonArray.put(rule);
				jsonArray.put(maskingRuleField);
				jsonArray.put(isAdd);
				if("INSIGHT_OUTPUT_FIELD".equals(jsonObject.optString("type"))) {
					service = RMIModule.getInstance().getService("InsightService");
				}else {
					service = RMIModule.getInstance().getService("QuararixXModule");
				}
				service.execute("updateViewFieldMask", jsonArray);
				return;
			}
			
			BusinessView bizView = (BusinessView) FreeQueryDAOFactory.getBusinessViewDAO().load(maskingRuleField.getSourceId());
			if(bizView != null){
				Document doc = XmlUtility.parse(bizView.getDefineXml());
				Element root = (Element) doc.getFirstChild();
				NodeList outputFieldNodeList = root.getElementsByTagName("outputfields");
				if (outputFieldNodeList != null && outputFieldNodeList.getLength() > 0) {
					outputFieldNodeList = outputFieldNodeList.item(0).getChildNodes();
				}
				if (outputFieldNodeList != null && outputFieldNodeList.getLength() > 0) {
					Element item = null;
					for (int i = 0; i < outputFieldNodeList.getLength(); i++) {
						item = (Element) outputFieldNodeList.item(i);
						if (maskingRuleField.getFieldId().equals(item.getAttribute("id"))) {
							if("STRING".equalsIgnoreCase(item.getAttribute("data-type"))){
								String ruleIds = rule.getId();
								if (!StringUtil.isNullOrEmpty(item.getAttribute("masking-rule-id"))) {
									// The stored list gets a trailing comma so every id ends in
									// ",", letting contains and replace match whole ids. For
									// example, with "r1,r2" and rule r1 added again it returns
									// early; with rule r3 added it becomes "r1,r2,r3".
									ruleIds = item.getAttribute("masking-rule-id") + ",";
									if (isAdd) {
										if(ruleIds.contains(rule.getId() + ",")){
											return;
										}
										ruleIds = ruleIds + rule.getId();
									} else {
										ruleIds = ruleIds.replace(rule.getId() + ",", "");
									}
								}
								// A trailing comma is cut off before saving, so removing r2 from
								// "r1,r2" gives "r1,", which is stored as "r1".
								item.setAttribute("masking-rule-id",
										ruleIds.endsWith(",") ? ruleIds.substring(0, ruleIds.lastIndexOf(",")) : ruleIds);
							}
							// The view is saved once the field with the matching id is found, even
							// when its data type is not STRING and no attribute was changed.
							bizView.setDefineXml(XmlUtility.save(doc));
							FreeQueryDAOFactory.getBusinessViewDAO().save(bizView);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * 修改数据脱敏规则
	 */
	public MaskingRuleBO updateMaskingRule(MaskingRule rule) {
		catalogTreeModule.assertAccessible(rule.getId(), PurviewType.WRITE);

		MaskingRuleDAO dao = FreeQueryDAOFactory.getMaskingRuleDAO();
		MaskingRule newRule = (MaskingRule) dao.load(rule.getId());
		// The old details must be read before setMaskingRuleField below replaces them, because
		// updateMaskingRuleFields compares the two lists.
		List<MaskingRuleField> oldFields = newRule.getMaskingRuleField();
		JSONObject obj = new JSONObject();
		obj.put("alias", rule.getAlias());
		obj.put("desc", rule.getDesc());
		obj.put("lastModifiedDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
		catalogTreeModule.updateCatalogNode(rule.getId(), obj.toString(), null);

		// An empty alias falls back to the stored rule name.
		newRule.setAlias(StringUtil.isNullOrEmpty(rule.getAlias()) ? newRule.getName() : rule.getAlias());
		newRule.setApply(rule.getApply());
		newRule.setContent(rule.getContent());
		newRule.setDesc(rule.getDesc());
		newRule.setExtended(rule.getExtended());
		newRule.setMaskingRuleField(rule.getMaskingRuleField());
		newRule.setScope(rule.getScope());
		newRule.setDisabled(rule.getDisabled()); 
		
		
		dao.update(newRule);
		updateMaskingRuleFields(newRule, oldFields); // 数据脱敏明细
		return new MaskingRuleBO(newRule);
	}

	// 获取所有格式化
	public List<DataFormat> getDataFormatByAll() {
		return FreeQueryDAOFactory.getDataFormatDAO().getByAll();
	}
}
