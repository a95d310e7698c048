package quararix.freequery.basicdata;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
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
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.catalogtree.FreeQueryCatalogTreeHelper;
import quararix.freequery.client.datasource.DataSourceService;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicFieldDAO;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicProcedureField;
import quararix.freequery.repository.BasicProcedureResultSet;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.TempTable;
import quararix.freequery.util.DBSQLUtil;
import quararix.freequery.util.NameValidate;
import quararix.log.PreparedStatementWarp;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.repository.HibernateUtil;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class MetaDataServiceImpl {
	private static final Logger log = Logger.getLogger(MetaDataServiceImpl.class);

	private ICatalogTreeModule catalogTreeModule;
	// 当开启重建索引缓存，以下属性记录重建索引服务要使用的缓存
	public ReIndexingCache reIndexingCache;

	private void addAllFields(Connection conn, ICatalogElement tableFolder, DataSource ds, BasicTable table) {
		String tableName = table.getName();

		try {
			// For Excel the stored table name has one wrapping character at each end, and it is
			// stripped before the name is used in lookups; "[Sheet1]" becomes "Sheet1".
			if (ds.getDriverType() == DBType.EXCEL)
				tableName = tableName.substring(1, tableName.length() - 1);
			String getColumnsTable = tableName;
			// The getColumns pattern name is escaped per driver: Oracle doubles "/" and SQL Server
			// doubles "\". The unescaped name is kept for the SELECT fallback.
			if (ds.getDriverType() == DBType.ORACLE || ds.getDriverType() == DBType.ORACLE_OCI) {
				getColumnsTable = getColumnsTable.replace("/", "//");
			}
			if (ds.getDriverType() == DBType.MSSQL) {
				getColumnsTable = getColumnsTable.replace("\\", "\\\\");
			}
			List<BasicField> fields = new ArrayList<BasicField>();

			// 从元数据获取字段
			if(ds.getDriverType() != DBType.PRESTO){//PRESTO仅用SELECT方式获取字段
				fields = getFieldsBySelectColumns(conn, ds, getColumnsTable, table);
			}

			// 从空语句获取字段
			int index = fields.size();
			// If the metadata query found no columns, fall back to reading column metadata from an
			// empty SELECT. Script data sources are left out of this fallback, so they can end
			// with no fields.
			if (index == 0) {
				if(!DataSourceService.getInstance().isScriptDataSource(ds.getId())) {
					fields = getFieldsBySelectEmpty(conn, ds, tableName, table);
				}
			}

			// The order counter must reflect whichever lookup produced the fields.
			index = fields.size();

			// 达梦数据库先flush当前会话
			if(ds.getDriverType() == DBType.DAMENG){
				HibernateUtil.flush();
			}

			BasicFieldDAO fieldDAO = FreeQueryDAOFactory.getBasicFieldDAO();
			for (BasicField field : fields) {
				BasicField dbFiled = (BasicField) fieldDAO.load(field.getId());
				if (dbFiled == null) {
					fieldDAO.save(field);

					int suffix = 0;
					String alias = field.getAlias();
					// Retries node creation until the alias is unique among siblings, appending 1,
					// 2, ... to the original alias, so "name" becomes "name1", then "name2". Any
					// other catalog error is rethrown.
					while (true) {
						try {
							// Each new field takes the next lower order value, counting down from
							// the field count, so the last field gets 0 and the first gets count
							// minus 1; with three fields the orders are 2, 1, 0.
							catalogTreeModule.createResourceNode(tableFolder.getId(), field, CatalogElementType.FIELD.name(), --index);
							// The field row was saved with the first alias; once a suffix has been
							// added it must be written again so the stored alias matches the tree
							// node.
							if (suffix > 0)
								fieldDAO.update(field);
							break;

						} catch (QuararixException ex) {
							if (ex.getErrorCode() == CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER)
								field.setAlias(alias + (++suffix));
							else
								throw ex;
						}
					}
				} else {
					// 同步字段的别名、描述、类型和格式
					dbFiled.setAlias(field.getAlias());
					dbFiled.setDesc(field.getDesc());
					dbFiled.setDataType(field.getDataType());
					dbFiled.setDataFormat(field.getDataFormat());

					int suffix = 0;
					String alias = field.getAlias();
					// Same duplicate handling for an existing field. The suffixed alias is set on
					// the scanned field, and the tree node is updated from that field.
					while (true) {
						try {
							fieldDAO.update(dbFiled);
							// 更新TREENODE上的字段信息
							catalogTreeModule.updateCatalogElement(field.getId(), field.getAlias(), field.getDesc());
							break;
						} catch (QuararixException ex) {
							if (ex.getErrorCode() == CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER) {
								field.setAlias(alias + (++suffix));
							} else
								throw ex;
						}
					}
				}
			}
			table.setFields(fields);
		} catch (QuararixException be) {
			throw be;
		} catch (Exception be) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR, be).setDetail((StringUtil
					.isNullOrEmpty(table.getSchema()) ? "" : (table.getSchema() + ".")) + tableName);
		}
	}

	/**
	 * Reads columns through DatabaseMetaData.getColumns. Each column name is used at most once, in
	 * the order returned. Field ids have the form FIELD.<datasource>.<schema>.<table>.<column>.
	 */
	private List<BasicField> getFieldsBySelectColumns(Connection conn, DataSource ds, String getColumnsTable, BasicTable table)
			throws SQLException, UnsupportedEncodingException {
		List<BasicField> fields = new ArrayList<BasicField>();
		ResultSet rs = null;
		try {
			rs = conn.getMetaData().getColumns(conn.getCatalog(), table.getSchema(), getColumnsTable, "%");
			ResultSetMetaData rsMeta = rs.getMetaData();
			// REMARKS is read only when the driver's result actually has that column, so drivers
			// without it do not fail.
			boolean hasRemarks = false;
			if (isCommentAsAias()) {
				for (int i = 1; i <= rsMeta.getColumnCount(); i++) {
					if (rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS"))
						hasRemarks = true;
				}
			}
			// The first occurrence of a column name wins; later rows with the same name are
			// skipped.
			Set<String> nameSet = new HashSet<>();// getColumns可能返回重复的字段名
			while (rs.next()) {
				String fieldName = rs.getString("COLUMN_NAME");
				if (!nameSet.add(fieldName)) {
					continue;
				}
				BasicField field = new BasicField();
				field.setTable(table);
				fields.add(field);
				field.setName(fieldName);
				field.setAlias(
						field.getName() == null ? null : field.getName().replaceAll("[^\\w\\u4e00-\\u9fa5\\_\\ ]", ""));
				field.setId("FIELD." + table.getDataSource().getName() + "." + table.getSchema() + "."
						+ table.getName() + "." + field.getName());
				int sqlType = rs.getInt("DATA_TYPE");
				ValueType dataType = DbUtil.getValueType(sqlType, rs);
				// BIGINT is mapped to DOUBLE, not to what DbUtil returns for it.
				if (sqlType == java.sql.Types.BIGINT) {
					dataType = ValueType.DOUBLE;
				}
				// For SQL Server, columns typed "date" or "time" that DbUtil maps to STRING are
				// corrected by their type name.
				if (ds.getDriverType() == DBType.MSSQL && dataType == ValueType.STRING) {
					String typeName = rs.getString("TYPE_NAME");
					if ("date".equals(typeName)) {
						dataType = ValueType.DATE;
					} else if ("time".equals(typeName)) {
						dataType = ValueType.TIME;
					}
				}
				field.setDataType(dataType);

				String desc = null;
				if (isCommentAsAias()) {
					if (hasRemarks) {
						String charset = ds.getDbCharset();
						try {
							desc = rs.getString("REMARKS");
						} catch (Exception ignore) {
						}
						// The remark is converted from the data source charset. For MySQL and
						// Infobright it is then re-read as raw bytes decoded as UTF-8, but only
						// when a non-empty remark was found.
						desc = StringUtil.changeCharsetFrom(desc, charset);
						if (!StringUtil.isNullOrEmpty(desc)
								&& (ds.getDriverType() == DBType.MYSQL || ds.getDriverType() == DBType.INFOBRIGHT)) {
							desc = new String(rs.getBytes("REMARKS"), "UTF-8");
						}
						desc = desc == null ? null : desc.trim();
						desc = NameValidate.replaceSpecialChar(desc, ds.getDriverType());
						desc = StringUtil.limit255(desc);
					}

					if (isCommentAsAias() && !StringUtil.isNullOrEmpty(desc)) {
						String alias = desc;
						field.setAlias(alias);
					}
					// When there is no usable comment, the description falls back to the alias.
					field.setDesc(StringUtil.isNullOrEmpty(desc) ? field.getAlias() : desc);
				} else {
					String alias = rs.getString("COLUMN_NAME");
					field.setAlias(alias);
					field.setDesc(alias);
				}
			}
		} finally {
			DbUtil.closeDBObject(rs, null, null);
		}
		return fields;
	}

	/**
	 * Builds fields from the metadata of "SELECT * FROM [schema.]table WHERE 1=0", which returns
	 * no rows. On Oracle, comments are looked up through ALL_SYNONYMS.
	 */
	private List<BasicField> getFieldsBySelectEmpty(Connection conn, DataSource ds, String tableName, BasicTable table)
			throws SQLException {
		List<BasicField> fields = new ArrayList<BasicField>();
		Statement st = null;
		ResultSet rs = null;
		try {
			Map<String, String> commentsMap = new HashMap<String, String>();
			if (isCommentAsAias() && ds.getDriverType() == DBType.ORACLE) {// 如果是ORACLE，则在ALL_COL_COMMENTS视图中查别名。
				try {
					String sql = "SELECT A.COLUMN_NAME,A.COMMENTS FROM ALL_COL_COMMENTS A  "
							+ "INNER JOIN ALL_SYNONYMS B ON A.OWNER=B.TABLE_OWNER AND A.TABLE_NAME=B.TABLE_NAME  "
							+ "WHERE B.SYNONYM_NAME = ? and B.OWNER = ?";
					PreparedStatement ps = conn.prepareStatement(sql);
					ps.setString(1, tableName);
					ps.setString(2, table.getSchema());
					rs = ps.executeQuery();
					while (rs.next()) {
						String columnName = rs.getString(1);
						String comments = rs.getString(2);
						commentsMap.put(columnName, comments);
					}
					rs.close();
					ps.close();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
			String identifierQuoteString = ds.getIdentifierQuoteString();
			if (StringUtil.isNullOrEmpty(identifierQuoteString)) {
				identifierQuoteString = "";
			}
			// Quotes the table name with the driver's identifier quote. An empty quote string
			// leaves the name bare.
			tableName = identifierQuoteString + tableName + identifierQuoteString;
			String schema = table.getSchema();
			// QuararixUnionDB 中以 .DEFAULT 结尾的 schema 不拼入查询语句
			if (table.getId().startsWith("TAB.QuararixUnionDB") && schema.endsWith(".DEFAULT")) {
				schema = null;
			}
			if (DBType.PRESTO == ds.getDriverType()) {
				int schemaIndex = schema.indexOf('.');
				if (schemaIndex > -1) {
					// For Presto a two-part schema "cat.sch" is split so that each part is quoted
					// separately: "cat"."sch".
					schema = schema.substring(0, schemaIndex) + "\".\"" + schema.substring(schemaIndex + 1);
				}
			}
			String sql = "SELECT * FROM "
					+ (StringUtil.isNullOrEmpty(schema) ? "" : (identifierQuoteString + schema + identifierQuoteString + "."))
					+ tableName + " WHERE 1=0";
			if (ds.getDriverType() == DBType.ALIYUN_ANALYTIC_DB) {
				sql = AliyunAnalyticDBHelper.dealEngine(sql, ds.getUrl());
			}
			log.debug("get field sql is " + sql);
			st = conn.createStatement();
			rs = PreparedStatementWarp.executeQuery(st, DBSQLUtil.createSQLLog(ds.getAlias(), "system",
					FreeQueryModule.getInstance().getStateModule(), sql));
			ResultSetMetaData rsMeta = rs.getMetaData();
			for (int i = 1; i <= rsMeta.getColumnCount(); i++) {
				BasicField field = new BasicField();
				field.setTable(table);

				String columnName = rsMeta.getColumnName(i);
				field.setName(columnName);
				// 别名的处理
				String desc = commentsMap.get(columnName);
				if (isCommentAsAias() && !StringUtil.isNullOrEmpty(desc)) {
					field.setAlias(StringUtil.limit255(desc));
				} else {
					field.setAlias(columnName);
				}
				// 字段id
				field.setId("FIELD." + table.getDataSource().getName() + "." + table.getSchema() + "."+ table.getName() + "." + field.getName());
				
				// 字段类型
				int sqlType = rsMeta.getColumnType(i);
				ValueType dataType = DbUtil.getValueType(sqlType, null);
				// DECIMAL or NUMERIC with scale 0 and precision under 10 is treated as INTEGER;
				// NUMBER(9,0) becomes INTEGER, while NUMBER(10,0) does not.
				if ((sqlType == java.sql.Types.DECIMAL || sqlType == java.sql.Types.NUMERIC)
						&& rsMeta.getScale(i) == 0 && rsMeta.getPrecision(i) < 10) {
					dataType = ValueType.INTEGER;
				}
				field.setDataType(dataType);
				fields.add(field);
			}
		} finally {
			DbUtil.closeDBObject(rs, st, null);
		}
		return fields;
	}

	/**
	 * Lists the columns of any table on the data source without saving them. The pooled connection
	 * is always closed, even on failure.
	 */
	public List<BasicField> getAllJDBCFields(String dsId, String schema, String tableName) {
		Connection conn = null;
		try {
			DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
			conn = ConnectionPool.getInstance().getConnection(ds);
			ResultSet rs = conn.getMetaData().getColumns(conn.getCatalog(), schema, tableName, "%");
			ResultSetMetaData rsMeta = rs.getMetaData();
			boolean hasRemarks = false;
			if (isCommentAsAias()) {
				for (int i = 1; i <= rsMeta.getColumnCount(); i++) {
					if (rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS")) {
						hasRemarks = true;
						break;
					}
				}
			}
			List<BasicField> fields = new ArrayList<BasicField>();
			while (rs.next()) {
				BasicField field = new BasicField();
				fields.add(field);
				field.setName(rs.getString("COLUMN_NAME"));
				field.setAlias(field.getName());

				int sqlType = rs.getInt("DATA_TYPE");
				ValueType dataType = DbUtil.getValueType(sqlType, rs);
				// Applies the same BIGINT-to-DOUBLE rule as the stored fields, so both paths
				// agree.
				if (sqlType == java.sql.Types.BIGINT) {
					dataType = ValueType.DOUBLE;
				}
				field.setDataType(dataType);

				String desc = null;
				if (isCommentAsAias()) {
					if (hasRemarks) {
						try {
							desc = rs.getString("REMARKS");
						} catch (Exception ignore) {
						}
						if (!StringUtil.isNullOrEmpty(desc)
								&& (ds.getDriverType() == DBType.MYSQL || ds.getDriverType() == DBType.INFOBRIGHT)) {
							desc = new String(rs.getBytes("REMARKS"), "UTF-8");
						}
						desc = desc == null ? null : desc.trim();
						desc = StringUtil.limit255(desc);
					}

					if (isCommentAsAias() && !StringUtil.isNullOrEmpty(desc)) {
						field.setAlias(desc);
					}
					field.setDesc(StringUtil.isNullOrEmpty(desc) ? field.getAlias() : desc);
				} else {
					field.setDesc(field.getAlias());
				}
			}
			rs.close();
			return fields;
		} catch (QuararixException be) {
			throw be;
		} catch (Exception be) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR, be);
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

	/**
	 * 从数据源移除表
	 * 
	 * @param dsId      数据源ID
	 * @param tableList
	 */
	public void removeTables(String dsId, List<BasicTable> tableList) {
		// Write access on the data source is checked before anything else, including the null list
		// check.
		catalogTreeModule.assertAccessible(dsId, PurviewType.WRITE);
		if (tableList == null)
			return;

		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if (ds == null)
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);

		// Tree nodes are removed first; the tables are then dropped from the data source's
		// collection.
		for (BasicTable table : tableList) {
			catalogTreeModule.deleteCatalogElement(table.getId());
		}

		ds.getTables().removeAll(tableList);
	}

	public void removeProcedures(String dsId, List<BasicProcedure> selectProc) {
		catalogTreeModule.assertAccessible(dsId, PurviewType.WRITE);
		if (null == selectProc)
			return;

		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if (ds == null)
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);

		for (BasicProcedure proc : selectProc) {
			catalogTreeModule.deleteCatalogElement(proc.getId());
		}

		ds.getProcedures().removeAll(selectProc);
	}

	/**
	 * 从数据源添加存储过程
	 * 
	 * @param dsId        数据源ID
	 * @param addProcList
	 */
	public void addProcedures(String dsId, List<JDBCTable> addProcList) {
		catalogTreeModule.assertAccessible(dsId, PurviewType.WRITE);

		// The list is read before any null check, so callers must pass a list.
		if (addProcList.size() == 0)
			return;

		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if (dataSource == null)
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		ICatalogElement dsCatalog = catalogTreeModule.getCatalogElementById(dsId);

		if (dataSource == null || dsCatalog == null)
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);

		try {

			for (JDBCTable table : addProcList) {
				BasicProcedure newProc = new BasicProcedure();
				// Procedure ids have the form PROC.<datasource>.<schema>.<catalog>.<name>.
				newProc.setId("PROC." + dataSource.getName() + "." + table.getSchema() + "." + table.getCatalog() + "."
						+ table.getName());
				newProc.setCatalog(table.getCatalog());
				// The catalog is prefixed to the name and alias unless it is empty or the driver
				// is DAMENG_V6.
				if (StringUtil.isNullOrEmpty(table.getCatalog()) || dataSource.getDriverType() == DBType.DAMENG_V6) {
					newProc.setName(table.getName());
				} else {
					newProc.setName(table.getCatalog() + "." + table.getName());
				}

				if (StringUtil.isNullOrEmpty(table.getCatalog()) || dataSource.getDriverType() == DBType.DAMENG_V6) {
					String alias = StringUtil.isNullOrEmpty(table.getDesc()) ? table.getName() : table.getDesc();
					newProc.setAlias(alias);
				} else {
					newProc.setAlias(table.getCatalog() + "." + table.getAlias());
				}
				newProc.setDesc(table.getDesc());
				newProc.setSchema(table.getSchema());
				newProc.setDataSource(dataSource);
				newProc.setTableType(table.getTableType());
				FreeQueryDAOFactory.getBasicProcedureDAO().save(newProc);

				// 建立到所属schema文件夹下面
				ICatalogElement schameCatalogElement = FreeQueryCatalogTreeHelper.getInstance().getSchemaCatalogElement(newProc);
				catalogTreeModule.createResourceNode(schameCatalogElement.getId(), newProc, CatalogElementType.BASEPROCEDURE.name());
			}
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_SCHEMAS_ERROR, e);
		}

	}

	/**
	 * 获取一个TempTable
	 * 
	 * @param tempTableID
	 */
	public TempTable getTempTable(String tempTableID) {
		return (TempTable) FreeQueryDAOFactory.getTempTableDAO().load(tempTableID);
	}

	public BasicTable getTable(String tableId) {
		// While the reindexing cache is set, lookups read only from the cache and never from the
		// DAO.
		if (reIndexingCache == null)
			return (BasicTable) FreeQueryDAOFactory.getBasicTableDAO().load(tableId);

		return reIndexingCache.basicTablesCache.get(tableId);
	}

	public BasicField getField(String field) {
		if (reIndexingCache == null)
			return (BasicField) FreeQueryDAOFactory.getBasicFieldDAO().load(field);

		return reIndexingCache.basicFieldsCache.get(field);
	}

	public BasicProcedure getProcedure(String procId) {
		return (BasicProcedure) FreeQueryDAOFactory.getBasicProcedureDAO().load(procId);
	}

	public BasicProcedureResultSet getProcedureResultSet(String resultSetId) {
		return (BasicProcedureResultSet) FreeQueryDAOFactory.getBasicProcedureResultSetDAO().load(resultSetId);
	}

	public BasicProcedureField getProcedureField(String fieldId) {
		return (BasicProcedureField) FreeQueryDAOFactory.getBasicProcedureFieldDAO().load(fieldId);
	}

	/**
	 * Throws if the table is missing. Fields come back in the order returned by getFieldsOfTable.
	 */
	public List<BasicField> getFields(String tableId) {
		BasicTable table = getTable(tableId);
		if (table == null)
			throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST).setDetail(tableId);

		// 读取并按顺序排序
		final Map<String, Integer> orders = new HashMap<String, Integer>();
		List<BasicField> fields = getFieldsOfTable(tableId);
		for (int i = 0; i < fields.size(); i++)
			orders.put(fields.get(i).getId(), i);

		// 过滤并比较
		for (Iterator<BasicField> it = fields.iterator(); it.hasNext();) {
			BasicField field = it.next();
			if (!orders.containsKey(field.getId()))
				it.remove();
		}
		Collections.sort(fields, new Comparator<BasicField>() {
			@Override
			public int compare(BasicField a, BasicField b) {
				Integer ao = orders.get(a.getId());
				Integer bo = orders.get(b.getId());
				return ao - bo;
			}
		});
		return fields;
	}

	/**
	 * 修改field
	 * 
	 * @param field
	 */
	public void updateField(BasicField field, boolean checkedAlias) {
		catalogTreeModule.assertAccessible(field.getId(), PurviewType.WRITE);

		FreeQueryDAOFactory.getBasicFieldDAO().beginTransaction();

		BasicField dbField = (BasicField) FreeQueryDAOFactory.getBasicFieldDAO().load(field.getId());
		if (dbField == null)
			throw new QuararixException(FreeQueryErrorCode.META_BASE_FIELD_NOT_EXIST);

		// An empty alias falls back to the physical column name.
		if (StringUtil.isNullOrEmpty(field.getAlias()))
			field.setAlias(dbField.getName());

		// 检查是否有重名别名
		if (!dbField.getAlias().equals(field.getAlias())) {
			if (FreeQueryDAOFactory.getBasicFieldDAO().getByAlias(dbField.getTable().getId(), field.getAlias()) != null)
				throw new QuararixException(FreeQueryErrorCode.META_FIELD_EXIST);
		}

		dbField.setAlias(field.getAlias());
		dbField.setDesc(field.getDesc());
		dbField.setDataFormat(field.getDataFormat());

		JSONObject obj = new JSONObject();
		obj.put("alias", dbField.getAlias());
		obj.put("desc", dbField.getDesc());
		// The checkedAlias flag is sent to the tree node only when it is true.
		if (checkedAlias)
			obj.put("checkedAlias", true);

		catalogTreeModule.updateCatalogNode(field.getId(), obj.toString(), null);
	}

	/**
	 * 修改table
	 * 
	 * @param table
	 */
	public void updateTable(BasicTable table) {
		catalogTreeModule.assertAccessible(table.getId(), PurviewType.WRITE);

		FreeQueryDAOFactory.getBasicTableDAO().beginTransaction();

		BasicTable dbTable = (BasicTable) FreeQueryDAOFactory.getBasicTableDAO().load(table.getId());
		if (dbTable == null)
			throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);

		// An empty alias falls back to the table name, and a changed alias must be unique within
		// the data source.
		if (StringUtil.isNullOrEmpty(table.getAlias()))
			table.setAlias(dbTable.getName());

		// 检查是否有重名别名
		if (!dbTable.getAlias().equals(table.getAlias())) {
			if (FreeQueryDAOFactory.getBasicTableDAO().getByAlias(dbTable.getDataSource().getId(),
					table.getAlias()) != null)
				throw new QuararixException(FreeQueryErrorCode.META_TABLE_EXIST);
		}

		dbTable.setAlias(table.getAlias());
		dbTable.setDesc(table.getDesc());

		catalogTreeModule.updateCatalogElement(table.getId(), dbTable.getAlias(), dbTable.getDesc());
	}
}
