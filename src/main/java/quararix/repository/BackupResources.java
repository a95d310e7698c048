/*
 * Writes the repository database into a zip stream holding one backup.xml entry, and exports two
 * repository tables as spreadsheets. backup takes tables from three sources in a fixed order:
 * Hibernate class mappings, many-to-one join tables, then the DAO module's BackupTable list. It
 * hands each table to backupTable, which streams a table element with R and C children through a
 * SAX TransformerHandler. Database table names from JDBC metadata are removed as sources claim
 * them, and the leftovers are only logged. An optional progress JSON object, set before backup,
 * receives "total" and a per-table "end" count.
 */
package quararix.repository;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.sax.TransformerHandler;

import org.apache.log4j.Logger;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.ManyToOne;
import org.hibernate.mapping.PrimaryKey;
import org.hibernate.mapping.RootClass;
import org.hibernate.mapping.Table;
import org.hibernate.mapping.Value;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import quararix.GbkJsp;
import quararix.QuararixException;
import quararix.connectionpool.ConnectionPool;
import quararix.connectionpool.IConnectionInfo;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.poi301.hssf.usermodel.HSSFCell;
import quararix.poi301.hssf.usermodel.HSSFCellStyle;
import quararix.poi301.hssf.usermodel.HSSFFont;
import quararix.poi301.hssf.usermodel.HSSFRichTextString;
import quararix.poi301.hssf.usermodel.HSSFRow;
import quararix.poi301.hssf.usermodel.HSSFSheet;
import quararix.poi301.hssf.usermodel.HSSFWorkbook;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;
import quararix.util.XmlUtility;

import java.util.Base64;

public class BackupResources {
	private static final Logger log = Logger.getLogger(BackupResources.class);
	/**
	 * Progress object shared with the caller through setProgressMonitor. When it is non-null,
	 * backup stores the table count in "total" and backupTable adds one to "end" per table. An SQL
	 * error in one table then skips that table instead of failing the backup.
	 */
	private JSONObject progress;

	/**
	 * Closes the result set before its statement, each in its own try so a failure on the first
	 * still closes the second; nulls are skipped and SQLExceptions dropped.
	 */
	protected void closeDBObject(ResultSet rs, Statement stat) {
		try {
			if (rs != null)
				rs.close();
		} catch (SQLException ignore) {
		}
		try {
			if (stat != null)
				stat.close();
		} catch (SQLException ignore) {
		}
	}

	/**
	 * denyTables is a JSON array string of table names. A table is skipped when its lower-cased
	 * name in double quotes occurs in that string, so ["t_a"] denies t_a but not t_ab. Closing the
	 * ZipOutputStream in finally also closes os.
	 */
	public void backup(OutputStream os, String denyTables) throws Exception {
		ZipOutputStream zos = new ZipOutputStream(os);
		ZipEntry entry = new ZipEntry("backup.xml");
		zos.putNextEntry(entry);
		TransformerHandler handle = XmlUtility.newTransformerHandler(zos);
		IConnectionInfo connectionInfo = DAOModule.getInstance().getRepository().getConnectionInfo();
		// Commits the DAO module's pending work before a separate pooled connection reads the
		// tables.
		DAOModule.getInstance().doCommit();
		Connection conn = ConnectionPool.getInstance().getConnection(connectionInfo);
		ClassLoader prevLoader = null;
		try {
			// The two names below are dropped from the deny list, so asking to deny them has no
			// effect. The list is written back as a JSON string, the form the quoted-name checks
			// search.
			if (!StringUtil.isNullOrEmpty(denyTables)) {
				JSONArray newArray = new JSONArray();
				JSONArray array = JSONArray.fromString(denyTables);
				for (int i = 0; i < array.length(); i++) {
					String t = array.getString(i);
					if (!t.equals("t_offline_publishpack") && !t.equals("t_fileresource")) {
						newArray.put(t);
					}
				}
				denyTables = newArray.toString();
			}
			handle.startDocument();
			AttributesImpl attrs = new AttributesImpl();
			XmlUtility.addAttribute(attrs, "version", "3.0");
			InputStream is = GbkJsp.resourceLocator.getResourceAsStream("/vision/version.txt");
			if (is != null) {
				// Reads at most 100 bytes in one read call and decodes them with the platform
				// charset; extName is added only when the version file exists.
				byte[] bs = new byte[100];
				int len = is.read(bs);
				is.close();
				XmlUtility.addAttribute(attrs, "warVersion", new String(bs, 0, len));
				JSONObject obj = GbkJsp.resourceLocator.getVersionObject();
				if (obj != null) {
					XmlUtility.addAttribute(attrs, "extName", obj.getString("extName"));
				}
			} else {
				XmlUtility.addAttribute(attrs, "warVersion", "unknown");
			}
			XmlUtility.addAttribute(attrs, "denyTables", denyTables);
			handle.startElement("", "", "backup", attrs);

			List<String> tableNames = new ArrayList<String>();
			// "%" matches every schema in getTables. Oracle narrows the search to the upper-cased
			// login user, and H2 to the session's current schema from CALL SCHEMA().
			String schemaName = "%";
			Repository repo = DAOModule.getInstance().getRepository();
			DBType dbtype = repo.getDatabaseType();
			if (dbtype.equals(DBType.ORACLE) || dbtype.equals(DBType.ORACLE_OCI)) {
				schemaName = repo.getUsername().toUpperCase();
			} else if (DBType.H2.equals(dbtype)) {
				Statement stat = conn.createStatement();
				ResultSet rs = stat.executeQuery("CALL SCHEMA()");
				if (rs.next()) {
					schemaName = rs.getString(1);
				}
				DbUtil.closeDBObject(rs, stat, null);
			}
			// Every base table name goes into tableNames in lower case; each source below removes
			// the tables it covers, so the remainder can be reported as ExtraTable.
			ResultSet r = conn.getMetaData().getTables(conn.getCatalog(), schemaName, "%", new String[] { "TABLE" });
			while (r.next()) {
				tableNames.add(r.getString("TABLE_NAME").toLowerCase());
			}
			r.close();
			AnnotationConfiguration cfg = HibernateUtil.getCfg();
			// With a monitor, the total is counted before any table is written. It adds every
			// BackupTable, each class-mapping table not denied, and each many-to-one join table
			// found in the database, not yet claimed and not denied. The copy tmp keeps tableNames
			// intact for the write pass. Example: 2 BackupTables, 5 mapped classes with one
			// denied, and 1 join table give a total of 2 + 4 + 1 = 7.
			if (progress != null) {
				Logger.getLogger(getClass()).info("Start Backup");
				int count = DAOModule.getInstance().getBackupTables().size();

				// The context class loader is swapped to DAOModule.classLoader, when that is set,
				// before the session factory is built. finally restores prevLoader and calls
				// HibernateUtil.destroy only when prevLoader was captured here, so without a
				// monitor neither happens.
				prevLoader = Thread.currentThread().getContextClassLoader();
				ClassLoader classLoader = DAOModule.classLoader;
				if (classLoader != null) {
					Thread.currentThread().setContextClassLoader(classLoader);
				}
				HibernateUtil.buildSessionFactory();
				List<String> tmp = new ArrayList<String>(tableNames);
				Iterator<?> it = cfg.getClassMappings();
				while (it.hasNext()) {
					RootClass clz = (RootClass) it.next();
					tmp.remove(clz.getTable().getName().toLowerCase());
					if (denyTables != null	&& denyTables.indexOf("\"" + clz.getTable().getName().toLowerCase() + "\"") != -1) {
						continue;
					}
					count++;
				}
				Iterator<Collection> iter = cfg.getCollectionMappings();
				while (iter.hasNext()) {
					Collection col = iter.next();
					Value value = col.getElement();
					if (value instanceof ManyToOne) {
						ManyToOne manyToOne = (ManyToOne) col.getElement();
						Table t = manyToOne.getTable();
						// Same claim test as the write pass below, so the count follows the join
						// tables that will be written.
						if (tmp.remove(t.getName().toLowerCase()) && (denyTables == null || denyTables.indexOf("\"" + t.getName().toLowerCase() + "\"") == -1)) {
							count ++;
						}
					}
				}
				progress.put("total", count);
			}

			// The write pass fixes element order in the XML: class-mapping tables first, then join
			// tables, then BackupTables. A mapped table is removed from tableNames even when
			// denied, so denied tables are not reported as extra.
			Iterator<?> it = cfg.getClassMappings();
			while (it.hasNext()) {
				RootClass clz = (RootClass) it.next();
				tableNames.remove(clz.getTable().getName().toLowerCase());
				if (denyTables != null	&& denyTables.indexOf("\"" + clz.getTable().getName().toLowerCase() + "\"") != -1) {
					continue;
				}
				backupTable(handle, connectionInfo, conn, clz.getTable());
			}
			Iterator<Collection> iter = cfg.getCollectionMappings();
			while (iter.hasNext()) {
				Collection col = iter.next();
				Value value = col.getElement();
				if (value instanceof ManyToOne) {
					ManyToOne manyToOne = (ManyToOne) col.getElement();
					Table t = manyToOne.getTable();
					// Join table names are lower-cased before removal, matching the names
					// collected from the database metadata.
					if (tableNames.remove(t.getName().toLowerCase()) && (denyTables == null || denyTables.indexOf("\"" + t.getName().toLowerCase() + "\"") == -1)) {
						backupTable(handle, connectionInfo, conn, t);
					}
				}
			}
			// Each BackupTable becomes a Hibernate Table built from its column names. A primary
			// key is attached only when the key list is non-empty; otherwise the element gets no
			// primaryKeys attribute. denyTables is not applied here.
			for (BackupTable table: DAOModule.getInstance().getBackupTables()) {
				Table t = new Table(table.getName());
				tableNames.remove(table.getName());
				for (String column: table.getColumns()) {
					t.addColumn(new Column(column));
				}
				if (table.getKeys() != null && table.getKeys().size() > 0) {
					PrimaryKey key = new PrimaryKey();
					for (String column: table.getKeys()) {
						key.addColumn(new Column(column));
					}
					t.setPrimaryKey(key);
				}
				backupTable(handle, connectionInfo, conn, t);
			}
			// Leftover tables are only logged, never backed up; the two named tables and any name
			// not starting with "t" are left out of the ExtraTable log.
			tableNames.remove("t_test");
			tableNames.remove("t_emptyclob");
			if(tableNames.size()>0){
				Iterator<String> it1 = tableNames.iterator();
				while (it1.hasNext()) {
					String tableName = it1.next();
					if (!tableName.startsWith("t")) {
						it1.remove();
					}
				}
				if(tableNames.size()>0){
					log.info("ExtraTable:" + tableNames);
				}
			}


			handle.endElement("", "", "backup");
			handle.endDocument();
		} finally {
			// Runs on success and on failure. The connection and zip are closed, and "end" is set
			// to "total", so a monitor sees completion even when tables were skipped or the backup
			// threw.
			conn.close();
			zos.closeEntry();
			zos.close();
			if (progress != null) {
				progress.put("end", progress.optInt("total"));
			}
			if (prevLoader != null) {
				Thread.currentThread().setContextClassLoader(prevLoader);
				HibernateUtil.destroy();
			}
		}
	}

	/**
	 * Builds "select c1,c2,... from table" from the mapping's columns, in mapping order. The
	 * database's column list, looked up by upper-cased table name, is compared only for logging.
	 * Example: mapping a,b against database a,c logs ExtraColumn c and MissColumn [b], and the SQL
	 * still selects a,b.
	 */
	private String buildTableSelectSQL(Connection conn, Table table) throws SQLException{
		List<String> colNameList = new ArrayList<String>();
		StringBuilder sql = new StringBuilder();
		sql.append("select ");
		Iterator<Column> colIt = table.getColumnIterator();
		while (colIt.hasNext()) {
			Column col = colIt.next();
			colNameList.add(col.getName());
			sql.append(col.getName()).append(',');
		}
		sql.setLength(sql.length() - 1);
		String tableName = table.getName();
		String schema = null;
		DBType type = DAOModule.getInstance().getRepository().getDatabaseType();
		// Only Oracle gets a schema filter; null tells getColumns not to narrow by schema.
		if (type == DBType.ORACLE || type == DBType.ORACLE_OCI) {
			schema = DAOModule.getInstance().getRepository().getUsername().toUpperCase();
		}
		tableName = tableName.toUpperCase();
		ResultSet r = conn.getMetaData().getColumns(conn.getCatalog(), schema, tableName, "%");
		while (r.next()) {
			String colName = r.getString("COLUMN_NAME").toLowerCase();
			if (!colNameList.remove(colName)) {
				log.info("ExtraColumn:" + table.getName() + ":" + colName);
			}
		}
		r.close();
		if (colNameList.size() > 0) {
			log.info("MissColumn:" + table.getName() + ":" + colNameList);
		}
		sql.append(" from ").append(table.getName());
		return sql.toString();
	}
	
	/**
	 * Streams one table: the select runs, and result metadata yields the columnsName (lower-cased)
	 * and columnsType (ValueType names) attributes. Each row then becomes an R element holding one
	 * C per column in select order. open records the output depth (0 nothing, 1 table element, 2 a
	 * row as well), so the catch closes exactly what was opened.
	 */
	protected void backupTable(TransformerHandler handle, IConnectionInfo connectionInfo, Connection conn, Table table) throws SQLException, SAXException {
		Statement stat = null;
		ResultSet rs = null;
		int open = 0;
		try {
			stat = conn.createStatement();
			String sql = buildTableSelectSQL(conn, table);
			log.trace(sql);
			rs = stat.executeQuery(sql);
			
			ResultSetMetaData meta = rs.getMetaData();
			StringBuilder columnsName = new StringBuilder();
			StringBuilder columnsType = new StringBuilder();
			DBType dbType = connectionInfo.getDriverType();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				columnsName.append(meta.getColumnName(i).toLowerCase()).append(',');
				// Maps each JDBC type to the ValueType name written in columnsType; any other type
				// throws before the table element is started.
				switch(meta.getColumnType(i)) {
				case Types.CLOB:
				case Types.LONGVARCHAR:
					columnsType.append(ValueType.ASCII.name()).append(',');
					break;
				case Types.BLOB:
				case Types.LONGVARBINARY:
				case Types.BINARY:
					columnsType.append(ValueType.BINARY.name()).append(',');
					break;
				case Types.INTEGER:
				case Types.TINYINT:
				case Types.SMALLINT:
					columnsType.append(ValueType.INTEGER.name()).append(',');
					break;
				case Types.CHAR:
					columnsType.append(ValueType.STRING.name()).append(',');
					break;
				case Types.NVARCHAR:
				case Types.VARCHAR:
					if (dbType == DBType.HSQL || dbType == DBType.KINGBASE || dbType == DBType.KINGBASE_V8) {
						if (meta.getColumnDisplaySize(i) > 255) {
							// 当HSQL中VARCHAR字段超过255的时候，自动会转换为ASCII类型。同样的Kingbase也转换为CLOB
							columnsType.append(ValueType.ASCII.name()).append(',');
						} else {
							columnsType.append(ValueType.STRING.name()).append(',');
						}
					} else {
						columnsType.append(ValueType.STRING.name()).append(',');
					}
					break;
				case Types.FLOAT:
				case Types.NUMERIC:
				case Types.DECIMAL:
				case Types.DOUBLE:
				case Types.REAL:
					columnsType.append(ValueType.DOUBLE.name()).append(',');
					break;
				case Types.BIGINT: 
					columnsType.append(ValueType.LONG.name()).append(',');
					break;
				case Types.DATE:
					columnsType.append(ValueType.DATE.name()).append(',');
					break;
				case Types.TIME:
					columnsType.append(ValueType.TIME.name()).append(',');
					break;
				case Types.TIMESTAMP:
					columnsType.append(ValueType.DATETIME.name()).append(',');
					break;
				default:
					throw new QuararixException(DAOErrorCode.REPOSITORY_UNSUPPORT_TYPE).setDetail("ColumnType: " + meta.getColumnType(i) + "@" + table.getName());
				}
			}
			columnsName.setLength(columnsName.length() - 1);
			columnsType.setLength(columnsType.length() - 1);
			AttributesImpl attrs = new AttributesImpl();
			XmlUtility.addAttribute(attrs, "columnsName", columnsName.toString());
			XmlUtility.addAttribute(attrs, "columnsType", columnsType.toString());
			// primaryKeys keeps the key column names exactly as the Table holds them, not
			// lower-cased.
			PrimaryKey key = table.getPrimaryKey();
			if (key != null) {
				StringBuilder buff = new StringBuilder();
				Iterator<Column> it = key.getColumnIterator();
				while (it.hasNext()) {
					Column col = it.next();
					buff.append(col.getName()).append(",");
				}
				buff.setLength(buff.length() - 1);
				XmlUtility.addAttribute(attrs, "primaryKeys", buff.toString());
			}
			
			handle.startElement("", "", table.getName(), attrs);
			open = 1;

			// Dates, times and timestamps are formatted in the JVM default time zone, and the
			// timestamp pattern drops fractional seconds.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
			SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Base64.Encoder encoder = Base64.getEncoder();
			while (rs.next()) {
				handle.startElement("", "", "R", new AttributesImpl());
				open = 2;
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					String value = null;
					switch(meta.getColumnType(i)) {
					case Types.NVARCHAR:
					case Types.VARCHAR:
					case Types.CHAR:
					case Types.LONGVARCHAR:
						value = rs.getString(i);
						break;
					case Types.DATE:
						Date d = rs.getDate(i);
						if (d != null) {
							value = dateFormat.format(d);
						}
						break;
					case Types.TIME:
						Time t = rs.getTime(i);
						if (t != null) {
							value = timeFormat.format(t);
						}
						break;
					case Types.TIMESTAMP:
						Timestamp ts = rs.getTimestamp(i);
						if (ts != null) {
							value = datetimeFormat.format(ts);
						}
						break;
					case Types.BLOB:
					case Types.LONGVARBINARY:
					case Types.BINARY:
						// Binary values are read whole into memory and written as standard Base64;
						// CLOB text below is also read whole.
						Blob blob = rs.getBlob(i);
						if (blob != null) {
							value = encoder.encodeToString(blob.getBytes(1, (int)blob.length()));
						}
						break;
					case Types.CLOB:
						Clob clob = rs.getClob(i);
						if (clob != null) {
							value = clob.getSubString(1, (int)clob.length());
						}
						break;
					case Types.SMALLINT:
					case Types.TINYINT:
					case Types.INTEGER:
						// getInt and getLong return 0 for SQL NULL; wasNull below turns such
						// values into null="true". The same holds for doubles ("0.0").
						value = Integer.toString(rs.getInt(i));
						break;
					case Types.BIGINT: //Long
						value = Long.toString(rs.getLong(i));
						break;
					case Types.FLOAT:
					case Types.NUMERIC:
					case Types.DECIMAL:
					case Types.DOUBLE:
					case Types.REAL:
						value = Double.toString(rs.getDouble(i));
						break;
					}
					if (rs.wasNull()) value = null;
					attrs = new AttributesImpl();
					// A NULL cell gets null="true" and no text, while an empty string gets
					// neither, so the two stay distinguishable.
					if (value == null) {
						XmlUtility.addAttribute(attrs, "null", "true");
					}
					handle.startElement("", "", "C", attrs);

					if (value != null) {
						// The 100-character threshold is measured on the value before stripping.
						char[] buff = value.toCharArray();
						// Short values have non-XML characters stripped. Values longer than 100
						// characters are also stripped and go into CDATA.
						if (buff.length <= 100) {
							buff = StringUtil.stripNonValidXMLCharacters(value).toCharArray();
							handle.characters(buff, 0, buff.length);
						} else {
							buff = StringUtil.stripNonValidXMLCharacters(value).toCharArray();
							handle.startCDATA();
							handle.characters(buff, 0, buff.length);
							handle.endCDATA();
						}
					}

					handle.endElement("", "", "C");
				}
				handle.endElement("", "", "R");
				open = 1;
			}
			handle.endElement("", "", table.getName());
		} catch (SQLException ex) {
			// With a progress monitor, SQL errors skip the table without failing the whole backup.
			// Elements already opened for the table are closed first.
			if (progress != null) {
				if (open == 2) {
					handle.endElement("", "", "R");
				}
				if (open >= 1) {
					handle.endElement("", "", table.getName());
				}
				return;
			}
			// Without a monitor, the SQL error propagates to backup, whose finally still closes
			// the zip.
			throw ex;
		} finally {
			// Counts every table attempted, including skipped ones.
			if (progress != null) {
				int end = progress.optInt("end");
				progress.put("end", end + 1);
			}
			closeDBObject(rs, stat);
		}
	}

	/**
	 * Writes the rows of t_metadata whose c_flag is "1" as a one-sheet workbook to os, with nine
	 * text columns under a header of localized labels. A database error is only logged, and the
	 * workbook is still written with the rows read so far, at least the header.
	 */
	public void exportManualIndex(OutputStream os) throws Exception{
		Connection respConn = null;
		PreparedStatement stat = null;
		ResultSet rs = null;
		List<List<String>> datas = new ArrayList<List<String>>();
		List<String> row = new ArrayList<String>();
		row.add(StringUtil.getLanguageValue("ResourceID"));
		row.add(StringUtil.getLanguageValue("Resourcename"));
		row.add(StringUtil.getLanguageValue("Resourcesaliases"));
		row.add(StringUtil.getLanguageValue("Resourcedescription"));
		row.add(StringUtil.getLanguageValue("Resourcetype"));
		row.add(StringUtil.getLanguageValue("Resourcepath"));
		row.add(StringUtil.getLanguageValue("Manualinputofresources"));
		row.add(StringUtil.getLanguageValue("ReferenceResource") + "ID(" + StringUtil.getLanguageValue("Separatebysemicolons") + ")");
		row.add(StringUtil.getLanguageValue("Affectedresources") + "ID(" + StringUtil.getLanguageValue("Separatebysemicolons") + ")");
		datas.add(row);
		try {
			IConnectionInfo connInfo = DAOModule.getInstance().getRepository().getConnectionInfo();
			respConn = ConnectionPool.getInstance().getConnection(connInfo);
			stat = respConn.prepareStatement("select * from t_metadata where c_flag = ?");
			stat.setString(1, "1");
			rs = stat.executeQuery();
			while(rs.next()) {
				row = new ArrayList<String>();
				row.add(rs.getString("c_id"));
				row.add(rs.getString("c_name"));
				row.add(rs.getString("c_alias"));
				row.add(rs.getString("c_desc"));
				row.add(rs.getString("c_type"));
				row.add(rs.getString("c_path"));
				row.add(rs.getString("c_content"));
				row.add(rs.getString("c_refid"));
				row.add(rs.getString("c_affid"));
				datas.add(row);
			}
		} catch (Exception e) {
			log.error("exportManualIndex Error", e);
		} finally {
			closeDBObject(rs, stat);
			respConn.close();
		}
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet();
		HSSFCellStyle stringCellStyle= wb.createCellStyle();
		stringCellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		try {
			// Sets every existing font to the localized "Arial" name at 12 points. getFontAt
			// throws ArrayIndexOutOfBoundsException past the last font, and the empty catch ends
			// the loop there, so at most the first 100 fonts change.
			for (short index = 0; index < 100; index++) {
				HSSFFont font = wb.getFontAt(index);
				font.setFontName(StringUtil.getLanguageValue("Arial"));
				font.setFontHeightInPoints((short) 12);
			}
		} catch(ArrayIndexOutOfBoundsException ex) {
			
		}
		// Sheet row i is datas row i, so the header lands in row 0; every cell is a string cell
		// with the centered style.
		for(int i = 0; i < datas.size(); i++) {
			HSSFRow dataRow = sheet.createRow(i);
			List<String> data = datas.get(i);
			for(short j = 0; j < data.size(); j++) {
				HSSFCell dataCell = dataRow.createCell(j);
				dataCell.setCellStyle(stringCellStyle);
				dataCell.setCellType(HSSFCell.CELL_TYPE_STRING);
				dataCell.setCellValue(new HSSFRichTextString(data.get(j)));
			}
		}
		wb.write(os);
	}

	/**
	 * Same workbook export for every row of t_dbfunction, with five columns per row.
	 */
	public void exportDbFunctions(OutputStream os) throws Exception{
		Connection respConn = null;
		PreparedStatement stat = null;
		ResultSet rs = null;
		List<List<String>> datas = new ArrayList<List<String>>();
		List<String> row = new ArrayList<String>();
		row.add(StringUtil.getLanguageValue("Databasetype"));
		row.add(StringUtil.getLanguageValue("Classnameofafunction"));
		row.add(StringUtil.getLanguageValue("Functionname"));
		row.add(StringUtil.getLanguageValue("Functionformat"));
		row.add(StringUtil.getLanguageValue("Functiondescription"));
		datas.add(row);
		try {
			IConnectionInfo connInfo = DAOModule.getInstance().getRepository().getConnectionInfo();
			respConn = ConnectionPool.getInstance().getConnection(connInfo);
			stat = respConn.prepareStatement("select * from t_dbfunction");
			rs = stat.executeQuery();
			while(rs.next()) {
				row = new ArrayList<String>();
				row.add(rs.getString("c_dbtype"));
				row.add(rs.getString("c_funckind"));
				row.add(rs.getString("c_funcname"));
				row.add(rs.getString("c_funcform"));
				row.add(rs.getString("c_funcdesc"));
				datas.add(row);
			}
		} catch (Exception e) {
			log.error("exportManualIndex Error", e);
		} finally {
			closeDBObject(rs, stat);
			respConn.close();
		}
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet();
		HSSFCellStyle stringCellStyle= wb.createCellStyle();
		stringCellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		try {
			for (short index = 0; index < 100; index++) {
				HSSFFont font = wb.getFontAt(index);
				font.setFontName(StringUtil.getLanguageValue("Arial"));
				font.setFontHeightInPoints((short) 12);
			}
		} catch(ArrayIndexOutOfBoundsException ex) {
			
		}
		for(int i = 0; i < datas.size(); i++) {
			HSSFRow dataRow = sheet.createRow(i);
			List<String> data = datas.get(i);
			for(short j = 0; j < data.size(); j++) {
				HSSFCell dataCell = dataRow.createCell(j);
				dataCell.setCellStyle(stringCellStyle);
				dataCell.setCellType(HSSFCell.CELL_TYPE_STRING);
				dataCell.setCellValue(new HSSFRichTextString(data.get(j)));
			}
		}
		wb.write(os);
	}
	
	/**
	 * Must be called before backup for progress to be reported; null turns reporting off and lets
	 * SQL errors fail the backup.
	 */
	public void setProgressMonitor(JSONObject progress) {
		this.progress = progress;
	}

}
