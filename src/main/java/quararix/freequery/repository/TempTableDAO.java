/*
 * Manages temporary tables both as catalog records and as real tables in the target database.
 * createTempTable checks write permissions, rejects names already used in the catalog or the
 * database, runs the caller's creation SQL, then registers the new table and its field aliases;
 * deleteById drops the physical table before removing the record. Each statement runs on a pooled
 * connection opened for that call and closed in a finally block.
 */
package quararix.freequery.repository;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.catalogtree.ResourceTreeNode;
import quararix.catalogtree.ResourceTreeNodeDAO;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.basicdata.JDBCTable;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.uniondata.DBField;
import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;
import quararix.util.DBType;
import quararix.util.StringUtil;

public class TempTableDAO extends AbstractDAO<TempTable, String> {
	/**
	 * Created during class initialization, which calls FreeQueryModule.getInstance(), so that
	 * module must be ready when this class is first used.
	 */
	private static TempTableDAO instance = new TempTableDAO();
	
	TempTableDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}
	
	public static TempTableDAO getInstance() {
		return instance;
	}

	public List<TempTable> getTempTablesByDsAndSchema(String dsId, String schema) {
		return findByNamedQuery("TempTable.getTempTablesByDsAndSchema", new Object[] { dsId, schema });
	}
	
	@Override
	public void deleteById(String id) {
		// Any failure while dropping the database table is swallowed, so the record row is still
		// deleted.
		TempTable tempTable = load(id);
		try {
			deleteTempTable(tempTable.getDsId(), tempTable.getSchema(), tempTable.getName());
		} catch(Exception ex) {
		}
		super.deleteById(id);
	}
	
	private void deleteTempTable(String dsId, String schema, String tableName) {
		Connection dbConn = null;
		Statement dbStat = null;
		
		// Prefixes the schema only when it is non-empty, e.g. schema "s1" and table "T" give "DROP
		// TABLE s1.T".
		String sql = "DROP TABLE " + (StringUtil.isNullOrEmpty(schema)?"":schema + ".") + tableName;
		try {
			dbConn = ConnectionPool.getInstance().getConnection(dsId);

			dbStat = dbConn.createStatement();

			dbStat.execute(sql);
		} catch (Exception ex) {
			// Wraps any connection or execution error, attaching the failing SQL as detail.
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, ex).setDetail(sql);
		} finally {
			// Closes the statement before the connection; close errors are ignored so they cannot
			// replace the outcome of the statement.
			if (dbStat != null) {
				try {
					dbStat.close();
				} catch (Exception ex) {
				}
			}

			if (dbConn != null) {
				try {
					dbConn.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Creates a temporary table from table.getSql() and returns its catalog id, throwing
	 * QuararixException on denied access, name clashes, SQL failure, or when the created table
	 * cannot be found afterwards.
	 */
	public String createTempTable(TempTable table, List<DBField> fields) {
		// 首先检查权限
		ICatalogTreeModule catalogTreeModule = FreeQueryModule.getInstance().getCatalogTreeModule();
		
		//检查Datasource的写权限
		String dsId = table.getDsId();
		// Write permission is required on the data source first, then on its temporary-tablespace
		// folder and that folder's schema folder when they exist.
		catalogTreeModule.assertAccessible(dsId, PurviewType.WRITE);
		
		//检查该Datasource下"临时表空间"目录的写权限
		ICatalogElement tempSpace = catalogTreeModule.getChildElementByName(dsId, StringUtil.getLanguageValue("Temporarytablespace"));
		if(tempSpace != null){
			catalogTreeModule.assertAccessible(tempSpace.getId() , PurviewType.WRITE);
			
			//检查Schema目录存不存在
			ICatalogElement schemaCatalog = catalogTreeModule.getChildElementByName(tempSpace.getId(), table.getSchema());

			//检查Schema目录的写权限
			if (schemaCatalog != null) {
				catalogTreeModule.assertAccessible(schemaCatalog.getId(), PurviewType.WRITE);
			}
		}else{
			// When the catalog has no temporary-tablespace element, the data source's resource
			// tree children are scanned for the node with the localized name, and only the first
			// match is checked.
			ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(dsId);
			List<ResourceTreeNode> childs = node.getChildNodes();
			if(childs!=null){
				for(ResourceTreeNode child : childs){
					if(child.getName().equals(StringUtil.getLanguageValue("Temporarytablespace"))){
						catalogTreeModule.assertAccessible(child.getId() , PurviewType.WRITE);
						break;
					}
				}
			}
		}
		
		
		//表的命名是否已存在
		DataSource datasource = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if(datasource == null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		
		ICatalogElement dsCatalog = catalogTreeModule.getCatalogElementById(dsId);
		if (datasource == null ||dsCatalog ==null){
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		
		// Vertica and Greenplum get schema "public" when it is blank, so the ids and the probe
		// built below use that schema.
		if((datasource.getDriverType()==quararix.util.DBType.VERTICA ||  datasource.getDriverType()==quararix.util.DBType.GREENPLUM)&& StringUtils.isBlank(table.getSchema())){
			//此时认为数据源设置是Schema,并且未填写Schema,初始为public
			table.setSchema("public");
		}
		
		// An empty schema is written as the literal "null" in ids; e.g. data source "DS1", schema
		// "" and name "t1" give parent "SCHEMA.TEMP.DS1.null" and id "TAB.TEMP.DS1.null.T1", with
		// only the table name upper-cased.
		String schema = table.getSchema().equals("") ? "null" : table.getSchema();
		String parentId = "SCHEMA.TEMP." + datasource.getName() + "." + schema;
		String tempTableId = "TAB.TEMP." + datasource.getName() + "." + schema + "." + table.getName().toUpperCase();
		ICatalogElement parentNode = catalogTreeModule.getCatalogElementById(parentId);
		if(parentNode != null){
			// Name and alias clashes are checked only when the schema folder already exists in the
			// catalog.
			catalogTreeModule.checkDuplicateName(parentId, table.getName(), table.getAlias());
		}
		// The id must be unused both as a temporary table and as a basic table.
		if(FreeQueryDAOFactory.getTempTableDAO().load(tempTableId) == null && FreeQueryDAOFactory.getBasicTableDAO() .load(tempTableId) == null){
		}else{
			throw new QuararixException(FreeQueryErrorCode.META_TABLE_EXIST);
		}
		
		if(catalogTreeModule.getCatalogElementById(tempTableId) != null){
			throw new QuararixException(FreeQueryErrorCode.CATALOG_DUPLICATE_FOLDER);
		}
		
		//执行SQL，看是否报错		
		boolean finded = true;
		
		// Probe: if selecting from the table succeeds, the table already exists in the database
		// and creation is refused; any probe error is taken to mean it is absent.
		String tableName = schema.equals("null")? table.getName():schema + "." + table.getName();
		String sql = "select * from " + tableName;
		// Teradata adds "sample 0" so the probe returns no rows.
		if(datasource.getDriverType() == DBType.TERADATA || datasource.getDriverType() == DBType.TERADATA_V12)
		{
			sql = "select * from " +tableName + " sample 0";
		}
		
		String charset = datasource.getDbCharset();
		try{
			// The probe SQL is converted to the data source's charset before it runs.
			String createTableSQL = StringUtil.changeCharsetTo(sql, charset);
			runSQL(table.getDsId(), createTableSQL);
		}catch(Exception ex){
			finded = false;
		}
		
		if(finded){
			throw new QuararixException(FreeQueryErrorCode.META_TABLE_EXIST);
		}		
		// Runs the caller's SQL without charset conversion; a failure here surfaces as SQL_ERROR
		// and nothing has been saved yet.
		runSQL(table.getDsId(), table.getSql());		
		
		// Looks the new table up ignoring case, then replaces the requested name with the name as
		// the database reports it before saving.
		JDBCTable jdbcTable = MetaDataServiceImpl.getInstance().getJDBCTableIgnoreCase(table.getDsId(), table.getSchema(), table.getName());
		if(jdbcTable != null){
			table.setId(tempTableId);
			table.setName(jdbcTable.getName());
			FreeQueryDAOFactory.getTempTableDAO().save(table);
			jdbcTable.setDesc(table.getAlias());//数据库连接界面的别名使用临时表的命名
			BasicTable basicTable = MetaDataServiceImpl.getInstance().addTableToTempTableSpace(table.getDsId(), jdbcTable);
			//修改表字段的别名
			List<BasicField> basicFields = basicTable.getFields();
			// Field aliases are matched by position and only up to the shorter list, e.g. 5 table
			// fields and 3 given fields update the first 3; an empty alias falls back to the given
			// field's name.
			int len = Math.min(basicFields.size(), fields.size());
			for(int i=0;i<len;i++)
			{
				BasicField basicField = basicFields.get(i);
				String fieldId = basicField.getId();
				String fieldAlias = fields.get(i).getAlias();
				if (StringUtil.isNullOrEmpty(fieldAlias))
					fieldAlias = fields.get(i).getName();
				catalogTreeModule.updateCatalogElement(fieldId, fieldAlias, fieldAlias);
				
			}							
			return tempTableId;
		}else{
			// If the table cannot be found after creation it is dropped and TEMPTABLE_ERROR is
			// thrown below.
			sql = "drop table " + tableName;
			String dropTableSQL = StringUtil.changeCharsetTo(sql, charset);
			runSQL(table.getDsId(), dropTableSQL);
		}
		throw new QuararixException(FreeQueryErrorCode.TEMPTABLE_ERROR);
	}
	
	/**
	 * Executes one statement and ignores any result, wrapping failures in SQL_ERROR with the SQL
	 * attached.
	 */
	private void runSQL(String dsId, String sql) {
		Connection dbConn = null;
		Statement dbStat = null;

		try {
			dbConn = ConnectionPool.getInstance().getConnection(dsId);
			dbStat = dbConn.createStatement();
			dbStat.execute(sql);
		} catch (Exception ex) {
			throw new QuararixException(FreeQueryErrorCode.SQL_ERROR, ex).setDetail(sql);
		} finally {
			if (dbStat != null) {
				try {
					dbStat.close();
				} catch (Exception ex) {
				}
			}

			if (dbConn != null) {
				try {
					dbConn.close();
				} catch (Exception ex) {
				}
			}
		}
	}
}
