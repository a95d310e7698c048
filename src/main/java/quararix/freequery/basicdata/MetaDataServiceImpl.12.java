package quararix.freequery.basicdata;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.client.parameter.ParamService;
import quararix.freequery.metadata.IJavaQueryData;
import quararix.freequery.metadata.JavaQueryCatalogElement;
import quararix.freequery.metadata.JavaQueryConfig;
import quararix.freequery.metadata.JavaQueryDataFactory;
import quararix.freequery.metadata.JavaQueryOutputField;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.BusinessTheme;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.Filter;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.freequery.repository.JavaQueryDefineField;
import quararix.freequery.repository.Parameter;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.ComponentType;
import quararix.freequery.util.OperationType;
import quararix.freequery.util.ParamExprType;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.repository.IResource;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.JSONUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.ValueType;

public class MetaDataServiceImpl {
	private static final Logger log = Logger
			.getLogger(MetaDataServiceImpl.class);

	private ICatalogTreeModule catalogTreeModule;
	
	/**
	 * JavaQueryData目录，字段处理
	 * 
	 * @param javaQueryData
	 * @param parentId
	 * @param dsName
	 * @param defineFields
	 * @param queryDefine
	 */
	public void createJavaQueryCatalogAndFields(IJavaQueryData javaQueryData,
			final String parentId, String dsName,
			List<JavaQueryDefineField> defineFields,
			JavaQueryDefine queryDefine) {
		// The cast assumes the instance implements ICatalogFieldSupport; a plain IJavaQueryData
		// gives a ClassCastException here, so only call this when that interface is present.
		List<JavaQueryCatalogElement> elems = ((IJavaQueryData.ICatalogFieldSupport) javaQueryData)
				.getCatalogElements(parentId);

		if (elems != null && elems.size() > 0) {
			// Catalog nodes start at size + 10000 and count down, so with 3 child catalogs they
			// get 10003, 10002, 10001 and sit apart from the field orders, which count down from
			// the field count.
			int order = elems.size() + 10000;
			for (final JavaQueryCatalogElement elem : elems) {
				// A null or empty parentId means the top level, so nodes hang directly under the
				// query define; deeper calls pass the catalog id instead.
				String pid = StringUtil.isNullOrEmpty(parentId) ? queryDefine
						.getId() : parentId;
				// The catalog element is wrapped as an IResource only so the catalog tree can
				// create a node for it; its id is reused as the parent id in the recursive call
				// below.
				IResource res = new IResource() {
					public String getName() {
						return elem.getName();
					}

					@Override
					public String getId() {
						return elem.getId();
					}

					@Override
					public String getDesc() {
						return elem.getDesc();
					}

					@Override
					public String getAlias() {
						return elem.getAlias();
					}
				};
				// 创建目录对象
				catalogTreeModule.createResourceNode(pid, res,
						CatalogElementType.JAVA_QUERY_DEFINE_FIELDS.name(),
						order--);
				// 创建目录下的字段
				createJavaQueryCatalogAndFields(javaQueryData, res.getId(),
						dsName, defineFields, queryDefine);
			}
		}

		List<JavaQueryOutputField> fields = ((IJavaQueryData.ICatalogFieldSupport) javaQueryData)
				.getOutputFields(parentId);

		if (fields != null) {
			String pid = StringUtil.isNullOrEmpty(parentId) ? queryDefine
					.getId() : parentId;
			createJavaQueryFields(fields, pid, dsName, defineFields, queryDefine);
		}
	}
	
	/**
	 * 创建JavaQueryData字段
	 * @param fields
	 * @param pid
	 * @param dsName
	 * @param defineFields
	 * @param queryDefine
	 */
	public void createJavaQueryFields(List<JavaQueryOutputField> fields, // 返回字段列表
			String pid, // 目录ID
			String dsName, // 数据源名称
			List<JavaQueryDefineField> defineFields, // (输出参数)字段列表
			JavaQueryDefine queryDefine // 数据对象
	) {
		if (fields == null) {
			return;
		}

		// Names already in defineFields count as taken, so a second field with the same name
		// anywhere in the tree raises META_FIELD_EXIST; fields saved before the duplicate are not
		// rolled back here.
		Set<String> nameSet = new HashSet<String>();
		for (JavaQueryDefineField df : defineFields) {
			nameSet.add(df.getName());
		}

		// Orders count down from the list size, e.g. 3 fields get 3, 2, 1, in list order.
		int order = fields.size();
		for (JavaQueryOutputField field : fields) {
			JavaQueryDefineField f = new JavaQueryDefineField();
			String fname = field.getName();
			if (nameSet.contains(fname)) {
				throw new QuararixException(
						FreeQueryErrorCode.META_FIELD_EXIST).setDetail(fname);
			}
			nameSet.add(fname);
			// The id is built from names, e.g. dsName "ds1", query "q", field "a" gives
			// "JAVAFIELD.ds1.q.a", so renaming any part changes the id.
			f.setId("JAVAFIELD." + dsName + "." + queryDefine.getName() + "."
					+ fname);
			f.setName(fname);
			f.setAlias(field.getAlias());
			// Desc deliberately takes the alias as well; the output field's own description is not
			// used.
			f.setDesc(field.getAlias());
			f.setQueryDefine(queryDefine);
			f.setDataFormat(field.getDataFormat());
			f.setDataType(field.getDataType());
			FreeQueryDAOFactory.getJavaQueryDefineFieldDAO().save(f);
			catalogTreeModule.createResourceNode(pid, f,
					CatalogElementType.JAVA_QUERY_DEFINE_FIELD.name(), order--);
			// 保存结果
			defineFields.add(f);
		}
	}
	
	/**
	 * 获得JavaQueryData数据对象信息
	 * 
	 * @param id
	 * @return
	 */
	public JavaQueryDefine getJavaQueryDefine(String id) {
		catalogTreeModule.assertAccessible(id, PurviewType.READ);
		JavaQueryDefine define = (JavaQueryDefine) FreeQueryDAOFactory
				.getJavaQueryDefineDAO().load(id);

		if (define != null && !StringUtil.isNullOrEmpty(define.getClassName())) {
			IJavaQueryData javaQueryData = null;
			try {
				javaQueryData = JavaQueryDataFactory.newJavaQueryData(define
						.getClassName());
				javaQueryData.loadConfigs(define.getConfigs());
				define.setJavaQueryConfigs(javaQueryData.getConfigs());
			} catch (Exception e) {
				throw new QuararixException(
						FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
			} finally {
				if (javaQueryData != null) {
					javaQueryData.close();
				}
				// 返回数据对象，加载配置时的异常不向外抛出
				return define;
			}
		}

		return define;
	}
	
	/**
	 * 获得JavaQueryData属性列表
	 * @param className
	 * @return
	 */
	public List<JavaQueryConfig> getJavaQueryDataConfigs(String className) {
		if (StringUtil.isNullOrEmpty(className)) {
			throw new QuararixException(
					FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_IS_NULL);
		}
		IJavaQueryData javaQueryData = null;
		try {
			javaQueryData = JavaQueryDataFactory.newJavaQueryData(className);
			return javaQueryData.getConfigs();
		} catch (Exception e) {
			throw new QuararixException(
					FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
		} finally {
			if (javaQueryData != null) {
				javaQueryData.close();
			}
		}
	}
	
	public void updateJavaQueryDefine(String id, String alias, String desc,
			String className, Map<String, String> configs) {
		if (StringUtil.isNullOrEmpty(className)) {
			throw new QuararixException(
					FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_IS_NULL)
					.setDetail(id);
		}

		// The catalog alias and desc are updated before the class is loaded, so they stay changed
		// even if the rest of the update throws.
		catalogTreeModule.updateCatalogElement(id, alias, desc);
		try {
			IJavaQueryData javaQueryData = JavaQueryDataFactory
					.newJavaQueryData(className);
			try {
				JavaQueryDefine define = (JavaQueryDefine) FreeQueryDAOFactory
						.getJavaQueryDefineDAO().load(id);

				// Config values must be set before saveConfigs and init, since both read them.
				for (Map.Entry<String, String> entry : configs.entrySet()) {
					javaQueryData.setConfigValue(entry.getKey(),
							entry.getValue());
				}

				String config = javaQueryData.saveConfigs();

				define.setAlias(alias);
				define.setDesc(desc);
				define.setClassName(className);

				// JSON configs get the parent catalog id as dsId and the define id added, so
				// loading them later can find the data source; non-JSON configs are stored as
				// returned.
				if (JSONUtil.isJsonString(config)) {
					JSONObject configObj = JSONObject.fromString(config);
					ICatalogElement catalogElement = catalogTreeModule
							.getParentCatalogElement(id);
					configObj.put("dsId", catalogElement.getId());
					configObj.put("id", define.getId());
					define.setConfigs(configObj.toString());
				} else {
					define.setConfigs(config);
				}

				FreeQueryDAOFactory.getJavaQueryDefineDAO().update(define);

				// The data source id must be set before init for query data that needs a data
				// source.
				if (javaQueryData instanceof IJavaQueryData.IDataSourceAware) {
					ICatalogElement catalogElement = catalogTreeModule
							.getParentCatalogElement(id);
					((IJavaQueryData.IDataSourceAware) javaQueryData)
							.setDataSourceId(catalogElement.getId());
				}
				javaQueryData.init();

				// All existing child nodes are deleted and fields rebuilt from scratch, so field
				// ordering and ids come only from the current output fields.
				List<? extends ICatalogElement> children = catalogTreeModule
						.getChildElements(id);
				for (ICatalogElement child : children) {
					catalogTreeModule.deleteCatalogElement(child.getId());
				}

				// The id is assumed to look like "PREFIX.dsName.rest", e.g. "JQ.ds1.q" gives
				// "ds1"; an id with fewer than two dots makes substring throw, which the outer
				// catch wraps as a class error.
				int index = id.indexOf('.');
				int index2 = id.indexOf('.', index + 1);
				String dsName = id.substring(index + 1, index2);
				List<JavaQueryDefineField> defineFields = new ArrayList<JavaQueryDefineField>();

				if (javaQueryData instanceof IJavaQueryData.ICatalogFieldSupport) {
					createJavaQueryCatalogAndFields(javaQueryData, null,
							dsName, defineFields, define);
				} else {
					List<JavaQueryOutputField> fields = javaQueryData
							.getOutputFields();
					createJavaQueryFields(fields, id, dsName, defineFields,
							define);
				}

				define.setFields(defineFields);
				// The define is updated a second time so the rebuilt field list is persisted with
				// it.
				FreeQueryDAOFactory.getJavaQueryDefineDAO().update(define);
				OperationLog.getInstance().addOperationLog(
						CatalogElementType.JAVA_QUERY_DEFINE, id, alias, desc,
						OperationType.JAVA_QUERYOBJECT_UPDATE);
			} finally {
				javaQueryData.close();
			}
		} catch (Exception e) {
			throw new QuararixException(
					FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
		}
	}
	
	/**
	 * 获得JavaQueryData的参数和字段
	 * @param className
	 * @param configs
	 * @param dsId
	 * @return
	 */
	public List getJavaQueryDataParamsAndFields(String className,
			Map<String, String> configs, String dsId) {
		List result = new ArrayList();
		IJavaQueryData javaQueryData = null;
		// needClose is cleared when the instance is kept in the session for later catalog
		// browsing; it must then be released through closeJavaQueryData.
		boolean needClose = true; 
		try {
			javaQueryData = JavaQueryDataFactory.newJavaQueryData(className);
			for (Map.Entry<String, String> entry : configs.entrySet()) {
				javaQueryData.setConfigValue(entry.getKey(), entry.getValue());
			}
			if (javaQueryData instanceof IJavaQueryData.IDataSourceAware) {
				((IJavaQueryData.IDataSourceAware) javaQueryData)
						.setDataSourceId(dsId);
			}
			javaQueryData.init();
			// Result order is fixed: parameters first, then either clientId, root catalogs and
			// root fields, or just the output fields; callers index into this list by position.
			result.add(javaQueryData.getParameters());
			if (javaQueryData instanceof IJavaQueryData.ICatalogFieldSupport) {
				needClose = false;
				String clientId = UUIDGenerator.generate();
				// A fresh UUID keys the live instance in the session; it is released only by
				// closeJavaQueryData.
				FreeQueryModule.getInstance().getStateModule().setSessionAttribute(clientId, javaQueryData); 
				result.add(clientId);
				result.add(((IJavaQueryData.ICatalogFieldSupport) javaQueryData).getCatalogElements(null));
				result.add(((IJavaQueryData.ICatalogFieldSupport) javaQueryData).getOutputFields(null));
			}else{
				result.add(javaQueryData.getOutputFields());
			}
		} catch (Exception e) {
			throw new QuararixException(
					FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
		} finally {
			if (javaQueryData != null && needClose) {
				javaQueryData.close();
			}
		}
		return result;
	}
	
	/**
	 * 根据目录ID获得子目录和字段
	 * @param clientId
	 * @param parentId
	 * @return
	 */
	public List getJavaQueryDataCatalogsAndFields(String clientId,String parentId){
		Object obj = FreeQueryModule.getInstance().getStateModule().getSessionAttribute(clientId);
		List result = new ArrayList();
		// An unknown or expired clientId yields an empty list rather than an error.
		if(obj != null && obj instanceof IJavaQueryData && obj instanceof IJavaQueryData.ICatalogFieldSupport){
			IJavaQueryData javaQueryData = (IJavaQueryData)obj;
			result.add(((IJavaQueryData.ICatalogFieldSupport) javaQueryData).getCatalogElements(parentId));
			result.add(((IJavaQueryData.ICatalogFieldSupport) javaQueryData).getOutputFields(parentId));
		}
		
		return result;
	}
	
	/**
	 * 如果javaQueryData实例被保留，则释放该实例
	 * @param clientId
	 */
	public void closeJavaQueryData(String clientId){
		if(StringUtil.isNullOrEmpty(clientId)){
			return;
		}
		
		Object obj = FreeQueryModule.getInstance().getStateModule().getSessionAttribute(clientId);
		if(obj != null && obj instanceof IJavaQueryData) {
			((IJavaQueryData) obj).close();
		}
		
		// The session entry is removed even when it held no IJavaQueryData.
		FreeQueryModule.getInstance().getStateModule().removeSessionAttribute(clientId);
	}
	
	public Filter createFilter(String parentId, String dsId, String themeId,
			Filter filter) {
		ICatalogElement dsCatalog = catalogTreeModule
				.getCatalogElementById(dsId);
		if (dsCatalog == null) {
			throw new QuararixException(
					FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND)
					.setDetail(dsId);
		}
		ICatalogElement parentCatalog = catalogTreeModule
				.getCatalogElementById(parentId);
		if (parentCatalog == null) {
			throw new QuararixException(
					FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND)
					.setDetail(parentId);
		}
		catalogTreeModule.assertAccessible(parentId, PurviewType.WRITE);
		if (StringUtil.isNullOrEmpty(filter.getAlias())) {
			filter.setAlias(filter.getName());
		}
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if (ds == null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		filter.setDataSourceId(dsId);
		// Without a theme the literal text "null" becomes part of the filter id, e.g.
		// "FILTER.ds1.null.f1".
		String themeName = "null";
		boolean fromTheme = !StringUtil.isNullOrEmpty(themeId);
		// Ids not starting with "THEME." are taken as client ids of a theme held only in the
		// session.
		boolean isClientThemeId = fromTheme && !themeId.startsWith("THEME.");
		BusinessTheme biztheme = null;
		if (fromTheme) {
			// 先获取临时保存的主题信息
			if (isClientThemeId) {
				biztheme = (BusinessTheme) (FreeQueryModule.getInstance()
						.getStateModule().getSessionAttribute(themeId));
				if (biztheme == null) {
					throw new QuararixException(
							FreeQueryErrorCode.META_BIZ_THEME_NOT_EXIST)
							.setDetail("ClientId:" + themeId);
				}
				themeName = biztheme.getName();
				// The session theme's id is overwritten in place so it matches the id it will get
				// once stored.
				biztheme.setId("THEME." + ds.getName() + "."
						+ themeName);
			} else {
				biztheme = (BusinessTheme) FreeQueryDAOFactory
						.getBusinessThemeDAO().load(themeId);
				if (biztheme == null) {
					throw new QuararixException(FreeQueryErrorCode.META_BIZ_THEME_NOT_EXIST);
				}
				ICatalogElement btCatalog = catalogTreeModule
						.getCatalogElementById(themeId);
				if (btCatalog == null) {
					throw new QuararixException(
							FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND)
							.setDetail(themeId);
				}
				themeName = btCatalog.getName();
			}
			filter.setThemeId(themeId);
		}
		filter.setId("FILTER." + dsCatalog.getName() + "."
				+ themeName + "." + filter.getName());
		// The id is built from names, so a same-named filter in the same data source and theme is
		// rejected as a duplicate.
		Filter dbFilter = this.getFilterById(filter.getId());
		if (dbFilter != null) {
			throw new QuararixException(
					FreeQueryErrorCode.SYSRES_DUPLICATE_NAME).setDetail(filter
					.getName());
		}
		FreeQueryDAOFactory.getFilterDAO().save(filter);
		catalogTreeModule.createResourceNode(parentId, filter,
				CatalogElementType.FILTER.name());
		return filter;
	}
	
	
	/**
	 * 根据ID获取筛选器
	 * 
	 * @param filterId
	 * @return
	 */
	public Filter getFilterById(String filterId) {
		return (Filter) FreeQueryDAOFactory.getFilterDAO().load(filterId);
	}
	
	public synchronized void updateFilter(Filter filter) {
		Filter dbFilter = (Filter) FreeQueryDAOFactory.getFilterDAO().load(
				filter.getId());
		if (dbFilter == null) {
			throw new QuararixException(FreeQueryErrorCode.META_FILTER_NOT_EXIST);
		}
		catalogTreeModule.assertAccessible(filter.getId(), PurviewType.WRITE);
		// A transaction is begun and the loaded dbFilter is changed, but no save or commit follows
		// here; persistence depends on how the DAO ends that transaction.
		FreeQueryDAOFactory.getFilterDAO().beginTransaction();
		if (StringUtil.isNullOrEmpty(filter.getAlias())) {
			filter.setAlias(dbFilter.getName());
		}
		dbFilter.setAlias(filter.getAlias());
		dbFilter.setDesc(filter.getDesc());
		dbFilter.setExpression(filter.getExpression());
		dbFilter.setApplyType(filter.getApplyType());
		dbFilter.setExtended(filter.getExtended());
		catalogTreeModule.updateCatalogElement(filter.getId(),
				dbFilter.getAlias(), dbFilter.getDesc());
	}
	
	@SuppressWarnings("unchecked")
	public String getFieldAttribute(String fieldId) {
		Connection conn = null;
		
		BasicField field = getField(fieldId);
		
		try{
			BasicTable table = field.getTable();
			DataSource ds = table.getDataSource();
			
			// The system repository and non-Oracle sources use the pool; Oracle sources use
			// getOracleConnection.
			if (ds.getId().equals("DS.SYSTEM知识库") || !(ds.getDriverType() == DBType.ORACLE || ds
					.getDriverType() == DBType.ORACLE_OCI)) {
				conn = ConnectionPool.getInstance().getConnection(ds);
			} else {
				conn = this.getOracleConnection(ds);
			}
			
			String tableName = table.getName();
			if (ds.getDriverType() == DBType.EXCEL) {
				// Excel table names are stored with one wrapping character on each side, e.g.
				// "[Sheet1]" becomes "Sheet1", which the metadata lookup needs.
				tableName = tableName.substring(1, tableName.length() - 1);
			}

			ResultSet rs = conn.getMetaData().getColumns(conn.getCatalog(),
					table.getSchema(), tableName, field.getName());
			
			JSONObject jObj = new JSONObject();
			jObj.put("id", fieldId);
			jObj.put("name", field.getName());
			// Only the first matching column is read; with no match the JSON holds just id and
			// name.
			if (rs.next()) {
				jObj.put("dateType", DbUtil.getSqlTypeName(rs.getInt("DATA_TYPE")));
				jObj.put("columnSize", rs.getInt("COLUMN_SIZE"));
				jObj.put("decimalDigits", rs.getInt("DECIMAL_DIGITS"));
			}
			rs.close();
			
			return jObj.toString();
		}catch(QuararixException e) {
			throw e;
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR,
					e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					log.error("Close connection fail.", e);
				}
			}
		}
	}
	
	public ReIndexingCache reIndexingCache;
	public void cacheBasicFields(){
		// A new cache replaces any old one; clearing sets it to null, so users must handle a
		// missing cache.
		reIndexingCache = new ReIndexingCache();
	}
	/**
	 * 清出基础字段缓存信息
	 */
	public void clearBasicFieldsCache(){
		reIndexingCache = null;
	}
	
	/**
	 * 创建一个新的缺省Parameter参数，并与相应目录绑定。
	 * 
	 * @param dsId
	 * @param parentNodeID
	 * @param paramName
	 * @param paramAlias
	 * @param type
	 * @param paramExprType
	 * @param standBySql
	 * @param nowrite
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public Parameter createFieldDefaultParameter(String dsId,
			String parentNodeID, String paramName, String paramAlias,
			ValueType type, ParamExprType paramExprType, String standBySql,
			boolean nowrite) {
		Parameter parameter = this.createFieldDefaultParameterInner(dsId,parentNodeID,paramName,paramAlias,type,paramExprType,standBySql,null,nowrite);
		return parameter;
	}
	
	/**
	 * @param dsId
	 * @param parentNodeID
	 * @param paramName
	 * @param paramAlias
	 * @param type
	 * @param paramExprType
	 * @param standBySql
	 * @param existsParam
	 *            ，已存在的参数，不为空时直接使用该参数
	 * @param nowrite
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Parameter createFieldDefaultParameterInner(String dsId,
			String parentNodeID, String paramName, String paramAlias,
			ValueType type, ParamExprType paramExprType, String standBySql,
			Parameter existsParam,boolean nowrite) {
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(
				dsId);
		if (dataSource == null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		ICatalogElement parentCatalog = catalogTreeModule
				.getCatalogElementById(parentNodeID);
		// parentCatalog is not null-checked, so an unknown parentNodeID throws a
		// NullPointerException here.
		catalogTreeModule.assertAccessible(parentCatalog.getId(),
				PurviewType.WRITE);
		Parameter param;
		if (existsParam == null) {
			param = new Parameter();
			param.setName(paramName);
			param.setAlias(paramAlias);
			param.setDesc("");
			param.setType(type);

			if (paramExprType == null) {
				param.setStandByType(ParamExprType.SQL);
			} else {
				param.setStandByType(paramExprType);
			}
			param.setStandByValue(standBySql);
			param.setDefaultType(ParamExprType.SQL);
			param.setDisplay(true);
			param.setManual(nowrite);
			param.setComponentType(ComponentType.LISTDIALOG);
			// Numeric and date types need typed input, so they switch from the list dialog to a
			// text box or date picker and always allow manual entry, overriding nowrite.
			if((type == ValueType.DOUBLE) || (type == ValueType.INTEGER)  || (type == ValueType.LONG)){ 
				param.setComponentType(ComponentType.TEXTINPUT);
				param.setManual(true);
			}
			else if (type == ValueType.DATE || type == ValueType.TIME || type == ValueType.DATETIME) {
				param.setComponentType(ComponentType.DATETIMEPICK);
				param.setManual(true);
			}
			String standbyAlias = "";
			String standbyValue = "";
			JSONObject componentDefine = new JSONObject();
			if (ParamExprType.SQL == paramExprType || ParamExprType.OBJECT == paramExprType) {
				standbyAlias = paramName;
				standbyValue = paramName;
				// Failures reading the standby SQL's columns are ignored, leaving the parameter
				// name as standby alias and value.
				try {
					List<String[]> columns = ParamService.getInstance()
							.getOutputColumns(standBySql);
					if (columns.size() > 0) {
						standbyAlias = columns.get(0)[0];
						standbyValue = columns.get(0)[0];
					}
				} catch (Exception e) {
				}
			}
			componentDefine.put("dateType", type);
			componentDefine.put("standby_alias", standbyAlias);
			componentDefine.put("standby_value", standbyValue);
			componentDefine.put("default_alias", "");
			componentDefine.put("default_value", "");
			componentDefine.put("titleWidth", "");
			componentDefine.put("width", "");
			componentDefine.put("noNull", false);
			componentDefine.put("noTitle", false);
			componentDefine.put("combinPara", true);
			componentDefine.put("mdxUseQuotationMark", true);
			param.setComponentDefine(componentDefine.toString());
			param.setRootType(ParamExprType.SQL);
			// Multi-select is on only when the component stayed a list dialog.
			param.setMultSelect(ComponentType.LISTDIALOG == param
					.getComponentType());
			param.setCacheable("system");
			param.setExtension("");
			// Each catalog node can have only one default parameter, since its id is derived from
			// the node id.
			param.setId(parentNodeID + ".defaultparameter");
			if (FreeQueryDAOFactory.getParameterDAO().load(param.getId()) != null) {
				throw new QuararixException(
						FreeQueryErrorCode.SYSRES_DUPLICATE_NAME).setDetail(param
						.getId());
			}
		} else {
			// An existing parameter skips the duplicate check and is saved again with the data
			// source set.
			param = existsParam;
		}
		param.setDataSource(dataSource);
		FreeQueryDAOFactory.getParameterDAO().save(param);
		catalogTreeModule.createResourceNode(parentCatalog.getId(), param,
				CatalogElementType.PARAM.name());
		return param;
	}
}
