/*
 * Builds, in one constructor pass, id-keyed lookup maps of every basic field, basic table and
 * table link view read through the DAO factory, plus a list of table link views per data source
 * id. While loading, each entity's related table or data source is touched so those references are
 * resolved up front. If a referenced row no longer exists, the Hibernate ObjectNotFoundException
 * is swallowed and the entity stays in its id map. The maps are public fields, filled only by the
 * constructor and read by callers afterwards.
 */
package quararix.freequery.basicdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.ObjectNotFoundException;

import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.TableLinkView;

/**
 * 保存重建索引的信息
 */
public class ReIndexingCache {

    public Map<String, BasicField> basicFieldsCache = new HashMap<String, BasicField>();
    public Map<String, BasicTable> basicTablesCache;
    public Map<String, TableLinkView> tableLinkViewsCache;
    /**
     * Keyed by data source id. A view whose data source cannot be loaded is left out of this map,
     * though it is still in tableLinkViewsCache.
     */
    public Map<String, List<TableLinkView>> tableLinkViewsByDsCache;

    public ReIndexingCache() {
        // 缓存基础字段
        List<BasicField> basicFields = FreeQueryDAOFactory.getBasicFieldDAO().findAll();
        for (BasicField basicField : basicFields) {
            // Put into the map before the try block, so a field whose table or data source was
            // deleted is still cached.
            basicFieldsCache.put(basicField.getId(), basicField);
            // The results of these getName calls are discarded; the calls only make each
            // referenced entity load now, where a missing row raises ObjectNotFoundException.
            basicField.getName();
            try {
                BasicTable table = basicField.getTable();
                table.getName();
                DataSource dataSource = table.getDataSource();
                dataSource.getName();
            } catch (ObjectNotFoundException e) {
                // 表已经被删除了，但是字段没有被删除, 不能忽略该字段
            }
        }

        // 缓存基础表
        basicTablesCache = new HashMap<String, BasicTable>();
        List<BasicTable> basicTables = FreeQueryDAOFactory.getBasicTableDAO().findAll();
        for (BasicTable basicTable : basicTables) {
            // As with fields, the table is cached before its data source is touched, so a table
            // with a deleted data source is kept.
            basicTablesCache.put(basicTable.getId(), basicTable);
            basicTable.getName();
            try {
                basicTable.getDataSource().getName();
            } catch (ObjectNotFoundException e) {
                // 数据库连接已经被删除, 不能忽略该表
            }
        }

        // 缓存虚表关联信息
        tableLinkViewsCache = new HashMap<String, TableLinkView>();
        tableLinkViewsByDsCache = new HashMap<String, List<TableLinkView>>();
        List<TableLinkView> tableLinkViews = FreeQueryDAOFactory.getTableLinkViewDAO().findAll();
        for (TableLinkView tableLinkView : tableLinkViews) {
            tableLinkViewsCache.put(tableLinkView.getId(), tableLinkView);
            try {
                DataSource ds = tableLinkView.getDataSource();
                ds.getName();
                // A list is created the first time a data source id is seen, so every stored list
                // holds at least one view. For example, three views on data source A give one key
                // A with a three-element list.
                List<TableLinkView> cacheList = tableLinkViewsByDsCache.get(ds.getId());
                if (cacheList == null) {
                    cacheList = new ArrayList<TableLinkView>();
                    tableLinkViewsByDsCache.put(ds.getId(), cacheList);
                }
                cacheList.add(tableLinkView);
            } catch (ObjectNotFoundException e) {
                // 数据源不存在, 不缓存
            }
        }
    }
}
