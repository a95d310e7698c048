package quararix.freequery.basicdata;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.QuararixException;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.ResourceTreeNode;
import quararix.catalogtree.ResourceTreeNodeDAO;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.catalogtree.FreeQueryCatalogTreeHelper;
import quararix.freequery.client.datasource.DataSourceService;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicFieldDAO;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.BusinessObject;
import quararix.freequery.repository.BusinessView;
import quararix.freequery.repository.BusinessViewOutputField;
import quararix.freequery.repository.CalcField;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.Parameter;
import quararix.freequery.util.ParamExprType;
import quararix.net.sf.json.JSONObject;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class MetaDataServiceImpl {
	private ICatalogTreeModule catalogTreeModule;


	/**
	 * Recursively maps each attribute id to a list whose first element is the expression text,
	 * followed by the JSON of each PARAM child element. Child business objects are walked
	 * depth-first, and a later attribute with the same id overwrites an earlier entry.
	 */
	private void getBusinessAttributeMap(BusinessObject bizObj,
			Map<String, List> parameterSettingMap) {
		List<BusinessAttribute> attrs = bizObj.getAttributes();
		if (null == attrs)
			return;
		for (BusinessAttribute attr : attrs) {
			List<Object> lists = new ArrayList<Object>();
			lists.add(attr.getExpressionText());
			ICatalogElement attrElem = catalogTreeModule.getCatalogElementById(attr.getId());
			if (attrElem != null) {
				// 获取属性的参数信息
				List<? extends ICatalogElement> childElems = catalogTreeModule.getChildElements(attr.getId());
				for (ICatalogElement childElem : childElems) {
					if ("PARAM".equals(childElem.getType())) {
						Parameter param = (Parameter) FreeQueryDAOFactory.getParameterDAO().load(childElem.getId());
						if (param != null) {
							JSONObject paramJObj = JSONObject.fromBean(param);
							// These two properties are dropped from the parameter JSON.
							paramJObj.remove("checkDescendents");
							paramJObj.remove("paramType");
							lists.add(paramJObj);
						}
					}
				}
			}
			parameterSettingMap.put(attr.getId(), lists);
		}
		List<BusinessObject> childObjs = bizObj.getChildObjects();
		if (childObjs != null) {
			for (BusinessObject childObj : childObjs) {
				getBusinessAttributeMap(childObj, parameterSettingMap);
			}
		}
	}

	/**
	 * 为字段生成默认参数
	 * 
	 * @param table
	 * @param field
	 */
	public void createBasicFieldParameter(BasicTable table, BasicField field, String dsId, boolean nowrite) {
		String paramName = field.getName();
		String paramAlias = field.getAlias();
		// The default parameter's stand-by SQL selects the distinct values of the column from its
		// table, using ^C_id^ and ^T_id^ placeholders.
		String standBySql = "select distinct ^C_" + field.getId() + "^ from ^T_" + table.getId() + "^";
		// 判断默认参数是否已存在，如果已存在则不创建
		String paramId = field.getId() + ".defaultparameter";
		ICatalogElement elem = CatalogTreeModule.getInstance().getCatalogElementById(paramId);
		if (elem == null) {
			createFieldDefaultParameter(dsId, field.getId(), paramName, paramAlias, field.getDataType(), ParamExprType.SQL, standBySql, nowrite);
		}
	}

	/**
	 * 为计算字段生成默认参数
	 * 
	 * @param field
	 * @param dsId
	 */
	public void createCalcFieldParameter(CalcField field, String dsId) {
		// 判断默认参数是否已存在，如果已存在则不创建
		String paramId = field.getId() + ".defaultparameter";
		ICatalogElement elem = CatalogTreeModule.getInstance().getCatalogElementById(paramId);
		if (elem == null) {
			String paramName = field.getName();
			String paramAlias = field.getAlias();
			String standBySql = " ^C_" + field.getId() + "^ ";
			createFieldDefaultParameter(dsId, field.getId(), paramName, paramAlias, field.getDataType(), ParamExprType.OBJECT, standBySql, false);
		}
	}

	/**
	 * 创建业务视图字段的默认参数
	 * 
	 * @param view
	 * @param field
	 * @param valueTypeMap
	 */
	public void createBusinessViewOutputFieldParameter(BusinessView view, BusinessViewOutputField field, Map<String, ValueType> valueTypeMap) {
		String paramName = field.getName();
		String paramAlias = field.getAlias();
		String standBySql = " ^C_" + field.getId() + "^ ";
		// 判断默认参数是否已存在，如果已存在则不创建
		String paramId = field.getId() + ".defaultparameter";
		ICatalogElement elem = CatalogTreeModule.getInstance().getCatalogElementById(paramId);
		if (elem == null) {
			MetaDataServiceImpl.getInstance().createFieldDefaultParameter(view.getDataSource().getId(), field.getId(), paramName, paramAlias,
					valueTypeMap.get(field.getId()), ParamExprType.OBJECT, standBySql, false);
		}
	}

	/**
	 * 创建属性的默认参数
	 * 
	 * @param attr
	 * @param dsId
	 * @param nowrite
	 */
	public void createBusinessAttributeParameter(BusinessAttribute attr, String dsId, boolean nowrite) {
		String paramName = attr.getName();
		String paramAlias = attr.getAlias();
		String standBySql = " ^C_" + attr.getId() + "^ ";
		// 判断默认参数是否已存在，如果已存在则不创建
		String paramId = attr.getId() + ".defaultparameter";
		ICatalogElement elem = CatalogTreeModule.getInstance().getCatalogElementById(paramId);
		if (elem == null) {
			MetaDataServiceImpl.getInstance().createFieldDefaultParameter(dsId, attr.getId(), paramName, paramAlias, attr.getDataType(), ParamExprType.OBJECT,
					standBySql, nowrite);
		}
	}

	public void createBusinessAttributeParameter(BusinessAttribute attr, String dsId) {
		String paramName = attr.getName();
		String paramAlias = attr.getAlias();
		String standBySql = " ^C_" + attr.getId() + "^ ";
		// 判断默认参数是否已存在，如果已存在则不创建
		String paramId = attr.getId() + ".defaultparameter";
		ICatalogElement elem = CatalogTreeModule.getInstance().getCatalogElementById(paramId);
		if (elem == null) {
			MetaDataServiceImpl.getInstance().createFieldDefaultParameter(dsId, attr.getId(), paramName, paramAlias, attr.getDataType(), ParamExprType.OBJECT,
					standBySql, false);
		}
	}

	/**
	 * 读取 Presto表的Columns
	 * 
	 * @param conn
	 *            连接
	 * @param tableNode
	 *            存放表字段的目录
	 * @param ds
	 * @param table
	 */
	private void addPrestoAllFields(Connection conn, ICatalogElement tableNode, DataSource ds, BasicTable table) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String tableName = table.getName();
		try {
			if (ds.getDriverType() == DBType.EXCEL)
				tableName = tableName.substring(1, tableName.length() - 1);
			String getColumnsTable = tableName;
			if (ds.getDriverType() == DBType.ORACLE || ds.getDriverType() == DBType.ORACLE_OCI) {
				// For Oracle, "/" in the table name is doubled before it is used as the getColumns
				// table pattern.
				getColumnsTable = getColumnsTable.replace("/", "//");
			}

			// Presto schemas are stored as "<catalog>.<schema>" and split at the first dot into
			// the catalog and schema arguments of getColumns. For example, "hive.sales" becomes
			// catalog "hive" and schema "sales". A schema with no dot gives idx -1, and
			// substring(0, -1) then throws.
			if (ds.getDriverType() == DBType.PRESTO) {
				int idx = table.getSchema().indexOf('.');
				rs = conn.getMetaData().getColumns(table.getSchema().substring(0, idx), table.getSchema().substring(idx + 1), getColumnsTable, "%");
			} else {
				if (table.getSchema().lastIndexOf(".") == -1) {
					rs = conn.getMetaData().getColumns(conn.getCatalog(), table.getSchema(), getColumnsTable, "%");
				} else {
					// For other drivers, only the part after the last dot is passed as the schema,
					// while the catalog comes from the connection. For example, "ds1.dbo" is
					// passed as "dbo".
					rs = conn.getMetaData().getColumns(conn.getCatalog(), table.getSchema().substring(table.getSchema().lastIndexOf(".") + 1), getColumnsTable, "%");
				}
			}

			ResultSetMetaData rsMeta = rs.getMetaData();

			boolean hasRemarks = false;
			if (isCommentAsAias()) {
				for (int i = 1; i <= rsMeta.getColumnCount(); i++) {
					if (rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS")) {
						hasRemarks = true;
					}
				}
			}

			BasicFieldDAO fieldDAO = FreeQueryDAOFactory.getBasicFieldDAO();

			List<BasicField> fields = new ArrayList<BasicField>();

			while (rs.next()) {
				BasicField field = new BasicField();
				field.setTable(table);
				fields.add(field);

				field.setName(rs.getString("COLUMN_NAME"));

				// The default alias keeps only word characters, CJK ideographs from U+4E00 to
				// U+9FA5, underscores and spaces. For example, "amt($)" becomes "amt".
				field.setAlias(field.getName() == null ? null : field.getName().replaceAll("[^\\w\\u4e00-\\u9fa5\\_\\ ]", ""));

				field.setId("FIELD." + table.getDataSource().getName() + "." + table.getSchema() + "." + table.getName() + "." + field.getName());
				int sqlType = rs.getInt("DATA_TYPE");

				ValueType dataType = DbUtil.getValueType(sqlType, rs);

				// BIGINT columns are stored as DOUBLE no matter what DbUtil maps them to.
				if (sqlType == Types.BIGINT)
					dataType = ValueType.DOUBLE;
				field.setDataType(dataType);
				String alias = null;
				if (isCommentAsAias()) {
					String desc = null;
					if (hasRemarks)// 除了ORACLE之外，其他数据库通过表结构获取备注信息，即REMARKS
					{
						String charset = ds.getDbCharset();
						try {
							desc = rs.getString("REMARKS");
						} catch (Exception e) {
						}

						desc = StringUtil.changeCharsetFrom(desc, // charset用来转换的字符集
								charset);

						if (!StringUtil.isNullOrEmpty(desc) && (ds.getDriverType() == DBType.MYSQL || ds.getDriverType() == DBType.INFOBRIGHT)) {// MySQL备注按UTF-8字节重新解码
							// When REMARKS is non-empty on MySQL or Infobright, it is decoded
							// again from the raw column bytes as UTF-8, and the charset conversion
							// above is discarded.
							desc = new String(rs.getBytes("REMARKS"), "UTF-8");
						}
						desc = desc == null ? null : desc.trim();
						// Column comments that become aliases or descriptions are capped by
						// limit255.
						desc = StringUtil.limit255(desc);

					}
					if (isCommentAsAias()) {
						if (!StringUtil.isNullOrEmpty(desc)) {
							alias = desc;

							field.setAlias(alias);
						}
					}
					// The description falls back to the alias when there is no remark, so it is
					// never left empty while the alias is set.
					field.setDesc(StringUtil.isNullOrEmpty(desc) ? field.getAlias() : desc);
				} else {
					alias = rs.getString("COLUMN_NAME");
					field.setAlias(alias);
					field.setDesc(alias);
				}
			}

			int index = fields.size();
			// This path runs when getColumns returned no rows. Columns are then read from the
			// metadata of an empty "WHERE 1=0" query, except for script data sources.
			if (index == 0)// 如果是脚本数据源，其字段不需要同步，已经是最新的
			{
				if (!DataSourceService.getInstance().isScriptDataSource(ds.getId())) {
					rs.close();
					Map<String, String> commentsMap = new HashMap<String, String>();
					if (isCommentAsAias()) {
						// 获取字段注释
						if (ds.getDriverType() == DBType.ORACLE) {
							String sql = "SELECT A.COLUMN_NAME,A.COMMENTS "
									+ "FROM ALL_COL_COMMENTS A  "
									+ "INNER JOIN ALL_SYNONYMS B ON A.OWNER=B.TABLE_OWNER AND A.TABLE_NAME=B.TABLE_NAME  "
									+ "WHERE B.SYNONYM_NAME = ? and B.OWNER = ?";
							ps = conn.prepareStatement(sql);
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
						}
					}

					// 打开表
					// 在Access中存在这种如果sql语句中的表是关键字，则会出错，比如where，所以要转义
					String identifierQuoteString = ds.getIdentifierQuoteString();
					if (StringUtil.isNullOrEmpty(identifierQuoteString)) {
						identifierQuoteString = "";
					}
					// tableName is rebound to its quoted form here, so any later use, including
					// the error detail in the catch block, sees the quoted name.
					tableName = identifierQuoteString + tableName + identifierQuoteString;

					String psSchema = "";
					// Only the second dot-separated part of the schema is used as the SQL schema
					// prefix. For example, "ds1.dbo" gives the prefix "dbo.".
					if (!(StringUtil.isNullOrEmpty(table.getSchema())) && (table.getSchema().indexOf(".") > -1))
						psSchema = identifierQuoteString + table.getSchema().split("\\.")[1] + identifierQuoteString + ".";
					ps = conn.prepareStatement("SELECT * FROM " + psSchema + tableName + " WHERE 1=0");
					rs = ps.executeQuery();
					rsMeta = rs.getMetaData();

					for (int i = 1; i <= rsMeta.getColumnCount(); i++) {
						BasicField field = new BasicField();
						field.setTable(table);

						String columnName = rsMeta.getColumnName(i);
						field.setName(columnName);
						String desc = commentsMap.get(columnName);
						if (isCommentAsAias() && !StringUtil.isNullOrEmpty(desc)) {
							desc = StringUtil.limit255(desc);
							field.setAlias(desc);
						} else {
							field.setAlias(columnName);
						}

						field.setId("FIELD." + table.getDataSource().getName() + "." + table.getSchema() + "." + table.getName() + "."
								+ field.getName());

						int sqlType = rsMeta.getColumnType(i);

						ValueType dataType = DbUtil.getValueType(sqlType, null);
						// 如果是number或numeric，且精度为0、宽度小于10，就设置为integer
						if ((sqlType == Types.NUMERIC || sqlType == Types.DECIMAL) && rsMeta.getScale(i) == 0 && rsMeta.getPrecision(i) < 10)
							dataType = ValueType.INTEGER;

						field.setDataType(dataType);

						fields.add(field);
					}
				}
			}
			index = fields.size();
			for (BasicField field : fields) {
				fieldDAO.save(field);
				// 在目录树中增加节点
				catalogTreeModule.createResourceNode(tableNode.getId(), field, CatalogElementType.FIELD.name(), --index);
				String paramName = field.getName();
				String paramAlias = field.getAlias();
				String standBySql = "select distinct ^C_" + field.getId() + "^ from ^T_" + table.getId() + "^";
			}
			table.setFields(fields);
			rs.close();
		} catch (QuararixException e) {
			// QuararixException is rethrown as is so it is not wrapped a second time as
			// META_GET_COLUMNS_ERROR.
			throw e;
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR, e).setDetail((StringUtil.isNullOrEmpty(table.getSchema()) ? ""
					: (table.getSchema() + ".")) + tableName);
		} finally {
			// rs and ps may be null or already closed here, and any exception from close is
			// ignored.
			try {
				rs.close();
			} catch (Exception e) {
			}
			try {
				ps.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Copies each source table and its fields under the Presto data source. The schema becomes
	 * "<dsId without DS.>.<schema or DEFAULT>", and the table and field ids are rebuilt from it.
	 * Nothing is done when the list is null or empty.
	 */
	public void syncTablesPrestoToDatasource(DataSource prestoDs, List<BasicTable> tableList, String dsId) {
		List<BasicTable> saveTables = new ArrayList<BasicTable>();

		if (tableList != null && tableList.size() > 0) {

			for (BasicTable basicTable : tableList) {

				List<BasicField> fields = basicTable.getFields();
				List<BasicField> newFields = new ArrayList<BasicField>();
				BasicTable saveTable = basicTable.clone();
				String schema = basicTable.getSchema();

				if (schema == null) {
					schema = "DEFAULT";
				}
				// The prefix is built so that addPrestoAllFields can split it back at the first
				// dot into catalog and schema.
				saveTable.setSchema(dsId.replace("DS.", "") + "." + schema);
				saveTable.setDataSource(prestoDs);
				saveTable.setId("TAB." + prestoDs.getName() + "." + saveTable.getSchema() + "." + saveTable.getName());

				FreeQueryDAOFactory.getBasicTableDAO().save(saveTable);

				ICatalogElement schemaCatalog = FreeQueryCatalogTreeHelper.getInstance().getSchemaCatalogElement(saveTable);

				ICatalogElement tableNode = catalogTreeModule.createResourceNode(schemaCatalog.getId(), saveTable, CatalogElementType.BASETABLE.name());
				saveTables.add(saveTable);

				for (BasicField basicField : fields) {
					BasicField field = basicField.clone();
					field.setTable(saveTable);
					field.setId("FIELD." + saveTable.getDataSource().getName() + "." + saveTable.getSchema() + "." + saveTable.getName() + "."
							+ field.getName());
					FreeQueryDAOFactory.getBasicFieldDAO().save(field);

					ResourceTreeNode res = (ResourceTreeNode) ResourceTreeNodeDAO.getInstance().load(basicField.getId());

					// When the source field has no tree node, the node is looked up again using a
					// null schema segment. The fourth id segment is taken as the data source name,
					// which assumes that segment contains no dot. If both lookups fail,
					// res.getOrder() throws.
					if (res == null)
						res = (ResourceTreeNode) ResourceTreeNodeDAO.getInstance().load(
								"FIELD." + field.getId().split("\\.")[3] + ".null" + "." + field.getTable().getName() + "." + field.getName());

					catalogTreeModule.createResourceNode(tableNode.getId(), field, CatalogElementType.FIELD.name(), res.getOrder());

					newFields.add(field);
				}

				saveTable.setFields(newFields);
			}
			FreeQueryDAOFactory.getBasicTableDAO().flush();

			// The new tables are appended to any existing table list on the data source rather
			// than replacing it.
			if (prestoDs.getTables() == null)
				prestoDs.setTables(saveTables);
			else
				prestoDs.getTables().addAll(saveTables);

			FreeQueryDAOFactory.getDataSourceDAO().update(prestoDs);
			FreeQueryDAOFactory.getDataSourceDAO().flush();
		}

	}

	/**
	 * 把表添加到数据源
	 * 
	 * @param dsId
	 * @param tableList
	 * @param isImport
	 */
	public void addTables(String dsId, List<JDBCTable> tableList, boolean isImport) {
		// This overload delegates with the last two arguments set to null.
		addTables(dsId, tableList, isImport, null, null);
	}

}
