package quararix.freequery.basicdata;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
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
import quararix.freequery.catalogtree.FreeQueryCatalogTreeHelper;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicFieldDAO;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicProcedureParam;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.NameValidate;
import quararix.freequery.util.OperationType;
import quararix.repository.OperationLogDetail;
import quararix.repository.OperationLogDetailType;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class MetaDataServiceImpl
{
	private ICatalogTreeModule catalogTreeModule;
	private static final Logger log = Logger.getLogger(MetaDataServiceImpl.class);
	private static MetaDataServiceImpl meta = new MetaDataServiceImpl();

	public int[] syncSchema(String schemaId)
    {
    	ICatalogElement scemaCatalog = catalogTreeModule.getCatalogElementById(schemaId);
    	if (scemaCatalog == null)
    	{
    		throw new QuararixException(FreeQueryErrorCode.META_GET_SCHEMAS_ERROR);
    	}

    	int addCount = 0;
    	int modifyCount = 0;
    	int deleteCount = 0;

    	// Ids have the form "SCHEMA.<ds>.<schema>". For example, "SCHEMA.Sales.dbo" becomes
    	// "Sales.dbo", so dsName is "Sales" and dsId is "DS.Sales". dsName is cut at the first
    	// dot, so a data source name that contains a dot is split early.
    	schemaId = schemaId.substring("SCHEMA.".length());
    	int index = schemaId.indexOf('.');
    	String dsName = schemaId.substring(0, index);
    	String dsId = "DS." + dsName;
    	String schemaName = scemaCatalog.getName();
    	// The catalog uses the names "null" and "DEFAULT" for the schema-less case. Passing null
    	// to getTables lists the tables without a schema filter.
    	if (schemaName.equals("null") || schemaName.equals("DEFAULT"))
    	{
    		schemaName = null;
    	}
    	// This list is trimmed as catalog nodes are matched. Whatever remains at the end is
    	// treated as new and gets added.
    	List<JDBCTable> tables = getTables(dsId, schemaName);
    	List<ICatalogElement> deletedCatalog = new ArrayList<ICatalogElement>();
    	List<String> foundNameList = new ArrayList<String>();

    	for (ICatalogElement element : catalogTreeModule.getChildElements(scemaCatalog.getId()))
    	{
    		CatalogElementType type = CatalogElementType.valueOf(element.getType());
    		boolean deleted;
    		switch (type)
    		{
 			case BASETABLE:
 			case BASEVIEW:
 			case BASETABLE_REF:
 			case BASEVIEW_REF:
    			deleted = true;
 				String elementName = element.getName();
 				// Reference nodes carry a prefix before the first dot. Only the part after it is
 				// compared, so "x.ORDERS" matches the table "ORDERS".
 				if (element.getType().toString().endsWith("_REF"))
 				{
 					String tempName = element.getName();
 					elementName = tempName.substring(tempName.indexOf(".") + 1);
 				}
    			// Matched names are only recorded here and removed from the list after the loop.
    			// Removing them now would hide a table from a second node (table and reference)
    			// with the same name, and that node would then be deleted.
    			for (JDBCTable table : tables)
    			{
    				if (table.getName().equals(elementName))
    				{
    					deleted = false;
    					foundNameList.add(elementName);
    					break;
    				}
    			}
    			if (deleted)
    			{
    				deletedCatalog.add(element);
    				deleteCount++;
    				continue;
    			}
    			//如果存表目录，则更新表
				if(syncTable(element.getId()))
				{
					modifyCount++;
				}
    			break;

    		// Procedure ids have the form "PROC.<ds>.<schema>.<catalog>.<name>". When schemaName
    		// is null, the prefix text contains "null", which matches ids stored that way.
    		case BASEPROCEDURE:

    			deleted = true;
    			String prefix = "PROC." + dsName + "." + schemaName + ".";
    			// The search starts after the prefix, so the first dot found ends the catalog.
    			// Everything after that dot is the procedure name, dots included.
    			int catalogIndex = element.getId().indexOf('.', prefix.length());
    			String catalog = element.getId().substring(prefix.length(), catalogIndex);
    			if ("null".equals(catalog))
    			{
    				catalog = null;
    			}
    			String procName = element.getId().substring(catalogIndex + 1);
    			// A matched procedure can be removed at once. Each procedure id names a single
    			// catalog-and-name pair.
    			for (Iterator<JDBCTable> it = tables.iterator(); it.hasNext();)
    			{
    				JDBCTable table = it.next();
    				if (StringUtil.equalsIgnoreNull(catalog, table.getCatalog()) &&
    					StringUtil.equalsIgnoreNull(procName, table.getName()))
    				{
    					deleted = false;
    					it.remove();
    					break;
    				}
    			}
    			if (deleted)
    			{
    				deletedCatalog.add(element);
    				deleteCount++;
    			}
    			break;
    		}
    	}

    	//移除已经存在目录节点的表
    	for(String str : foundNameList)
    	{
	    	// Only one entry is removed per recorded name. A name recorded twice removes two
	    	// same-named entries.
	    	for (Iterator<JDBCTable> it = tables.iterator(); it.hasNext();)
	    	{
				JDBCTable table = it.next();
				if (table.getName().equals(str))
				{
					it.remove();
					break;
				}
			}
    	}

    	//TEMP目录下已存在的表不再添加
    	String tempSchemaId = "SCHEMA.TEMP." + schemaId;

    	// Tables already placed under the TEMP copy of this schema are dropped, so syncing never
    	// creates a second node for them.
    	if(catalogTreeModule.getCatalogElementById(tempSchemaId)!= null)
    	{

			List<? extends ICatalogElement> catalogElements = catalogTreeModule.getChildElements(tempSchemaId);

			for(ICatalogElement element : catalogElements)
			{
				String elementName = element.getName();

				for (Iterator<JDBCTable> it = tables.iterator(); it.hasNext();)
		    	{
					JDBCTable table = it.next();

					if (table.getName().equals(elementName))
					{
						it.remove();
						break;
					}
				}
			}
    	}

    	// This count is taken before the procedures are split off, so the reported add count
    	// includes new procedures.
    	addCount = tables.size();
    	List<JDBCTable> procList = new ArrayList<JDBCTable>();
    	for (Iterator<JDBCTable> it = tables.iterator(); it.hasNext();)
    	{
			JDBCTable table = it.next();
			if (table.getType() == JDBCTable.Type.PROC)
			{
				it.remove();
				procList.add(table);
			}
		}

		// Alias renames made while adding are collected here and attached to the single sync log
		// entry.
		List<OperationLogDetail> details = new ArrayList<OperationLogDetail>();
    	addTablesWithLog(dsId, tables, details);
    	
    	//存储过程
    	addProcedures(dsId, procList);

    	//清理不存在的表
    	for (ICatalogElement element : deletedCatalog)
    	{
    		catalogTreeModule.deleteCatalogElement(element.getId());
    	}

    	String logDescription = "{"+StringUtil.getLanguageValue("Datasourcename") +":"+dsName+";" + StringUtil.getLanguageValue("Datasource")+"ID:"+dsId + ";SCHEMA" +StringUtil.getLanguageValue("Name")+":"+ schemaName+"}";

    	OperationLog.getInstance().addOperationLog(OperationType.DATASOURCES_SCHEMA_SYNCHRONIZATION, logDescription, details);
    	
		// A matching "DS.QuararixUnionDB.<suffix>" source receives the same new tables and
		// procedures. Its schemas are qualified by the data source name, for example "Sales.dbo"
		// or "Sales.DEFAULT".
		int preIndex = dsId.indexOf(".");
		if(preIndex > 0)
		{
			String prestoDsId = "DS.QuararixUnionDB." + dsId.substring(preIndex+1);
			//预存在的prestodb数据源
			ICatalogElement elem = catalogTreeModule.getCatalogElementById(prestoDsId);
			if(elem != null)
			{
				//添加到对应的prestoDs中
				for(JDBCTable table : tables)
				{
					// This changes the schema on the shared objects. It must stay after
					// addTablesWithLog and addProcedures for dsId, which need the plain schema.
					table.setSchema(dsName + "." + (table.getSchema() == null ? "DEFAULT" : table.getSchema() ));
				}
				addTables(prestoDsId, tables);
				
				for(JDBCTable proc : procList)
				{
					//存储过程也需要
					proc.setSchema(dsName + "." + (proc.getSchema() == null ? "DEFAULT" : proc.getSchema() ));
				}
				addProcedures(prestoDsId, procList);
			}
		}

    	// The order is added, modified, deleted.
    	return new int[] {addCount, modifyCount, deleteCount};
    }

	@SuppressWarnings("resource")
	private void addTablesWithLog(String dsId, List<JDBCTable> tableList, List<OperationLogDetail> details)
    {
    	catalogTreeModule.assertAccessible(dsId, PurviewType.WRITE);
    	DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO()
    		.load(dsId);
    	Set<String> schemaList = new HashSet<String>();
    	for (JDBCTable t : tableList)
    		schemaList.add(t.getSchema());

		if (dataSource == null)
		{
	    	throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}

		Map<String, Map<String, List<BasicField>>> basicFieldsMap = null;
		// With more than 100 tables, the fields of all listed schemas are fetched at once. This
		// avoids one metadata query per table. Smaller lists are read table by table.
		if (tableList.size() > 100) //表数大于100才初始化字段，否则就直接获取
			basicFieldsMap = this.getAllFields(dataSource, schemaList);
		ICatalogElement dsCatalog = this.catalogTreeModule.getCatalogElementById(dsId);
    	if(dataSource != null && dsCatalog != null)
    	{
    		List<BasicTable> addedTables = new ArrayList<BasicTable>();
    		boolean isExcel = dataSource.getDriverType() == DBType.EXCEL;
    		BasicFieldDAO fieldDAO = FreeQueryDAOFactory.getBasicFieldDAO();
    		Connection conn = null;

			try
			{
				if(!dataSource.getId().equals("DS.SYSTEM知识库") && (dataSource.getDriverType() == DBType.ORACLE ||dataSource.getDriverType() == DBType.ORACLE_OCI ))
				{
					conn = this.getOracleConnection(dataSource);
				}
				else if(dataSource.getId().equals("DS.SYSTEM知识库"))
				{
					conn = ConnectionPool.getInstance().getConnection(dataSource.getId());
				}
				else
				{
					conn = ConnectionPool.getInstance().getConnection(dataSource);
				}
				// Aliases are unique per schema, not per data source. The set holds
				// "<schema>.<alias>" for existing tables and grows as tables are added.
				Set<String> aliasMap = new HashSet<String>();//数据源中保存所有表的别名(用于判断表别名重复)
				{
					List<BasicTable> allTables = FreeQueryDAOFactory.getBasicTableDAO().getByDsId(dsId);
					for (BasicTable basicTable : allTables)
					{
						aliasMap.add(basicTable.getSchema() + "." + basicTable.getAlias());
					}
				}
				int order = 0;
				for(JDBCTable table : tableList)
    			{
					BasicTable newTable = new BasicTable();
					String schemaName = table.getSchema();
					DataSource ds = getDataSource(dsId);
					newTable.setId("TAB." + ds.getName() + "." + schemaName + "." + table.getName());
					if (isExcel)
						newTable.setName("[" + table.getName() + "]");
					else
						newTable.setName(table.getName());
					String alias = table.getName();
					if (isCommentAsAias() && !StringUtil.isNullOrEmpty(table.getDesc())) //将表注释作为别名
						alias = table.getDesc();
					alias = alias.replaceAll("[^\\w\\u4e00-\\u9fa5\\_\\ ]", "");

					String newAlias = alias;
					int suffix = 1;
					// add returns false while the key is taken, so suffixes count up. For example,
					// "Orders" is tried first, then "Orders1", then "Orders2". Each failed try
					// adds one log detail.
					while (!aliasMap.add(table.getSchema() + "." + newAlias)) //别名重复
					{
						newAlias = alias + (suffix++);
						details.add(new OperationLogDetail(StringUtil.getLanguageValue("Tablealiases")+StringUtil.getLanguageValue("Change"), OperationLogDetailType.STRING, table.getAlias() + ":" + newAlias, order++));
					}
					newTable.setAlias(newAlias);
					newTable.setDesc(table.getDesc());
					newTable.setSchema(table.getSchema());
					newTable.setDataSource(dataSource);
					JDBCTable.Type type = table.getType();
					FreeQueryDAOFactory.getBasicTableDAO().save(newTable);
					ICatalogElement schemaCatalog = null;
					schemaCatalog = FreeQueryCatalogTreeHelper.getInstance().getSchemaCatalogElement(newTable);
					ICatalogElement tableNode =  catalogTreeModule.createResourceNode(
							schemaCatalog.getId(),
							newTable,
							type == JDBCTable.Type.VIEW ?
								CatalogElementType.BASEVIEW.name() :
								CatalogElementType.BASETABLE.name());
					// Only the union-source driver types listed below use the union field loader.
					// All other sources use addAllFields.
					if (basicFieldsMap == null)
					{
						if(dsId.startsWith("DS.QuararixUnionDB.") 
								&& (dataSource.getDriverType() ==DBType.ORACLE
								|| dataSource.getDriverType() ==DBType.ORACLE_OCI
								|| dataSource.getDriverType() ==DBType.MSSQL
								|| dataSource.getDriverType() ==DBType.POSTGRESQL
								|| dataSource.getDriverType() ==DBType.GAUSSDB
								|| dataSource.getDriverType() ==DBType.CLICK_HOUSE
								|| dataSource.getDriverType() ==DBType.HADOOP_HIVE
								|| dataSource.getDriverType() ==DBType.IMPALA
								|| dataSource.getDriverType() ==DBType.GREENPLUM
								|| dataSource.getDriverType() ==DBType.XINGHUAN
								|| dataSource.getDriverType() ==DBType.DB2_V9
								|| dataSource.getDriverType() ==DBType.INFORMIX
								|| dataSource.getDriverType() ==DBType.TERADATA_V12
								|| dataSource.getDriverType() ==DBType.TERADATA
								|| dataSource.getDriverType() ==DBType.SPARK_SQL
								|| dataSource.getDriverType() ==DBType.QUARARIX_EXCEL 
								|| dataSource.getDriverType() ==DBType.VERTICA))
						{
							addPrestoAllFields(conn, tableNode, dataSource, newTable);
						}
						else
						{
							addAllFields(conn, tableNode, dataSource, newTable);
						}
					}
					else
					{
						List<BasicField> fields = basicFieldsMap.get(table.getSchema()).get(table.getName());
						// A table missing from the prefetched map falls back to reading its fields
						// over the open connection.
						if (fields == null)
						{
							addAllFields(conn, tableNode, dataSource, newTable);
						}
						else
						{
							for (BasicField field : fields)
								field.setTable(newTable);
							newTable.setFields(fields);
							// Field nodes get positions counting down. With 3 fields they receive
							// 2, 1, 0 in list order.
							int index = fields.size();
							for (BasicField field : fields)
							{
								fieldDAO.save(field);
		    					catalogTreeModule.createResourceNode(
			    							tableNode.getId(),
			    							field,
			    							CatalogElementType.FIELD.name(),
			    							--index);
							}
						}
					}
    				addedTables.add(newTable);
    			}
			}
			catch(QuararixException e)
			{
				// Rethrown unchanged so its specific error code is kept. Any other failure is
				// reported as a column-read error.
				throw e;
			}
			catch(Exception e)
			{
				throw new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR, e);
			}
			finally
			{
				try
				{
					if (conn != null)
						conn.close();
				}
				catch (SQLException e)
				{
				}
			}
			FreeQueryDAOFactory.getBasicTableDAO().flush();
			// The new tables are appended to the data source's list, or become that list when it
			// has none.
			if (dataSource.getTables() == null)
				dataSource.setTables(addedTables);
			else
				dataSource.getTables().addAll(addedTables);
    	}
    	else
    	{
    		throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
    	}
    }

	public List<JDBCTable> getProcedures(String dsId, String schemaName)
	{
		List<JDBCTable> result = new ArrayList<JDBCTable>();
		Connection conn = null;
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if (ds == null)
		{
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		try
		{
			if(!ds.getId().equals("DS.SYSTEM知识库") && (ds.getDriverType() == DBType.ORACLE ||ds.getDriverType() == DBType.ORACLE_OCI ))
			{
				conn = this.getOracleConnection(ds);
			}
			else
			{
				conn = ConnectionPool.getInstance().getConnection(ds);
			}
			if (ds.getDriverType() == DBType.GBASE8T || ds.getDriverType() == DBType.GBASE8S_V84)
				return Gbase8THelper.getProcedures(conn, schemaName);
			if (ds.getDriverType() == DBType.TIMESTEN)
				return TimesTenHelper.getProcedures(conn, schemaName);
			DatabaseMetaData meta = conn.getMetaData();
			ResultSet rs = meta.getProcedures(conn.getCatalog(), schemaName, "%");
			ResultSetMetaData rsMeta = rs.getMetaData();
			boolean hasRemarks = false;
			// Not every driver returns a REMARKS column. Probing first avoids reading a column
			// that is absent.
			for (int i = 1; i <= rsMeta.getColumnCount(); i++)
			{
				if (rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS"))
					hasRemarks = true;
			}
			List<String> aliasList = new ArrayList<String>();
			while (rs.next())
			{
				// The remark becomes the alias. A remark already used by an earlier procedure is
				// replaced by the procedure name, so shown aliases stay distinct. An empty remark
				// is kept as is and takes no part in the check.
				if (hasRemarks)
				{
					String charset = ds.getDbCharset();
					String alias = null;
					try
					{
						alias = rs.getString("REMARKS");
						// A failed read of REMARKS leaves the alias null, and the procedure is
						// still listed.
						if (
								//vertica数据库中注释含" in Library "的存储过程跳过
								ds.getDriverType() == DBType.VERTICA && alias != null && alias.contains(" in Library ")
						)continue;
					}
					catch(Exception e)
					{}
					alias = alias == null ? null : alias.trim();
					alias = StringUtil.changeCharsetFrom(alias, charset);
					alias = NameValidate.replaceSpecialChar(alias, ds.getDriverType());
					//当数据库支持存储过程注释，当Remark字段为空时，不进行重复判断
					if (!StringUtil.isNullOrEmpty(alias))
					{
						if (aliasList.indexOf(alias) > -1)
						{
							alias = rs.getString("PROCEDURE_NAME");
						}else{
							aliasList.add(alias);
						}
					}
					result.add(new JDBCTable(
							rs.getString("PROCEDURE_SCHEM"),
							rs.getString("PROCEDURE_NAME"),
							JDBCTable.Type.PROC,
							alias));
				}
				else
				{
					result.add(new JDBCTable(
							rs.getString("PROCEDURE_SCHEM"),
							rs.getString("PROCEDURE_NAME"),
							JDBCTable.Type.PROC,
							null));
				}
			}
			rs.close();
		}
		catch (SQLException e)
		{
			throw new QuararixException(FreeQueryErrorCode.META_GET_PROCEDURES_ERROR, e);
		}
		catch(Exception e)
		{
			throw new QuararixException(FreeQueryErrorCode.META_GET_PROCEDURES_ERROR, e);
		}
		finally
		{
			if (conn != null)
			{
				try
				{
					conn.close();
				}
				catch (SQLException e)
				{
					MetaDataServiceImpl.log.error("Close connection fail.", e);
				}
			}
		}
		return result;
	}

	public List<BasicProcedureParam> autoDetectProcedure(String procId)
    {
		BasicProcedure proc = this.getProcedure(procId);
		if (proc == null)
		{
			throw new QuararixException(FreeQueryErrorCode.META_PROC_NOT_EXISTS)
				.setDetail(procId);
		}

		DataSource ds = proc.getDataSource();
		if (proc.getTableType() != null && proc.getTableType() == JDBCTableType.MACRO)
			return this.autoDetectTeradataMacro(procId);

		Connection conn = null;
		ResultSet rs = null;
		try
		{
			if(!ds.getId().equals("DS.SYSTEM知识库") && (ds.getDriverType() == DBType.ORACLE ||ds.getDriverType() == DBType.ORACLE_OCI ))
			{
				conn = this.getOracleConnection(ds);
			}
			else
			{
				conn = ConnectionPool.getInstance().getConnection(ds);
			}
			String procName = proc.getName();
			// Dameng procedures keep their full qualified name. Other drivers are queried with
			// only the part after the last dot.
			if (ds.getDriverType() != DBType.DAMENG && ds.getDriverType() != DBType.DAMENG_V6)
			{
				//去掉名称中的前缀
				int index = procName.lastIndexOf('.');
				if (index >= 0)
					procName = procName.substring(index + 1);
			}
			if (ds.getDriverType() == DBType.TIMESTEN)
				return TimesTenHelper.getProcedureParams(conn, procName);

			rs = conn.getMetaData().getProcedureColumns(
						proc.getCatalog(),
						proc.getSchema(),
						procName,
						"%");
			if (rs == null)
			{
				return new ArrayList<BasicProcedureParam>();
			}

			ResultSetMetaData rsMeta = rs.getMetaData();
			boolean hasRemarks = false;
			for (int i = 1; i <= rsMeta.getColumnCount(); i++)
			{
				if (rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS"))
					hasRemarks = true;
			}
			List<String> aliasList = new ArrayList<String>();
			List<BasicProcedureParam> params = new ArrayList<BasicProcedureParam>();
			// The index counts every metadata row, including the return and result rows skipped
			// below. A parameter's index is therefore its row position, not its position in the
			// returned list.
			int index = 0;
			while (rs.next())
			{
				index++;
				String name = rs.getString("COLUMN_NAME");
				int type = rs.getInt("COLUMN_TYPE");
				ValueType dataType = DbUtil.getValueType(rs.getInt("DATA_TYPE"), rs);
				// ASCII values are handled as ordinary strings.
				if (dataType == ValueType.ASCII)
					dataType = ValueType.STRING;
				String remark = null;
				try
				{
					remark = hasRemarks ? rs.getString("REMARKS") : null;
				}
				catch(Exception e)
				{}
				remark = remark == null ? null : remark.trim();
				String charset = ds.getDbCharset();
				remark = StringUtil.changeCharsetFrom(remark, charset);
				remark = NameValidate.replaceSpecialChar(remark, ds.getDriverType());
				//当数据库支持存储过程注释，参数注释为空时，不进行重复判断
				if (!StringUtil.isNullOrEmpty(remark))
				{
					// A repeated parameter remark is replaced by the column name, so descriptions
					// stay distinct.
					if (aliasList.indexOf(remark) > -1)
					{
						remark = rs.getString("COLUMN_NAME");
					}else{
						aliasList.add(remark);
					}
				}
				switch (type)
				{
				case DatabaseMetaData.procedureColumnReturn:
				case DatabaseMetaData.procedureColumnResult:
					continue;
				default:
					BasicProcedureParam param = new BasicProcedureParam();
					param.setName(name);
					param.setAlias(name);
					param.setDesc(remark);
					param.setDataType(dataType);
					param.setIndex(index);
					if (type == DatabaseMetaData.procedureColumnInOut ||
						type == DatabaseMetaData.procedureColumnOut)
					{
						param.setId("OUT");
					}
					params.add(param);
					break;
				}
			}
			return params;
		}
		catch (Exception ex)
		{
			throw new QuararixException(FreeQueryErrorCode.META_GET_PROCEDURE_COLUMN_ERROR, ex);
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.close();
			}
			catch (SQLException e)
			{
			}
			try
			{
				if (conn != null)
					conn.close();
			}
			catch (SQLException e)
			{
			}
		}

    }

}
