package quararix.freequery.basicdata;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.catalogtree.CatalogTreeErrorCode;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.metadata.IJavaQueryData;
import quararix.freequery.metadata.JavaQueryDataFactory;
import quararix.freequery.metadata.JavaQueryOutputField;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicProcedureField;
import quararix.freequery.repository.BasicProcedureParam;
import quararix.freequery.repository.BasicProcedureResultSet;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.BusinessObject;
import quararix.freequery.repository.BusinessTheme;
import quararix.freequery.repository.DataFormat;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.freequery.repository.JavaQueryDefineField;
import quararix.freequery.repository.JumpRule;
import quararix.freequery.repository.URLLink;
import quararix.freequery.repository.UserProperty;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.OperationType;
import quararix.net.sf.json.JSONObject;
import quararix.util.CatalogElementType;
import quararix.util.JSONUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class MetaDataServiceImpl {

	private ICatalogTreeModule catalogTreeModule;


	/**
	 * 更新存储过程
	 * 
	 * @param proc
	 */
	public void updateProcedure(BasicProcedure proc) {
		catalogTreeModule.assertAccessible(proc.getId(), PurviewType.WRITE);
		BasicProcedure dbProc = getProcedure(proc.getId());
		if (dbProc == null) {
			throw new QuararixException(FreeQueryErrorCode.META_PROC_NOT_EXISTS);
		}
		// 更新存储过程属性
		dbProc.setAlias(proc.getAlias());
		dbProc.setResultIndexs(proc.getResultIndexs());
		dbProc.setProcDefine(proc.getProcDefine());
		// 按名称处理参数
		Iterator<BasicProcedureParam> dbIt = dbProc.getParams().iterator();
		while (dbIt.hasNext()) {
			BasicProcedureParam dbParam = dbIt.next();
			boolean found = false;
			Iterator<BasicProcedureParam> it = proc.getParams().iterator();
			while (it.hasNext()) {
				BasicProcedureParam param = it.next();
				if (dbParam.getName().equals(param.getName())) {
					found = true;
					// 更新参数相关信息
					dbParam.setAlias(param.getAlias());
					dbParam.setDataType(param.getDataType());
					dbParam.setIndex(param.getIndex());
					dbParam.setParamDefine(param.getParamDefine());
					it.remove();
					FreeQueryDAOFactory.getBasicProcedureParamDAO().update(dbParam);
					break;
				}
			}
			if (!found) {
				// 删除参数
				dbIt.remove();
				dbProc.getParams().remove(dbParam);
				FreeQueryDAOFactory.getBasicProcedureParamDAO().delete(dbParam);
			}
		}
		for (BasicProcedureParam param : proc.getParams()) {
			// 新增参数
			String prefix = dbProc.getId().substring(dbProc.getId().indexOf('.') + 1);
			param.setId("PROCPARAM." + prefix + "." + param.getName());
			param.setProcedure(dbProc);
			dbProc.getParams().add(param);
			FreeQueryDAOFactory.getBasicProcedureParamDAO().save(param);
		}
		// 存储结果集别名判重
		Set<String> resultSetAliasSet = new HashSet<String>();
		Iterator<BasicProcedureResultSet> rsIt = proc.getResultSets().iterator();
		while (rsIt.hasNext()) {
			BasicProcedureResultSet resultSet = rsIt.next();
			String resultSetAlias = resultSet.getAlias();
			if (resultSetAliasSet.contains(resultSetAlias)) {
				throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER).setDetail(": " + resultSetAlias);
			}
			resultSetAliasSet.add(resultSetAlias);
			
			// 检查结果集中的字段
			Set<String> fieldAliasSet = new HashSet<String>();
			Set<String> fieldNameSet = new HashSet<String>();
			Iterator<BasicProcedureField> it = resultSet.getFields().iterator();
			while (it.hasNext()) {
				BasicProcedureField next = it.next();
				String alias = next.getAlias();
				String name = next.getName();
				if (fieldAliasSet.contains(alias)) {
					throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER).setDetail(": " + alias);
				}
				if (fieldNameSet.contains(name)) {
					throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER).setDetail(": " + name);
				}
				fieldAliasSet.add(alias);
				fieldNameSet.add(name);
			}
		}
		// 按ID处理结果集
		List<BasicProcedureResultSet> dbResultSets = dbProc.getResultSets();
		Iterator<BasicProcedureResultSet> dbRsIt = dbResultSets.iterator();
		while (dbRsIt.hasNext()) {
			BasicProcedureResultSet dbResultSet = dbRsIt.next();
			boolean foundResultSet = false;
			Iterator<BasicProcedureResultSet> rsIt1 = proc.getResultSets().iterator();
			while (rsIt1.hasNext()) {
				BasicProcedureResultSet resultSet = rsIt1.next();
				if (dbResultSet.getId().equals(resultSet.getId())) {
					// 按名称处理字段
					Iterator<BasicProcedureField> dbFieldIt = dbResultSet.getFields().iterator();
					while (dbFieldIt.hasNext()) {
						BasicProcedureField dbField = dbFieldIt.next();
						boolean foundField = false;
						int order = resultSet.getFields().size();
						Iterator<BasicProcedureField> fieldIt = resultSet.getFields().iterator();
						while (fieldIt.hasNext()) {
							BasicProcedureField field = fieldIt.next();
							if (dbField.getName().equals(field.getName())) {
								foundField = true;
								// 更新字段相关信息
								dbField.setAlias(field.getAlias());
								dbField.setDataType(field.getDataType());
								dbField.setIndex(field.getIndex());
								dbField.setDataFormat(field.getDataFormat());
								fieldIt.remove();
								FreeQueryDAOFactory.getBasicProcedureFieldDAO().update(dbField);
								JSONObject obj = new JSONObject();
								obj.put("alias", dbField.getAlias());
								obj.put("desc", dbField.getDesc());
								obj.put("checkedAlias", true);
								catalogTreeModule.updateCatalogNode(dbField.getId(), obj.toString(), null);
								catalogTreeModule.changeOrder(dbField.getId(), order--);
								break;
							}
						}
						if (!foundField) {
							// 删除字段
							dbFieldIt.remove();
							dbResultSet.getFields().remove(dbField);
							catalogTreeModule.deleteCatalogElement(dbField.getId());
							FreeQueryDAOFactory.getBasicProcedureFieldDAO().delete(dbField);
						}
					}
					foundResultSet = true;
					// 更新结果集
					dbResultSet.setAlias(resultSet.getAlias());
					dbResultSet.setDesc(resultSet.getDesc());
					FreeQueryDAOFactory.getBasicProcedureResultSetDAO().update(dbResultSet);
					JSONObject obj = new JSONObject();
					obj.put("alias", dbResultSet.getAlias());
					obj.put("desc", dbResultSet.getDesc());
					obj.put("checkedAlias", true);
					catalogTreeModule.updateCatalogNode(dbResultSet.getId(), obj.toString(),
							null);
					break;
				}
			}
			if (!foundResultSet) {
				// 删除结果集
				for (BasicProcedureField field : dbResultSet.getFields()) {
					catalogTreeModule.deleteCatalogElement(field.getId());
					FreeQueryDAOFactory.getBasicProcedureFieldDAO().delete(field);
				}
				dbRsIt.remove();
				dbResultSets.remove(dbResultSet);
				catalogTreeModule.deleteCatalogElement(dbResultSet.getId());
				FreeQueryDAOFactory.getBasicProcedureResultSetDAO().delete(dbResultSet);
			}
		}
		ICatalogElement procElement = catalogTreeModule.getCatalogElementById(dbProc.getId());
		String prefix = dbProc.getId().substring(dbProc.getId().indexOf('.') + 1);
		for (int i = 0; i < proc.getResultSets().size(); i++) {
			BasicProcedureResultSet resultSet = proc.getResultSets().get(i);
			boolean resultSetExists = true;
			if (StringUtil.isNullOrEmpty(resultSet.getId())) {
				// 新增BasicProcedureResultSet节点
				resultSet.setId("PROCRESULTSET." + prefix + "." + resultSet.getName());
				resultSet.setProcedure(dbProc);
				FreeQueryDAOFactory.getBasicProcedureResultSetDAO().save(resultSet);
				catalogTreeModule.createResourceNode(procElement.getId(), resultSet,
						CatalogElementType.PROC_RESULTSET.name());
				dbResultSets.add(resultSet);
				resultSetExists = false;
			}
			for (BasicProcedureResultSet dbSet : dbResultSets) {
				if (!StringUtil.equals(dbSet.getId(), resultSet.getId())) {
					continue;
				}
				// 新增BasicProcedureField节点
				int order = resultSet.getFields().size();
				for (BasicProcedureField field : resultSet.getFields()) {
					field.setId("PROCFIELD" + (i == 0 ? "" : (i + 1)) + "." + prefix + "." + field.getName());
					field.setProcedure(dbProc);
					field.setProcedureResult(resultSet);
					FreeQueryDAOFactory.getBasicProcedureFieldDAO().save(field);
					catalogTreeModule.createResourceNode(resultSet.getId(), field,
							CatalogElementType.PROC_FIELD.name(), order--);
					if (resultSetExists) {
						dbSet.getFields().add(field);
					}
				}
				FreeQueryDAOFactory.getBasicProcedureResultSetDAO().update(dbSet);
			}
		}
		FreeQueryDAOFactory.getBasicProcedureDAO().update(dbProc);
		catalogTreeModule.updateCatalogElement(dbProc.getId(), dbProc.getAlias(), dbProc.getDesc());

		String logDetail = "{" + StringUtil.getLanguageValue("Tablename") + ":" + dbProc.getAlias() + ";"
				+ StringUtil.getLanguageValue("Table") + "ID:" + dbProc.getId() + "}";
		OperationLog.getInstance().addOperationLog(OperationType.DATASOURCES_TABLE_UPDATE, logDetail);
	}
	

	/**
	 * 删除数据格式
	 * 
	 * @param name
	 */
	public void deleteDataFormat(String name) {
		catalogTreeModule.assertAccessible("DATAFORMATS", PurviewType.WRITE);
		if (name == null || name.equals(""))// 判断传入的名称是否为空
		{
			throw new QuararixException(FreeQueryErrorCode.DATAFORMAT_NOT_EXIST_NAME);
		}
		DataFormat dataFormat = FreeQueryDAOFactory.getDataFormatDAO().load(name);
		if (dataFormat == null) {
			throw new QuararixException(FreeQueryErrorCode.DATAFORMAT_NOT_EXIST_NAME);
		}
		String logDetail = "{" + StringUtil.getLanguageValue("Dataformattype") + ":" + dataFormat.getType() + ";"
				+ StringUtil.getLanguageValue("Name") + ":" + dataFormat.getName() + "}";
		OperationLog.getInstance().addOperationLog(OperationType.ADVANCED_SECURITY_DATAFORMATS_DELETE, logDetail);
		FreeQueryDAOFactory.getDataFormatDAO().delete(dataFormat);
	}

	/**
	 * 替换不换行空格
	 * 
	 * @param str
	 * @return
	 */
	public String replaceSpace(String str) {
		byte[] bytes = { -62, -96 };
		String UTFSpace = null;
		try {
			UTFSpace = new String(bytes, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Logger.getLogger(getClass()).error(e.getMessage(), e);
		}
		str = str.replaceAll(UTFSpace, "&nbsp;");
		return str;
	}

	/**
	 * 修改数据格式
	 * 
	 * @param dataFormat
	 */
	public DataFormat updateDataFormat(DataFormat dataFormat) {
		catalogTreeModule.assertAccessible("DATAFORMATS", PurviewType.WRITE);
		if (dataFormat.getName() == null || dataFormat.getName().equals(""))
		// 判断传入的名称是否为空
		{
			throw new QuararixException(FreeQueryErrorCode.DATAFORMAT_NAME_IS_NULL);
		}
		DataFormat dbDF = FreeQueryDAOFactory.getDataFormatDAO().load(dataFormat.getName());
		if (dbDF != null)
		// 判断数据库中是否有指定名称的数据格式
		{
			dbDF.setName(dataFormat.getName());
			dbDF.setType(dataFormat.getType());
			String prefix = fixMessycode(replaceSpace(dataFormat.getPrefix()));
			dbDF.setPrefix(prefix);
			String suffix = fixMessycode(replaceSpace(dataFormat.getSuffix()));
			dbDF.setSuffix(suffix);
			dbDF.setViewType(dataFormat.getViewType());
			dbDF.setScale(dataFormat.getScale());
			dbDF.setDecimal(dataFormat.getDecimal());
			dbDF.setDate(dataFormat.getDate());
			dbDF.setTime(dataFormat.getTime());
			FreeQueryDAOFactory.getDataFormatDAO().update(dbDF);
			String logDetail = "{" + StringUtil.getLanguageValue("Dataformattype") + ":" + dbDF.getType() + ";"
					+ StringUtil.getLanguageValue("Name") + ":" + dbDF.getName() + "}";
			OperationLog.getInstance().addOperationLog(OperationType.ADVANCED_SECURITY_DATAFORMATS_UPDATE, logDetail);
			return dbDF;
		} else
		// 不存在，抛异常
		{
			throw new QuararixException(FreeQueryErrorCode.DATAFORMAT_NOT_EXIST_NAME);
		}
	}

	private String fixMessycode(String str) {
		List<Integer> position = new ArrayList<Integer>();
		byte[] strBytes = str.getBytes();
		for (int i = 0; i < strBytes.length - 1; i++) {
			if (strBytes[i] == -62 && strBytes[i + 1] == -96)
				position.add(i);
		}
		byte[] newStrBytes = new byte[strBytes.length - position.size()];
		for (int i = 0, j = 0; i < strBytes.length; i++) {
			if (position.contains(i)) {
				newStrBytes[j] = (byte) ' ';
				i++;
			} else
				newStrBytes[j] = strBytes[i];
			j++;
		}
		return new String(newStrBytes);
	}

	/**
	 * 新建数据格式
	 * 
	 * @param dataFormat
	 */
	public DataFormat createDataFormat(DataFormat dataFormat) {
		catalogTreeModule.assertAccessible("DATAFORMATS", PurviewType.WRITE);
		if (dataFormat.getName() == null || dataFormat.getName().equals(""))
		// 判断传入的名称是否为空
		{
			throw new QuararixException(FreeQueryErrorCode.DATAFORMAT_NAME_IS_NULL);
		}
		DataFormat dbDF = FreeQueryDAOFactory.getDataFormatDAO().load(dataFormat.getName());
		if (dbDF != null)
		// 判断数据库中是否有指定名称的数据格式
		{
			throw new QuararixException(FreeQueryErrorCode.META_DATAFORMAT_EXIST);
		} else
		// 不存在，新建该数据格式
		{
			FreeQueryDAOFactory.getDataFormatDAO().save(dataFormat);
			String logDetail = "{" + StringUtil.getLanguageValue("Dataformattype") + ":" + dataFormat.getType() + ";"
					+ StringUtil.getLanguageValue("Name") + ":" + dataFormat.getName() + "}";
			OperationLog.getInstance().addOperationLog(OperationType.ADVANCED_SECURITY_DATAFORMATS_CREATE, logDetail);
			return dataFormat;// 返回新建的数据格式
		}
	}
	
	/**
	 * 新建数据格式
	 * 
	 * @param dataFormat
	 */
	public DataFormat createDataFormatForCalc(DataFormat dataFormat) {
		if (dataFormat.getName() == null || dataFormat.getName().equals(""))  {
			throw new QuararixException(FreeQueryErrorCode.DATAFORMAT_NAME_IS_NULL);
		}
		DataFormat dbDF = FreeQueryDAOFactory.getDataFormatDAO().load(dataFormat.getName());
		if (dbDF != null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATAFORMAT_EXIST);
		} else
		// 不存在，新建该数据格式
		{
			FreeQueryDAOFactory.getDataFormatDAO().save(dataFormat);
			String logDetail = "{" + StringUtil.getLanguageValue("Dataformattype") + ":" + dataFormat.getType() + ";"
					+ StringUtil.getLanguageValue("Name") + ":" + dataFormat.getName() + "}";
			OperationLog.getInstance().addOperationLog(OperationType.ADVANCED_SECURITY_DATAFORMATS_CREATE, logDetail);
			return dataFormat;// 返回新建的数据格式
		}
	}

	/**
	 * 根据类型获取数据格式
	 * 
	 * @param type
	 * @return
	 */
	public List<DataFormat> getDataFormatByType(ValueType type) {
		return FreeQueryDAOFactory.getDataFormatDAO().getByType(type);
	}

	/**
	 * 根据名称获取数据格式
	 * 
	 * @param name
	 * @return
	 */
	public DataFormat getDataFormatByName(String name) {
		return FreeQueryDAOFactory.getDataFormatDAO().getByName(name);
	}

	/**
	 * 检查数据格式是否存在
	 * 
	 * @param name
	 */
	public void existDataFormat(String name) {
		DataFormat dataFormat = FreeQueryDAOFactory.getDataFormatDAO().load(name);
		if (dataFormat != null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATAFORMAT_EXIST);
		}
	}

	public BusinessTheme getBusinessTheme(String id) {
		return (BusinessTheme) FreeQueryDAOFactory.getBusinessThemeDAO().load(id);
	}

	public BusinessObject getBusinessObject(String id) {
		return FreeQueryDAOFactory.getBusinessObjectDAO().load(id);
	}

	public BusinessAttribute getBusinessAttribute(String id) {
		return FreeQueryDAOFactory.getBusinessAttributeDAO().load(id);
	}

	public List<BusinessAttribute> getBusinessAttributeByThemeId(String themeId) {
		return FreeQueryDAOFactory.getBusinessAttributeDAO().findObjectsByThemeID(themeId);
	}

	public UserProperty getUserProperty(String id) {
		return FreeQueryDAOFactory.getUserPropertyDAO().load(id);
	}

	public JumpRule getJumpRule(String id) {
		return FreeQueryDAOFactory.getJumpRuleDAO().load(id);
	}

	public URLLink getURLLink(String id) {
		return FreeQueryDAOFactory.getUrlLinkDAO().load(id);
	}

	
	public String createJavaDataSource(String parentId, String name, String alias, String desc) {
		String id = "JAVADS." + name;
		//检查是否已存在同ID的Java数据源
		ICatalogElement elem = catalogTreeModule.getCatalogElementByIdIgnorePurview(id);
		if(elem != null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_EXIST);
		}
		id = catalogTreeModule.createCatalogElement(parentId, "JAVADS." + name, name, alias, desc, 0,
				CatalogElementType.JAVA_DATASOURCE.name()).getId();
		OperationLog.getInstance().addOperationLog(CatalogElementType.JAVA_DATASOURCE, id, alias, desc, OperationType.JAVA_DATASOURCES_DATASOURCE_CREATE);
		return id;
	}
	
	public List<JavaQueryDefine> getJavaQueryDefines(String dsId) {
		List<? extends ICatalogElement> child = catalogTreeModule.getChildElements(dsId);
		List<JavaQueryDefine> defines = new ArrayList<JavaQueryDefine>();
		for(ICatalogElement c : child) {
			defines.add(FreeQueryDAOFactory.getJavaQueryDefineDAO().load(c.getId()));
		}
		return defines;
	}
	
	public String createJavaQueryDefine(String dsId, String name, String alias, String desc, String className,
			Map<String, String> configs) {
		ICatalogElement catalogElement = catalogTreeModule.getCatalogElementById(dsId);

		JavaQueryDefine javaQueryDefine = new JavaQueryDefine();
		javaQueryDefine.setId("JAVAQUERYDEFINE." + catalogElement.getName() + "." + name);
		javaQueryDefine.setName(name);
		javaQueryDefine.setAlias(alias);
		javaQueryDefine.setDesc(desc);
		javaQueryDefine.setClassName(className);

		try {
			IJavaQueryData javaQueryData = JavaQueryDataFactory.newJavaQueryData(className);
			for (Map.Entry<String, String> entry : configs.entrySet()) {
				javaQueryData.setConfigValue(entry.getKey(), entry.getValue());
			}
			String config = javaQueryData.saveConfigs();
            if(JSONUtil.isJsonString(config)) {
                JSONObject configObj = JSONObject.fromString(config);
                configObj.put("dsId", dsId);
                configObj.put("id", javaQueryDefine.getId());
                javaQueryDefine.setConfigs(configObj.toString());
            } else {
                javaQueryDefine.setConfigs(config);
            }
			FreeQueryDAOFactory.getJavaQueryDefineDAO().save(javaQueryDefine);
			catalogTreeModule.createResourceNode(dsId, javaQueryDefine, CatalogElementType.JAVA_QUERY_DEFINE.name());

			if(javaQueryData instanceof IJavaQueryData.IDataSourceAware)
			{
				((IJavaQueryData.IDataSourceAware) javaQueryData).setDataSourceId(dsId);
			}
			
			javaQueryData.init();

			String pid = javaQueryDefine.getId();
			int index = pid.indexOf('.');
			int index2 = pid.indexOf('.', index + 1);
			String dsName = pid.substring(index + 1, index2);
			//先删除所有的字段和目录
			List<? extends ICatalogElement> children = catalogTreeModule.getChildElements(pid);
			for(ICatalogElement child : children) {
				catalogTreeModule.deleteCatalogElement(child.getId());
			}
			List<JavaQueryDefineField> defineFields = new ArrayList<JavaQueryDefineField>();
			if (javaQueryData instanceof IJavaQueryData.ICatalogFieldSupport) {
				createJavaQueryCatalogAndFields(javaQueryData, null, dsName, defineFields, javaQueryDefine);
			} else {
				List<JavaQueryOutputField> fields = javaQueryData.getOutputFields();
				createJavaQueryFields(fields, pid, dsName, defineFields, javaQueryDefine);
			}
			javaQueryDefine.setFields(defineFields);
			
			FreeQueryDAOFactory.getJavaQueryDefineDAO().update(javaQueryDefine);
			javaQueryData.close();
			OperationLog.getInstance().addOperationLog(CatalogElementType.JAVA_QUERY_DEFINE, javaQueryDefine.getId(), alias, desc,
					OperationType.JAVA_QUERYOBJECT_CREATE);
			OperationLog.getInstance().addOperationLog(OperationType.JAVA_QUERYOBJECT_CREATE, "");
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
		} 
		return javaQueryDefine.getId();
	}

}
