/*
 * Recreates and refills database tables one at a time from restore data. beginTable drops the
 * existing table and creates it again, taking column lengths from Hibernate string mappings or
 * fixed rules. It then prepares a parameterized insert, insertRow binds and batches one row of
 * string values by declared type, and endTable flushes what is left. The calls must run as
 * beginTable, then any number of insertRow, then endTable, for each table, because they share
 * tableName, types, prep, rowCount and the Oracle batch flag. Each recreated name is removed from
 * the shared tables set, so a later dropAllTable drops only the tables that were not restored.
 */
package quararix.repository;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.RootClass;
import org.hibernate.mapping.Table;
import org.hibernate.type.StringType;

import quararix.QuararixException;
import quararix.util.CommonErrorCode;
import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.ValueType;

import java.util.Base64;

/**
 * 恢复资源帮助类
 *
 */
public class RestoreHelper {
	private static final Logger log = Logger.getLogger(RestoreHelper.class);
	
	/**
	 * Single connection used for every drop, create, insert and reorg; this class commits it only
	 * inside insertRow for a few database types.
	 */
	private Connection conn;
	private DBType type;
	/**
	 * Caller-owned set of table names; beginTable removes each table it recreates, and
	 * dropAllTable drops whatever is still in it.
	 */
	private Set<String> tables;
	/**
	 * Set by beginTable when a DB2_V9 table has an ASCII column; it makes callReorg issue a reorg,
	 * and only beginTable assigns it.
	 */
	private boolean needReorg = false;
	//是否禁止Oracle使用批处理进行插入
	private boolean forbidOracleBatch = false;
	private List<IModuleSpecialHelper> helperList = null;
	//这些表删除失败时不输出异常堆栈
	private Set<String> droppedTables = new HashSet<String>(Arrays.asList("t_hierarchy", 
			"t_hierinfo", "t_map_exchildarea", "t_chart"));
	//key为表名(小写),value为字段名映射
	private Map<String, Map<String, Column>> tableMap = new HashMap<String, Map<String, Column>>();
	
	/**
	 * Collects, for every Hibernate root class mapping, the string columns with non-default
	 * lengths, keyed by lower-case table name. Tables with no such column are left out of
	 * tableMap, so beginTable falls back to default lengths for them.
	 */
	@SuppressWarnings("unchecked")
	public RestoreHelper(DBType type, Connection conn, 
			Set<String> tables, List<IModuleSpecialHelper> helperList) {
		this.conn = conn;
		this.type = type;
		this.tables = tables;
		this.helperList = helperList;
		Iterator<RootClass> it = (Iterator) HibernateUtil.getCfg().getClassMappings();
		while(it.hasNext()) {
			RootClass clz = it.next();
			Map<String, Column> table = buildTable(clz.getTable());
			if(table != null)
				tableMap.put(clz.getTable().getName().toLowerCase(), table);
		}
	}
	
	/**
	 * Keeps only string-typed columns whose mapped length is not 255, keyed by lower-case column
	 * name. Returns null rather than an empty map so the constructor skips the table; for example,
	 * a table with only a 255-length string and an integer yields null.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Column> buildTable(Table table){
		Map<String, Column> columns = new HashMap<String, Column>();
		for(Iterator<Column> colIt = table.getColumnIterator(); colIt.hasNext();) {
			Column col = colIt.next();
			if((col.getLength() != 255)&&(col.getValue().getType() instanceof StringType))
				columns.put(col.getName().toLowerCase(), col);
		}
		return columns.size() > 0 ? columns : null;
	}

	/**
	 * These formatters parse the DATE, TIME and DATETIME text in insertRow. They are instance
	 * fields, so one helper must not be shared across threads.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Per-table state: beginTable sets it, and insertRow and endTable read it until the next
	 * beginTable.
	 */
	String tableName;
	List<ValueType> types;
	PreparedStatement prep;
	int rowCount;
	/**
	 * columnsName and columnsType are comma-separated and must line up position by position. Each
	 * type name must be a ValueType constant name, or valueOf throws IllegalArgumentException
	 * before any SQL runs. primaryKeys may be null, which means no primary key.
	 */
	public void beginTable(String tableName, 
			String columnsName, String columnsType, String primaryKeys) {
		rowCount = 0;
		this.tableName = tableName;
		List<String> names = StringUtil.split(columnsName, ",");
		List<String> typeNames = StringUtil.split(columnsType, ",");
		List<String> primaryKeyList = null;
		if (primaryKeys==null){//如果没有主键则设为空,避免在下面空指针
			primaryKeyList = new ArrayList<String>();
		} else {
			primaryKeyList = StringUtil.split(primaryKeys, ",");
		}
		types = new ArrayList<ValueType>(typeNames.size());
		for(String typeName : typeNames) {
			types.add(ValueType.valueOf(typeName));
		}
		// On DB2_V9 a table holding ASCII values needs a reorg after create and after loading;
		// that is signalled through needReorg.
		if(DBType.DB2_V9.equals(type)) {
			for(ValueType vt : types) {
				if(ValueType.ASCII.equals(vt)) {
					needReorg = true;
					break;
				}
			}
		}
		try {
			Statement stat = conn.createStatement();
			// Columns named in primaryKeys, compared case-insensitively, are created NOT NULL and
			// all others are nullable.
			boolean[] nullable = new boolean[names.size()];
			Arrays.fill(nullable, true);
			
			for(int i=0;i<names.size();i++){
				String colName = names.get(i);
				for(int j=0;j<primaryKeyList.size();j++){
					if (colName.equalsIgnoreCase(primaryKeyList.get(j))){
						nullable[i] = false;
						break;
					}
				}
			}
			
			String createSQL = "";
			//mysql下tr_reportinfo的以下字段长度设为50,其他字段为255:
			//c_reportid,c_interval,c_organization,c_currency,c_key,c_flag,c_summaryflag
			if(type == DBType.MYSQL
					&& tableName.equalsIgnoreCase("tr_reportinfo"))
			{
				// Lengths follow the rule in the comment above: the seven listed columns get 50
				// and every other column gets 255.
				String[] columnNames = names.toArray(new String[names.size()]);
				int[] fieldLength = new int[columnNames.length];
				for(int i=0;i<columnNames.length;i++){
					if(!"c_reportid".equalsIgnoreCase(columnNames[i]) && 
					   !"c_interval".equalsIgnoreCase(columnNames[i]) &&
					   !"c_organization".equalsIgnoreCase(columnNames[i]) &&
					   !"c_currency".equalsIgnoreCase(columnNames[i]) &&
					   !"c_key".equalsIgnoreCase(columnNames[i]) &&
					   !"c_flag".equalsIgnoreCase(columnNames[i]) &&
					   !"c_summaryflag".equalsIgnoreCase(columnNames[i])){
						fieldLength[i] = 255;
					}else{
						fieldLength[i] = 50;
					}
				}
				createSQL=UpgradeHelper.getCreateSQL(type, tableName, columnNames, 
						types.toArray(new ValueType[types.size()]), nullable, 
						primaryKeyList.toArray(new String[primaryKeyList.size()]),fieldLength);
			}else{
				// For mapped tables, a string column with a non-255 mapped length keeps that
				// length, capped at 2000 on Oracle, and every other column gets 255. For example,
				// a mapped length of 4000 becomes 2000 on ORACLE but stays 4000 on MYSQL.
				Map<String, Column> table = tableMap.get(tableName.toLowerCase());
				if(table != null) {
					String[] columnNames = names.toArray(new String[names.size()]);
					int[] fieldLength = new int[columnNames.length];
					for(int i=0;i<columnNames.length;i++) {
						Column col = table.get(columnNames[i].toLowerCase());
						if((col != null)&&(col.getLength() != 255)&&
								(col.getValue().getType() instanceof StringType)) {
							fieldLength[i] = col.getLength();
							if((type == DBType.ORACLE || type == DBType.ORACLE_OCI)
									&&(fieldLength[i] > 2000))
								fieldLength[i] = 2000;
						}else
							fieldLength[i] = 255;
					}
					createSQL=UpgradeHelper.getCreateSQL(type, tableName, columnNames, 
							types.toArray(new ValueType[types.size()]), nullable, 
							primaryKeyList.toArray(new String[primaryKeyList.size()]),fieldLength);
					//DB2下复合主键的表不创建主键
					if((type == DBType.DB2 || type == DBType.DB2_V9 
							|| type == DBType.DB2_400)
							&& primaryKeyList.size() > 1) { //复合主键
						// The statement is rebuilt with an empty key list, so a DB2 table with a
						// composite key gets no primary key clause.
						createSQL=UpgradeHelper.getCreateSQL(type, tableName, columnNames, 
								types.toArray(new ValueType[types.size()]), nullable, 
								new String[0],fieldLength);
					}
				} else {
					// Tables without a tableMap entry use the getCreateSQL overload that takes no
					// length array.
					createSQL=UpgradeHelper.getCreateSQL(type, tableName, names.toArray(new String[names.size()]),
							types.toArray(new ValueType[types.size()]), nullable,
							primaryKeyList.toArray(new String[primaryKeyList.size()]));
					//DB2下不创建主键
					if(type == DBType.DB2 || type == DBType.DB2_V9 
							|| type == DBType.DB2_400) {
						createSQL=UpgradeHelper.getCreateSQL(type, tableName, names.toArray(new String[names.size()]),
							types.toArray(new ValueType[types.size()]), nullable, 
							new String[0]);
					}
				}
			}
			// Dropping first clears any old table. A failed drop, such as a table that does not
			// exist, is only logged so the create still runs. Tables in droppedTables are logged
			// without a stack trace.
			String dropSQL = "drop table " + tableName;
			try {
				log.debug(dropSQL);
				stat.execute(dropSQL);
			} catch(SQLException e) {
				if(droppedTables.contains(tableName))
					log.error(dropSQL + " fail.");
				else
					log.error(dropSQL + " fail.", e);
			}
			// Removing the name marks the table as restored, so dropAllTable will not drop it
			// afterwards.
			tables.remove(tableName);
			log.debug(createSQL);
			stat.executeUpdate(createSQL);
			// Special treatment runs after the create so its column changes apply to the fresh,
			// empty table.
			specialTreatment(stat);
			stat.close();
			callReorg(null);
			// The insert names the columns in the given order with one placeholder each, e.g.
			// names a,b give "insert into t( a,b) values( ?,?)". setCharAt replaces the trailing
			// comma with the closing parenthesis.
			StringBuilder buff = new StringBuilder();
			buff.append("insert into ").append(tableName).append("( ");
			for(String col : names) {
				buff.append(col).append(',');
			}
			buff.setCharAt(buff.length() - 1, ')');
			buff.append(" values( ");
			for(int i=0;i<names.size();i++) {
				buff.append("?,");
			}
			buff.setCharAt(buff.length() - 1, ')');
			String sql = buff.toString();
			log.trace(sql);
			prep = conn.prepareStatement(sql);
		} catch (SQLException e) { 
			log.error("Delete " + tableName + " fail.", e);
			throw new IllegalArgumentException(e.getMessage());
		} 
	}
	
	/**
	 * For t_datasource, widens c_url, c_password and c_user to 2048. DAMENG does this by dropping
	 * and re-adding each column, and other types alter the length in place. Then every module
	 * helper gets the same statement for every table, whatever its name.
	 */
	private void specialTreatment(Statement stat) throws SQLException {
		if(tableName.equalsIgnoreCase("t_datasource")) {
			if(type == DBType.DAMENG) {
				String sql = UpgradeHelper.getDropColumnSQL(type, "t_datasource", "c_url");
				stat.executeUpdate(sql);
				sql = "alter table t_datasource ADD COLUMN c_url varchar( 2048 )";
				stat.executeUpdate(sql);
				sql = UpgradeHelper.getDropColumnSQL(type, "t_datasource", "c_password");
				stat.executeUpdate(sql);
				sql = "alter table t_datasource ADD COLUMN c_password varchar( 2048 )";
				stat.executeUpdate(sql);
				sql = UpgradeHelper.getDropColumnSQL(type, "t_datasource", "c_user");
				stat.executeUpdate(sql);
				sql = "alter table t_datasource ADD COLUMN c_user varchar( 2048 )";
				stat.executeUpdate(sql);
			} else {
				String sql = UpgradeHelper.alterColumnLength(type, "t_datasource", "c_url", 2048);
				log.debug(sql);
				stat.executeUpdate(sql);
				sql = UpgradeHelper.alterColumnLength(type, "t_datasource", "c_password", 2048);
				stat.executeUpdate(sql);
				sql = UpgradeHelper.alterColumnLength(type, "t_datasource", "c_user", 2048);
				stat.executeUpdate(sql);
			}
		}
		for(IModuleSpecialHelper helper : helperList) {
			helper.specialTreatment(tableName, type, stat);
		}
	}

	/**
	 * columns must hold at least one entry per type, in the same order; value i is bound to
	 * parameter i + 1. For numeric, date and time types a null value is bound as a typed SQL NULL,
	 * while STRING passes its value, null included, straight to setString. Parse and SQL errors
	 * become IllegalArgumentException.
	 */
	@SuppressWarnings("deprecation")
	public void insertRow(List<String> columns) {
		try {
			for(int i=0;i<types.size();i++) {
				ValueType columnType = types.get(i);
				String value = columns.get(i);
				switch(columnType) {
					case STRING:
						prep.setString(i + 1, value);
						break;
					case INTEGER:
						if(value == null)
							prep.setNull(i + 1, Types.INTEGER);
						else
							prep.setInt(i + 1, Integer.parseInt(value));
						break;
					case LONG:
						if(value == null)
							prep.setNull(i + 1, Types.BIGINT);
						else
							prep.setLong(i + 1, Long.parseLong(value));
						break;
					case DOUBLE:
						if(value == null)
							prep.setNull(i + 1, Types.DOUBLE);
						else
							prep.setDouble(i + 1, Double.parseDouble(value));
						break;
					case DATE:
						if(value == null)
							prep.setNull(i + 1, Types.DATE);
						else
							prep.setDate(i + 1, new java.sql.Date(dateFormat.parse(value).getTime()));
						break;
					case TIME:
						if(value == null)
							prep.setNull(i + 1, Types.TIME);
						else
							prep.setTime(i + 1, new Time(timeFormat.parse(value).getTime()));
						break;
					case DATETIME:
						if(value == null)
							prep.setNull(i + 1, Types.TIMESTAMP);
						else
							prep.setTimestamp(i + 1, new Timestamp(datetimeFormat.parse(value).getTime()));
						break;
					// On Oracle a LOB is written through a scratch row, so the table switches to
					// one executeUpdate per row. Because types are fixed per table, the first row
					// with such a column sets the flag, and it stays set until endTable.
					case ASCII:
						if(type == DBType.ORACLE || type == DBType.ORACLE_OCI)
							forbidOracleBatch = true;
						setClob(i, value);
						break;
					case BINARY:
						if(type == DBType.ORACLE || type == DBType.ORACLE_OCI)
							forbidOracleBatch = true;
						setBlob(i, value);
						break;
				}
			}
			if(forbidOracleBatch)
				prep.executeUpdate();
			else
				prep.addBatch();
			rowCount++;
			// Example: at rowCount 1000 or 2000 the batch is sent; at 1500 nothing happens, and
			// endTable flushes the last 500.
			if(rowCount % 1000 == 0) {//每插入1000条执行一次批处理
				if(!forbidOracleBatch)	
					prep.executeBatch();
				log.info(tableName + " is tableName.");
				log.info(rowCount + " rows inserted.");
				// Only these three types commit every 1000 rows; for the others the commit is left
				// to whoever owns the connection.
				if((type == DBType.GBASE8T)
						|| (type == DBType.GBASE8S_V84)
						|| (type == DBType.MSSQL)) {
					conn.commit();
					log.info(rowCount + " is commited.");
				}
			}
		} catch(NumberFormatException e) {
			log.error("NumberFormatException", e);
			throw new IllegalArgumentException(e.getMessage());
		} catch (SQLException e) {
			log.error("insert row in " + tableName + " fail.", e);
			throw new IllegalArgumentException(e.getMessage());
		} catch (ParseException e) {
			log.error("ParseException", e);
			throw new IllegalArgumentException(e.getMessage());
		}
	}
	
	/**
	 * Takes the database type from the repository rather than from the constructor argument. On
	 * non-Oracle databases the text is streamed as characters with its length. On Oracle, an
	 * empty_clob() row is inserted into t_emptyclob and its rowid is read from the generated keys.
	 * That row is then selected for update, the text is written through the driver's
	 * getCharacterOutputStream, found by reflection, and the locator is bound.
	 */
	private void setClob(int i, String value) throws SQLException {
		DBType dbType = DAOModule.getInstance().getRepository().
			getDatabaseType();
		if (value == null) {
			if (dbType == DBType.SYBASE) {
				prep.setNull(i + 1, Types.LONGVARCHAR);
			} else {
				prep.setNull(i + 1, Types.CLOB);
			}
		} else {
			boolean isOracle = (dbType == DBType.ORACLE)
					|| (dbType == DBType.ORACLE_OCI);
			if (!isOracle) {
				StringReader reader = new StringReader(value);
				prep.setCharacterStream(i + 1, reader, value.length());
			} else {
				if (value != null) {
					Statement stat = prep.getConnection().createStatement();
					// t_emptyclob is cleared only for the first ASCII column of the row, so
					// scratch rows for later CLOB columns in the same row stay while their
					// locators are bound. For example, with types STRING, ASCII, ASCII only i = 1
					// clears the table.
					if (types.indexOf(ValueType.ASCII) == i)
						stat.executeUpdate("delete from t_emptyclob");
					stat.close();
					stat = prep.getConnection().createStatement();
					stat.executeUpdate("insert into t_emptyclob values(empty_clob())",
							Statement.RETURN_GENERATED_KEYS);
					ResultSet keys = stat.getGeneratedKeys();
					keys.next();
					String rowId = keys.getString(1);
					keys.close();
					stat.close();
					PreparedStatement select = prep.getConnection()
							.prepareStatement("select c_clob from t_emptyclob where rowid = ? for update");
					select.setString(1, rowId);
					ResultSet rs = select.executeQuery();
					rs.next();
					Clob c = rs.getClob(1);
					// Any reflection or I/O failure is turned into a bare SQLException, which
					// insertRow rethrows as IllegalArgumentException.
					try {
						Method method = c.getClass().getMethod(
								"getCharacterOutputStream");
						Writer writer = (Writer) method.invoke(c);
						writer.write(value.toString());
						writer.flush();
						writer.close();
					} catch (SecurityException e) {
						throw new SQLException();
					} catch (NoSuchMethodException e) {
						throw new SQLException();
					} catch (IllegalArgumentException e) {
						throw new SQLException();
					} catch (IllegalAccessException e) {
						throw new SQLException();
					} catch (InvocationTargetException e) {
						throw new SQLException();
					} catch (IOException e) {
						throw new SQLException();
					}
					prep.setClob(i + 1, c);
					rs.close();
					select.close();
				}
			}
		}
	}
	
	/**
	 * The value is MIME Base64 text, and bad input raises QuararixException instead of
	 * SQLException. Non-Oracle databases get the decoded bytes as a stream. On Oracle, t_emptyblob
	 * is emptied, or created if the delete fails, and one empty_blob() row is inserted. Selecting
	 * for update therefore returns just that row, whose locator receives the bytes and is bound.
	 */
	private void setBlob(int i, String value) throws SQLException {
		DBType dbType = DAOModule.getInstance().getRepository().
			getDatabaseType();
		if (value == null) {
			if (dbType == DBType.SYBASE) {
				prep.setNull(i + 1, Types.LONGVARBINARY);
			} else {
				prep.setNull(i + 1, Types.BLOB);
			}
		} else {
			boolean isOracle = (dbType == DBType.ORACLE)
					|| (dbType == DBType.ORACLE_OCI);
			Base64.Decoder decoder = Base64.getMimeDecoder();
			byte[] buff = null;
			try {
				buff = decoder.decode(value);
			} catch (IllegalArgumentException ex) {
				throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, ex);
			}
			if (!isOracle) {
				prep.setBinaryStream(i + 1, new ByteArrayInputStream(buff), buff.length);
			} else {
				if (value != null) {
					Statement stat = prep.getConnection().createStatement();
					try {
						stat.executeUpdate("delete from t_emptyblob");
					} catch (SQLException ex) {
						stat.executeUpdate("create table t_emptyblob(c_blob blob)");
						stat.executeUpdate("delete from t_emptyblob");
					}
					stat.close();
					stat = prep.getConnection().createStatement();
					stat.executeUpdate("insert into t_emptyblob values(empty_blob())");
					stat.close();
					stat = prep.getConnection().createStatement();
					ResultSet rs = stat
							.executeQuery("select c_blob from t_emptyblob for update");
					rs.next();
					Blob b = rs.getBlob(1);
					try {
						Method method = b.getClass().getMethod(
								"getBinaryOutputStream");
						OutputStream os = (OutputStream) method.invoke(b);
						os.write(buff);
						os.flush();
						os.close();
					} catch (SecurityException e) {
						throw new SQLException();
					} catch (NoSuchMethodException e) {
						throw new SQLException();
					} catch (IllegalArgumentException e) {
						throw new SQLException();
					} catch (IllegalAccessException e) {
						throw new SQLException();
					} catch (InvocationTargetException e) {
						throw new SQLException();
					} catch (IOException e) {
						throw new SQLException();
					}
					prep.setBlob(i + 1, b);
					rs.close();
					stat.close();
				}
			}
		}
	}
	
	/**
	 * Sends the remaining batch unless the table ran row by row. The remainder check skips an
	 * empty executeBatch when rowCount is an exact multiple of 1000, zero included. Resetting
	 * forbidOracleBatch lets the next table batch again.
	 */
	public void endTable() {
		try {
			if(!forbidOracleBatch) {
				if(rowCount % 1000 > 0) //避免最后一次插入不到1000导致数据未处理
					prep.executeBatch();
			}
			prep.close();
			callReorg(null);
			//如果当前表已经处理完了，那么将标志位恢复
			forbidOracleBatch = false;
		} catch (SQLException e) {
			log.error("Close statement in " + tableName + " fail.", e);
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * denyTables is a single string searched for each lower-cased, trimmed name wrapped in single
	 * or double quotes. For example, "'t_user','t_role'" skips T_User. Tables that no longer exist
	 * are skipped, and a failed drop is logged while the loop continues.
	 */
	public void dropAllTable(String denyTables){
		try {
			Statement stat = conn.createStatement();
			for(String tableName : tables){
				if (denyTables != null){
					if (denyTables.indexOf("'" + tableName.trim().toLowerCase() + "'") != -1 ||
						denyTables.indexOf("\"" + tableName.trim().toLowerCase() + "\"") != -1){
						continue;
					}
				}

				if(!UpgradeHelper.isTableExists(conn, tableName)){
					continue;
				}

				callReorg(tableName);
				String sql = "drop table " + tableName;
				try {
					stat.executeUpdate(sql);
					log.debug(sql);
				} catch (SQLException e) {
					log.error(sql + " fail.", e);
				}
			}
			stat.close();
		} catch (SQLException e){
			log.error("drop table " + tableName + " fail.", e);
			throw new IllegalArgumentException(e.getMessage());
		}
	}
	/**
	 * Adds the c_pid index on t_restree; a failure is rethrown as IllegalArgumentException.
	 */
	public void createIndexNeed(){
		try{
			Statement stat = conn.createStatement();
			stat.executeUpdate("CREATE INDEX c_restree_pid ON t_restree(c_pid)");
			stat.close();
		}catch (SQLException e){
			log.error("create index fail.", e);
			throw new IllegalArgumentException(e.getMessage());
		}
	}
	
	public void endDocument() {
		
	}
	
	/**
	 * Runs a DB2 reorg through SYSPROC.ADMIN_CMD, only when needReorg is set. A null argument
	 * means the current table. Reorg failures are rethrown, while errors on close are ignored.
	 */
	private void callReorg(String tableName) {
		if(!needReorg)
			return;
		if(tableName == null)
			tableName = this.tableName;
		Statement stat = null;
		try {
			String updateSql = "CALL SYSPROC.ADMIN_CMD('reorg table " + tableName + "')";
			stat = conn.createStatement();
			stat.execute(updateSql);
			log.debug(updateSql);
		} catch (SQLException e) {
			log.error("reorg table fail.", e);
			throw new IllegalArgumentException(e.getMessage());
		} finally {
			if(stat != null) {
				try {
					stat.close();
				} catch (SQLException e) {
				}
			}
		}
	}	
}
