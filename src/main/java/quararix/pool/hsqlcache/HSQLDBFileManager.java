/*
 * Keeps query result pages in HSQLDB file databases on disk, with one directory per hashed result
 * identity and one database per start page, and caches an open JDBC connection for each database
 * in a named cache. An insertion-ordered map caps the number of identities and evicts the oldest
 * once the cap is passed. Eviction and clearing close connections, delete the directories and, on
 * refresh, invalidate the view's stores in DBSQLResultStorePool. Page ranges and view info are
 * kept per identity alongside.
 */
package quararix.pool.hsqlcache;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quararix.QuararixException;
import quararix.cache.Cache;
import quararix.cache.CacheBuilderFactory;
import quararix.config.SystemConfigService;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.querydata.store.DBSQLResultStore;
import quararix.freequery.querydata.store.PageRangeData;
import quararix.pool.DBSQLResultStorePool;
import quararix.repository.SystemConfig;

/**
 * HSQL数据库文件缓存管理器
 */
public class HSQLDBFileManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(HSQLDBFileManager.class);

    // 缓存最大数量
    private int capacity = 1000;
    // 第一层key 业务视图，第二层key 页码
    private final Map<String, Map<String, HSQLDatabase>> map;
    /**
     * View id and name per hashed key, used by clear to tell DBSQLResultStorePool which view to
     * invalidate.
     */
    private final Map<String, BusinessViewInfo> businessViewInfos;
    // 缓存页面顺序
    private final Map<String, List<PageRangeData>> rangeMap;

    /**
     * Default base directory, replaced by a non-blank HSQL_FileCacheDirectory setting; the
     * constructor then appends an hsql subdirectory and makes the path absolute, e.g. ./fileCache
     * becomes fileCache/hsql under the working directory.
     */
    private String path = "./fileCache";

    private static HSQLDBFileManager manager;
    
    private HSQLDBFileManager() {
        map = new LinkedHashMap<>();
        businessViewInfos = new HashMap<>();
        rangeMap = new HashMap<>();

        SystemConfigService configService = SystemConfigService.getInstance();
        SystemConfig config = configService.getSystemConfig("HSQL_FileCacheDirectory");
        if (config != null) {
            String value = config.getValue();
            if (StringUtils.isNotBlank(value)) {
                path = value;
            }
        }
        path = new File(path, "hsql").getAbsolutePath();
        config = configService.getSystemConfig("HSQL_ResultMaxCount");
        if (config != null) {
            String value = config.getValue();
            // Only all-digit values are tried; one too large for an int is caught and logged, and
            // the default of 1000 stays.
            if (StringUtils.isNumeric(value)) {
                try {
                    capacity = Integer.valueOf(value);
                } catch (Exception e) {
                    LOGGER.warn(value + " is not a Integer value");
                }
            }
        }

    }

    public static HSQLDBFileManager getInstance() {
        // The manager is created on the first call, which also reads the directory and capacity
        // settings.
        if (manager != null) {
            return manager;
        }
        manager = new HSQLDBFileManager();

        return manager;
    }

    /**
     * 改变Capatity的容量,不用在重启服务器
     * @param capacity
     */
    public void changeCapatity(int capacity){
    	// The field is set before the check, so the check compares the value with itself and
    	// confirmCapacity runs on every call, evicting identities beyond the new limit.
    	this.capacity = capacity;
    	if(capacity<=this.capacity){
    		confirmCapacity();
    	}
	}
    
    /**
     * 获取本地文件缓存hsql数据库的连接
     * @param keyIdentity
     * @param dbsqlResultStore
     * @param startPage
     * @return
     */
    public synchronized Connection getConnection(String keyIdentity, DBSQLResultStore dbsqlResultStore, int startPage) {
        // The hashed identity keys every structure here, so the same identity always reaches the
        // same directory and the same connections.
        String key = hashKeyIdentity(keyIdentity);

        Map<String, HSQLDatabase> databases = map.get(key);
        if (databases == null) {
            databases = new HashMap<>();
            // The capacity check runs after the put, so it counts the new identity; being newest
            // in insertion order, that identity is evicted last.
            map.put(key, databases);

            // 确保缓存数量
            confirmCapacity();
        }

        BusinessViewInfo viewInfo = businessViewInfos.get(key);
        if (viewInfo == null) {
            // View info is recorded once per identity from the store's view, so that clear can
            // later find the view id.
            BusinessViewBO view = dbsqlResultStore.getView();
            viewInfo = new BusinessViewInfo(view.getBusinessViewId(), view.getName());
            businessViewInfos.put(key, viewInfo);
        }

        String pageNumStr = startPage + "";
        HSQLDatabase database = databases.get(pageNumStr);

        if (database == null) {
            // The database name is key-page and its file sits in a directory named after the key,
            // e.g. key K at page 3 gives path/K/K-3; deleting that directory removes every page of
            // K.
            String name = key + "-" + pageNumStr;
            String filePath = path + File.separator + key + File.separator + name;

            database = new HSQLDatabase(name, filePath);
            databases.put(pageNumStr, database);
        }
        try {
        	// A cached connection is reused only while it is open; a closed or absent one is
        	// replaced by a fresh connection stored under the database name.
        	Object object = getCache().get(database.getDatabaseName());
        	if(object!=null && object instanceof Connection){
        		Connection conn = (Connection)object;
        		if(!conn.isClosed()){
        			return (Connection)object;
        		}
        	}
            Class.forName("org.hsqldb.jdbcDriver");
            Properties prop = new Properties();
            prop.setProperty("user", "SA");
            prop.setProperty("password", "");
            // shutdown=true makes HSQLDB close the file database when its last connection closes,
            // so closing the cached connections also releases the files.
            prop.setProperty("shutdown", "true");
            Connection conn = DriverManager.getConnection("jdbc:hsqldb:file:" + database.getPath(), prop);
            getCache().put(database.getDatabaseName(), conn);
            return conn;
        } catch (ClassNotFoundException e) {
            // A missing driver and a failed connect both surface as CONNECTION_POOL_NOT_INITIAL.
            throw new QuararixException(FreeQueryErrorCode.CONNECTION_POOL_NOT_INITIAL, e);
        } catch (SQLException e) {
            throw new QuararixException(FreeQueryErrorCode.CONNECTION_POOL_NOT_INITIAL, e);
        }
    }

    /**
     * 确保容量大小
     */
    public void confirmCapacity() {
        synchronized (this) {
            if (map.size() <= capacity) {
                return;
            }
            // 遍历key的副本，clear会修改map
            List<String> keys = new ArrayList<>(map.keySet());
            Iterator<String> iterator = keys.iterator();
            while (map.size() > capacity && iterator.hasNext()) {
                String key = iterator.next();
                // clear with refresh can reach clearInvalidateByBizViewId through
                // DBSQLResultStorePool and remove other identities of the same view, hence the
                // membership check; e.g. capacity 2 with A, B and C inserted clears A and then
                // stops.
                if (map.containsKey(key)) {
                    clear(key);
                }
            }
        }
    }

    /**
     * 获取页码范围
     * @param keyIdentity
     * @return
     */
    public List<PageRangeData> getPageRange(String keyIdentity) {
        // Returns the live list, or null when no range was stored for this identity.
        return rangeMap.get(hashKeyIdentity(keyIdentity));
    }

    /**
     * 页面范围保存入内存
     * @param keyIdentity
     * @param range
     */
    public void putPageRange(String keyIdentity, PageRangeData range) {
        String hashKeyIdentity = hashKeyIdentity(keyIdentity);
        synchronized (this) {
            List<PageRangeData> list = rangeMap.get(hashKeyIdentity);
            if (list == null) {
                list = new ArrayList<>();
                rangeMap.put(hashKeyIdentity, list);
            }
            // Ranges are appended in call order, with no check for duplicates.
            list.add(range);
        }
    }

    /**
     * md5一下key
     * @param keyIdentity
     * @return
     */
    public String hashKeyIdentity(String keyIdentity){
        int preIndex = keyIdentity.indexOf(',');
        // Keeps any text before the first comma as a prefix to the MD5 hex of the whole UTF-8
        // identity, e.g. BV1,xyz gives BV1 followed by 32 hex digits; with no comma the key is the
        // bare hash.
        return (preIndex > -1 ? keyIdentity.substring(0, preIndex) :"") + DigestUtils.md5Hex(org.apache.commons.codec.binary.StringUtils.getBytesUtf8(keyIdentity));
    }

    /**
     * 根据表达式清理内存里的文件和删除文件蛇信息，并刷新结果数据
     * @param key
     */
    public void clear(String key){
    	clear(key, true);
   }
    
    /**
     * 根据表达式清理内存里的文件和删除文件蛇信息。若isRefresh 为true 则刷新结果数据
     * @param key
     * @param isRefresh
     */
    public void clear(String key, boolean isRefresh){
        LOGGER.debug("clear ："+key);
        // Connections are closed first, so the database files are no longer held open when their
        // directory is deleted.
        clearConnCache(key);

        // 清理缓存的文件
        Map<String, HSQLDatabase> databaseMap = map.get(key);
        if (databaseMap != null && databaseMap.size() > 0) {
            Set<String> keySet = databaseMap.keySet();
            for (String pageNumStr : keySet) {
                // All page databases of a key live in the same key directory, so the first
                // deletion removes it and later ones find it already gone.
                HSQLDatabase hsqlDatabase = databaseMap.get(pageNumStr);
                LOGGER.debug("hsqlDatabase ："+hsqlDatabase.toString());
                // 删除父文件夹
                deleteDatabaseFile(hsqlDatabase);
            }
        }
        BusinessViewInfo viewInfo = businessViewInfos.get(key);
        // 若有数据集中存储
        if (isRefresh && viewInfo != null) {
            // Refresh also drops the view's in-memory stores; that call comes back into
            // clearInvalidateByBizViewId, which clears the sibling identities without refresh.
            DBSQLResultStorePool.getInstance().clearInvalidateByBizViewId(viewInfo.getBusinessViewId());
        }
        //释放内存
        businessViewInfos.remove(key);
        map.remove(key);
        rangeMap.remove(key);
    }

    /**
     * 删除本地文件
     * @param hsqlDatabase
     */
    private void deleteDatabaseFile(HSQLDatabase hsqlDatabase) {
        String path = hsqlDatabase.getPath();

        // The parent is the key directory, not the single page file.
        File file = new File(path).getParentFile();
        if (file.exists()) {
            FileUtils.deleteQuietly(file);
            LOGGER.debug("delete file ："+file.getAbsolutePath()); 
        }
    }

    private Cache<Object, Connection> getCache() {
		// Looked up by name on each use rather than held in a field.
		return CacheBuilderFactory.createCacheBuilder().getCache("QUARARIX_HSQL_FILE_CONN");
    }
    
    /**
     * 关闭并清理md5的所有连接
     *
     * @param keyMd5
     */
    private void clearConnCache(String keyMd5) {
        Map<String, HSQLDatabase> databses = map.get(keyMd5);
        Set<String> keySet = databses.keySet();
        for (String key : keySet) {
            HSQLDatabase db = databses.get(key);
            String name = db.getDatabaseName();
            try {
            	Connection connection = getCache().get(name);
            	if(connection!=null){
            		connection.close();
            	}
            	getCache().remove(name);
            } catch (SQLException e) {
            }
        }
    }

    /**
     * 关闭并清理所有的连接
     */
    private void clearAllConnCache() {
    	Cache<Object ,Connection> cache = getCache();
    	// Every cached connection is closed before the whole named cache is cleared.
    	List<?> keys = cache.getKeys();
		for (Object key : keys) {
			Object value = cache.get(key);
			if (value instanceof Connection) {
				try {
					((Connection)value).close();
				} catch (SQLException e) {
				}
			}
		}
		CacheBuilderFactory.createCacheBuilder().clearCacheByName(getCache().getName());
    }
    
    /**
     * 清理所有的缓存
     */
    public synchronized void clearAll() {
    	clearAllConnCache();
        map.clear();
        businessViewInfos.clear();
        rangeMap.clear();
        File file = new File(path);
        // Deletes the whole hsql base directory, including files the maps do not track.
        FileUtils.deleteQuietly(file);
        LOGGER.debug("clear all HSQL databases file");
    }

    public Map<String, Map<String, HSQLDatabase>> getMap() {
        // Returns the live map, not a copy.
        return map;
    }

    public BusinessViewInfo getBusinessViewInfo(String key){
        return businessViewInfos.get(key);
    }


    public String getPath() {
        return path;
    }

    /**
     * 根据业务视图ID清理业务视图下的所有数据
     * @param bizViewid
     */
    public synchronized void clearInvalidateByBizViewId(String bizViewid){

        // Works on a copy because clear removes entries from map. Matching is by prefix, relying
        // on the view id that getHsqlUseFileCacheIdentity places before the comma, and refresh is
        // off so the pool that called this is not called again.
        Map<String, Map<String, HSQLDatabase>> tempMap = new HashMap<>(map);
        Set<String> keySet = tempMap.keySet();
        for (String keyIdentity : keySet) {
            if(keyIdentity.startsWith(bizViewid)) {
                clear(keyIdentity, false);
            }
        }
    }
}
