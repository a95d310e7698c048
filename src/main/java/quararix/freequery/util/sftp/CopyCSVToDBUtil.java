/*
 * Loads local CSV files into a table through a remote host reached over SSH. Each file is copied
 * by SFTP to its own directory on that host, pushed into HDFS with shell commands, and loaded by a
 * LOAD DATA statement into a staging table named after the target plus a suffix. After all files
 * are handled, the staging rows are inserted into the target and the staging table is dropped.
 * executeSql runs each statement on a pooled connection. getDatasource swaps a Presto cache
 * datasource for a Hive datasource built from the SSH configuration.
 */
package quararix.freequery.util.sftp;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.logs.FileUtil;
import quararix.util.CommonErrorCode;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.UUIDGenerator;

public class CopyCSVToDBUtil {
    private static final Logger LOG = Logger.getLogger(CopyCSVToDBUtil.class);
    /**
     * Id under which the derived Hive datasource is stored; getDatasource treats a request for
     * this id as a request for the base cache datasource.
     */
    public static String  PHMPPDSID = "DS.QuararixCache_PHMPP";
    /**
     * Appended to the target table name to form the staging table that LOAD DATA fills; that table
     * must already exist, as nothing here creates it.
     */
    public static String  tmpTableAppend = "_1";//临时表名后缀

    /**
     * Each file is deleted locally once handled or when a step fails. The first failing step
     * throws and stops the loop, so files loaded before it stay in the staging table and the final
     * insert does not run. If every file is missing or empty, the insert and drop still run.
     */
    public static void copyLocalCsvToDb(List<File> csvFiles,String tempTableName,DataSource target) {
        String errorMsg =null;
        String table = tempTableName ;
        String sqlPrefix = "load data  inpath '";
        // Catalog and schema are null, so only the quoted name is produced: for table sales and
        // quote character ` the result is `sales_1`.
        String tableFullNameTemp =  TableNameUtil.getFullName(null,null,table+tmpTableAppend,DbUtil.getIdentifierQuote(target.getDriverType()));

        for(File csvFile : csvFiles) {

            if (!csvFile.exists()) {
                continue;
            }
            // Empty files are deleted and skipped, and any failure to delete them is ignored.
            if(csvFile.length()==0){
                try{
                    if (csvFile.exists()) {
                        csvFile.delete();
                    }
                }catch (Exception e) {}
                continue;
            }
            String  fullPath = csvFile.getPath();
            String filename = fullPath.substring(fullPath.lastIndexOf(File.separatorChar)+1); // xxx.csv
            //sftp复制到远程服务器
            String uuid = UUIDGenerator.generate();
            String osPath  = SFTPUtil.getRemotePath() + "/" + table + "/" + uuid + "/";
            String desPath = osPath + filename;
            // The Arg variants wrap each piece in single quotes for the remote shell, while
            // desPath stays unquoted because SFTP takes a plain path.
            String osPathArg = SFTPUtil.getRemotePath() + "/" + shellQuote(table) + "/" + shellQuote(uuid) + "/";
            String desPathArg = osPathArg + shellQuote(filename);
            String osMkdirCmd = " mkdir -p " + osPathArg + ";";//远程服务器创建目录
            if (!SFTPUtil.execCmd(osMkdirCmd)) {
                errorMsg = "创建远程服务器目录报错";
                LOG.error(errorMsg);
                // The local file is cleared before each throw, so a failed upload does not leave
                // it behind.
                FileUtil.clearAndReturn(csvFile.getPath());
                //出错抛出异常
                throw new QuararixException(CommonErrorCode.SERVICE_ERROR);
            }
            if (!SFTPUtil.scpTo(csvFile.getPath(), desPath)) {
                errorMsg = "sftp报错";
                LOG.error(errorMsg);
                FileUtil.clearAndReturn(csvFile.getPath());
                //出错抛出异常
                throw new QuararixException(CommonErrorCode.SFTP_ERROR);
            }
            //复制到hdfs，移出文件夹
            String hdfsPath = SFTPUtil.getHdfsPath() + "/" + table + "/"; //hdfs目录
            String hdfsPathArg = SFTPUtil.getHdfsPath() + "/" + shellQuote(table) + "/";
            // Both commands run in one exec call, whose result reflects the exit status of the
            // last command, the chmod.
            String hdfsMkdirCmd = "hdfs dfs -mkdir -p " + hdfsPathArg + ";hdfs dfs -chmod -R 777 " + hdfsPathArg + ";";//hdfs创建目录
            if (!SFTPUtil.execCmd(hdfsMkdirCmd)) {
                errorMsg = "创建hdfs目录报错";
                LOG.error(errorMsg);
                FileUtil.clearAndReturn(csvFile.getPath());
                //出错抛出异常
                throw new QuararixException(CommonErrorCode.HDFS_CREATE_ERROR);
            }
            //从远程服务器目录复制到hdfs
            String cmd = "hdfs dfs -put " + desPathArg + " " + hdfsPathArg + ";";
            if (!SFTPUtil.execCmd(cmd)) {
                errorMsg = "移入hdfs报错";
                LOG.error(errorMsg);
                FileUtil.clearAndReturn(csvFile.getPath());
                //出错抛出异常
                throw new QuararixException(CommonErrorCode.HDFS_FILE_COPY_ERROR);
            }
            // The SQL uses the unquoted HDFS path; Hive's LOAD DATA INPATH moves the file from
            // that path into the staging table.
            String lastfix = "' into  table "+ tableFullNameTemp;
            String sql = sqlPrefix + hdfsPath + filename + lastfix;
            try {
                executeSql(target, sql);//执行大数据导入操作
            } catch (Exception e) {
                FileUtil.clearAndReturn(csvFile.getPath());
                errorMsg = "执行数据导入语句失败";
                LOG.error(errorMsg, e);
                FileUtil.clearAndReturn(csvFile.getPath());
                //出错抛出异常
                throw new QuararixException(CommonErrorCode.SQL_ERROR, e);
            }
            //删除远程临时目录
            String deleteCmd = " rm -rf " + osPathArg + ";";
            // A failure to remove the remote directory is only logged, so the import carries on.
            if (!SFTPUtil.execCmd(deleteCmd)) {
                errorMsg = "删除远程服务器目录报错";
                LOG.error(errorMsg);
            }
            //删除本地文件
            FileUtil.clearAndReturn(csvFile.getPath());
        }
        try {
            // The target name is used as passed, without identifier quotes, unlike the staging
            // table name.
            String insertSelect  = "insert into table " + table + " select * from " + tableFullNameTemp; //将临时表数据插入目标表
            executeSql(target, insertSelect);
            String dropTmpSelect = "drop table if exists  " + tableFullNameTemp; //删除临时表
            executeSql(target, dropTmpSelect);
        } catch (Exception e) {
            errorMsg = "执行数据导入语句失败";
            LOG.error(errorMsg, e);
            //出错抛出异常
            throw new QuararixException(CommonErrorCode.SQL_ERROR, e);
        }

    }

    /**
     * Applies POSIX single-quote escaping, where each quote becomes '\'' (close, escaped quote,
     * reopen). So O'x turns into 'O'\''x' and the shell sees one literal word.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Each call borrows its own pooled connection, runs the statement with executeUpdate, and
     * closes the statement and connection in finally. Any failure is logged and rethrown as a
     * SQL_ERROR QuararixException, which copyLocalCsvToDb catches and wraps again.
     */
    public static void executeSql(DataSource target, String sql) {
            ConnectionPool pools = null;
            Connection conn = null;
            Statement stat = null;
            try {
                pools = ConnectionPool.getInstance();
                conn = pools.getConnection(target);
                stat = conn.createStatement();
                stat.executeUpdate(sql);
            } catch (Exception e) {
                LOG.error("执行数据导入语句失败", e);
                throw new QuararixException(CommonErrorCode.SQL_ERROR, e);
            }
            finally {
                DbUtil.closeDBObject(null, stat, conn);
            }

    }

    /**
     * Returns a different object only when the resolved id is the cache datasource and that
     * datasource uses Presto. In that case it returns the Hive datasource stored under PHMPPDSID,
     * saved on first use and updated on every later call. Otherwise the loaded datasource is
     * returned unchanged.
     */
    public static  DataSource getDatasource(String dsId ){
        if( PHMPPDSID.equals(dsId)){
            dsId ="DS.QuararixCache";
        }
        DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
        DataSource ds  = null;
        if("DS.QuararixCache".equals(dsId) && dataSource.getDriverType() ==DBType.PRESTO){
            ds = FreeQueryDAOFactory.getDataSourceDAO().load(PHMPPDSID);
            boolean save = false;
            if(ds==null){
                save = true;
                ds = new DataSource();
                ds.setId(PHMPPDSID);
            }
            // Driver, URL, user and password come from the SSH configuration, while the name,
            // charsets, pool size, validation and authentication settings are copied from the
            // Presto datasource.
            Map<String,String> sftpDetails=SFTPUtil.getSftpDetails();
            ds.setName(dataSource.getName() +"_PHMPP");
            ds.setAlias(dataSource.getAlias());
            ds.setDriver(sftpDetails.get("hiveDriver"));
            ds.setDesc(dataSource.getDesc());
            ds.setDbCharset(dataSource.getDbCharset());
            ds.setDbToCharset(dataSource.getDbToCharset());
            ds.setUrl(sftpDetails.get("hiveUrl"));
            ds.setUser(sftpDetails.get("username"));
            ds.setPassword(sftpDetails.get("password"));
            ds.setDriverType(DBType.HADOOP_HIVE);
            ds.setMaxConnection(dataSource.getMaxConnection());
            ds.setValidationQuery(dataSource.getValidationQuery());
            ds.setTransactionIsolation(dataSource.getTransactionIsolation());
            ds.setValidationQueryMethod(dataSource.getValidationQueryMethod());
            ds.setAuthenticationType(dataSource.getAuthenticationType());
            ds.setIdentifierQuoteString(DbUtil.getIdentifierQuote(DBType.HADOOP_HIVE));
            ds.setDriverCatalog(dataSource.getDriverCatalog());
            if(save){
                FreeQueryDAOFactory.getDataSourceDAO().save(ds);
            }else{
                FreeQueryDAOFactory.getDataSourceDAO().update(ds);
            }

        }else{
            ds = dataSource;
        }
        return ds;

    }

    /**
     * The connection comes from the shared pool, and the caller must close it.
     */
    public static Connection getConnection(String dsId) throws Exception{
        DataSource datasource = getDatasource(dsId);
        return ConnectionPool.getInstance().getConnection(datasource);

    }


}
