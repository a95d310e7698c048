/*
 * Keeps an in-memory monitor of SQL statements in static state behind one shared instance. Running
 * statements sit in runList until a finished or failed record with the same id arrives. That
 * record removes the running entry and, while monitoring is on, is put at the front of finishList,
 * which together with runList is capped at maxMonitorValue. Statements whose data source is
 * "Inside HSQL" are ignored unless HSQL monitoring is enabled. getSqlLogs starts monitoring on
 * demand, which loads saved logs into finishList, then filters, sorts and pages both lists.
 * addSQLLogByOutter writes completed records to the "common.sql" logger, whose files clearSqlLogs
 * deletes and exportSqlLogs zips.
 */
package quararix.log;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

import quararix.util.CommonErrorCode;
import quararix.util.SQLLogUtil;
import quararix.util.StringUtil;

/**
 * SQL语句监控日志Handler类
 * 
 */
public class SQLLogHandler implements ISQLLogHandler{
	private static final Logger LOG = Logger.getLogger(SQLLogHandler.class);
    private static SQLLogHandler sqlLogHandler = new SQLLogHandler();
    
    private static final Logger SQLLOG = Logger.getLogger("common.sql");
    
    /**
     * Cap on finishList and runList together; startMonitor overwrites it and clearSqlLogs resets
     * it to 3000.
     */
    private static int maxMonitorValue = 3000;
    private static boolean isStart = false;
    private static boolean isMonitorHsql = false;
    private static int initialCapacity = 3100;
    /**
     * Newest finished record is at index 0. clearSqlLogs, stopMonitor and a failed startMonitor
     * replace these lists with new ones rather than clearing them.
     */
    private static List<ISQLLog> finishList =  Collections
			.synchronizedList(new ArrayList<ISQLLog>(initialCapacity));
    private static List<ISQLLog> runList =  Collections
			.synchronizedList(new ArrayList<ISQLLog>(initialCapacity));
	
	private SQLLogHandler(){
	}
	
	public static SQLLogHandler getInstance(){
		return sqlLogHandler;
	}
	

	@Override
	public void addSQLLog(ISQLLog sqlLog) {
		
		if(sqlLog != null){
			// A "run" record is stored with interval 0 even while monitoring is off; any other
			// status is treated as the completion of the run record with the same id.
			if(StringUtil.equals("run", sqlLog.getStatus())){
					sqlLog.setInterval(0);
					// Skips HSQL-internal statements unless HSQL monitoring is on.
					if(isMonitorHsql() == true || (!isMonitorHsql() && !"Inside HSQL".equals(sqlLog.getDataSource()))){
						runList.add(sqlLog);
					}
			} else {
				if(isStart){
					if(isMonitorHsql() == true || (!isMonitorHsql() && !"Inside HSQL".equals(sqlLog.getDataSource()))){
						ISQLLog iSqlLog = null;
						// Loops over a snapshot so that runList can be changed inside the loop;
						// only the first entry with a matching id is removed.
						List<ISQLLog> runCopy = new ArrayList<ISQLLog>(runList);
						int size = runCopy.size();
						for (int i = 0; i < size; i++) {
							iSqlLog = runCopy.get(i);
							if(StringUtil.equals(sqlLog.getId(), iSqlLog.getId())){
								runList.remove(iSqlLog);
								break;
							}
						}
						
						// Drops the oldest finished records from the tail so that, after the add
						// below, both lists hold at most maxMonitorValue entries. For example,
						// 2990 finished and 10 running with a cap of 3000 removes one record,
						// leaving 2989, and the add brings the total back to 3000.
						if(finishList.size() + runList.size() >= maxMonitorValue){
							int i = finishList.size();
							int size1 = maxMonitorValue - runList.size();
							for(;i >= size1 && i > 0;i--){
								finishList.remove(i-1);
							}
						}
						finishList.add(0, sqlLog);
					}
				} else {
					// With monitoring off the running entry is still removed, but the completed
					// record is not kept.
					if(isMonitorHsql() == true || (!isMonitorHsql() && !"Inside HSQL".equals(sqlLog.getDataSource()))){
						ISQLLog iSqlLog = null;
						List<ISQLLog> runCopy = new ArrayList<ISQLLog>(runList);
						int size = runCopy.size();
						for (int i = 0; i < size; i++) {
							iSqlLog = runCopy.get(i);
							if(StringUtil.equals(sqlLog.getId(), iSqlLog.getId())){
								runList.remove(iSqlLog);
								break;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * 根据工具新增的sql记录。
	 */
	public void addSQLLogByOutter(ISQLLog sqlLog){
		if(null == sqlLog || (isMonitorHsql() != true && "Inside HSQL".equals(sqlLog.getDataSource()))){
			return;
		}
		// Only finished or failed records are written; SQL longer than 1048576 characters is
		// written only when trace level is enabled.
		if(StringUtil.equals("finish", sqlLog.getStatus()) || StringUtil.equals("faild", sqlLog.getStatus())){
			if(sqlLog.getSql().length() > 1048576){
				if(SQLLOG.isTraceEnabled()){
					SQLLOG.trace(sqlLog);
				}
			}else {
				SQLLOG.info(sqlLog);
			}
		}
	}
	
	
	
	/**
	 * 根据页码，行数获取日志内容。
	 */
	public SQLLogGroup  getSqlLogs(int page,int pageRows,boolean isFinish,boolean isRun,boolean isFaild,String sortValue,boolean isPositive){
		// Starting here loads saved logs into finishList before the first page is built.
		if(!isMonitoring()){
			startMonitor(maxMonitorValue);
		}
		List<ISQLLog> list = new ArrayList<ISQLLog>();
		SQLLogGroup sqlLogGroup  = new SQLLogGroup();
		SQLLogCount sqlLogCount = new SQLLogCount();
		if(isFaild && isFinish && isRun){
			List<ISQLLog> listCopy = new ArrayList<ISQLLog>(finishList);
			listCopy.addAll(runList);
			SQLLogUtil.sortByFieldName(listCopy, sortValue, isPositive);
			// Unlike the run-only branch, pages are taken from the front of the sorted copy.
			int i = (page - 1) * pageRows;
			// The end index is page * pageRows, so one page is returned. Example:
			// page 1, pageRows 10, 35 rows gives indices 0 to 9.
			int total = page * pageRows > listCopy.size() ? listCopy.size() : page * pageRows; 
			for(;-1 < i && i <  total;i++){
				list.add(listCopy.get(i));
			}
			sqlLogCount.setRowCount(listCopy.size());
			sqlLogGroup.setSqlLogList(list);
			sqlLogGroup.setSqlLogCount(sqlLogCount);
		} else if(isFaild == false && isFinish == false){
			if(isRun && null != runList){
				int totalSize = runList.size();
				// Pages from the end of runList, where the last-added entries are. With 25 running
				// and 10 per page, page 1 takes indices 15 to 24 and page 3 takes 0 to 4.
				int sIndex = totalSize - page * pageRows <= 0 ? 0 : totalSize - page * pageRows;
				int eIndex = totalSize - (page - 1) * pageRows <= 0 ? totalSize : totalSize - (page - 1) * pageRows;
				for(int i = sIndex ; i < eIndex; i++){
					list.add(runList.get(i));
				}
				
				sqlLogCount.setRowCount(runList.size()); 
				sqlLogGroup.setSqlLogList(list);
				sqlLogGroup.setSqlLogCount(sqlLogCount);
			}
		} else {
			List<ISQLLog> listCopy = new ArrayList<ISQLLog>(finishList);
			List<ISQLLog> lists = new ArrayList<ISQLLog>();
			// When both finish and failed are requested without run, finished and failed
			// entries are kept.
			if(isFinish){
				for (int i = 0; i < listCopy.size(); i++) {
					if(StringUtil.equals(listCopy.get(i).getStatus(), "finish") || (isFaild && StringUtil.equals(listCopy.get(i).getStatus(), "faild"))){
						lists.add(listCopy.get(i));
					}
				}
			} else {
				// Without finish, only the failed records from finishList are kept.
				for (int i = 0; i < listCopy.size(); i++) {
					if(StringUtil.equals(listCopy.get(i).getStatus(), "faild")){
						lists.add(listCopy.get(i));
					}
				}
			}
			
			if(isRun){
				// Running entries are added without filtering and sorted together with the
				// finished ones.
				lists.addAll(runList);
			}
			SQLLogUtil.sortByFieldName(lists, sortValue, isPositive);
			int i = (page - 1) * pageRows;
			int total = page * pageRows > lists.size() ? lists.size() : page * pageRows; 
			for(;-1 < i && i < total;i++){
				list.add(lists.get(i));
			}
			sqlLogCount.setRowCount(lists.size());
			sqlLogGroup.setSqlLogList(list);
			sqlLogGroup.setSqlLogCount(sqlLogCount);
		}
		sqlLogGroup.setIsMonitorHsql(isMonitorHsql);
		return sqlLogGroup;
	}
	/**
	 * 清空内容，如果当前还有正在执行的SQL，那么在SQL执行结束之后，就不会监控了。
	 */
	public boolean clearSqlLogs() throws Exception{
		synchronized(SQLLogHandler.class){
			// runList is left as it is, so running statements stay listed; with isStart false,
			// their completions only remove them.
			finishList = Collections
					.synchronizedList(new ArrayList<ISQLLog>(initialCapacity));
			maxMonitorValue = 3000;
			isStart = false;
			try {
				//如果是客户想清空日志，那么删除所有日志文件。
				boolean deleteFlag = SQLLogUtil.deleteSqlLogFiles();
				// A failed delete is logged but the method still returns true; only an exception
				// gives false.
				if(!deleteFlag){
					LOG.error(CommonErrorCode.FILE_DELETE_FAILD);
				}
				return true;
			} catch (Exception e) {
				LOG.error(e);
				return false;
			}
		}
	}
	/**
	 * 停止监控，修改监控开关。清空finishList,清空runList。
	 */
	@Override
	public boolean stopMonitor(){
		// Both lists are replaced, so running statements are no longer listed and their
		// completions find nothing to remove.
		synchronized (sqlLogHandler) {
			isStart = false;
			finishList = Collections
					.synchronizedList(new ArrayList<ISQLLog>( initialCapacity));
			runList = Collections
					.synchronizedList(new ArrayList<ISQLLog>( initialCapacity));
		}
		return isStart;
	}
	/**
	 * 获取当前监控开关的状態。
	 */
	@Override
	public boolean isMonitoring(){
		return isStart;
	}
	/**
	 * 停止某条正在执行的SQL语句。
	 */
	public boolean stopStatement(String id){
		return SQLLogUtil.stopStatement(id,runList);
	}
	/**
	 * 开启监控，修改监控开关。初始化finishList。
	 */
	@Override
	public boolean startMonitor(int maxMonitorValue){
		synchronized (SQLLogHandler.class) {
			try {
				// The parameter hides the field, so the static cap is set through the setter
				// before up to that many saved records are read into finishList.
				setMaxMonitorValue(maxMonitorValue);
				SQLLogUtil.readSqlLog(finishList,maxMonitorValue);
				isStart = true;
			} catch (Exception e) {
				// On a load failure finishList is emptied and monitoring stays off; the returned
				// flag tells which case happened.
				finishList = Collections
						.synchronizedList(new ArrayList<ISQLLog>( initialCapacity));
				isStart = false;
				LOG.error(e);
			}
		}
		return isStart;
	}
	
	public static int getMaxMonitorValue() {
		return maxMonitorValue;
	}

	public static void setMaxMonitorValue(int maxMonitorValue) {
		SQLLogHandler.maxMonitorValue = maxMonitorValue;
	}


	public static boolean isMonitorHsql() {
		return isMonitorHsql;
	}

	public void setMonitorHsql(boolean isMonitor) {
		SQLLogHandler.isMonitorHsql = isMonitor;
	}
	

	/**
	 * 导出日志。
	 */
	@Override
	public void exportSqlLogs(OutputStream os) throws Exception{
		 ZipOutputStream zos = new ZipOutputStream(os);
		// Entry names in the archive are encoded as GBK.
		zos.setEncoding("GBK");
		try{
			File[] files = SQLLogUtil.getLogFiles();
			if(null != files && files.length > 0 ){
				for(File file : files){
					SQLLogUtil.writeFully(zos,file);
				}
			} else {
				ZipEntry entry = new ZipEntry("no-trace-data");//在压缩文件里创建一个空条目。
				zos.putNextEntry(entry);
				zos.closeEntry();
			}
		}catch(Exception e){
			throw e;
		}finally{
			// The stream is finished and closed even when writing a file fails; the exception is
			// rethrown unchanged.
			if(null != zos){
				zos.flush();
				zos.close();
			}
		}
	}

}
