/*
 * Exposes each Excel workbook as a JDBC database by copying its sheets into a separate HSQLDB file
 * database and handing out proxied HSQLDB connections. On the first connection for a URL, connect
 * builds a loader that creates one table per sheet and fills it. A shared daemon timer then reruns
 * that loader every five seconds. Each run either reloads everything when the workbook file
 * changed on disk, or, when triggers have flagged tables edited through SQL, writes those tables
 * back into the workbook and saves it. The static LOCK orders connection opening, connection
 * closing and the loader's check that its database is still open.
 */
package quararix.jdbc;

import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.DateTime;
import com.aspose.cells.LoadOptions;
import com.aspose.cells.Range;
import com.aspose.cells.Row;
import com.aspose.cells.Style;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.cells.WorksheetCollection;
import com.sun.mail.util.BASE64DecoderStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.apache.tools.ant.util.ReaderInputStream;
import org.hibernate.type.StringClobType;
import org.hsqldb.DatabaseManager;
import org.hsqldb.jdbcDriver;

import quararix.QuararixException;
import quararix.connectionpool.ConnectionPool;
import quararix.util.CommonErrorCode;
import quararix.util.ServerUtil;
import quararix.util.StringUtil;

/**
 * Excel JDBC 驱动
 * 
 * 可将Excel表格作为数据库表使用
 */
public class ExcelDriver implements Driver {
	/**
	 * 定时器,定时加载EXCEL文件
	 */
	private static Timer timer = new Timer("ExcelDriver Data Loader", true);

	/**
	 * Shared monitor held while connecting, while closing a proxied connection and while a loader
	 * checks whether HSQLDB still lists its database, so a database cannot be found closed and
	 * cleaned up while a new connection is opening it.
	 */
	private static Object LOCK = new Object();

	static {
		// The base directory comes from the system property "<product>.exceldir", or else
		// "<product>excel" relative to the working directory. It is created if absent and stored
		// as a canonical path with a trailing separator, so prefix checks and URL building can
		// append names directly.
		try {
			String dir = System.getProperty(ServerUtil.getProductNameLowerCase()
					+ ".exceldir");
			if (dir == null) {
				dir = ServerUtil.getProductNameLowerCase() + "excel";
			}
			new File(dir).mkdirs();
			pathPrefix = new File(dir).getCanonicalPath()
					+ File.separatorChar;
			
			DriverManager.registerDriver(new ExcelDriver());
		} catch (SQLException e) {
			Logger.getLogger(ExcelDriver.class).error(e.getMessage(), e);
		} catch (IOException e) {
			Logger.getLogger(ExcelDriver.class).error(e.getMessage(), e);
		}
	}

	/**
	 * Has no initializer, so the value assigned by the static block above is kept; it stays null
	 * if that block failed with an IOException, in which case isUnderPathPrefix accepts every
	 * path.
	 */
	private static String pathPrefix;

	/**
	 * Column description compared by sanitized name and SQL type; a list of these is the schema of
	 * one sheet table, and list equality decides whether a table must be recreated.
	 */
	private static class Field {
		private String name;
		private String type;

		private Field(String name, String type) {
			this.name = makeName(name);
			this.type = type;
		}

		@Override
		public int hashCode() {
			// Consistent with equals: both use only name and type.
			return name.hashCode() + type.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			Field other = (Field) obj;
			return name.equals(other.name) && type.equals(other.type);
		}
	}

	/**
	 * Per-database worker that keeps one workbook file and one HSQLDB database in step; connect
	 * runs it once synchronously, then the timer runs it. The tables map remembers the columns
	 * last created per table and survives between runs, and lastMod holds the file modification
	 * time last synchronized.
	 */
	private static class ExcelDriverDataLoader extends TimerTask {
		/**
		 * MessageFormat pattern with {0} as table name and {1} as operation, giving the same
		 * trigger names that TRIGGER_SQL creates, so dropTable can remove them.
		 */
		private static final String TRIGGER = "quararix_trigger_{1}_{0}";
		/**
		 * Each statement-level trigger stamps the table's row in the tracking table with now(),
		 * and a stamp later than lastMod tells run that the table was edited through SQL. The
		 * doubled quotes are MessageFormat escaping and produce single SQL quotes; for example,
		 * table Sheet1 with "insert" gives trigger quararix_trigger_insert_Sheet1 with where
		 * name='Sheet1'.
		 */
		private static final String TRIGGER_SQL = "create trigger quararix_trigger_{1}_{0} AFTER {1} on {0} FOR EACH STATEMENT update x.quararix_excel_last_modified set lastmod = now() where name=''{0}''";

		private final String dbUrl;
		private String uri;
		private final File file;
		private final String fileResoruceId;
		/**是否为资源树文件,值为fileResoruceId的最后变更时间*/
		private long fileResoruceIdLastMod;
		private long lastMod;
		private Map<String, List<Field>> tables = new HashMap<String, List<Field>>();
		private final String password;
		private Exception lastException;

		/**
		 * dbUrl is the HSQLDB URL built by replaceURL and connUrl is the caller's URL. A
		 * "fileresource:" name maps to <pathPrefix>/<id>.xlsx, which must resolve inside the base
		 * directory but need not exist yet, because run downloads it. Any other name is taken as a
		 * file path that must already exist.
		 */
		public ExcelDriverDataLoader(String dbUrl, String connUrl,
				String password) throws SQLException {
			this.dbUrl = dbUrl;
			this.password = password;
			this.uri = dbUrl.substring("jdbc:hsqldb:".length());
			String fileName = connUrl.substring("jdbc:quararix:excel:".length());
			if (fileName.startsWith("fileresource:")) {
				fileResoruceId = fileName.substring("fileresource:".length());
				file = new File(pathPrefix + "/" + fileResoruceId + ".xlsx");
				// The canonical-path check rejects ids containing path steps such as ".." that
				// would place the file outside the base directory.
				if (!isUnderPathPrefix(file)) {
					throw new SQLException("invalid file resource id: " + fileResoruceId);
				}
			} else {
				fileResoruceId = null;
				file = new File(fileName);
				if (!file.exists()) {
					throw new SQLException(fileName + " not exists");
				}
			}
		}

		/**
		 * Opens the workbook without load options when the connection properties gave no password
		 * (null or empty); otherwise it passes the password so encrypted workbooks can be read.
		 */
		private Workbook openWorkbook() throws Exception {
			if (StringUtil.isNullOrEmpty(password)) {
				return new Workbook(file.getCanonicalPath());
			}
			LoadOptions options = new LoadOptions();
			options.setPassword(password);
			return new Workbook(file.getCanonicalPath(), options);
		}

		/**
		 * Synchronized on the loader so the first synchronous call from connect and the timer
		 * calls never overlap. Steps run in order: stop if the database has been shut down,
		 * refresh the local copy of a resource file, stop if the file is gone, then reload from
		 * the workbook when the file changed, otherwise write SQL edits back. Errors are not
		 * thrown but kept in lastException, which connect checks after the first run.
		 */
		public synchronized void run() {
			lastException = null;
			try {
				synchronized (LOCK) {
					// With shutdown=true HSQLDB closes a database once its last connection closes,
					// so an absent URI means no client is left; the database directory is then
					// emptied and removed, and the task is cancelled.
					if (!DatabaseManager.getDatabaseURIs().contains(uri)) {
						//文件对应的数据库连接已关闭,资源已释放,这个EXCEL不会再被使用，取消定时器
						File parentFile = new File(uri.substring("file:".length()))
								.getParentFile();
						deleteFile(parentFile);
						parentFile.delete();
						this.cancel();
						return;
					}
				}

				// For resource files, the tree's c_lastmodified decides whether to download. When
				// the id is missing, the local copy is deleted so the file-missing branch below
				// shuts the database down with this more specific error.
				if (fileResoruceId != null) {
					//从文件资源树中取文件
					long newLastMod = -1;
					Connection conn = ConnectionPool.getInstance()
							.getConnection("res");
					PreparedStatement prep = null;
					ResultSet rs = null;
					try {
						prep = conn
								.prepareStatement("select c_lastmodified from t_restree where c_resid=?");
						prep.setString(1, fileResoruceId);
						rs = prep.executeQuery();
						if (rs.next()) {
							newLastMod = rs.getTimestamp(1).getTime();
						} else {
							file.delete();
							lastException = new QuararixException(CommonErrorCode.SQL_ERROR).setDetail("fileResoruceId not found:" + fileResoruceId);
						}
						rs.close();
						rs = null;
						prep.close();
						prep = null;
						
						// Downloads only when the resource timestamp differs from the one last
						// copied; the stored content is Base64 text, decoded while streaming into
						// the local file.
						if (newLastMod != -1 && newLastMod != this.fileResoruceIdLastMod) {
							prep = conn
									.prepareStatement("select c_content from t_fileresource where c_id=?");
							prep.setString(1, fileResoruceId);
							rs = prep.executeQuery();
							rs.next();
							Reader reader = rs.getCharacterStream(1);
							BASE64DecoderStream in = new BASE64DecoderStream(
									new ReaderInputStream(reader));
							FileOutputStream fos = new FileOutputStream(file);
							try {
								byte[] buffer = new byte[4096];
								int readed;
								while ((readed = in.read(buffer)) >= 0) {
									fos.write(buffer, 0, readed);
								}
							} finally {
								in.close();
								fos.close();
								reader.close();
							}
							fileResoruceIdLastMod = newLastMod;
							// Setting the file's modification time to the resource timestamp
							// normally makes it differ from lastMod, which sends this same run
							// into the full reload below.
							file.setLastModified(fileResoruceIdLastMod);
						}
					} finally {
						if (rs != null)
							rs.close();
						if (prep != null)
							prep.close();
						conn.close();
					}
				}

				// Opens one more connection only to issue SHUTDOWN, then cancels the timer task
				// and removes the database directory; an error already recorded by the resource
				// lookup above takes precedence over the generic one.
				if (!file.exists()) {
					//文件不存在了，关闭数据库并取消定时器
					Properties prop = new Properties();
					prop.setProperty("shutdown", "true");
					prop.setProperty("default_schema", "true");
					Connection conn = jdbcDriver.connect(dbUrl, prop);
					Statement stat =conn.createStatement();
					stat.executeUpdate("shutdown");
					if(lastException == null)
						lastException = new QuararixException(CommonErrorCode.SQL_ERROR).setDetail("File not found:" + file.getCanonicalPath());
					this.cancel();
					try{
						stat.close();
					}catch(Exception ee){}
					try{
						conn.close();
					}catch(Exception ee){}
					File parentFile = new File(uri.substring("file:".length()))
							.getParentFile();
					deleteFile(parentFile);
					parentFile.delete();
		            return;
		        }
				
				// Any change of the file's modification time, including the first run where
				// lastMod is 0, rebuilds the schema and reloads every sheet in one transaction.
				if (lastMod != file.lastModified()) {
					/*
					 * 1.判断表写到哪个Sheet那行哪列为止
					 * 2.创建表
					 */
					Workbook book = openWorkbook();
					WorksheetCollection worksheets = book.getWorksheets();
					Properties prop = new Properties();
					prop.setProperty("shutdown", "true");
					prop.setProperty("default_schema", "true");
					Connection conn = jdbcDriver.connect(dbUrl, prop);
					conn.setAutoCommit(false);
					Statement stat = null;
					PreparedStatement prep = null;
					// Starts as every table known from earlier runs; sheets that still yield
					// columns remove their entry, and whatever remains is dropped after the sheet
					// loop.
					Map<String, List<Field>> missingTables = new HashMap<String, List<Field>>(
							tables);
					try {
						stat = conn.createStatement();

						// Schema x holds the tracking table; the error raised when the schema
						// already exists is ignored.
						try {
							stat.executeUpdate("create schema x");
						} catch (Exception ex) {
						}

						// The tracking table is recreated empty on each reload; if dropping or
						// creating fails, truncating it still clears old stamps.
						try {
							stat.executeUpdate("drop table x.quararix_excel_last_modified if exists");
							stat.executeUpdate("create table x.quararix_excel_last_modified(name varchar(255) not null, lastmod timestamp)");
						} catch (Exception e) {
							stat.executeUpdate("truncate table x.quararix_excel_last_modified");
						}
						stat.close();
						stat = null;

						// Every table is stamped below with this file time, which equals lastMod
						// after the run, so the write-back query finds nothing until a trigger
						// stamps a later now().
						Timestamp lastModTime = new Timestamp(file
								.lastModified());
						Set<String> worksheetTables = new HashSet<String>();
						for (int i = 0; i < worksheets.getCount(); i++) {
							stat = conn.createStatement();
							Worksheet worksheet = worksheets.get(i);
							Cells cells = worksheet.getCells();
							int minColumn = cells.getMinDataColumn();
							int maxColumn = cells.getMaxDataColumn();
							int minRow = cells.getMinDataRow();
							int maxRow = cells.getMaxDataRow();

							// Negative bounds mean the sheet has no data cells, so it gets no
							// table and, if it had one before, is dropped as missing.
							if (minRow < 0 || minColumn < 0) {
								continue;
							}
							List<Field> newColumns = new ArrayList<Field>();
							Set<String> worksheetColumns = new HashSet<String>();
							//掠过前面空列
							Row row = cells.getRows().get(minRow);
							// The first data row is the header; leading empty header cells are
							// skipped so the first named header becomes minColumn.
							for (int c = minColumn; c <= maxColumn; c++) {
								Cell cell = row.get(c);
								Object name = cell.getValue();
								if (name == null || "".equals(name))
									continue;
								minColumn = c;
								break;
							}
							
							// Columns run from the first named header up to the cell before the
							// first empty header, so maxColumn is narrowed to c - 1.
							for (int c = minColumn; c <= maxColumn; c++) {
								Cell cell = row.get(c);
								Object name = cell.getValue();
								if (name == null || "".equals(name)) {
									maxColumn = c - 1;
									break;
								}

								String type = "varchar(4096)";
								boolean number = true;
								boolean integer = true;
								boolean datetime = true;
								int cellType = -1;
								int r = minRow + 1;
								// Scans data rows until both number and datetime are ruled out.
								// Null cells change nothing, so an entirely empty column keeps all
								// flags and becomes integer. Example: values 3 then 2.5 clear
								// datetime at 3 and integer at 2.5, leaving double.
								while ((number || datetime) && r <= maxRow) { //前面的判断number决定了整列单元格会判断小于等于最大行,空行也去读
									Object value = cells.get(r, c).getValue();
									if (value != null) {
										cellType = cells.get(r, c).getStyle()
												.getNumber();

										boolean isNumber = false;
										// An Integer value whose style number is 0 but whose
										// custom format starts with "0." is treated as a decimal,
										// so it rules out integer.
										if (value instanceof Integer
												&& cellType == 0) {
											Style style = cells.get(r, c)
													.getStyle();
											String custom = style.getCustom();
											isNumber = custom != null
													&& custom
															.startsWith("0.");
										}

										if (value instanceof Integer
												&& !isNumber) {
											datetime = false;
										} else if (value instanceof Number
												|| isNumber) {
											datetime = false;
											integer = false;
										} else if (value instanceof DateTime) {
											number = false;
											integer = false;
										} else {
											datetime = false;
											number = false;
											integer = false;
										}
									}
									r++;
								}
										
							    // cellType is the style number of the last non-null cell the scan
							    // read; style 49 forces varchar regardless of the values seen.
							    if(49 == cellType){//文本类型
							    	type = "varchar(4096)";
							    }else if (integer) {
									type = "integer";
								} else if (number) {
									type = "double";
								} else if (datetime) {
									type = "datetime";
								}

								// 有重名的数据列时忽略整个Sheet
								if (!worksheetColumns.add(String.valueOf(name))) {
									// Duplicate header text is compared raw, before makeName;
									// setting the set to null marks the whole sheet for skipping
									// after the loop.
									Logger.getLogger(getClass()).error(
											file + "@Duplicate column:" + name
													+ " in " + worksheet.getName());
									worksheetColumns = null;
									break;
								}
								newColumns.add(new Field(String.valueOf(name),
										type));
							}

							if (worksheetColumns == null)
								continue;

							// Table names are compared after makeName, so sheets "A B" and "A-B"
							// both map to A_B and only the first of them is loaded.
							String tableName = makeName(worksheet.getName());

							// 重名的表只取其中一个Sheet
							if (!worksheetTables.add(tableName)) {
								Logger.getLogger(getClass()).error(
										file + "@Duplicate table name:" + tableName);
								continue;
							}

							List<Field> columns = tables.get(tableName);

							// A sheet with named headers counts as present even when its columns
							// are unchanged; one with none stays in missingTables and is dropped
							// later.
							if (newColumns.size() > 0) {
								missingTables.remove(tableName);
							}

							// An unchanged column list keeps the existing table and its triggers,
							// which initSheetDatas only truncates and refills; otherwise the table
							// is rebuilt from scratch.
							if (columns == null
									|| !newColumns.equals(columns)) {
								// 列数或类型不匹配
								dropTable(stat, tableName);

								// 表没有列数据认为表不存在
								if (newColumns.size() == 0) {
									tables.remove(tableName);
									continue;
								}

								StringBuilder buff = new StringBuilder();
								buff.append("create table ");
								buff.append(tableName).append('(');

								for (Field f : newColumns) {
									buff.append(f.name).append(' ');
									buff.append(f.type).append(',');
								}

								// Replaces the trailing comma with the closing parenthesis, e.g.
								// "create table S(a integer,b double)".
								buff.setCharAt(buff.length() - 1, ')');
								stat.execute(buff.toString());

								// Triggers for insert, update and delete let the next run detect
								// SQL edits to this table.
								stat.execute(MessageFormat.format(TRIGGER_SQL,
										tableName, "insert"));
								stat.execute(MessageFormat.format(TRIGGER_SQL,
										tableName, "update"));
								stat.execute(MessageFormat.format(TRIGGER_SQL,
										tableName, "delete"));

								tables.put(tableName, newColumns);
							}
							
							stat.close();
							stat = null;

							// Runs for every loaded sheet, changed or not, so table contents match
							// the workbook after a reload.
							initSheetDatas(conn, tableName, newColumns,
									minRow, maxRow, minColumn, maxColumn, cells);
						}
						stat = conn.createStatement();
						// 关闭（删除）已经不存在的表
						for (String key : missingTables.keySet()) {
							tables.remove(key);
							dropTable(stat, key);
						}
						stat.close();
						stat = null;

						// 更新最后修改的表
						prep = conn
								.prepareStatement("insert into x.quararix_excel_last_modified(name, lastmod) values(?,?)");

						// One stamp per known table with the file time, which the write-back
						// branch later compares with lastMod.
						for (String name : tables.keySet()) {
							prep.setString(1, name);
							prep.setTimestamp(2, lastModTime);
							prep.executeUpdate();
						}

						prep.close();
						prep = null;
						// Recording the file time marks this version as loaded, so later runs take
						// the write-back branch until the file changes again.
						lastMod = file.lastModified();
						conn.commit();
					} finally {
						if (stat != null) {
							try {
								stat.close();
							} catch (Exception e) {
							}
						}
						if (prep != null) {
							try {
								prep.close();
							} catch (Exception e) {
							}
						}

						// After a successful commit the rollback has nothing to undo; on an
						// exception it discards uncommitted work before autocommit is restored and
						// the connection closed.
						try {
							conn.rollback();
						} catch (Exception e) {
						}
						try {
							conn.setAutoCommit(true);
						} catch (Exception e) {
						}
						conn.close();
					}
					// 列,类型,数据，重新初始化
					Logger.getLogger(getClass()).debug(
							"reload " + file.getCanonicalPath());
				} else {
					// 判断有没有新增数据
					Properties prop = new Properties();
					prop.setProperty("shutdown", "true");
					prop.setProperty("default_schema", "true");
					Connection conn = jdbcDriver.connect(dbUrl, prop);
					conn.setAutoCommit(false);
					PreparedStatement prep = null;
					ResultSet rs = null;
					try {
						// Tables whose trigger stamp is later than lastMod were changed through
						// SQL since the last load or save.
						prep = conn
								.prepareStatement("select name from x.quararix_excel_last_modified where lastmod > ?");
						prep.setTimestamp(1, new Timestamp(lastMod));
						rs = prep.executeQuery();

						List<String> tables = new ArrayList<String>();
						while (rs.next()) {
							tables.add(rs.getString(1));
						}
						rs.close();
						rs = null;
						prep.close();
						prep = null;
						// Write-back opens and saves the workbook only when at least one table
						// changed.
						if (tables.size() > 0) {
							Workbook book = openWorkbook();
							WorksheetCollection worksheets = book
									.getWorksheets();
							StringBuilder select = new StringBuilder();
							for (String tableName : tables) {
								Cells cells = null;
								// Finds the sheet whose sanitized name equals the table name; a
								// table whose sheet is gone is skipped.
								for (int i = 0; i < worksheets.getCount(); i++) {
									Worksheet worksheet = worksheets.get(i);
									if (tableName
											.equals(makeName(worksheet
													.getName()))) {
										cells = worksheet.getCells();
										break;
									}
								}
								if (cells == null)
									continue;

								int minColumn = cells.getMinDataColumn();
								int maxColumn = cells.getMaxDataColumn();
								int minRow = cells.getMinDataRow();
								int maxRow = cells.getMaxDataRow();

								//掠过前面空列
								Row row = cells.getRows().get(minRow);
								for (int c = minColumn; c <= maxColumn; c++) {
									Cell cell = row.get(c);
									Object name = cell.getValue();
									if (name == null || "".equals(name))
										continue;
									minColumn = c;
									break;
								}

								select.setLength(0);
								select.append("select ");

								List<Field> newColumns = new ArrayList<Field>();
								// Header and types are recomputed from the sheet, and the column
								// names passed through makeName build a select in header order,
								// matching the table's columns when the sheet's headers are
								// unchanged.
								for (int c = minColumn; c <= maxColumn; c++) {
									Cell cell = row.get(c);
									Object name = cell.getValue();
									if (name == null || "".equals(name)) {
										maxColumn = c;
										break;
									}

									String type = "varchar(4096)";
									boolean number = true;
									boolean integer = true;
									boolean datetime = true;
									for (int r = minRow + 1; (number || datetime)
											&& r <= maxRow; r++) {
										Object value = cells.get(r, c)
												.getValue();
										if (value != null) {
											boolean isNumber = false;
											Style style = cells.get(r, c)
													.getStyle();
											if (value instanceof Integer
													&& style.getNumber() == 0) {
												String custom = style
														.getCustom();
												isNumber = custom != null
														&& custom
																.startsWith("0.");
											}
											if (value instanceof Integer
													&& !isNumber) {
												datetime = false;
											} else if (value instanceof Number
													|| isNumber) {
												datetime = false;
												integer = false;
											} else if (value instanceof DateTime) {
												number = false;
												integer = false;
											} else {
												datetime = false;
												number = false;
												integer = false;
											}
										}
									}

									if (integer) {
										type = "integer";
									} else if (number) {
										type = "double";
									} else if (datetime) {
										type = "datetime";
									}

									newColumns.add(new Field(String
											.valueOf(name), type));
									select.append(
											makeName(String.valueOf(name)))
											.append(',');
								}

								if (newColumns.isEmpty())
									continue;

								select.setLength(select.length() - 1);
								select.append(" from ").append(tableName);

								prep = conn.prepareStatement(select.toString());
								rs = prep.executeQuery();

								// Table rows overwrite sheet rows from the one below the header
								// downwards; each value is written with the setter for its column
								// type, and SQL NULL clears the cell.
								int r = minRow + 1;
								while (rs.next()) {
									row = cells.getRows().get(r++);
									for (int j = 0; j < newColumns.size(); j++) {
										Field field = newColumns.get(j);
										if (rs.getObject(j + 1) == null) {
											row.get(minColumn + j).setValue(
													(Object) null);
										} else if (field.type
												.equals("varchar(4096)")) {
											row.get(minColumn + j).setValue(
													rs.getString(j + 1));
										} else if (field.type
												.equals("double")) {
											row.get(minColumn + j).setValue(
													rs.getDouble(j + 1));
										} else if (field.type
												.equals("integer")) {
											row.get(minColumn + j).setValue(
													rs.getInt(j + 1));
										} else if (field.type
												.equals("datetime")) {
											DateTime dt = new DateTime(rs
													.getTimestamp(j + 1));
											row.get(minColumn + j).setValue(dt);
										}
									}
								}
								rs.close();
								rs = null;
								prep.close();
								prep = null;
								// Example with the header at row 0 and maxRow 5: three table rows
								// leave r at 4, so rows 4 and 5 are deleted; seven rows leave r at
								// 8, so rows 6 and 7 copy the styles of row 5.
								if (maxRow >= r) {
									// 删除多余行
									cells.deleteRows(r, maxRow - r + 1);
								} else {
									for (int j = minColumn; j <= maxColumn; j++) {
										Style style = cells.get(maxRow, j)
												.getStyle();
										for (int rr = maxRow + 1; rr < r; rr++) {
											cells.get(rr, j).setStyle(style);
										}
									}
								}
							}
							Logger.getLogger(getClass()).debug(
									"update " + file.getCanonicalPath());
							// Saving changes the file's modification time, and lastMod is then set
							// to it, so the next run does not reload and stamps made before the
							// save are no longer newer than lastMod.
							book.save(file.getCanonicalPath());

							// For resource files, the saved workbook is also stored back into
							// t_fileresource; a StringClobType instance loaded by class name sets
							// the column from the file stream.
							if (fileResoruceId != null) {
								Connection repoConn = ConnectionPool
										.getInstance().getConnection("res");
								FileInputStream in = null;
								try {
									prep = repoConn
											.prepareStatement("update t_fileresource set c_content=? where c_id=?");

									in = new FileInputStream(file);
									StringClobType sct = (StringClobType) Class.forName("quararix.repository.StringClobType").newInstance();
									sct.nullSafeSet(prep, in, 1);
									prep.setString(2, fileResoruceId);
									prep.executeUpdate();
									prep.close();
									prep = null;
								} finally {
									if (in != null) {
										in.close();
									}
									if (repoConn != null) {
										repoConn.close();
									}
								}
							}

							// 记录文件最后修改时间
							lastMod = file.lastModified();
						}
					} finally {
						if (rs != null) {
							try {
								rs.close();
							} catch (Exception e) {
							}
						}
						if (prep != null) {
							try {
								prep.close();
							} catch (Exception e) {
							}
						}
						try {
							conn.rollback();
						} catch (Exception e) {
						}
						try {
							conn.setAutoCommit(true);
						} catch (Exception e) {
						}
						conn.close();
					}
				}
			} catch (Exception e) {
				// Catching everything keeps one failing workbook from ending the shared Timer
				// thread, since an exception escaping a TimerTask stops its Timer; connect reads
				// the recorded error after the first run.
				lastException = e;
				Logger.getLogger(ExcelDriver.class).error(file + "@" + e.getMessage(), e);
			}
		}

		/**
		 * Triggers are dropped before the table, using the same names TRIGGER_SQL created; every
		 * statement uses "if exists", so a missing table or trigger is not an error.
		 */
		private void dropTable(Statement stat, String tableName)
				throws SQLException {
			stat.execute("drop trigger " + MessageFormat.format(TRIGGER, tableName, "insert") + " if exists");
			stat.execute("drop trigger " + MessageFormat.format(TRIGGER, tableName, "update") + " if exists");
			stat.execute("drop trigger " + MessageFormat.format(TRIGGER, tableName, "delete") + " if exists");
			stat.execute("drop table " + tableName + " if exists");
		}

		/**
		 * Replaces the table's rows with the sheet's data rows below the header using positional
		 * placeholders, so newColumns must list columns in table order and match
		 * minColumn..maxColumn one to one.
		 */
		private void initSheetDatas(Connection conn, String tableName,
				List<Field> newColumns, int minRow, int maxRow, int minColumn,
				int maxColumn, Cells cells) throws SQLException,
				ParseException {
			Statement stat = null;
			PreparedStatement prep = null;
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				stat = conn.createStatement();
				stat.execute("truncate table " + tableName);
				stat.close();
				stat = null;
				StringBuilder buff = new StringBuilder();
				buff.append("insert into ");
				buff.append(tableName).append(" values(");
				for (int c = 0; c < newColumns.size(); c++) {
					buff.append("?,");
				}
				buff.setCharAt(buff.length() - 1, ')');

				prep = conn.prepareStatement(buff.toString());

				// Indexed by absolute sheet column; holds the top cell of a vertically merged
				// range so each row it covers gets that top cell's value instead of an empty cell.
				Cell[] mergedCells = new Cell[maxColumn + 1];
				for (int r = minRow + 1; r <= maxRow; r++) {
					Row row = cells.getRows().get(r);
					int t = 0;
					for (int c = minColumn; c <= maxColumn; c++, t++) {
						String type = newColumns.get(t).type;

						Cell cell;

						if ((cell = mergedCells[c]) == null) {
							cell = row.get(c);

							Range range = cell.getMergedRange();
							if (range != null && range.getRowCount() > 1) {
								mergedCells[c] = cell;
							}
						} else {
							// Clears the entry on the merge's last row. Example: a range starting
							// at row 3 and spanning 3 rows is stored at r=3, kept at r=4 (3+3 > 5)
							// and cleared after use at r=5 (6 <= 6).
							if (cell.getRow()
							 + cell.getMergedRange()
									.getRowCount() <= r + 1)
								mergedCells[c] = null;
						}

						Object value = cell.getValue();
						// Null values are bound with the SQL type matching the column.
						if (value == null) {
							if (type.equals("double")) {
								prep.setNull(t + 1, Types.DOUBLE);
							} else if (type.equals("integer")) {
								prep.setNull(t + 1, Types.INTEGER);
							} else if (type.equals("datetime")) {
								prep.setNull(t + 1, Types.TIMESTAMP);
							} else {
								prep.setNull(t + 1, Types.VARCHAR);
							}
						} else {
							// Values that are not already of the column's Java type are parsed
							// from their text; for example, a text cell "12" in an integer column
							// becomes 12.
							if (type.equals("double")) {
								if (value instanceof Number)
									prep.setDouble(t + 1,
											((Number) value).doubleValue());
								else
									prep.setDouble(t + 1,
											Double.parseDouble(value.toString()));
							} else if (type.equals("integer")) {
								if (value instanceof Integer)
									prep.setInt(t + 1, (Integer) value);
								else
									prep.setInt(t + 1,
											Integer.parseInt(value.toString()));
							} else if (type.equals("datetime")) {
								if (value instanceof DateTime) {
									prep.setTimestamp(t + 1, new Timestamp(
											((DateTime) value).toDate()
													.getTime()));
								} else {
									// Text in a datetime column must be in yyyy-MM-dd HH:mm:ss
									// form; empty text is stored as NULL, and any other form
									// raises ParseException.
									String text = value.toString();
									if (text.length() == 0) {
										prep.setNull(t + 1, Types.TIMESTAMP);
									} else {
										prep.setTimestamp(t + 1, new Timestamp(
												format.parse(
														text).getTime()));
									}
								}
							} else {
								try{
									// Text columns store the display string, so numbers keep the
									// formatting shown in the sheet rather than the raw value.
									prep.setString(t + 1, cell.getDisplayStringValue());
								}catch(Exception e){
									//文件打开，处理其他意外Exception
									String readError = StringUtil.getLanguageValue("Readdataerrors");
									String cellLocation = StringUtil.getLanguageValue("Celllocation");
									throw new SQLException(readError + ":Sheet_" + tableName + "_" + cellLocation +  cell.getName());
								}
							}
						}
					}
					prep.addBatch();
					// Flushes every 25 sheet rows, counted by absolute row number; the check after
					// the loop sends the remainder unless the last row was already flushed.
					// Example: rows 1 to 60 flush at 25 and 50, and rows 51 to 60 after the loop.
					if (r % 25 == 0)
						prep.executeBatch();
				}
				if (maxRow % 25 != 0)
					prep.executeBatch();
			} finally {
				if (prep != null) {
					try {
						prep.close();
					} catch (Exception e) {
					}
				}
				if (stat != null) {
					try {
						stat.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Turns a sheet or header name into an SQL identifier: every character other than a letter or
	 * digit becomes '_', and an 'F' is prepended when the first character is not a letter, so "1st
	 * qty" gives F1st_qty. The name must be non-empty.
	 */
	private static String makeName(String name) {
		StringBuilder buff = new StringBuilder();
		char[] array = name.toCharArray();
		if (!Character.isLetter(array[0])) {
			buff.append('F');
		}
		for (char ch : array) {
			if (!Character.isLetter(ch) && !Character.isDigit(ch)) {
				ch = '_';
			}
			buff.append(ch);
		}
		return buff.toString();
	}

	/**
	 * True when the canonical path starts with the base directory; with no base directory set,
	 * every path is accepted.
	 */
	private static boolean isUnderPathPrefix(File f) throws SQLException {
		if (pathPrefix == null) {
			return true;
		}
		try {
			return f.getCanonicalPath().startsWith(pathPrefix);
		} catch (IOException e) {
			throw new SQLException(e);
		}
	}

	/**
	 * Deletes a directory's contents recursively but leaves the directory itself, which callers
	 * remove or reuse.
	 */
	private static void deleteFile(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteFile(file);
				}
				file.delete();
			}
		}
	}

	/**
	 * Maps a driver URL to an HSQLDB file URL inside the base directory, one directory per source
	 * URL. Letters and digits are kept; any other char is ORed with 0x10000 so toHexString always
	 * gives five digits, and the leading one is replaced by '_'. Example: "." (0x2E) becomes
	 * "_002e", so jdbc:quararix:excel:a.xlsx maps to jdbc:hsqldb:file:<prefix>a_002exlsx<sep>db.
	 */
	private String replaceURL(String url) {
		StringBuilder buff = new StringBuilder("jdbc:hsqldb:file:"
				+ pathPrefix);
		for (int i = "jdbc:quararix:excel:".length(); i < url.length(); i++) {
			char ch = url.charAt(i);
			if (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z' || ch >='0' && ch <= '9') {
				buff.append(ch);
			} else {
				String hex = Integer.toHexString(ch | 0x10000);
				buff.append(hex);
				buff.setCharAt(buff.length() - 5, '_');
			}
		}
		buff.append(File.separatorChar).append("db");
		return buff.toString();
	}

	protected void loadData(String filePath) throws SQLException {
		Properties prop = new Properties();
		prop.setProperty("user", "sa");
		prop.setProperty("password", "");
		prop.setProperty("shutdown", "true");
	}

	/**
	 * The HSQLDB driver every call is delegated to, used directly rather than through
	 * DriverManager.
	 */
	private final static Driver jdbcDriver;

	static {
		jdbcDriver = new jdbcDriver();
	}

	/**
	 * Runs under LOCK so opening a connection cannot interleave with a connection close or with a
	 * loader deciding its database has been shut down.
	 */
	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		synchronized (LOCK) {
			return connectInternal(url, info);
		}
	}

	private Connection connectInternal(String url, Properties info)
			throws SQLException {
		// Returning null for other URLs follows the Driver contract and lets DriverManager try
		// other drivers.
		if (!url.startsWith("jdbc:quararix:excel:")) {
			return null;
		}
		String newUrl = replaceURL(url);
		String uri = newUrl.substring("jdbc:hsqldb:".length());
		Properties prop = new Properties();
		prop.setProperty("shutdown", "true");
		prop.setProperty("default_schema", "true");
		// If HSQLDB does not list the URI, no database is open for this workbook; leftover files
		// in that directory are deleted so HSQLDB starts empty.
		boolean newDB = !DatabaseManager.getDatabaseURIs().contains(uri);
		if (newDB) {
			File parentFile = new File(newUrl.substring("jdbc:hsqldb:file:"
					.length())).getParentFile();
			if (parentFile.exists()) {
				deleteFile(parentFile);
			} else {
				parentFile.mkdirs();
			}
		}
		// This connection is opened before loading so that, with shutdown=true, the database stays
		// open while the loader's own connections come and go.
		final Connection conn = jdbcDriver.connect(newUrl, prop);
		if (newDB) {
			try {
				ExcelDriverDataLoader loader = new ExcelDriverDataLoader(
						newUrl, url, info.getProperty("password"));
				// The first run happens synchronously so load errors reach the caller; only a
				// successful load is scheduled, every five seconds after a five-second delay.
				loader.run();
				if (loader.lastException != null) {
					if (loader.lastException instanceof SQLException) {
						throw (SQLException) loader.lastException;
					}

					throw new SQLException(loader.lastException);
				}
				timer.schedule(loader, 5000, 5000);
			} catch (SQLException e) {
				conn.close();
				throw e;
			} catch (RuntimeException e) {
				conn.close();
				throw e;
			}
		}
		// Calls go straight to the HSQLDB connection, except getMetaData, whose result is wrapped,
		// and close, which runs under LOCK.
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Connection.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, final Method method,
							final Object[] args) throws Throwable {
						if (method.getName().equals("getMetaData")) {
							final DatabaseMetaData metaData = conn
									.getMetaData();
							return Proxy.newProxyInstance(
									getClass().getClassLoader(),
									new Class<?>[] { DatabaseMetaData.class },
									new InvocationHandler() {
										@Override
										public Object invoke(Object proxy,
												Method method, Object[] args)
												throws Throwable {
											// 跳过第一个schema,只返回下一个schema
											if (method
													.getName()
													.equals("getSchemas")) {
												final ResultSet rs = metaData
														.getSchemas();
												// Consumes the first schema row, and the wrapping
												// result set allows one further row, so callers see
												// at most the second schema.
												rs.next();
												return Proxy
														.newProxyInstance(
																getClass()
																		.getClassLoader(),
																new Class<?>[] { ResultSet.class },
																new InvocationHandler() {
																	private boolean next;

																	@Override
																	public Object invoke(
																			Object proxy,
																			Method method1,
																			Object[] args1)
																			throws Throwable {
																		if (method1
																				.getName()
																				.equals("next")) {
																			// The first next() call advances to the second
																			// schema row; every later call returns false without
																			// touching the underlying result set.
																			if (next) {
																				return false;
																			} else {
																				next = true;
																				return rs.next();
																			}
																		}
																		return method1
																				.invoke(rs,
																						args1);
																	}
																});
											}
											return method.invoke(metaData, args);
										}
									});
						} else if (method.getName().equals("close")) {
							synchronized (LOCK) {
								return method.invoke(conn, args);
							}
						}
						return method.invoke(conn, args);
					}
				});
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		return url.startsWith("jdbc:quararix:excel:");
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
			throws SQLException {
		// Property info is requested from HSQLDB for the mapped file URL.
		url = replaceURL(url);
		return jdbcDriver.getPropertyInfo(url, info);
	}

	@Override
	public int getMajorVersion() {
		return jdbcDriver.getMajorVersion();
	}

	@Override
	public int getMinorVersion() {
		return jdbcDriver.getMinorVersion();
	}

	@Override
	public boolean jdbcCompliant() {
		return jdbcDriver.jdbcCompliant();
	}

	@Override
	public java.util.logging.Logger getParentLogger()
			throws SQLFeatureNotSupportedException {
		return null;
	}
}
