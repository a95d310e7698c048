package quararix.freequery.basicdata;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.catalogtree.FreeQueryCatalogTreeHelper;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.util.DBSQLUtil;
import quararix.freequery.util.NameValidate;
import quararix.log.PreparedStatementWarp;
import quararix.oltp.FreeQueryModule;
import quararix.repository.DAOModule;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.JdbcUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class MetaDataServiceImpl {
	
	private static final Logger log = Logger.getLogger(MetaDataServiceImpl.class);
	
	private static MetaDataServiceImpl meta = new MetaDataServiceImpl();
	
	private ICatalogTreeModule catalogTreeModule;
	
	/**
	 * 根据dsId、schemaName获取表、视图及存储过程列表
	 */
	public List<JDBCTable> getTables(String dsId, String schemaName) {
		// A non-null session attribute keyed by dsId + "_" + schemaName is returned as-is, before
		// the READ permission check and before the data source is loaded; nothing in this method
		// stores that attribute.
		if(FreeQueryModule.getInstance().getStateModule().getSessionAttribute(dsId + "_" + schemaName) != null) {
			return (List<JDBCTable>) FreeQueryModule.getInstance().getStateModule().getSessionAttribute(dsId + "_" + schemaName);
		}
		catalogTreeModule.assertAccessible(dsId, PurviewType.READ);
		
		List<JDBCTable> result = new ArrayList<JDBCTable>();
		Connection conn = null;
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if(ds == null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		boolean isOrclConn = false;
		try {
			// The system knowledge-base data source is excluded by id, so it always goes through
			// the pool even when its driver type is Oracle.
			if(!ds.getId().equals("DS.SYSTEM\u77e5\u8bc6\u5e93") && (ds.getDriverType() == DBType.ORACLE || ds.getDriverType() == DBType.ORACLE_OCI)){
				// For Oracle a missing schema, or the literal text "null", returns an empty list
				// with no connection opened.
				if(schemaName == null || schemaName.equals("null")){
					return result;
				}
				// Oracle connections other than JNDI ones are opened straight from the driver, so
				// the "remarks" property can be set when comments are used as aliases; they are
				// closed in the outer finally.
				conn = getOracleConnection(ds);
				isOrclConn = true;
			}else{
				conn = ConnectionPool.getInstance().getConnection(ds);
			}
			
			// These driver types list their own tables and return early, so they get no MySQL
			// comments, Teradata macros or procedures.
			if(ds.getDriverType() == DBType.SPARK_SQL) {
				return SparkSQLHelper.getJDBCTables(conn, schemaName);
			}
			if(ds.getDriverType() == DBType.GBASE8T || ds.getDriverType() == DBType.GBASE8S_V84) {
				return Gbase8THelper.getJDBCTables(conn, schemaName);
			}
			if(ds.getDriverType() == DBType.DAMENG_V6) {
				return DaMeng6Helper.getJDBCTables(conn, schemaName);
			}
			if(ds.getDriverType() == DBType.ALIYUN_ANALYTIC_DB || ds.getDriverType() == DBType.OBASE){
				return AliyunAnalyticDBHelper.getJDBCTables(conn, schemaName, ds);
			}
			
			DatabaseMetaData meta  = conn.getMetaData();
			// A Presto schema given as "catalog.schema" is split: the part before the first dot
			// becomes the connection catalog and the rest is the schema, e.g. "hive.sales" gives
			// catalog "hive", schema "sales".
			if(ds.getDriverType() == DBType.PRESTO && schemaName != null){
				int idx = schemaName.indexOf('.');
				if(idx > -1){
					conn.setCatalog(schemaName.substring(0, idx));
					schemaName= schemaName.substring(idx+1);
				}
			}
			
			String[] types = { "TABLE", "BASE TABLE", "VIEW", "MATERIALIZED QUERY TABLE", "SYNONYM", "ALIAS", "EXTERNAL TABLE" };
			if (ds.getDriverType() == DBType.SYBASE) {
				types = new String[] { "TABLE", "VIEW" };
			}
			// A null type array asks the driver for every table type.
			if (ds.getDriverType() == DBType.EXCEL || ds.getDriverType() == DBType.CLICK_HOUSE) {
				types = null;
			}
			// The SAP HANA type list replaces any earlier choice, including the Excel or
			// ClickHouse null.
			if (ds.getDriver().equals("com.sap.db.jdbc.Driver") || ds.getDriverType() == DBType.HANA) {
				types = new String[] { "TABLE", "VIEW", "MATERIALIZED QUERY TABLE", "SYNONYM", "ALIAS", "EXTERNAL TABLE", "CALC VIEW", "JOIN VIEW" };
			}
			
			String s = schemaName;
			// Kylin with no schema is queried under "DEFAULT"; rows that come back with "DEFAULT"
			// are reported with a null schema further down.
			if((schemaName == null || schemaName.equals("null")) && ds.getDriverType() == DBType.KYLIN) {
				s = "DEFAULT";
			}
			if((schemaName == null || schemaName.equals("null")) && ds.getDriver().equals("org.apache.phoenix.jdbc.PhoenixDriver")) {
				s = "";
			}
			ResultSet rs = null;
			// This one driver gets a null name pattern instead of "%".
			String tableNamePattern = "com.bonc.xcloud.jdbc.XCloudDriver".equals(ds.getDriver()) ? null : "%";
			try{
				// If the driver rejects the type list, the call is retried once with only TABLE
				// and VIEW; a second failure ends in the outer catch.
				rs = meta.getTables(conn.getCatalog(), s ,tableNamePattern,types);
			} catch (Exception e) {
				types = new String[] { "TABLE", "VIEW" };
				rs = meta.getTables(conn.getCatalog(), s ,tableNamePattern,types);
			}

			ResultSetMetaData rsMeta = rs.getMetaData();
			boolean hasRemarks = false;
			String charset = ds.getDbCharset();
			// The REMARKS column is read only when the result set actually has it, since drivers
			// differ.
			if(isCommentAsAias()){
				for(int i = 1; i <= rsMeta.getColumnCount(); i++){
					if(rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS")){
						hasRemarks = true;
						break;
					}
				}
			}
			
			Map<String,String> tableComments = new HashMap<String,String>();
			if(ds.getDriverType() == DBType.MYSQL){
				try {
					String schema = null;
					// The MySQL schema is the URL text between the last "/" and a "?". A URL with
					// no query string gives no match, and then no comments are loaded.
					Matcher m = Pattern.compile("(?<=/)[^/]*?(?=\\?)").matcher(ds.getUrl());
					if (m.find()) {
					  schema = m.group(); 
					}
					if(schema != null){
						String sql = "select TABLE_NAME, TABLE_COMMENT from information_schema.TABLES " +
								"where TABLE_SCHEMA = ? and TABLE_COMMENT <> ''" +
								" and TABLE_COMMENT is not null and TABLE_TYPE not in ('VIEW')";
						PreparedStatement stat = null;
						ResultSet crs = null;
						try {
							stat =  JdbcUtil.prepareStatement(conn, sql, ds.getDriverType());
							stat.setString(1, schema);
							crs = PreparedStatementWarp.executeQuery(stat, DBSQLUtil.createSQLLog(ds.getAlias(), "", FreeQueryModule.getInstance().getStateModule(), sql));
							while (crs.next()) {
							    String name = crs.getString("TABLE_NAME");
							    String comment = crs.getString("TABLE_COMMENT").trim();
							    comment = StringUtil.changeCharsetFrom(comment, charset);
							    tableComments.put(name, comment);
							}
						} finally{
							if (crs != null) 
								try {crs.close();} catch (Exception e) {}
							if (stat != null)
								try {stat.close();} catch (Exception e) {}
						}
					}
				} catch (SQLException e) {
					log.warn("MYSQL version is lower than 5.0, can't get table comments from information_schema");
				}
			}
			
			while (rs.next()) {
				String tableName = rs.getString("TABLE_NAME");

				if (isOrclConn) {
					String tname = tableName.toUpperCase();
					// Oracle recycle-bin objects, whose names start with "BIN$" and end with "$0",
					// are skipped.
					if (tname.startsWith("BIN$") && tname.endsWith("$0")) {
						continue;
					}
				}

				String type = rs.getString("TABLE_TYPE");
				JDBCTable.Type tableType = JDBCTable.Type.TABLE;
				if (type != null && type.trim().toUpperCase().equals("VIEW")) {
					tableType = JDBCTable.Type.VIEW;
				}
				if (ds.getDriverType() == DBType.HANA) {
					// On HANA any type containing VIEW, such as "CALC VIEW", counts as a view;
					// elsewhere only an exact "VIEW" does.
					if (type != null && type.trim().toUpperCase().contains("VIEW")) {
						tableType = JDBCTable.Type.VIEW;
					}
				}
				
				
				String desc = null;
				if(isCommentAsAias()){
					if(hasRemarks){
						try {
							desc = rs.getString("REMARKS");
						} catch (Exception e) {
						}
						desc = desc == null ? null : desc.trim();
						desc = StringUtil.changeCharsetFrom(desc, charset);
					}
					// The MySQL information_schema comment is used only when the driver returned
					// no REMARKS value.
					if(StringUtil.isNullOrEmpty(desc) && tableComments.containsKey(tableName)){
						desc = tableComments.get(tableName);
					}
					desc = NameValidate.replaceSpecialChar(desc, ds.getDriverType());
				}else{
					desc = tableName;
				}
				
				
				// s is reused here. It held the query schema before the loop and now takes each
				// row's own schema.
				s = rs.getString("TABLE_SCHEM");
				if (ds.getDriverType() == DBType.KYLIN && "DEFAULT".equals(s)) {
					s = null;
				} else if (ds.getDriverType() == DBType.PRESTO) {
					// Presto schemas are returned as "catalog.schema", the same form the split
					// above takes.
					s = rs.getString("TABLE_CAT") + "." + s;
				} else if (ds.getDriverType() == DBType.ALIYUN_MAX_COMPUTE && StringUtil.equalsIgnoreCase(s, schemaName)) {
					// For MaxCompute a case-insensitive match keeps the caller's spelling of the
					// schema.
					s = schemaName;
				}
				result.add(new JDBCTable(s, tableName, tableType, desc));
			}
			rs.close();
			
			// Teradata lists macros from DBC.TABLES instead of stored procedures, keyed by the
			// requested schema.
			if (ds.getDriverType() == DBType.TERADATA || ds.getDriverType() == DBType.TERADATA_V12) {
				//Teradata 宏列表
				String sql = "SELECT TABLENAME,COMMENTSTRING FROM DBC.TABLES WHERE DATABASENAME=? AND TABLEKIND='M'";
				PreparedStatement pstmt = JdbcUtil.prepareStatement(conn, sql, ds.getDriverType());
				pstmt.setString(1, schemaName);
				rs = PreparedStatementWarp.executeQuery(pstmt, DBSQLUtil.createSQLLogInSystem(FreeQueryModule.getInstance().getStateModule(), sql));
				while (rs.next()) {
					String tableName = rs.getString("tablename").trim();
					
					String commentString = rs.getString("commentstring");
					if(isCommentAsAias()){
						if (StringUtil.isNullOrEmpty(commentString)) {
							commentString = tableName;
						}else{
							commentString = StringUtil.changeCharsetFrom(commentString.trim(), charset);
						}
					}else{
						commentString = tableName;
					}
					result.add(new JDBCTable(schemaName, tableName, JDBCTable.Type.PROC, JDBCTableType.MACRO,commentString));
				}
				
			} else {
				//获取存储过程列表
				if (ds.getDriverType() == DBType.TIMESTEN) {
					List<JDBCTable> procedures = TimesTenHelper.getProcedures(conn, schemaName);
					result.addAll(procedures);
				} else {
					// Excel returns here, so it gets no procedure list.
					if(ds.getDriverType() == DBType.EXCEL){
						return result;
					}
	
					try {
						rs = meta.getProcedures(conn.getCatalog(), schemaName, "%");
						if (rs != null) {
							rsMeta = rs.getMetaData();
							hasRemarks = false;
							if(isCommentAsAias()){
								for(int i = 1; i <= rsMeta.getColumnCount(); i++){
									if(rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS")){
										hasRemarks = true;
										break;
									}
								}
							}
							
							while (rs.next()) {
								String desc = null;
								if(isCommentAsAias()){
									if(hasRemarks){
										try {
											desc = rs.getString("REMARKS");
											// Vertica procedures whose remark contains " in
											// Library " are left out of the list.
											if (ds.getDriverType() == DBType.VERTICA && desc.contains(" in Library ")) {
												continue;
											}
										} catch (Exception e) {
										}
										desc = desc == null ? null : desc.trim();
										desc = StringUtil.changeCharsetFrom(desc, charset);
										desc = NameValidate.replaceSpecialChar(desc, ds.getDriverType());
									}
								}else{
									desc = rs.getString("PROCEDURE_NAME");
								}
								
								result.add(new JDBCTable(rs.getString("PROCEDURE_CAT"), 
										rs.getString("PROCEDURE_SCHEM"), 
										rs.getString("PROCEDURE_NAME"),
										JDBCTable.Type.PROC, 
										desc));
							}
						}
					} catch (Exception e) {
						log.error(e.getMessage(),e);
					}finally{
						try {
							if(rs != null){
								rs.close();
							}
						} catch (Exception e) {
							log.error(e.getMessage(),e);
						}
					}
					
				}
			}
			
		} catch (SQLException e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_TABLES_ERROR, e);
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_TABLES_ERROR, e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					log.error("Close connection fail.", e);
				}
			}
		}
		return result;
	}
	/**
	 * Matching is exact and case-sensitive, and it reuses the full getTables listing with its
	 * permission check; null means the name was not found.
	 */
	public JDBCTable getJDBCTable(String dsId, String schemaName, String tableName) {
		List<JDBCTable> tables = getTables(dsId, schemaName);
		for(JDBCTable table : tables){
			if(table.getName().equals(tableName)){
				return table;
			}
		}
		return null;
	}
	public JDBCTable getJDBCTableIgnoreCase(String dsId, String schemaName, String tableName) {
		List<JDBCTable> tables = getTables(dsId, schemaName);
		for(JDBCTable table : tables){
			if(table.getName().equalsIgnoreCase(tableName)){
				return table;
			}
		}
		return null;
	}
	public void addTables(String dsId, List<JDBCTable> tableList){
			addTables(dsId, tableList, false);
	}
	/**
	 * Returns schema -> table -> fields. Each field list is built from consecutive rows with the
	 * same TABLE_NAME, so rows are assumed grouped by table; a table that shows up again later
	 * replaces its earlier list.
	 */
	private Map<String,Map<String,List<BasicField>>> getAllFields(DataSource ds,Set<String> schemaList) {
		Map<String,Map<String,List<BasicField>>> result = new HashMap<String,Map<String,List<BasicField>>>();
		Connection conn = null;
		try {
			if(!ds.getId().equals("DS.SYSTEM\u77e5\u8bc6\u5e93") && (ds.getDriverType() == DBType.ORACLE || ds.getDriverType() == DBType.ORACLE_OCI)){
				conn = getOracleConnection(ds);
			}else{
				conn = ConnectionPool.getInstance().getConnection(ds);
			}
			ResultSet rs;
			for(String schema : schemaList){
				Map<String,List<BasicField>> tableFields = new HashMap<String,List<BasicField>>();
				result.put(schema, tableFields);
				//取字段列表
				rs = conn.getMetaData().getColumns(conn.getCatalog(), schema, "%", "%");
				ResultSetMetaData rsMeta = rs.getMetaData();
				boolean hasRemarks = false;
				if(isCommentAsAias()){
					for(int i = 1; i <= rsMeta.getColumnCount(); i++){
						if(rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS")){
							hasRemarks = true;
							break;
						}
					}
				}
				String lastTableName = null;
				List<BasicField> currentFields = null;
				while (rs.next()) {
					String tableName = rs.getString("TABLE_NAME");

					BasicField field = new BasicField();

					if(!tableName.equals(lastTableName)){
						currentFields = new ArrayList<BasicField>();
						lastTableName = tableName;
						tableFields.put(tableName, currentFields);
					}
					currentFields.add(field);
					
					field.setName(rs.getString("COLUMN_NAME"));
					field.setAlias(field.getName());
					// The field id has the form FIELD.<dsName>.<schema>.<table>.<column>.
					field.setId("FIELD."+ds.getName()+"."+schema+"."+tableName+"."+field.getName());

					int sqlType = rs.getInt("DATA_TYPE");
					
					ValueType dataType = DbUtil.getValueType(sqlType, rs);
					// JDBC type -5 is BIGINT, which is always stored as DOUBLE whatever DbUtil
					// returns.
					if (sqlType == -5) {// bigint
						dataType = ValueType.DOUBLE;
					}
					field.setDataType(dataType);
					
					String desc = null;
					if(isCommentAsAias()){
						if(hasRemarks){
							String charset = ds.getDbCharset();
							try {
								desc = rs.getString("REMARKS");
							} catch (Exception e) {
							}
							desc = StringUtil.changeCharsetFrom(desc, charset);
							// For MySQL and Infobright a non-empty remark is decoded again from
							// its raw bytes as UTF-8, which overrides the charset conversion
							// above.
							if(!StringUtil.isNullOrEmpty(desc) && (ds.getDriverType() == DBType.MYSQL || ds.getDriverType() == DBType.INFOBRIGHT)){
								desc = new String(rs.getBytes("REMARKS"),"UTF-8");
							}
							desc = desc == null ? null : desc.trim();
							desc = NameValidate.replaceSpecialChar(desc, ds.getDriverType());
							desc = StringUtil.limit255(desc);
						}
						if(isCommentAsAias() && !StringUtil.isNullOrEmpty(desc)){
							String alias = desc;
							field.setAlias(alias);
						}
						// With no comment, desc falls back to the alias, which is the column name
						// at that point.
						field.setDesc(StringUtil.isNullOrEmpty(desc) ? field.getAlias() : desc);
					}else{
						String alias = rs.getString("COLUMN_NAME");
						field.setAlias(alias);
						field.setDesc(alias);
					}
				}
				rs.close();
			}
			
		} catch (QuararixException e) {
			throw e;
		} 
		catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR, e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					log.error("Close connection fail.", e);
				}
			}
		}
		return result;
	}
	/*
	 * 以临时类型添加表
	 */
	public BasicTable addTableToTempTableSpace(String dsId, JDBCTable table) {
		// WRITE permission is checked before anything is loaded or saved.
		catalogTreeModule.assertAccessible(dsId, PurviewType.WRITE);
		
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if(dataSource == null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		ICatalogElement dsCatalog = catalogTreeModule.getCatalogElementById(dsId);
		if(dataSource == null || dsCatalog == null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		List<BasicTable> addedTables = new ArrayList<BasicTable>();
		boolean isExcel = dataSource.getDriverType() == DBType.EXCEL;
		
		BasicTable newTable = new BasicTable();
		// The id has the form TAB.TEMP.<dsName>.<schema>.<TABLENAME>, with only the table name
		// upper-cased.
		newTable.setId("TAB.TEMP."+dataSource.getName()+"."+table.getSchema()+"."+table.getName().toUpperCase());
		if (isExcel) {
			// Excel sheet names are wrapped in square brackets.
			newTable.setName("[" + table.getName() + "]");
		} else {
			newTable.setName(table.getName());
		}
		String alias = table.getName();
		if(isCommentAsAias() && !StringUtil.isNullOrEmpty(table.getDesc())){
			alias = table.getDesc();
		}
		newTable.setAlias(alias);
		newTable.setDesc(table.getDesc());
		newTable.setSchema(table.getSchema());
		newTable.setDataSource(dataSource);
		
		JDBCTable.Type type = table.getType();

		// 保存BasicTable
		FreeQueryDAOFactory.getBasicTableDAO().save(newTable);
		ICatalogElement schemaCatalog = FreeQueryCatalogTreeHelper.getInstance().getTempSchemaCatalogElement(newTable,dsId);
		ICatalogElement tableNode = catalogTreeModule.createResourceNode(schemaCatalog.getId(), newTable, type == JDBCTable.Type.VIEW ? CatalogElementType.BASEVIEW.name() : CatalogElementType.BASETABLE.name());

		Connection conn = null;
		try {
			if(!dataSource.getId().equals("DS.SYSTEM\u77e5\u8bc6\u5e93") && (dataSource.getDriverType() == DBType.ORACLE || dataSource.getDriverType() == DBType.ORACLE_OCI)){
				conn = getOracleConnection(dataSource);
			}else{
				conn = ConnectionPool.getInstance().getConnection(dataSource);
			}
			//添加字段
			addAllFields(conn,tableNode,dataSource,newTable);
		}
		catch (QuararixException e) {
			throw e;
		}catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR, e);
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
			}
		}
		addedTables.add(newTable);
		// The in-memory table list of the data source is updated only after the flush.
		FreeQueryDAOFactory.getBasicTableDAO().flush();
		
		//同步刷新
		if(dataSource.getTables() == null){
			dataSource.setTables(addedTables);
		}else{
			dataSource.getTables().addAll(addedTables);
		}
		return newTable;
	}
	
	private Connection getOracleConnection(DataSource ds) throws Exception{
		// Only data sources with a "JNDI:" URL go through the pool; every other case builds a new
		// driver-level connection that the caller must close.
		if(ds.getUrl().startsWith("JNDI:")){
			return ConnectionPool.getInstance().getConnection(ds);
		}else{
			Connection conn = null;
			Driver driver = (Driver)DAOModule.classLoader.loadClass(ds.getDriver()).newInstance();
			Properties prop = new Properties();
			// DYNAMIC authentication uses the dynamic credentials instead of the stored user and
			// password.
			if(StringUtil.equals(ds.getAuthenticationType(), "DYNAMIC")){
				prop.setProperty("user", ds.getDynamicUser());
				prop.setProperty("password", ds.getDynamicPassword());
			}else{
				prop.setProperty("user", ds.getUser());
				prop.setProperty("password", ds.getPassword());
			}
			if(isCommentAsAias()){
				prop.setProperty("remarks", "true");
			}
			conn = driver.connect(ds.getUrl(), prop);
			return conn;
		}
	}
	public boolean isCommentAsAias(){
		// The setting is on when "Notes_Fname" is missing or exactly "YES"; any other value,
		// including "yes", turns it off.
		String fileRoot = FreeQueryModule.getInstance().getSystemConfigService().getValue("Notes_Fname");
		return fileRoot == null || "YES".equals(fileRoot);
	}
}
