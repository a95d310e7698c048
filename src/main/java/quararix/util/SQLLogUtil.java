/*
 * Reads the SQL log, a folder of text files with one JSON object per line, into ISQLLog lists:
 * getLogFiles finds the files, sortFileByModified puts the newest first, and readSqlLog parses
 * each line through processSqlLog, keeps finished or failed entries and stops at a row cap. Other
 * helpers sort such lists by a named field, cancel a statement by id, empty the log files and copy
 * files into a zip. The folder path is computed once and cached, and each thread has its own date
 * format for the startTime strings that sorting and getInterval parse.
 */
package quararix.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

import quararix.log.ISQLLog;
import quararix.log.SQLLog;
import quararix.log.SQLLogHandler;
import quararix.net.sf.json.JSONObject;

/**
 * SQL日志工具类
 * 
 */
public final class SQLLogUtil {
	private static final Logger LOG = Logger.getLogger(SQLLogUtil.class);

	/**
	 * SQL日志文件目录
	 * 
	 * @see {@link #getLogFileDir()}
	 */
	public final static String FOLDER_NAME = "sql";

	/**
	 * SQL日志文件名
	 * 
	 * @see {@link #getLogFileDir()}
	 */
	public final static String FILE_NAME = "sqls";

	/**
	 * SQL日志文件路径
	 */
	private static String logFileDir = null;

	/**
	 * sql执行中
	 */
	public final static String RUN = "run";

	/**
	 * sql失败
	 */
	public final static String FAILD = "faild";

	/**
	 * sql执行完成
	 */
	public final static String FINISH = "finish";

	/**
	 * 系统资源
	 */
	public final static String SYSTEMRESOURCE = ("system");

	/**
	 * Inside HSQl 数据源名称
	 */
	public final static String INSIDEHSQL = ("Inside HSQL");

	private SQLLogUtil() {
	}

	/**
	 * DateFormat是线程不安全的，这里使用 ThreadLocal 设计
	 */
	private static ThreadLocal<DateFormat> threadLocal = new ThreadLocal<DateFormat>() {
		// Created once per thread on first use; the default sort and getInterval both parse
		// startTime with this pattern, so log lines must write times in it, with milliseconds
		// after a colon.
		protected DateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
		}
	};

	/**
	 * 获取当前线程的 DateFormat
	 */
	public static DateFormat getDateFormat() {
		return threadLocal.get();
	}

	/**
	 * SQL日志文件目录
	 */
	public static synchronized String getLogFileDir() {
		// Built on the first call and then cached, so a config dir or product name set afterwards
		// no longer moves the folder; synchronized so two threads don't both build it.
		if (logFileDir == null) {
			String dir = ServerUtil.getMonitorLogsDir();
			File file = new File(dir, FOLDER_NAME);
			try {
				logFileDir = file.getCanonicalPath();
			} catch (IOException e) {
				logFileDir = file.getAbsolutePath();
			}
			logFileDir += System.getProperty("file.separator");
		}
		return logFileDir;
	}

	/**
	 * 返回SQL日志文件在ZIP包中的路径
	 */
	public static String getLogFolderPath() {
		// Zip entry paths use forward slashes on every platform; with the product name Quararix
		// this gives mlogs-quararix/sql/sqls.
		return "mlogs-" + ServerUtil.getProductNameLowerCase() + "/" + FOLDER_NAME
				+ "/" + FILE_NAME;
	}

	/**
	 * 获取SQL日志文件
	 * 
	 * @return
	 */
	public static File[] getLogFiles() {
		String path = getLogFileDir();
		if (!StringUtil.isNullOrEmpty(path)) {
			// listFiles gives null when the path is not a readable directory; otherwise every
			// entry, subdirectories included, is returned.
			File[] files = new java.io.File(path).listFiles();
			if (files != null && files.length > 0) {
				return new java.io.File(path).listFiles();
			}
			// Fallback when the folder is missing or empty: only the first appender of the
			// common.sql log4j logger is checked, and if it writes to a file, that file's
			// directory is listed instead.
			Logger log = Logger.getLogger("common.sql");
			Enumeration appEnum = log.getAllAppenders();
			if (appEnum != null && appEnum.hasMoreElements()) {
				Appender appender = (Appender) appEnum.nextElement();
				if (appender instanceof FileAppender) {
					File file = new File(((FileAppender) appender).getFile());
					if (file != null) {
						return file.getParentFile().listFiles();
					}
				}
			}
		}
		return new File[] {};
	}

	/**
	 * 文件排序
	 * 
	 * @param files
	 * @return
	 */
	public static List<File> sortFileByModified(File[] files) {
		// Sorts the given array in place, newest first, and returns it as a list: after each inner
		// loop files[i] holds the newest of files[i..end]. With modified times 5, 9, 7, i=0 swaps
		// to 9, 5, 7 and i=1 swaps to 9, 7, 5. Null or empty input gives an empty list.
		List<File> filesList = new ArrayList<File>();
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				for (int j = i + 1; j < files.length; j++) {
					if (files[j].lastModified() > files[i].lastModified()) {
						File temp = files[i];
						files[i] = files[j];
						files[j] = temp;
					}
				}
				filesList.add(files[i]);
			}
		}
		return filesList;
	}

	/**
	 * 获取日志文件，并解析日志内容
	 * 
	 * @param finishList 已经完成的SQL语句列表
	 * @param maxMonitorValue 最大读取条数
	 * @throws Exception
	 */
	public static void readSqlLog(List<ISQLLog> finishList,
			int maxMonitorValue) throws Exception {
		// 监控hsql信息
		boolean isMonitorHsql = SQLLogHandler.isMonitorHsql();
		BufferedReader bufferedReader = null;
		InputStream in = null;
		try {
			// 全部日志
			List<List<ISQLLog>> gList = new ArrayList<List<ISQLLog>>();
			List<File> filesList = sortFileByModified(getLogFiles());
			// 单个日志
			List<ISQLLog> aList = null;
			for (File file : filesList) {
				aList = new ArrayList<ISQLLog>();
				in = new FileInputStream(file);
				if (in != null) {
					bufferedReader = new BufferedReader(new InputStreamReader(
							in));
					String log = "";
					while ((log = bufferedReader.readLine()) != null) {
						// Blank lines are skipped; a line not starting with a brace makes
						// processSqlLog return null and is dropped, as is any entry without an id.
						if (!StringUtil.isNullOrEmpty(log)) {
							SQLLog sqlLog = processSqlLog(log);
							if (sqlLog != null
									&& !StringUtil.isNullOrEmpty(sqlLog.getId())) {
								// 不接受正在执行的日志，未监控hsql时去掉内置HSQL数据源的日志
								if (((sqlLog.getStatus().equals(FINISH) || sqlLog
										.getStatus().equals(FAILD)))
										&& (isMonitorHsql
												|| (!isMonitorHsql && !INSIDEHSQL
														.equals(sqlLog
																.getDataSource())))) {
									aList.add(sqlLog);
								}
							}
						}
					}
					gList.add(aList);
					// Closing the reader also closes the file stream under it; both are nulled so
					// the finally block does not close them again.
					bufferedReader.close();
					bufferedReader = null;
					in = null;
				}
				// The count covers all files read so far, and once it reaches maxMonitorValue
				// older files are not opened. With a cap of 100 and files keeping 60 and 50
				// entries, the loop stops after the second file.
				int countRow = 0;
				// 获取已记录总数
				for (List<ISQLLog> list : gList) {
					countRow += list.size();
				}
				// 已达到最大读取条数，则跳出循环
				if (countRow >= maxMonitorValue) {
					break;
				}
			}
			// Every list but the last is added whole, in file order; the last is added from its
			// end backwards only as far as the cap allows. In the example 60 go in, residue = 50 -
			// (100 - 60) = 10, and j runs 49 down to 10, adding 40. Entries already in finishList
			// count toward the cap, and residue is clamped to 0 so a short last list is added
			// whole, reversed.
			int size = gList.size();
			// 前面的文件全部加入，最后一个文件倒序取剩余所需的条数
			for (int i = 0; i < size; i++) {
				if (i != (size - 1)) {
					finishList.addAll(gList.get(i));
				} else {
					List<ISQLLog> list = gList.get(i);
					int residue = list.size()
							- (maxMonitorValue - finishList.size());
					residue = residue < 0 ? 0 : residue;
					for (int j = list.size() - 1; j >= residue; j--) {
						finishList.add(list.get(j));
					}
				}
			}
		} catch (Exception e) {
			LOG.error(e);
			throw e;
		} finally {
			if (bufferedReader != null) {
				bufferedReader.close();
			}
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * 把JSON转换成对象
	 * 
	 * @param log
	 * @return SQLLog
	 * @throws Exception
	 */
	public static SQLLog processSqlLog(String log) throws Exception {
		// Only input beginning with an opening brace is parsed; anything else, including null or
		// empty input, yields null.
		if (!StringUtil.isNullOrEmpty(log) && log.startsWith("{")) {
			JSONObject obj = JSONObject.fromString(log);
			SQLLog sqlLog = new SQLLog();
			try {
				if (obj == null || obj.isEmpty()) {
					return null;
				}
				sqlLog.setUserName(obj.optString("userName"));
				sqlLog.setUserIp(obj.optString("userIp"));
				sqlLog.setStartTime(obj.optString("startTime"));
				sqlLog.setId(obj.optString("id"));
				sqlLog.setDataSource(obj.optString("dataSource"));
				sqlLog.setStatus(obj.optString("status"));
				sqlLog.setResId(obj.optString("resId"));
				sqlLog.setInterval(obj.optInt("interval"));
				sqlLog.setSql(obj.optString("sql"));
				sqlLog.setFaildMsg(obj.optString("faildMsg"));
				sqlLog.setStackMsg(obj.optString("stackMsg"));
				return sqlLog;
			} catch (Exception e) {
				LOG.error(e);
				throw e;
			}
		}
		return null;
	}

	/**
	 * 清除SQL日志文件，无法删除时清空文件内容
	 * 
	 * @return boolean
	 */
	public static boolean deleteSqlLogFiles() throws Exception {
		try {
			File[] files = getLogFiles();
			for (File file : files) {
				if (file.exists()) {
					// A file that can't be deleted is opened for writing without append, which
					// truncates it to zero bytes, so its content is cleared anyway.
					if (!file.delete()) {
						OutputStream out = new FileOutputStream(file);
						byte[] buff = {};
						out.write(buff);
						out.close();
					}
				}
			}
			return true;
		} catch (Exception e) {
			LOG.error(e);
			throw e;
		}
	}

	/**
	 * 结束指定的SQL语句
	 * 
	 * @param id
	 * @param sqlLogs
	 * @return boolean
	 */
	public static boolean stopStatement(String id, List<ISQLLog> sqlLogs) {
		if (id != null && sqlLogs != null && sqlLogs.size() > 0) {
			for (ISQLLog sqlLog : sqlLogs) {
				// An entry without its statement is removed; the loop ends there, as the
				// iteration can't go on over the changed list.
				if(StringUtil.equals(id,sqlLog.getId())){
					Statement ps = sqlLog.getPs();
					try {
						if (ps != null) {
							// A matching entry holding a statement is cancelled and the loop goes
							// on, so each entry with that id is cancelled; a cancel failure is
							// only logged, and the method returns true in every case.
							ps.cancel();
						}else {
							sqlLogs.remove(sqlLog);
							break;
						}
					} catch (SQLException e) {
						LOG.error(e);
					}
				}
			}
		}
		return true;
	}

	/**
	 * 排序
	 * 
	 * @param list
	 * @param sortValue
	 * @param isPositive
	 */
	public static void sortByFieldName(List<ISQLLog> list,final String sortValue,final boolean isPositive) {
		// Chooses a comparator by field name; any other value, null included, sorts by startTime.
		// Each comparator maps the comparison to 1, 0 or -1 and flips the sign when isPositive is
		// false, so true means ascending; Collections.sort is stable, so equal entries keep their
		// order.
		if (StringUtil.equals("dataSource", sortValue)) {
			Comparator<ISQLLog> cmp = new Comparator<ISQLLog>() {
				@Override
				public int compare(ISQLLog o1, ISQLLog o2) {
					int i = o1.getDataSource().compareTo(o2.getDataSource());
					if (i > 0) {
						return isPositive?1:-1;
					}
					if (i == 0) {
						return 0;
					} else {
						return isPositive?-1:1;
					}
				}
			};
			Collections.sort(list, cmp);
		} else if (StringUtil.equals("interval", sortValue)) {
			Comparator<ISQLLog> cmp = new Comparator<ISQLLog>() {
				@Override
				public int compare(ISQLLog o1, ISQLLog o2) {
					int i = o1.getInterval().compareTo(o2.getInterval());
					if (i > 0) {
						return isPositive?1:-1;
					}
					if (i == 0) {
						return 0;
					} else {
						return isPositive?-1:1;
					}
				}
			};
			Collections.sort(list, cmp);
		} else if (StringUtil.equals("userName", sortValue)) {
			Comparator<ISQLLog> cmp = new Comparator<ISQLLog>() {
				@Override
				public int compare(ISQLLog o1, ISQLLog o2) {
					int i = o1.getUserName().compareTo(o2.getUserName());
					if (i > 0) {
						return isPositive?1:-1;
					}
					if (i == 0) {
						return 0;
					} else {
						return isPositive?-1:1;
					}
				}
			};
			Collections.sort(list, cmp);
		} else if (StringUtil.equals("status", sortValue)) {
			Comparator<ISQLLog> cmp = new Comparator<ISQLLog>() {
				@Override
				public int compare(ISQLLog o1, ISQLLog o2) {
					int i = o1.getStatus().compareTo(o2.getStatus());
					if (i > 0) {
						return isPositive?1:-1;
					}
					if (i == 0) {
						return 0;
					} else {
						return isPositive?-1:1;
					}
				}
			};
			Collections.sort(list, cmp);
		} else {
			Comparator<ISQLLog> cmp = new Comparator<ISQLLog>() {
				@Override
				public int compare(ISQLLog o1, ISQLLog o2) {
					// i stays 0 when either startTime fails to parse, so that pair counts as
					// equal; a null startTime counts as time 0, the epoch.
					int i = 0;
					try {
						long o1Time = o1.getStartTime() == null ? 0
								: getDateFormat().parse(o1.getStartTime())
										.getTime();
						long o2Time = o2.getStartTime() == null ? 0
								: getDateFormat().parse(o2.getStartTime())
										.getTime();
						i = Long.compare(o1Time, o2Time);
					} catch (ParseException e) {
						Logger.getLogger(getClass()).error(e.getMessage(), e);
					}
					if (i > 0) {
						return isPositive?1:-1;
					}
					if (i == 0) {
						return 0;
					} else {
						return isPositive?-1:1;
					}
				}
			};
			Collections.sort(list, cmp);
		}
	}

	/**
	 * 获取执行时间
	 * 
	 * @param sqlLog
	 * @return
	 * @throws ParseException
	 */
	public static int getInterval(SQLLog sqlLog) throws ParseException {
		// Milliseconds from startTime to now, cast to int, so spans over Integer.MAX_VALUE ms,
		// about 24.8 days, wrap; a null sqlLog or empty startTime gives -1, and an unparsable
		// startTime throws ParseException.
		if (sqlLog != null && !StringUtil.isNullOrEmpty(sqlLog.getStartTime())) {
			return ((int) (new Date().getTime() - getDateFormat().parse(
					sqlLog.getStartTime()).getTime()));
		}
		return -1;
	}

	/**
	 * 写入ZIP文件流
	 * @param zip
	 * @param file
	 * @throws IOException 
	 */
	public static void writeFully(ZipOutputStream zip , File file) throws IOException {
		if (zip == null || file == null || !file.exists()) {
			return;
		}
		// The entry is named by the file name alone, so folder structure is not kept, and it
		// carries the file's last-modified time.
		ZipEntry entry = new ZipEntry(file.getName());
		entry.setTime(file.lastModified());
		zip.putNextEntry(entry);
		FileInputStream is = null;
		try {
			is = new FileInputStream(file);
			byte[] buff = new byte[4096];
			int readed;
			while ((readed = is.read(buff)) > 0) {
				zip.write(buff, 0, readed);
			}
		} finally {
			// The entry is closed even when copying fails, while the zip stream stays open for the
			// caller to add more entries and close.
			if (is != null) {
				is.close();
			}
			if (zip != null) {
				zip.closeEntry();
			}
		}
	}
}
