package quararix.freequery.basicdata;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.connectionpool.ConnectionPool;
import quararix.connectionpool.QuararixConnectionProxy;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.catalogtree.FreeQueryCatalogTreeHelper;
import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicFieldDAO;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.DataFormat;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.DBSQLUtil;
import quararix.freequery.util.NameValidate;
import quararix.freequery.util.OperationType;
import quararix.jdbc.ScriptConnection;
import quararix.log.PreparedStatementWarp;
import quararix.oltp.FreeQueryModule;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.JdbcUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class MetaDataServiceImpl
{
    private static final Logger log = Logger.getLogger(MetaDataServiceImpl.class);

    private ICatalogTreeModule catalogTreeModule;

    /**
     * 复制表
     */
    public BasicTable cloneTable(String tableId)
    {
        BasicTable table = getTable(tableId);
        if (table == null)
        {
            throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
        }
        BasicTable newTable = table.clone();
        DataSource dataSource = table.getDataSource();
        ICatalogElement dsCatalog = catalogTreeModule.getCatalogElementById(dataSource.getId());// 获取数据源对应的目录树节点

        if (dsCatalog == null)
        {
            throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
        }
        ICatalogElement tableCatalog = catalogTreeModule.getCatalogElementById(tableId);
        ICatalogElement schemaCatalog = null;

        schemaCatalog = FreeQueryCatalogTreeHelper.getInstance().getSchemaCatalogElement(table);// 获取模式对应的目录树节点
        // id 以TAB.QuararixCache 或 TAB.QuararixUnionDB.QuararixCache 开头时,
        // 需要在Schema节点下获取实际的目录节点(即DATAACQUISITIONSPACE)
        if (table.getId().startsWith("TAB.QuararixCache") || table.getId().startsWith("TAB.QuararixUnionDB.QuararixCache."))
        {
            // Cache tables live under the DATAACQUISITIONSPACE child of the schema node, so the
            // copy is created there rather than directly under the schema.
            schemaCatalog = catalogTreeModule.getChildElementByName(schemaCatalog.getId(), "DATAACQUISITIONSPACE");
        }

        String genId = "";
        int genIndex = 0;
        String suffix = newTable.getId().substring("TAB.".length());
        // Probes for a free reference id. The first candidate has no number ("TABREF.x"), then
        // "TABREF0.x", "TABREF1.x" and so on, because genIndex is read before it is incremented.
        while (FreeQueryDAOFactory.getBasicTableDAO().load("TABREF" + genId + "." + suffix) != null)
        {
            genId = Integer.toString(genIndex++);
        }
        newTable.setId("TABREF" + genId + "." + suffix);
        newTable.setName("REF" + genId + "." + table.getName());
        newTable.setAlias(table.getAlias() + StringUtil.getLanguageValue("Copy2") + genId);
        // The alias and name keep gaining numbers until the schema node has no child with the same
        // name and alias. The genIndex sequence continues from the id probe, so the suffix is at
        // least as high as the one in the id.
        while (catalogTreeModule.hasDuplicateName(schemaCatalog.getId(), newTable.getName(), newTable.getAlias()))
        {
            genId = Integer.toString(genIndex++);
            newTable.setAlias(table.getAlias() + StringUtil.getLanguageValue("Copy2") + genId);
            newTable.setName(table.getName() + StringUtil.getLanguageValue("Copy2") + genId);
        }
        newTable.setDesc(table.getDesc());
        newTable.setSchema(table.getSchema());
        newTable.setDataSource(dataSource);
        List<BasicField> cloneFields = new ArrayList<BasicField>();
        newTable.setFields(cloneFields);
        List<CatalogElement> nodeLst = new ArrayList<CatalogElement>();
        if (table.getFields() != null)
        {
            for (BasicField field : table.getFields())
            {
                BasicField cloneField = (BasicField) field.clone();
                // The source field's catalog node is taken before the id is rewritten, so its
                // order can be copied to the new field node later. nodeLst and cloneFields stay
                // index-aligned.
                nodeLst.add(CatalogTreeModule.getInstance().getCatalogElementById(cloneField.getId()));
                // Field ids take the same genId as the table, so "FIELD.a.b" becomes
                // "FIELDREF3.a.b" when the table became "TABREF3...".
                cloneField.setId("FIELDREF" + genId + "." + cloneField.getId().substring("FIELD.".length()));
                cloneField.setTable(newTable);
                cloneFields.add(cloneField);
            }
        }
        // The table is saved before any catalog node is created. The field rows are saved one by
        // one in the loop below, after the table node exists to parent them.
        FreeQueryDAOFactory.getBasicTableDAO().save(newTable);
        dataSource.getTables().add(newTable);
        FreeQueryDAOFactory.getDataSourceDAO().update(dataSource);

        // A copy of a view becomes a view reference, and any other type becomes a table reference.
        // The copy keeps the source node's order.
        ICatalogElement tableNode = catalogTreeModule.createResourceNode(schemaCatalog.getId(), newTable,
                tableCatalog.getType().equals(CatalogElementType.BASEVIEW.name()) ? CatalogElementType.BASEVIEW_REF.name() : CatalogElementType.BASETABLE_REF.name(), tableCatalog.getOrder());
        int index = 0;
        BasicFieldDAO fieldDAO = FreeQueryDAOFactory.getBasicFieldDAO();
        for (BasicField field : cloneFields)
        {
            fieldDAO.save(field);
            int order = nodeLst.get(index++).getOrder();
            catalogTreeModule.createResourceNode(tableNode.getId(), field, CatalogElementType.FIELD.name(), order);
        }
        OperationLog.getInstance().addOperationLog(CatalogElementType.BASETABLE, newTable.getId(), newTable.getAlias(), table.getId(), OperationType.DATASOURCES_TABLE_COPY);
        return newTable;
    }

    /**
     * 同步表的字段
     */
    public boolean syncTable(String tableId)
    {
        BasicTable table = getTable(tableId);
        if (table == null)
        {
            throw new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
        }
        ICatalogElement tableNode = catalogTreeModule.getCatalogElementById(tableId);
        if (tableNode == null)
        {
            // A table without a catalog node is not synced, and false is returned with no error.
            return false;
        }
        catalogTreeModule.assertAccessible(tableNode.getId(), PurviewType.WRITE);

        Connection conn = null;
        try
        {
            DataSource ds = table.getDataSource();
            // The system repository and non-Oracle sources use the pool. Other Oracle sources get
            // a connection from getOracleConnection. Both paths are closed in the finally block.
            if (ds.getId().equals("DS."+"SYSTEM知识库") || !(ds.getDriverType() == DBType.ORACLE || ds.getDriverType() == DBType.ORACLE_OCI))
            {
            	conn = ConnectionPool.getInstance().getConnection(ds);
            } else
            {
                // oracle源不使用连接池
                conn = getOracleConnection(ds);
            }

            if (ds.getDriverType() == DBType.HANA
                    && (CatalogElementType.BASEVIEW.name().equals(tableNode.getType())||CatalogElementType.BASEVIEW_REF.name().equals(tableNode.getType())) )
            {
            	// Cached parameters are dropped only for HANA views and view references, so the
            	// next read sees the current definition.
            	HANAHelper.removeViewParameterCache(table);
            }
            
            boolean isReference = table.getId().startsWith("TABREF");
            String tableName = null;
            if (isReference)
            {
            	// Reference table names carry a "REFn." prefix. Everything up to the first dot is
            	// dropped to get the physical table name.
            	tableName = table.getName().substring(table.getName().indexOf(".") + 1);
            }
            else
            {
            	tableName = table.getName();
            }
            
            // This one driver gets null instead of "%" as the column pattern. Every other driver
            // matches all columns.
            String tableNamePattern = "com.bonc.xcloud.jdbc.XCloudDriver".equals(ds.getDriver())?null:"%";
            ResultSet rs = null;
            if(ds.getDriverType() == DBType.PRESTO){
            	// For Presto the stored schema is "catalog.schema" and is split at the first dot.
            	// A schema without a dot makes idx -1, and substring then throws.
            	int idx = table.getSchema().indexOf('.');
            	rs = conn.getMetaData().getColumns(table.getSchema().substring(0,idx), table.getSchema().substring(idx+1), tableName, tableNamePattern);
            }else{
            	rs = conn.getMetaData().getColumns(conn.getCatalog(), table.getSchema(), tableName, tableNamePattern);
            }
            log.info("catalog:"+conn.getCatalog()+";schema:"+table.getSchema()+";table:"+tableName);
            {
                // 判断是否含有REMARKS列
                ResultSetMetaData rsMeta = rs.getMetaData();
                boolean hasRemarks = false;
                // REMARKS is read only when comments are used as aliases. When hasRemarks stays
                // false, field descriptions stay null and the table alias is never taken from
                // getTables.
                if (isCommentAsAias())
                {
                    for (int i = 1; i <= rsMeta.getColumnCount(); i++)
                        if (rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS"))
                        {
                            hasRemarks = true;
                            break;
                        }
                }

                boolean isTableModified = false; // 表的alias是否修改

                String charset = ds.getDbCharset();

                String schema = table.getSchema();
                if (isCommentAsAias())
                {
                    // 同步表的说明作为别名
                    if (ds.getDriverType() == DBType.MYSQL)
                    {
                        try
                        {
                            // Takes the database name between the last slash and the "?" in the
                            // JDBC URL. The pattern needs a query string, so a URL without "?"
                            // keeps the table's stored schema.
                            Pattern pattern = Pattern.compile("(?<=/)[^/]*?(?=\\?)");
                            Matcher m = pattern.matcher(ds.getUrl());
                            if (m.find())
                                schema = m.group();
                            String sql = "select TABLE_COMMENT from information_schema.TABLES where TABLE_SCHEMA = ? and TABLE_COMMENT <> '' and TABLE_COMMENT is not null and TABLE_TYPE not in ('VIEW') and TABLE_NAME = ?";
                            PreparedStatement stat = null;
                            ResultSet crs = null;
                            try
                            {
                                stat = JdbcUtil.prepareStatement(conn, sql,ds.getDriverType());
                                stat.setString(1, schema);
                                stat.setString(2, tableName);
                                crs = PreparedStatementWarp.executeQuery(stat, DBSQLUtil.createSQLLog(ds.getAlias(), "",FreeQueryModule.getInstance().getStateModule(),sql));
                                while (crs.next())
                                {
                                    String comment = crs.getString("TABLE_COMMENT");
                                    if (comment != null)
                                    {
                                        isTableModified = true;
                                        table.setAlias(StringUtil.changeCharsetFrom(comment.trim(), charset));
                                        break;
                                    }
                                }
                            }
                            finally
                            {
                                if (crs != null)
                                {
                                    try
                                    {
                                        crs.close();
                                    }catch(Exception e){};
                                }
                                if (stat != null)
                                {
                                    try
                                    {
                                        stat.close();
                                    }catch(Exception e){};
                                }
                            }
                        }
                        catch (SQLException e)
                        {
                            // An SQLException from the comment query is only logged. The sync
                            // continues without a table comment.
                            log.warn("MYSQL version is lower than 5.0, can't get table comments from information_schema");
                        }
                    } else
                    {
                        String[] types = {"TABLE", "BASE TABLE", "VIEW", "MATERIALIZED QUERY TABLE" ,"SYNONYM","ALIAS","EXTERNAL TABLE"};
                        if (ds.getDriverType() == DBType.SYBASE)
                        {
                            types = new String[] {"TABLE", "VIEW"};
                        }
                        if (ds.getDriverType() == DBType.EXCEL || ds.getDriverType()==DBType.CLICK_HOUSE)
                        {
                            types = null;
                        }
                        if (ds.getDriver().equals("com.sap.db.jdbc.Driver") || ds.getDriverType() == DBType.HANA)
                        {
                            types = new String[] {"TABLE", "VIEW","MATERIALIZED QUERY TABLE" ,"SYNONYM","ALIAS","EXTERNAL TABLE","CALC VIEW","JOIN VIEW"};
                        }
                        ResultSet trs = null;
                        try
                        {
                            // Some drivers reject the extended type list. The call is retried with
                            // only TABLE and VIEW.
                            trs = conn.getMetaData().getTables(conn.getCatalog(), schema, tableNamePattern, types);
                        }
                        catch (Exception e)
                        {
                            types = new String[] {
                            "TABLE", "VIEW"};
                            trs = conn.getMetaData().getTables(conn.getCatalog(), schema, tableNamePattern, types);
                        }
                        while (trs.next())
                        {
                            String name = trs.getString("TABLE_NAME");
                            // 表名oracle要大写
                            if (ds.getDriverType() == DBType.ORACLE || ds.getDriverType() == DBType.ORACLE_OCI)
                                tableName = tableName.toUpperCase();
                            if (tableName.equals(name) && hasRemarks)
                            {
                                isTableModified = true;
                                String desc = trs.getString("REMARKS");
                                // The loop stops at the first matching row with a non-empty
                                // remark. An empty remark still marks the table as modified, but
                                // its alias is left as it was.
                                if (!StringUtil.isNullOrEmpty(desc))
                                {
                                    desc = NameValidate.replaceSpecialChar(desc, ds.getDriverType());
                                    table.setAlias(StringUtil.changeCharsetFrom(desc, charset));
                                    break;
                                }
                            }
                        }
                    }
                }
                List<String> aliasList = new ArrayList<String>();
                // 修改表的字段
                BasicFieldDAO fieldDAO = FreeQueryDAOFactory.getBasicFieldDAO();
                List<BasicField> fields = table.getFields();
                if (fields == null)
                {
                    fields = new ArrayList<BasicField>();
                    table.setFields(fields);
                }

                // 现有字段的拷贝，数据库中找到的字段会从中移除，剩下的即为要删除的字段
                List<BasicField> deletedFields = new ArrayList<BasicField>(fields);
                List<BasicField> newFields = new ArrayList<BasicField>();
                // 新字段节点的排序起点
                int index = 0;
                List<? extends ICatalogElement> children = catalogTreeModule.getChildElements(tableNode.getId());
                if (children.size() > 0)
                    index = children.get(children.size() - 1).getOrder() - 1;
                boolean modified = false;
                
                Set<String> nameSet=new HashSet<String>();
                while (rs.next())
                {
                    String name = rs.getString("COLUMN_NAME");
                    // Metadata can return the same column more than once. Only the first
                    // occurrence is processed.
                    if(!nameSet.add(name)){
                    	// 跳过重复的列名
                    	continue;
                    }

                    String desc = null;
                    if (hasRemarks)
                    {
                        try
                        {
                        	desc=rs.getString("REMARKS");
                        }catch(Exception ex){
                        	// 读取REMARKS失败时忽略
                        }
                        
                        // 字符集转换
                        desc = StringUtil.changeCharsetFrom(desc, charset);
                        // Mysql和Infobright按UTF-8重新解码说明
                        if (!StringUtil.isNullOrEmpty(desc)&&(ds.getDriverType() == DBType.MYSQL || ds.getDriverType()==DBType.INFOBRIGHT))
                        {
                            // For MySQL and Infobright the remark is decoded again from the raw
                            // bytes as UTF-8. This replaces the charset conversion done just
                            // above.
                            desc = new String(rs.getBytes("REMARKS"), "UTF-8");
                        }
                        if(ds.getDriverType()==DBType.INFOBRIGHT && desc != null)
                    	{
                    		// Infobright remarks are split at ";". Only the first part is kept, so
                    		// "Sales;x" becomes "Sales".
                    		String[] descList=desc.split(";");
                    		// 取分号前的第一段作为字段说明
                    		desc=descList[0];
	                    }
                        desc = desc == null ? null : desc.trim();
                        desc = NameValidate.replaceSpecialChar(desc, ds.getDriverType());
                        // Descriptions are cut to 255 characters.
                        desc = StringUtil.limit255(desc);
                    }
                    // 在现有字段中查找同名字段
                    boolean exist = false;
                    for (Iterator<BasicField> it = deletedFields.iterator(); it.hasNext();)
                    {
                        BasicField f = it.next();
                        if (f.getName().equals(name))
                        {
                            String oldAlias = f.getAlias();
                            // 修改字段信息
                            if (isCommentAsAias())
                            {
                                if (!StringUtil.isNullOrEmpty(desc))
                                {
                                    String alias = desc;
                                    if (aliasList.indexOf(alias) == -1)
                                        aliasList.add(alias);
                                    // modified is never reset inside the loop. Once one field
                                    // changes, every later matched field is also updated and
                                    // written back.
                                    if (!modified && !alias.equals(oldAlias))
                                        modified = true;
                                    f.setAlias(alias);
                                }
                            } else
                            {
                                // 修改标题
                                String alias = rs.getString("COLUMN_NAME");
                                f.setAlias(alias);
                            }
                            String oldDesc = f.getDesc();
                            // 修改说明
                            f.setDesc(StringUtil.isNullOrEmpty(desc) ? f.getAlias() : desc);
                            if (!modified && !f.getDesc().equals(oldDesc)) 
                            {
                            	modified = true;
                            }
                            // 修改数据类型
                            int sqlType = rs.getInt("DATA_TYPE");
                            ValueType dataType = DbUtil.getValueType(sqlType, rs);
                            // -5 is java.sql.Types.BIGINT. Such columns are stored as DOUBLE.
                            if (sqlType == -5)// BIGINT按DOUBLE处理
                            {
                                dataType = ValueType.DOUBLE;
                            }
                            // 当sqlserver中的字段为date或time时，解析为字符，这时变通处理
                            if (ds.getDriverType() == DBType.MSSQL && dataType == ValueType.STRING)
                            {
                                String typeName = rs.getString("TYPE_NAME");
                                if ("date".equals(typeName))
                                {
                                    dataType = ValueType.DATE;
                                }
                                else if ("time".equals(typeName))
                                {
                                    dataType = ValueType.TIME;
                                }
                            }
                            f.setDataType(dataType);
                            if (!f.getDataType().equals(dataType))
                            {
                            	modified = true;
                            }
                            String oldDataFormat = f.getDataFormat();
                            DataFormat dataFormat = null;
                            try
                            {
                                // If there is no default format for the type, the field's existing
                                // format is kept.
                                dataFormat = new DataFormatBO().getDefaultFormat(dataType);
                            }
                            catch (QuararixException e)
                            {
                                dataFormat = null;
                            }
                            if (dataFormat != null && dataFormat.getName() != null && (!dataFormat.getName().equals(oldDataFormat)))
                            {
                                f.setDataFormat(dataFormat.getName());
                                modified = true;
                            }
                            if (modified)
                            {
                                fieldDAO.update(f);
                                catalogTreeModule.updateCatalogElement(f.getId(), f.getAlias(), f.getDesc());
                            }
                            exist = true;
                            // A matched field is removed so it is not deleted at the end, and it
                            // cannot match a later duplicate.
                            it.remove();
                            break;
                        }
                    }

                    // 数据库多出的字段，需要加入表中
                    if (!exist)
                    {
                        modified = true;
                        BasicField field = new BasicField();
                        field.setTable(table);
                        // 放入表的字段列表中
                        fields.add(field);
                        field.setName(name);

                        // 默认别名为字段名
                        field.setAlias(field.getName());

                        // 设置字段Id
                        String preffix = null;
                        if (isReference)
                        {
                            String tempId = table.getId().replaceFirst("TAB", "FIELD");
                            preffix = tempId.substring(0, tempId.indexOf("."));
                        } else
                        {
                            preffix = "FIELD";
                        }
                        // Id is prefix.dataSourceName.schema.tableName.column. For a reference
                        // table the prefix is the first segment with "TAB" replaced by "FIELD",
                        // for example "FIELDREF2".
                        field.setId(preffix + "." + table.getDataSource().getName() + "." + table.getSchema() + "." + tableName + "." + field.getName()); 

                        ValueType dataType = DbUtil.getValueType(rs.getInt("DATA_TYPE"), rs);
                        field.setDataType(dataType);
                        if (isCommentAsAias() && !StringUtil.isNullOrEmpty(desc))
                        {
                            String alias = desc;
                            field.setAlias(alias);
                            field.setDesc(StringUtil.isNullOrEmpty(desc) ? field.getAlias() : desc);
                        } else
                        {
                            field.setDesc(field.getAlias());
                        }
                        newFields.add(field);
                    }
                }
                rs.close();
                rs = null;

                // Unwraps the proxy and then the DBCP delegate chain, so a script connection can
                // be recognised. The DBCP setting must be enabled before getInnermostDelegate can
                // return the inner connection.
                if (conn instanceof QuararixConnectionProxy)
                {
                    conn = ((QuararixConnectionProxy)conn).getOriginalConnection();
                }
                // 为了获取innerconn
                PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);
                Connection c = conn instanceof DelegatingConnection ? ((DelegatingConnection)conn).getInnermostDelegate() : conn;
                // Fallback for when column metadata matched nothing new but left fields unmatched,
                // for example synonyms. Columns are then read from an empty SELECT instead.
                if (newFields.size() == 0 && deletedFields.size() > 0 && !(c instanceof ScriptConnection))
                {
                    Map<String, String> commentsMap = new HashMap<String, String>();
                    Statement ps = null;
                    // 同义词字段注释查询不到的问题处理
                    if (isCommentAsAias() && ds.getDriverType() == DBType.ORACLE)
                    {
                        String sql = "SELECT A.COLUMN_NAME,A.COMMENTS FROM ALL_COL_COMMENTS A  INNER JOIN ALL_SYNONYMS B ON A.OWNER=B.TABLE_OWNER AND A.TABLE_NAME=B.TABLE_NAME  WHERE B.SYNONYM_NAME =? and B.OWNER = ?";
                        PreparedStatement synonymStat = conn.prepareStatement(sql);
                        synonymStat.setString(1, tableName);
                        synonymStat.setString(2, table.getSchema());
                        rs = synonymStat.executeQuery();
                        while (rs.next())
                        {
                            String columnName = rs.getString(1);
                            String comments = rs.getString(2);
                            commentsMap.put(columnName, comments);
                        }
                        rs.close();
                        synonymStat.close();
                    }

                    String identifierQuoteString = ds.getIdentifierQuoteString();
                    if (StringUtil.isNullOrEmpty(identifierQuoteString))
                    {
                        identifierQuoteString = "";
                    }
                    String newTableName = identifierQuoteString + tableName + identifierQuoteString;
                    // 查询空结果集以获取列信息
                    String sql = "SELECT * FROM "+(table.getSchema()==null?newTableName:(table.getSchema() + "." + newTableName)) +" WHERE 1=0";
                    ps = conn.createStatement();
                    rs = ps.executeQuery(sql);
                    rsMeta = rs.getMetaData();

                    for (int i = 1; i <= rsMeta.getColumnCount(); i++)
                    {
                        boolean exist = false;
                        String name = rsMeta.getColumnName(i);
                        for (Iterator<BasicField> it = deletedFields.iterator(); it.hasNext();)
                        {
                            BasicField f = it.next();
                            if (f.getName().equals(name))
                            {
                                exist = true;
                                it.remove();
                                break;
                            }
                        }
                        if (!exist)
                        {
                            BasicField field = new BasicField();
                            field.setTable(table);
                            String columnName = rsMeta.getColumnName(i);
                            field.setName(columnName);
                            String desc = commentsMap.get(columnName);
                            // 有注释时以注释作为别名，否则用字段名
                            if (isCommentAsAias() && !StringUtil.isNullOrEmpty(desc))
                            {
                                field.setAlias(StringUtil.limit255(desc));
                            } else
                            {
                                field.setAlias(columnName);
                            }
                            // 设置字段Id
                            field.setId("FIELD." + table.getDataSource().getName() + "." + table.getSchema() + "." + table.getName() + "." + field.getName());

                            int sqlType = rsMeta.getColumnType(i);
                            ValueType dataType = DbUtil.getValueType(sqlType, null);
                            // 小数位为0且精度小于10的数值列按整数处理
                            if ((sqlType == Types.NUMERIC || sqlType == Types.DECIMAL) && rsMeta.getScale(i) == 0 && rsMeta.getPrecision(i) < 10)
                            {
                                dataType = ValueType.INTEGER;
                            }
                            field.setDataType(dataType);
                            // 避免重复添加
                            if (!fields.contains(field))
                            {
                                // 放入表的字段列表中
                                fields.add(field);
                                newFields.add(field);
                            }
                        }
                    }
                    rs.close();
                    ps.close();
                }

                // 删除数据库中已不存在的字段
                for (BasicField f : deletedFields)
                {
                    fieldDAO.delete(f);
                    catalogTreeModule.deleteCatalogElement(f.getId());
                }
                // Deleted fields are removed from the table's list before the table is updated, so
                // the saved table no longer refers to them.
                table.getFields().removeAll(deletedFields);

                // 表中字段信息维护
                FreeQueryDAOFactory.getBasicTableDAO().update(table);
                // 表的alias修改了 要修改目录节点的信息
                if (isTableModified)
                {
                    String alias = table.getAlias();
                    String newAlias = table.getAlias();
                    int suffix = 1;
                    ICatalogElement parentElem = catalogTreeModule.getParentCatalogElement(tableId);
                    List<? extends ICatalogElement> siblingElems = catalogTreeModule.getAllChildren(parentElem.getId());
                    Set<String> aliasMap = new HashSet<String>();
                    for (ICatalogElement elem : siblingElems)
                    {
                        if (!StringUtils.equals(elem.getId(), tableId))
                        {
                            aliasMap.add(elem.getAlias());
                        }
                    }
                    // The new alias must differ from every sibling's alias except this table's
                    // own. If "Sales" is taken, "Sales1" is tried, then "Sales2", and so on.
                    while (aliasMap.contains(newAlias))
                    {
                        newAlias = alias + (suffix++);
                    }
                    table.setAlias(newAlias);
                    catalogTreeModule.updateCatalogElement(tableId, table.getAlias(), table.getDesc());
                }
                // Commits the updates and deletes before the new field rows and their catalog
                // nodes are saved.
                fieldDAO.doCommit();

                // 在目录树生成相应的节点
                for (BasicField f : newFields)
                {
                    fieldDAO.save(f);
                    catalogTreeModule.createResourceNode(tableNode.getId(), f, CatalogElementType.FIELD.name(), index--);
                }
                String logDetail = "{" + StringUtil.getLanguageValue("Datasourcename") + ":" + ds.getAlias() + ";" + StringUtil.getLanguageValue("Datasource") + "ID:" + ds.getId() + ";" + StringUtil.getLanguageValue("Tablename") + ":" + table.getAlias() + "}";
                OperationLog.getInstance().addOperationLog(OperationType.DATASOURCES_TABLE_SYNCHRONIZATION, logDetail);

                // Returns true if any field changed, was added or was found only by the fallback
                // query. A change to the table alias alone does not set it.
                return modified;
            }
        }
        catch (QuararixException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            String schema = null;
            if (table.getSchema() == null)
            {
                schema = "DEFAULT";
            } else
            {
                schema = table.getSchema();
            }
            // Every other failure is wrapped with "schema.table" as detail. A null schema is shown
            // as "DEFAULT".
            throw (QuararixException)new QuararixException(FreeQueryErrorCode.META_GET_COLUMNS_ERROR, e).setDetail(schema + "." + table.getName());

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
                    log.error("Close connection fail.", e);
                }
            }
        }
    }

}
