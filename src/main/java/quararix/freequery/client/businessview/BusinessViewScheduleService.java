/*
 * Provisions scheduler entries and cache-database tables for extracted views. Task and schedule
 * folders are built under the TASKS and SCHEDULES roots to mirror a resource's catalog path, and
 * the resource gets a custom task "<id>_TASK" plus a daily schedule "<id>_SCHEDULE" that runs it.
 * A BasicTable with its fields is registered in the "DS.QuararixCache" data source, inside a
 * per-user folder under a schema whose id and name depend on the data source's driver type. Custom
 * physical table names live in ExtractTable records and are read back by getMppTableName, while
 * dropMppTable removes physical tables over JDBC. createTable runs createUserCatalog, then
 * assertAccessible, then addTable or updateTable, in that order.
 */
package quararix.freequery.client.businessview;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.QuararixException;
import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.CatalogTreeErrorCode;
import quararix.catalogtree.CatalogTreeHelper;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.IAssignee;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ImportResourceItem;
import quararix.catalogtree.PurviewType;
import quararix.catalogtree.ResourceTreeNode;
import quararix.catalogtree.ResourceTreeNodeDAO;
import quararix.config.SystemConfigService;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.catalogtree.FreeQueryCatalogTreeHelper;
import quararix.freequery.client.datasource.DataSourceService;
import quararix.freequery.client.simplereport.JobService;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.ExtractTable;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.IField;
import quararix.freequery.repository.mask.MaskingRule;
import quararix.freequery.repository.mask.MaskingRuleField;
import quararix.freequery.repository.mask.MaskingRuleFieldDAO;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.DBSQLUtil;
import quararix.freequery.util.sftp.CopyCSVToDBUtil;
import quararix.log.PreparedStatementWarp;
import quararix.metadata.assist.CategoryResource;
import quararix.net.sf.json.JSONNull;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.repository.DAOModule;
import quararix.repository.HibernateUtil;
import quararix.repository.IResource;
import quararix.scheduletask.ScheduleTaskImporter;
import quararix.scheduletask.ScheduleTaskModule;
import quararix.scheduletask.TaskType;
import quararix.scheduletask.repository.Schedule;
import quararix.scheduletask.repository.ScheduleTaskDAOFactory;
import quararix.scheduletask.repository.ScheduleTaskStorageService;
import quararix.scheduletask.repository.Task;
import quararix.scheduletask.runneragent.ScheduleSDK;
import quararix.scheduletask.schedule.TimeType;
import quararix.user.IUser;
import quararix.util.CatalogElementType;
import quararix.util.CommonErrorCode;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.XmlUtility;

/**
 * Singleton with no instance state: every method reloads the data source or catalog element it
 * needs, so a change to the cache data source's driver type takes effect on the next call.
 */
public class BusinessViewScheduleService {
    /**
     * Data source name segment shared by every id built here, e.g. "DS.QuararixCache" and
     * "TAB.QuararixCache.<schema>.<viewId>".
     */
    public static final String QUARARIX_MPP = "QuararixCache";
    public static final String DS_QUARARIX_MPP = "DS." + QUARARIX_MPP;
    /**
     * Suffix for the local companion table dropped next to each clustered ClickHouse table, e.g.
     * table "t1" also drops "t1_local".
     */
    public static final String CLICKHOUSE_LOCAL_PREFIX = "_local";

    /**
     * Catalog schema resource whose id and name are computed from the cache data source's driver
     * type. Each construction loads the data source twice, once for the id and once for the name.
     */
    private static class QuararixSchema extends FreeQueryCatalogTreeHelper.Schema {
        public QuararixSchema() {
            super(getSchemaId(), getSchemaName());
        }
        /**
         * Builds "SCHEMA.QuararixCache.<id>". For driver types not listed, id stays null and
         * string concatenation yields an id ending in ".null". UserElementCreateThread.call
         * renames a node with that suffix to DEFAULT.
         */
        private static String getSchemaId() {
            // Requires the cache data source to exist, because getDriverType is called on the
            // loaded object without a null check.
            DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(DS_QUARARIX_MPP);
            DBType type = ds.getDriverType();
            String id = null;
            switch (type) {
            case CLICK_HOUSE:
                id = "smartbimpp";
                break;
            case XINGHUAN:
                id = "smartbitdh";
                break;
            case VERTICA:
                id = "smartbivertica";
                break;
            case PRESTO:
                // The PRESTO value holds a dot. dropMppTable and getDbMppSchema4Query split it
                // into two identifier parts.
                id = "smartbicache.shive";
                break;
            default:
                break;
            }
            return "SCHEMA." + QUARARIX_MPP + "." + id;
        }
        /**
         * Mirrors getSchemaId but returns "DEFAULT" for unlisted driver types, so for those types
         * the schema name and the last segment of the schema id are different strings.
         */
        private static String getSchemaName() {
            DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(DS_QUARARIX_MPP);
            DBType type = ds.getDriverType();
            switch (type) {
            case CLICK_HOUSE:
                return "smartbimpp";
            case XINGHUAN:
                return "smartbitdh";
            case VERTICA:
                return "smartbivertica";
            case PRESTO:
                return "smartbicache.shive";
            default:
                return "DEFAULT";
            }
        }
        /**
         * Makes sure the physical schema exists in the cache database and returns the name it was
         * given. DDL is chosen per driver type, existing schemas are listed and compared, and the
         * DDL runs only when no match is found. Any failure is wrapped as SQL_ERROR with the DDL
         * text as detail. createUserCatalog only calls this when the driver type is not
         * INFOBRIGHT.
         */
        private static String createSchemaIfNotExists(String schemaName) {
            DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(DS_QUARARIX_MPP);
            DBType type = ds.getDriverType();
            String createSchemaSql = null;
            switch (type) {
            case CLICK_HOUSE:
                createSchemaSql = "CREATE DATABASE IF NOT EXISTS " + schemaName;
                break;
            case XINGHUAN:
            case VERTICA:
            case HADOOP_HIVE:
                createSchemaSql = "create schema if not exists " + schemaName;
                break;
            case PRESTO:
                // PRESTO ignores schemaName and creates "shive", which is the part after the dot
                // in the PRESTO schema name returned by getSchemaName.
                createSchemaSql = "create schema if not exists shive";
                break;
            default:
                break;
            }
            Connection conn = null;
            Statement st = null;
            ResultSet rs = null;
            try {
                conn = CopyCSVToDBUtil.getConnection(ds.getId());
                boolean schemaExists = false;
                // Default listing query for XINGHUAN and HADOOP_HIVE; ClickHouse and Vertica
                // replace it with their own catalog queries below.
                String checkSql = "show schemas";
                if (type == DBType.CLICK_HOUSE) {
                    checkSql = "show databases";
                }
                if (type == DBType.VERTICA) {
                    checkSql = "select schema_name from schemata";
                }
                // INFOBRIGHT 与 PRESTO 不检查，直接执行建库语句
                if (type != DBType.INFOBRIGHT && type != DBType.PRESTO) {
                    st = conn.createStatement();
                    rs = PreparedStatementWarp.executeQuery(st, DBSQLUtil.createSQLLog(
                            ds.getAlias(), "system",
                            FreeQueryModule.getInstance().getStateModule(), checkSql));
                    // Compares the first column exactly and case-sensitively; the loop stops at
                    // the first match.
                    while (rs.next()) {
                        String schema = rs.getString(1);
                        if (schemaName.equals(schema)) {
                            schemaExists = true;
                            break;
                        }
                    }
                }
                // When the listing was skipped, schemaExists is still false, so for PRESTO the
                // create statement always runs and relies on "if not exists".
                if (!schemaExists) {
                    st = conn.createStatement();
                    PreparedStatementWarp.executeUpdate(st, DBSQLUtil.createSQLLog(
                            ds.getAlias(), "system",
                            FreeQueryModule.getInstance().getStateModule(), createSchemaSql));
                }
                return schemaName;
            } catch (Exception e) {
                // The detail holds the DDL even when the listing query failed, so it does not
                // always name the statement that raised the error.
                throw new QuararixException(CommonErrorCode.SQL_ERROR, e).setDetail(createSchemaSql);
            } finally {
                DbUtil.closeDBObject(null, st, conn);
            }
        }
    }
    
    /**
     * Created eagerly when the class loads; getInstance always returns this object.
     */
    private static BusinessViewScheduleService instance = new BusinessViewScheduleService();
    public static BusinessViewScheduleService getInstance() {
        return instance;
    }

    private BusinessViewScheduleService() {
    }

    /********* Create Task/Schedule **********/

    public void createTask(List<CatalogElement> pnodes, String id) {
        // Builds the task tree for a resource path. A "QuararixX" folder is made sure to exist
        // under TASKS, then the path is walked with pid as the current parent: ancestors map to
        // category folders "<nodeId>_TASKS", and the node equal to id maps to a CUSTOM task
        // "<id>_TASK". Example: path [F, V] with id V moves pid from TASKS to the QuararixX folder
        // to F_TASKS, then creates V_TASK under F_TASKS.
        CatalogTreeModule catalogModule = CatalogTreeModule.getInstance();
        String pid = "TASKS";
        final String schedulerCatalogName = "QuararixX";
        // Matches only direct children on both name and type, so a TASKS-typed folder with another
        // name is not reused.
        ICatalogElement quararixTasks = getChildElementByNameAndType(pid, schedulerCatalogName, "TASKS");
        if (quararixTasks == null) {
            // Fixed id "SMARTBIX_TASKS" means later calls find this folder again by name and type
            // instead of creating a second one.
            CatalogElement element = catalogModule.createResourceNode(pid, new IResource() {
                public String getName() {
                    return schedulerCatalogName;
                }
                public String getId() {
                    return "SMARTBIX_TASKS";
                }
                public String getDesc() {
                    return "QuararixX";
                }
                public String getAlias() {
                    return "QuararixX";
                }
            }, "TASKS");
            // Gives everyone WRITE on the new root folder so each user's tasks can be placed under
            // it.
            CatalogTreeHelper.updateEvenyOnePermission(element, PurviewType.WRITE);
            pid = element.getId();
            // Stores extended {"hasChild":false} on the folder. The else branch writes the same
            // value whenever an existing folder reports hasChild as true.
            JSONObject obj = new JSONObject();
            JSONObject extObj = new JSONObject();
            extObj.put("hasChild", false);
            obj.put("extended", extObj.toString());
            catalogModule.updateCatalogNode(pid, obj.toString(), null);
        } else {
            pid = quararixTasks.getId();
            if (quararixTasks.isHasChild()) {
                JSONObject obj = new JSONObject();
                JSONObject extObj = new JSONObject();
                extObj.put("hasChild", false);
                obj.put("extended", extObj.toString());
                catalogModule.updateCatalogNode(pid, obj.toString(), null);
            }
        }
        for (ICatalogElement node : pnodes) {
            CatalogElement element;
            // The target node and its ancestors are looked up under different suffixes, "_TASK"
            // versus "_TASKS", so a resource id never collides with its own folder id.
            if (node.getId().equals(id)) {
                element = catalogModule.getCatalogElementById(node.getId() + "_TASK");
            } else {
                element = catalogModule.getCatalogElementById(node.getId() + "_TASKS");
            }
            // An existing catalog element only moves pid into it. For the target node this means
            // an already registered task is left unchanged.
            if (element == null) {
                if (node.getId().equals(id)) {
                    // A task record can exist without a catalog element. In that case nothing is
                    // created and pid is not changed.
                    Task task = ScheduleTaskDAOFactory.getTaskDAO().load(node.getId() + "_TASK");
                    if (task == null) {
                        task = new Task();
                        task.setId(node.getId() + "_TASK");
                        task.setName(node.getName());
                        task.setAlias(node.getAlias());
                        task.setDesc(node.getDesc());
                        task.setType(TaskType.CUSTOM);
                        // The task definition is a single <task> element carrying version, class
                        // name and dataSetId, where dataSetId is the resource id that the task
                        // reads.
                        Document doc = XmlUtility.newDocument();
                        Element taskElement = doc.createElement("task");
                        taskElement.setAttribute("version", "2.0");
                        taskElement.setAttribute("classname", "smartbix.quararix.QuararixDataExtractTaskBO");
                        taskElement.setAttribute("dataSetId", node.getId());
                        doc.appendChild(taskElement);
                        task.setDefineXml(XmlUtility.save(doc));
                        ScheduleTaskDAOFactory.getTaskDAO().save(task);
                        // The catalog node is created under the current pid, so the task sits
                        // inside the deepest folder built by the earlier iterations.
                        ScheduleTaskModule.getInstance().getCatalogTreeModule().createResourceNode(pid, task, "TASK");
                    }
                } else {
                    // Falls back to a same-named child of the current folder. A folder created by
                    // hand with the ancestor's name is reused even though its id lacks the
                    // "_TASKS" suffix.
                    CatalogElement parent = catalogModule.getChildElementByName(pid, node.getName());
                    if (parent == null) {
                        // The new category's type is always "TASK" here, while createSchedule
                        // passes the ancestor's own type.
                        pid = catalogModule.createResourceNode(pid, new CategoryResource(node.getId() + "_TASKS", node
                                .getName(), node.getAlias(), node.getDesc(), "TASK"),
                                "TASKS").getId();
                    } else {
                        pid = parent.getId();
                    }
                }
            } else {
                pid = element.getId();
            }
        }
    }

    public void createTasks(List<CatalogElement> pnodes, String id) {
        // Same folder walk as createTask, but the target node is skipped, so only the QuararixX
        // root and the ancestor folders are made sure to exist and no task is created.
        CatalogTreeModule catalogModule = CatalogTreeModule.getInstance();
        String pid = "TASKS";
        final String schedulerCatalogName = "QuararixX";
        ICatalogElement quararixTasks = getChildElementByNameAndType(pid, schedulerCatalogName, "TASKS");
        if (quararixTasks == null) {
            CatalogElement element = catalogModule.createResourceNode(pid, new IResource() {
                public String getName() {
                    return schedulerCatalogName;
                }
                public String getId() {
                    return "SMARTBIX_TASKS";
                }
                public String getDesc() {
                    return "QuararixX";
                }
                public String getAlias() {
                    return "QuararixX";
                }
            }, "TASKS");
            CatalogTreeHelper.updateEvenyOnePermission(element, PurviewType.WRITE);
            pid = element.getId();
            JSONObject obj = new JSONObject();
            JSONObject extObj = new JSONObject();
            extObj.put("hasChild", false);
            obj.put("extended", extObj.toString());
            catalogModule.updateCatalogNode(pid, obj.toString(), null);
        } else {
            pid = quararixTasks.getId();
            if (quararixTasks.isHasChild()) {
                JSONObject obj = new JSONObject();
                JSONObject extObj = new JSONObject();
                extObj.put("hasChild", false);
                obj.put("extended", extObj.toString());
                catalogModule.updateCatalogNode(pid, obj.toString(), null);
            }
        }
        for (ICatalogElement node : pnodes) {
            CatalogElement element;
            if (node.getId().equals(id)) {
                element = catalogModule.getCatalogElementById(node.getId() + "_TASK");
            } else {
                element = catalogModule.getCatalogElementById(node.getId() + "_TASKS");
            }
            if (element == null) {
                // Only ancestors are handled. A missing "<id>_TASK" element for the target node is
                // left missing.
                if (!node.getId().equals(id)) {
                    CatalogElement parent = catalogModule.getChildElementByName(pid, node.getName());
                    if (parent == null) {
                        pid = catalogModule.createResourceNode(pid, new CategoryResource(node.getId() + "_TASKS", node
                                .getName(), node.getAlias(), node.getDesc(), "TASK"),
                                "TASKS").getId();
                    } else {
                        pid = parent.getId();
                    }
                }
            } else {
                pid = element.getId();
            }
        }
    }

    private ICatalogElement getChildElementByNameAndType(String pid, String name, String type) {
        List<CatalogElement> elements = CatalogTreeModule.getInstance().getAllChildElements(pid);
        for (CatalogElement element : elements) {
            if (name.equals(element.getName()) && type.equals(element.getType())) {
                return element;
            }
        }
        return null;
    }

    public void createSchedule(List<CatalogElement> path, String id) {
        // Schedule counterpart of createTask: the same folder walk runs under SCHEDULES with
        // "_SCHEDULES" folders, and for the target node a time schedule "<id>_SCHEDULE" is created
        // that points at task "<id>_TASK". The schedule is activated at once.
        CatalogTreeModule catalogModule = CatalogTreeModule.getInstance();
        String pid = "SCHEDULES";
        final String schedulerCatalogName = "QuararixX";
        ICatalogElement quararixSchedules = getChildElementByNameAndType(pid, schedulerCatalogName, "SCHEDULES");
        if (quararixSchedules == null) {
            CatalogElement element = catalogModule.createResourceNode(pid, new IResource() {
                public String getName() {
                    return schedulerCatalogName;
                }
                public String getId() {
                    return "SMARTBIX_SCHEDULES";
                }
                public String getDesc() {
                    return "QuararixX";
                }
                public String getAlias() {
                    return "QuararixX";
                }
            }, "SCHEDULES");
            CatalogTreeHelper.updateEvenyOnePermission(element, PurviewType.WRITE);
            pid = element.getId();
            JSONObject obj = new JSONObject();
            JSONObject extObj = new JSONObject();
            extObj.put("hasChild", false);
            obj.put("extended", extObj.toString());
            catalogModule.updateCatalogNode(pid, obj.toString(), null);
        } else {
            pid = quararixSchedules.getId();
            if (quararixSchedules.isHasChild()) {
                JSONObject obj = new JSONObject();
                JSONObject extObj = new JSONObject();
                extObj.put("hasChild", false);
                obj.put("extended", extObj.toString());
                catalogModule.updateCatalogNode(pid, obj.toString(), null);
            }
        }
        for (ICatalogElement node : path) {
            CatalogElement element;
            if (node.getId().equals(id)) {
                element = catalogModule.getCatalogElementById(node.getId() + "_SCHEDULE");
            } else {
                element = catalogModule.getCatalogElementById(node.getId() + "_SCHEDULES");
            }
            if (element == null) {
                if (node.getId().equals(id)) {
                    // The schedule's start date is the current day in yyyy-MM-dd form, taken when
                    // this branch runs.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    // The schedule owner is the catalog owner of the resource. When that is
                    // missing or empty, the current user's name is used instead.
                    String owner = getOwnerUser(id);
                    if (StringUtil.isNullOrEmpty(owner)){
                        owner = FreeQueryModule.getInstance().getStateModule().getCurrentUser().getName();
                    }
                    // Positional arguments are passed as literals, with TimeType.DAY and the given
                    // expression. pid places the schedule inside the deepest folder built so far,
                    // and "<id>_TASK" links it to the task made by createTask.
                    String scheduleId = ScheduleTaskStorageService.getInstance().creatTimeScheduleInternal(
                            node.getId() + "_SCHEDULE", node.getName(), node.getAlias(), node.getDesc(),
                            node.getId() + "_TASK", true, "0", "0", format.format(new Date()), "1",
                            "0", TimeType.DAY.name(), "0 0 1 /1 * ? *", true, owner, "", "", pid,
                            false, "", "");
                    // Activation uses the id returned by the storage service, not the requested
                    // "<id>_SCHEDULE" string.
                    ScheduleSDK.getInstance().active(scheduleId);

                } else {
                    CatalogElement parent = catalogModule.getChildElementByName(pid, node.getName());
                    if (parent == null) {
                        // Schedule folders take the ancestor node's own type as category type,
                        // unlike task folders, which always use "TASK".
                        pid = catalogModule.createResourceNode(pid, new CategoryResource(node.getId() + "_SCHEDULES",
                                node.getName(), node.getAlias(), node.getDesc(), node.getType()),
                                "SCHEDULES").getId();
                    } else {
                        pid = parent.getId();
                    }
                }
            } else {
                pid = element.getId();
            }
        }
    }

    public void createSchedules(List<CatalogElement> path, String id) {
        // Folder-only variant of createSchedule: it makes sure the QuararixX root and the ancestor
        // "_SCHEDULES" folders exist and creates no schedule.
        CatalogTreeModule catalogModule = CatalogTreeModule.getInstance();
        String pid = "SCHEDULES";
        final String schedulerCatalogName = "QuararixX";
        ICatalogElement quararixSchedules = getChildElementByNameAndType(pid, schedulerCatalogName, "SCHEDULES");
        if (quararixSchedules == null) {
            CatalogElement element = catalogModule.createResourceNode(pid, new IResource() {
                public String getName() {
                    return schedulerCatalogName;
                }
                public String getId() {
                    return "SMARTBIX_SCHEDULES";
                }
                public String getDesc() {
                    return "QuararixX";
                }
                public String getAlias() {
                    return "QuararixX";
                }
            }, "SCHEDULES");
            CatalogTreeHelper.updateEvenyOnePermission(element, PurviewType.WRITE);
            pid = element.getId();
            JSONObject obj = new JSONObject();
            JSONObject extObj = new JSONObject();
            extObj.put("hasChild", false);
            obj.put("extended", extObj.toString());
            catalogModule.updateCatalogNode(pid, obj.toString(), null);
        } else {
            pid = quararixSchedules.getId();
            if (quararixSchedules.isHasChild()) {
                JSONObject obj = new JSONObject();
                JSONObject extObj = new JSONObject();
                extObj.put("hasChild", false);
                obj.put("extended", extObj.toString());
                catalogModule.updateCatalogNode(pid, obj.toString(), null);
            }
        }
        for (ICatalogElement node : path) {
            CatalogElement element;
            if (node.getId().equals(id)) {
                element = catalogModule.getCatalogElementById(node.getId() + "_SCHEDULE");
            } else {
                element = catalogModule.getCatalogElementById(node.getId() + "_SCHEDULES");
            }
            if (element == null) {
                // Only ancestors are handled; the target node is skipped whether or not its
                // schedule exists.
                if (!node.getId().equals(id)) {
                    CatalogElement parent = catalogModule.getChildElementByName(pid, node.getName());
                    if (parent == null) {
                        pid = catalogModule.createResourceNode(pid, new CategoryResource(node.getId() + "_SCHEDULES",
                                node.getName(), node.getAlias(), node.getDesc(), node.getType()),
                                "SCHEDULES").getId();
                    } else {
                        pid = parent.getId();
                    }
                }
            } else {
                pid = element.getId();
            }
        }
    }

    public void create(IResource view) {
        // Builds the task before the schedule, because the schedule created in createSchedule
        // references "<id>_TASK" by id.
        List<CatalogElement> paths = CatalogTreeModule.getInstance().getCatalogElementPath(view.getId());
        createTask(paths, view.getId());
        createSchedule(paths, view.getId());
    }
    
    public void createTasksSchedules(String id) {
        // Same path lookup as create, but only the folder structures are produced, with no task or
        // schedule records.
        List<CatalogElement> paths = CatalogTreeModule.getInstance().getCatalogElementPath(id);
        createTasks(paths, id);
        createSchedules(paths, id);
    }

    public void createTable(IResource view, List<? extends IField> viewFields) {
        // Registers or refreshes the cache table for a view in the current user's folder. With no
        // existing element the table is added at order 0. If the element's parent node is named
        // after the current user, it is updated in place. Otherwise it is deleted and re-added
        // under the current user's folder at its old order.
        try {
            IUser user = FreeQueryModule.getInstance().getStateModule().getCurrentUser();
            // Runs first so that the user's schema folder and catalog node exist before any
            // permission check or table insert.
            ICatalogElement userCatalog = createUserCatalog(user);
            // Throws when the caller lacks REF on the data source chain or DELETE on an existing
            // table element. Null means the table is not registered yet.
            CatalogElement element = assertAccessible(view.getId());
            CatalogTreeModule catalogTreeModule = CatalogTreeModule.getInstance();
            if (element == null) {
                addTable(userCatalog, view, viewFields, null, 0);
            } else {
                int order = element.getOrder();
                ResourceTreeNode parentNode = element.getNode().getParentNode();
                // The match uses the parent node's name against the user name, so a table that
                // sits in another user's folder is moved to the caller's folder.
                if (parentNode != null && parentNode.getName().equals(user.getName())) {
                    updateTable(element, view, viewFields);
                } else if (parentNode != null) {
                    catalogTreeModule.deleteCatalogElementWithTable(element.getId(), false);
                    // Removes the view's entry from the request-scoped CATALOGELEMENT_PARENT_MAP,
                    // if that map is present, right after the element is deleted.
                    Map<String, CatalogElement> catalogElementParentMap = (Map<String, CatalogElement>) FreeQueryModule.getInstance().getStateModule()
                            .getRequestAttribute("CATALOGELEMENT_PARENT_MAP");
                    if (catalogElementParentMap != null) {
                        catalogElementParentMap.remove(view.getId());
                    }
                    addTable(userCatalog, view, viewFields, null, order);
                }
            }
        } catch (RuntimeException e) {
            // Any runtime failure rolls back the Hibernate session before the exception is
            // rethrown, so partly saved tables and catalog nodes are not kept.
            HibernateUtil.rollbackSession();
            throw e;
        }
    }

    /**
     * Returns "TAB.QuararixCache.<schema>.<id>", e.g. "TAB.QuararixCache.smartbimpp.V1" for a
     * ClickHouse cache and id V1. The view id, not the custom extract table name, forms the last
     * segment, so the catalog id stays stable when the physical name changes.
     */
    public String getMppTableId(String id){
        try {
            String tableId = null;
            DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(DS_QUARARIX_MPP);
            String schemaName = null;
            // INFOBRIGHT has no schema, so the schema segment becomes the text "null" through
            // concatenation.
            if (ds != null && ds.getDriverType() == DBType.INFOBRIGHT) {
                schemaName = null;
            } else {
                schemaName = QuararixSchema.getSchemaName();
            }
            tableId = "TAB." + QUARARIX_MPP + "." + schemaName + "." + id;
            return tableId;
        } catch (RuntimeException e) {
            HibernateUtil.rollbackSession();
            throw e;
        }
    }

    /**
     * Checks that the caller may use the cache data source and may replace its table. REF is
     * asserted on the data source and schema, and, when the QuararixUnionDB license key exists and
     * the view is mapped to Presto, along the union database chain as well. DELETE is then
     * asserted on the existing table element. Returns that element, or null when none is
     * registered.
     */
    public CatalogElement assertAccessible(String id) {
        DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(DS_QUARARIX_MPP);
        String schemaName = getDbMppSchema();
        String tableId = getMppTableId(id);
        CatalogTreeModule catalogTreeModule = CatalogTreeModule.getInstance();
        // The cache entry is evicted first so the lookup reflects the current catalog state rather
        // than a cached miss or stale node.
        catalogTreeModule.removeCache(tableId);
        CatalogElement rtnElement = catalogTreeModule.getCatalogElementByIdIgnorePurview(tableId);
        CatalogElement prestoElement = null;
        DataSource prestoDs = null;
        boolean isPresto = false;
        CatalogElement checkRefElement = null;
        StringBuilder stringBuilder = new StringBuilder();
        // A missing license map is replaced by an empty map, so the union checks below are simply
        // skipped.
        Map<String, Integer> licenseKeyMap = FreeQueryModule.getInstance().getFramework().getFrameworkConfiguraion().getLicenseKeyMap();
        licenseKeyMap = licenseKeyMap == null ? Collections.EMPTY_MAP : licenseKeyMap;
        // Holds the id of the last element checked, so the error detail names the level at which
        // the REF check failed.
        String assertId = "";
        try {
            checkRefElement = catalogTreeModule.getCatalogElementByIdIgnorePurview(DS_QUARARIX_MPP);
            if (checkRefElement != null) {
                stringBuilder.append(checkRefElement.getAlias());
                assertId = checkRefElement.getId();
                catalogTreeModule.assertAccessible(checkRefElement.getId(), PurviewType.REF);
                checkRefElement = catalogTreeModule.getCatalogElementByIdIgnorePurview((new QuararixSchema()).getId());
                if (checkRefElement != null) {
                    stringBuilder.append("\\").append(checkRefElement.getAlias());
                    assertId = checkRefElement.getId();
                    catalogTreeModule.assertAccessible(checkRefElement.getId(), PurviewType.REF);
                }
            }
            // The union branch starts a new detail builder, so a failure here reports only the
            // union path, e.g. "<unionAlias>\<cacheAlias>\<schemaAlias>".
            if (licenseKeyMap.get("QuararixUnionDB") != null
                    && DataSourceService.getInstance().isMppToPresto(id)) {
                checkRefElement = catalogTreeModule
                        .getCatalogElementByIdIgnorePurview("DS.QuararixUnionDB");
                stringBuilder = new StringBuilder();
                if (checkRefElement != null) {
                    stringBuilder.append(checkRefElement.getAlias());
                    assertId = checkRefElement.getId();
                    catalogTreeModule.assertAccessible(checkRefElement.getId(), PurviewType.REF);
                    checkRefElement = catalogTreeModule.getCatalogElementByIdIgnorePurview(
                            "DS.QuararixUnionDB.QuararixCache");
                    if (checkRefElement != null) {
                        stringBuilder.append("\\").append(checkRefElement.getAlias());
                        assertId = checkRefElement.getId();
                        catalogTreeModule.assertAccessible(checkRefElement.getId(),
                                PurviewType.REF);
                        prestoDs = FreeQueryDAOFactory.getDataSourceDAO()
                                .load("DS.QuararixUnionDB.QuararixCache");
                        // Union schema id has the form
                        // "SCHEMA.<unionCacheDsName>.QuararixCache.<schemaName>".
                        String unionCacheSchemaid = "SCHEMA." +
                                prestoDs.getName() + "." + "QuararixCache" +
                                "." + (new QuararixSchema()).getName();
                        checkRefElement = catalogTreeModule.getCatalogElementByIdIgnorePurview(unionCacheSchemaid);
                        if (checkRefElement != null) {
                            assertId = checkRefElement.getId();
                            stringBuilder.append("\\").append(checkRefElement.getAlias());
                            catalogTreeModule.assertAccessible(checkRefElement.getId(),
                                    PurviewType.REF);
                        }
                    }
                }
            }
        } catch (QuararixException e) {
            // A NO_PERMISSION error becomes FreeQueryErrorCode.NO_PERMISSION with detail "<alias
            // path> <assertId>  <NO_REF_PERMISSION text>". The original stack trace is kept, and
            // other error codes are rethrown as they are.
            if (e.getErrorCode().equals(CatalogTreeErrorCode.NO_PERMISSION)) {
                stringBuilder.append(" ").append(assertId).append("  ").append(FreeQueryErrorCode.NO_REF_PERMISSION.toString());
                QuararixException excepiton = new QuararixException(FreeQueryErrorCode.NO_PERMISSION).setDetail(stringBuilder.toString());
                excepiton.setStackTrace(e.getStackTrace());
                throw excepiton;
            } else {
                throw e;
            }
        }
        // DELETE is only required when a table element already exists. A first-time table needs
        // only the REF checks above.
        if (rtnElement != null) {
            try {
                catalogTreeModule.assertAccessible(rtnElement.getId(), PurviewType.DELETE);
                if (licenseKeyMap.get("QuararixUnionDB") != null &&
                        DataSourceService.getInstance().isMppToPresto(id)) {
                    // Union tables use their own id scheme, built by getUnionMppTableId, and are
                    // evicted from the cache before the lookup, just like the main table.
                    String schema = this.getUnionMppTableId(id);
                    catalogTreeModule.removeCache(schema);
                    prestoElement = catalogTreeModule.getCatalogElementByIdIgnorePurview(schema);
                    if (prestoElement != null) {
                        prestoDs = FreeQueryDAOFactory.getDataSourceDAO()
                                .load("DS.QuararixUnionDB");
                        // isPresto is set before the union DELETE check, so if that check fails
                        // the catch block reports the union element rather than the cache table.
                        isPresto = true;
                        catalogTreeModule.assertAccessible(prestoElement.getId(), PurviewType.DELETE);
                    }
                }
            } catch (QuararixException e) {
                if (e.getErrorCode().equals(CatalogTreeErrorCode.NO_PERMISSION)) {
                    String noPermisionId = rtnElement.getId();
                    String noPermissionAlias = rtnElement.getAlias();
                    // The error detail is
                    // "<dsAlias>\<schema>\<ownerAlias>\<elementAlias>\<elementId>". For the union
                    // case the union data source alias is prepended to the cache alias.
                    IAssignee owner = rtnElement.getAssignedPermission().getOwner();
                    String alias = ds.getAlias();
                    if (isPresto) {
                        owner = prestoElement.getAssignedPermission().getOwner();
                        noPermissionAlias = prestoElement.getAlias();
                        noPermisionId = prestoElement.getId();
                        alias = prestoDs.getAlias() + "\\" + ds.getAlias();

                    }
                    // INFOBRIGHT yields a null schema name, which is shown as DEFAULT in the
                    // message.
                    if (StringUtil.isNullOrEmpty(schemaName)) {
                        schemaName = "DEFAULT";
                    }
                    QuararixException excepiton = new QuararixException(FreeQueryErrorCode.NO_EDIT_AND_DELETE_PERMISSION).
                            setDetail(alias + "\\" + schemaName + "\\" + owner.getAlias() + "\\" + noPermissionAlias
                                    + "\\" + noPermisionId);
                    excepiton.setStackTrace(e.getStackTrace());
                    throw excepiton;
                } else {
                    throw e;
                }
            }
        }
        return rtnElement;
    }

    /**
     * Builds and saves a BasicTable for the view, then creates or updates its catalog node and
     * field nodes under userCatalog, registers it for Presto and rewrites its union masking rows.
     * basicTable is the previously stored table, or null, and supplies an alias the user may have
     * edited. order places the table node among its siblings.
     */
    private BasicTable addTable(ICatalogElement userCatalog, IResource view, List<? extends IField> viewFields, BasicTable basicTable, int order) {
        DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(DS_QUARARIX_MPP);
        String schemaName = getDbMppSchema();
        BasicTable newTable = new BasicTable();
        String tableName = getMppTableName(view.getId());
        newTable.setId(getMppTableId(view.getId()));
        newTable.setName(tableName);
        // True when a custom extract table name is configured, meaning the physical name differs
        // from the view id.
        boolean hasTableName = !tableName.equals(view.getId());
        String alias = view.getAlias();
        if (alias != null) {
            // Removes characters other than word characters, the CJK range, underscore and space,
            // e.g. "Sales-Q1!" becomes "SalesQ1".
            alias = alias.replaceAll("[^\\w\\u4e00-\\u9fa5\\_\\ ]", "");
        }
        String setAlias = alias;
        // The null-lookup cache is cleared for the folder first so the child list below includes
        // nodes created earlier in the same flow.
        ResourceTreeNodeDAO.getInstance().removeFromNullCache(userCatalog.getId());
        List<CatalogElement> children = CatalogTreeModule.getInstance().getAllChildren(userCatalog.getId());
        int suffix = 1;
        // Appends "(n)" until no sibling uses the alias. For example, if siblings "Sales" and
        // "Sales(1)" exist, the alias becomes "Sales(2)". Siblings without an alias are compared
        // by name.
        while (true) {
            boolean noDuplicate = true;
            for (CatalogElement child : children) {
                String childAlias = child.getAlias();
                if (StringUtil.isNullOrEmpty(childAlias)) {
                    childAlias = child.getName();
                }
                if (childAlias.equals(setAlias)) {
                    noDuplicate = false;
                    break;
                }
            }
            if (noDuplicate) {
                break;
            }
            setAlias = alias + "(" + suffix++ + ")";
        }
        // Alias rules: a previous alias that differs from the old name, or from the custom name,
        // is treated as user-edited and kept. Otherwise the custom table name is used when one is
        // set, or the de-duplicated view alias when it is not.
        if (basicTable != null) {
            if (hasTableName) {
                if (!basicTable.getAlias().equals(tableName)) {
                    newTable.setAlias(basicTable.getAlias());
                } else {
                    newTable.setAlias(tableName);
                }
            } else {
                if (!basicTable.getAlias().equals(basicTable.getName())) {
                    newTable.setAlias(basicTable.getAlias());
                } else {
                    newTable.setAlias(setAlias);
                }
            }
        } else {
            newTable.setAlias(hasTableName ? tableName : setAlias);
        }
        newTable.setDesc(view.getDesc());
        newTable.setSchema(schemaName);
        newTable.setDataSource(ds);
        List<BasicField> fields = convertFields(viewFields, newTable);
        newTable.setFields(fields);
        // Existing catalog node is looked up after evicting its cache entry. If found, only alias
        // and desc are updated, so its position and permissions stay as they are.
        CatalogTreeModule.getInstance().removeCache(newTable.getId());
        CatalogElement tableElement = CatalogTreeModule.getInstance().getCatalogElementById(newTable.getId());
        // The table row is saved before its catalog node is created, since createResourceNode
        // receives the saved table as its resource.
        FreeQueryDAOFactory.getBasicTableDAO().save(newTable);
        if (tableElement != null) {
            JSONObject obj = new JSONObject();
            obj.put("alias", newTable.getAlias());
            obj.put("desc", newTable.getDesc());
            CatalogTreeModule.getInstance().updateCatalogNode(newTable.getId(), obj.toString(), null);
        } else {
            tableElement = CatalogTreeModule.getInstance().createResourceNode(userCatalog.getId(), newTable,
                    CatalogElementType.BASEVIEW.name(), order);
        }
        int len = newTable.getFields().size();
        // Each field is saved and given a node under the table. The order value counts down, so
        // with three fields the orders are 3, 2 and 1.
        for (int i = 0; i < len; ++i) {
            BasicField field = newTable.getFields().get(i);
            FreeQueryDAOFactory.getBasicFieldDAO().save(field);
            CatalogTreeModule.getInstance().removeCache(field.getId());
            CatalogElement fieldElement = CatalogTreeModule.getInstance().getCatalogElementById(field.getId());
            if (fieldElement != null) {
                JSONObject obj = new JSONObject();
                obj.put("alias", field.getAlias());
                obj.put("desc", field.getDesc());
                CatalogTreeModule.getInstance().updateCatalogNode(field.getId(), obj.toString(), null);
            } else {
                fieldElement = CatalogTreeModule.getInstance().createResourceNode(tableElement.getId(), field,
                        "FIELD", len - i);
            }
        }
        // Runs only after every field is saved, so the Presto registration and mask sync see the
        // complete field list.
        DataSourceService.getInstance().addQuararixMppToPresto(newTable.getId());
        syncPrestoFieldMaskToPublic(newTable);
        return newTable;
    }

    /**
     * Turns view fields into BasicFields of newTable. Dots in names become underscores, and a name
     * that repeats after this replacement is dropped, with the first one kept. Aliases are made
     * unique with "(n)": two fields aliased "Amount" become "Amount" and "Amount(1)". Field ids
     * are "FIELD.<dsName>.<schema>.<tableName>.<fieldName>".
     */
    private List<BasicField> convertFields(List<? extends IField> viewFields, BasicTable newTable) {
        String schemaName = getDbMppSchema();
        List<BasicField> fields = new ArrayList<BasicField>();
        Set<String> aliasSet = new HashSet<String>();
        Set<String> nameSet = new HashSet<String>();
        for (IField viewField : viewFields) {
            BasicField field = new BasicField();
            field.setTable(newTable);
            String fieldName = viewField.getName().replace('.', '_');
            // Set.add returns false on a repeat, e.g. "a.b" after "a_b" is skipped entirely,
            // including its alias, type and mask.
            if (!nameSet.add(fieldName)) {
                continue;
            }
            field.setName(fieldName);
            String fieldAlias = viewField.getAlias();
            String fieldAliasValue = fieldAlias;
            int index = 1;
            while (true) {
                if (aliasSet.add(fieldAliasValue))
                    break;
                fieldAliasValue = fieldAlias + "(" + (index++) + ")";
            }
            field.setAlias(fieldAliasValue);
            // The id uses the table name, which can be a custom extract name, not the view id, so
            // renaming the extract table changes every field id.
            field.setId("FIELD." + newTable.getDataSource().getName() + "."
                    + schemaName + "." + newTable.getName() + "." + field.getName());
            field.setDataType(viewField.getDataType());
            // The masking rule is copied as a string. syncPrestoFieldMaskToPublic later splits it
            // on commas into rule ids.
            field.setMaskingRule(viewField.getMaskingRule());
            field.setDataFormat(viewField.getDataFormat());
            fields.add(field);
        }
        return fields;
    }

    /**
     * Replaces the union-database masking rows for a table. All rows with source id
     * "QUARARIX_UNIONDB.<tableId>" are deleted, then one MaskingRuleField is saved for each rule
     * id of each masked field. A null table does nothing.
     */
    public void syncPrestoFieldMaskToPublic(BasicTable prestoBasicTable) {
        if (prestoBasicTable != null) {
            MaskingRuleFieldDAO maskingRuleFieldDAO = FreeQueryDAOFactory.getMaskingRuleFieldDAO();
            List<BasicField> fields = prestoBasicTable.getFields();
            String sourceId = CatalogElementType.QUARARIX_UNIONDB.name() + "." + prestoBasicTable.getId();
            FreeQueryDAOFactory.getMaskingRuleFieldDAO().deleteFieldBySourceId(sourceId);
            // A schema with no dot gets the cache prefix, so "smartbimpp" gives field ids
            // "FIELD.QuararixUnionDB.QuararixCache.QuararixCache.smartbimpp.<table>.<field>",
            // while a dotted PRESTO schema is used as it is.
            String schema = prestoBasicTable.getSchema() == null ? "DEFAULT" : prestoBasicTable.getSchema();
            if (schema.split("\\.").length <= 1) {
                schema = "QuararixCache" + "." + schema;
            }
            String fieldId = "FIELD." + "QuararixUnionDB" + "."
                    + "QuararixCache" + "." + schema + "." + prestoBasicTable.getName() + ".";
            for (BasicField field : fields) {
                // Fields without a rule, or whose rule is the text "null", get no masking rows.
                if (field != null && !StringUtil.isNullOrEmpty(field.getMaskingRule()) && !"null".equalsIgnoreCase(field.getMaskingRule())) {
                    String[] ruleIds = field.getMaskingRule().split(",");
                    for (String ruleId : ruleIds) {
                        MaskingRuleField maskingRuleField = new MaskingRuleField();
                        maskingRuleField.setId(UUIDGenerator.generate());
                        MaskingRule rule = new MaskingRule();
                        rule.setId(ruleId);
                        maskingRuleField.setMaskingRule(rule);
                        // The stored alias falls back to the field name when the field has no
                        // alias.
                        maskingRuleField.setFieldAlias(StringUtil.isNullOrEmpty(field.getAlias()) ? field.getName() : field.getAlias());
                        maskingRuleField.setFieldId(fieldId + field.getName());
                        maskingRuleField.setSource(4);
                        maskingRuleField.setSourceId(sourceId);
                        maskingRuleFieldDAO.save(maskingRuleField);
                    }
                }
            }
        }
    }

    /**
     * Returns true when the table has to be rebuilt. That is the case when no stored table or
     * field list exists, when the stored name differs from the current getMppTableName, or when
     * the converted field set differs from the stored one. Example: stored fields {A, B} and view
     * fields {A} leave B in checkMap, so the result is true.
     */
    public boolean checkTableChange(String viewId, List<? extends IField> viewFields) {
        // Same id as getMppTableId builds, including the "null" schema segment for INFOBRIGHT.
        String basicViewID = "TAB." + QUARARIX_MPP + "." + getDbMppSchema() + "." + viewId;
        BasicTable basicTable = FreeQueryDAOFactory.getBasicTableDAO().load(basicViewID);
        Map<String, BasicField> map = new HashMap<String, BasicField>();
        if (basicTable != null && basicTable.getFields() != null) {
            if (!basicTable.getName().equals(getMppTableName(viewId))) {
                return true;
            }
            for (BasicField field : basicTable.getFields()) {
                map.put(field.getId(), field);
            }
            Map<String, BasicField> checkMap = new HashMap<String, BasicField>(map);
            // Converting against the stored table builds ids from its name. Because the name check
            // above already passed, those ids match the stored ones for unchanged fields.
            for (BasicField field : convertFields(viewFields, basicTable)) {
                BasicField prev = checkMap.remove(field.getId());
                // The whole bean serialization is compared as text, so a change to any serialized
                // property, such as type, alias, mask or format, counts as a change.
                if (prev == null || !JSONObject.fromBean(prev).toString().equals(JSONObject.fromBean(field).toString())) {
                    return true;
                }
            }
            if (!checkMap.isEmpty()) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the table only when checkTableChange reports a difference. The old element and its
     * table are deleted, then addTable recreates it under the same parent and at the same order,
     * receiving the old table so a user-edited alias survives.
     */
    public void updateTable(CatalogElement element, IResource view, List<? extends IField> viewFields) {
        CatalogTreeModule catalogTreeModule = CatalogTreeModule.getInstance();
        // Parent and order are read before the delete, because they cannot be looked up once the
        // element is gone.
        CatalogElement parent = catalogTreeModule.getParentCatalogElement(element.getId());
        BasicTable basicTable = FreeQueryDAOFactory.getBasicTableDAO().load(element.getId());
        int order = element.getOrder();
        if (checkTableChange(view.getId(), viewFields)) {
            if (basicTable != null) {
                catalogTreeModule.deleteCatalogElementWithTable(element.getId(), false);
            }
            addTable(parent, view, viewFields, basicTable, order);
        }
    }

    /**
     * Returns the current user's folder under the cache schema node, creating the physical schema,
     * the schema node and the folder when they are missing. The physical schema is skipped for
     * INFOBRIGHT. The find-or-create step runs as a UserElementCreateThread on JobService, and
     * this method blocks for its result.
     */
    public ICatalogElement createUserCatalog(IUser u) {
        DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(DS_QUARARIX_MPP);
        String schemaName = null;
        if (ds != null && ds.getDriverType() == DBType.INFOBRIGHT) {
            schemaName = null;
        } else {
            schemaName = QuararixSchema.getSchemaName();
            QuararixSchema.createSchemaIfNotExists(schemaName);
        }
        QuararixSchema schemaObj = new QuararixSchema();
        CatalogTreeModule catalogTreeModule = CatalogTreeModule.getInstance();
        CatalogElement userElement = null;
        // Locks on the Callable's class so that only one find-or-create runs at a time in this JVM
        // and two callers cannot both add a folder for the same user.
        synchronized (UserElementCreateThread.class) {
            UserElementCreateThread userElementCreatThread = new UserElementCreateThread(catalogTreeModule, u, schemaName, schemaObj);
            Future<CatalogElement> userElementCreaFuture = JobService.getInstance().submit(userElementCreatThread);
            try {
                userElement = userElementCreaFuture.get();
            } catch (InterruptedException e) {
                if (e.getCause() instanceof QuararixException) {
                    throw (QuararixException) e.getCause();
                }
                throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND, e.getCause());
            } catch (ExecutionException e) {
                // An ExecutionException whose cause is a QuararixException rethrows that cause.
                // Any other cause is wrapped as CATALOG_ELEMENT_NOT_FOUND, as is a null result.
                if (e.getCause() instanceof QuararixException) {
                    throw (QuararixException) e.getCause();
                }
                throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND, e.getCause());
            }
            if (userElement == null) {
                throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND);
            }

        }
        // Both schema and user folder are evicted from the catalog cache, and the calling thread's
        // Hibernate session is closed before the folder is returned.
        catalogTreeModule.removeCache(schemaObj.getId());
        catalogTreeModule.removeCache(userElement.getId());
        HibernateUtil.closeSession();
        return userElement;
    }

    /**
     * Removes a view's schedule, then its task, then its extract table record. Before each delete
     * the request-scoped ACCESSIBLE_MAP is seeded with DELETE set to true for that id, but only
     * when no entry exists yet; an existing false entry is left unchanged.
     */
    public void delete(IResource view) {
        CatalogTreeModule treeModule = CatalogTreeModule.getInstance();
        // The map is created and stored as a request attribute when absent, so later calls in the
        // same request share it.
        Map<PurviewType, Map<String, Boolean>> accessibleMap = (Map<PurviewType, Map<String, Boolean>>) treeModule.getStateModule()
                .getRequestAttribute("ACCESSIBLE_MAP");
        if (accessibleMap == null) {
            accessibleMap = new HashMap<PurviewType, Map<String, Boolean>>();
            CatalogTreeModule.getInstance().getStateModule().setRequestAttribute("ACCESSIBLE_MAP", accessibleMap);
        }
        Map<String, Boolean> map = accessibleMap.get(PurviewType.DELETE);
        if (map == null) {
            map = new HashMap<String, Boolean>();
            accessibleMap.put(PurviewType.DELETE, map);
        }
        Boolean access = null;
        if (treeModule.getCatalogElementById(view.getId() + "_SCHEDULE") != null) {
            access = map.get(view.getId() + "_SCHEDULE");
            if (access == null) {
                map.put(view.getId() + "_SCHEDULE", true);
            }
            treeModule.deleteCatalogElement(view.getId() + "_SCHEDULE");
        }
        if (treeModule.getCatalogElementById(view.getId() + "_TASK") != null) {
            access = map.get(view.getId() + "_TASK");
            if (access == null) {
                map.put(view.getId() + "_TASK", true);
            }
            treeModule.deleteCatalogElement(view.getId() + "_TASK");
        }
        // Runs even when neither a schedule nor a task existed, so the record is removed in any
        // case.
        deleteExtractTable(view.getId());
    }

    public void deleteTable(IResource view) {
        // Builds the id from QuararixSchema's name directly, without the INFOBRIGHT null handling
        // used by getMppTableId.
        String tableId = "TAB." + QUARARIX_MPP + "." + (new QuararixSchema()).getName() + "." + view.getId();
        CatalogTreeModule catalogTreeModule = CatalogTreeModule.getInstance();
        CatalogElement element = catalogTreeModule.getCatalogElementById(tableId);
        if (element != null) {
            catalogTreeModule.deleteCatalogElement(tableId);
        }
    }

    /**
     * Updates the credentials of "<id>_SCHEDULE" from a JSON object string. Input that is empty or
     * does not start with "{" is ignored, and so is an id with no tree node or schedule. Missing
     * or JSON-null keys set that field to null, e.g. {"id":"V1","username":"u"} clears
     * creatuserauth and userpwd.
     */
    public void updateSchedule(String json) {
        if (!StringUtil.isNullOrEmpty(json) && json.startsWith("{")) {
            JSONObject object = new JSONObject(json);
            String id = getJSONValue(object, "id");
            if (id != null) {
                ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(id + "_SCHEDULE");
                if (node != null) {
                    Schedule schedule = ScheduleTaskDAOFactory.getScheduleDAO().load(id + "_SCHEDULE");
                    if (schedule != null) {
                        String creatuserauth = getJSONValue(object, "creatuserauth");
                        String username = getJSONValue(object, "username");
                        String userpwd = getJSONValue(object, "userpwd");
                        schedule.setCreatuserauth(creatuserauth);
                        schedule.setUsername(username);
                        schedule.setUserpwd(userpwd);
                        ScheduleTaskDAOFactory.getScheduleDAO().update(schedule);
                    }
                }
            }
        }
    }

    /**
     * Deletes only the record. The physical table is left alone; dropMppTable is what removes it.
     */
    public void deleteExtractTable(String id) {
        ExtractTable extractTable = FreeQueryDAOFactory.getExtractTableDao().load(id);
        if (extractTable != null && !StringUtil.isNullOrEmpty(extractTable.getId())) {
            FreeQueryDAOFactory.getExtractTableDao().delete(extractTable);
        }
    }

    /**
     * Stores a view's custom extract table name and drops the physical table it replaces. The text
     * "null" counts as empty. A name already held by another id raises EXTRACT_TABLE_NAME_EXIST,
     * with the other id and alias as detail.
     */
    public void updateExtractTable(String id, String tableName) {
        if ("null".equals(tableName)) {
            tableName = "";
        }
        if (!StringUtil.isNullOrEmpty(tableName)) {
            ExtractTable existTable = FreeQueryDAOFactory.getExtractTableDao().getOneByTableName(tableName);
            if ((existTable != null) && !id.equals(existTable.getId())) {
                StringBuilder stringBuilder = new StringBuilder();
                CatalogElement checkRefElement =
                        CatalogTreeModule.getInstance().getCatalogElementByIdIgnorePurview(
                                existTable.getId());
                stringBuilder.append(" ").append(tableName).append(
                        " id: ").append(existTable.getId()).append(
                                " name:").append(
                                        checkRefElement.getAlias());
                QuararixException excepiton = new QuararixException(
                        FreeQueryErrorCode.EXTRACT_TABLE_NAME_EXIST)
                        .setDetail(stringBuilder.toString());
                throw excepiton;
            }
        }
        ExtractTable extractTable = FreeQueryDAOFactory.getExtractTableDao().load(id);
        // Drop rules: clearing a stored name drops that old table. Replacing a stored name with a
        // different one drops the old table, so "sales_x" changed to "sales_y" drops sales_x.
        // Setting a name where none was stored drops the table named after the id. An unchanged
        // name drops nothing.
        if (StringUtil.isNullOrEmpty(tableName) && extractTable != null && !StringUtil.isNullOrEmpty(extractTable.getTableName())) {
            dropMppTable(extractTable.getTableName());
        } else if (!StringUtil.isNullOrEmpty(tableName)) {
            if (extractTable != null && !StringUtil.isNullOrEmpty(extractTable.getTableName())) {
                if (extractTable != null && !tableName.equals(extractTable.getTableName())) {
                    dropMppTable(extractTable.getTableName());
                }
            } else {
                dropMppTable(id);
            }
        }
        // The record is created or updated in every case, including an empty name, and its time is
        // set to now.
        if (extractTable == null) {
            extractTable = new ExtractTable();
            extractTable.setId(id);
            extractTable.setTableName(tableName);
            extractTable.setTime(new Date());
            FreeQueryDAOFactory.getExtractTableDao().save(extractTable);
        } else {
            extractTable.setTableName(tableName);
            extractTable.setTime(new Date());
            FreeQueryDAOFactory.getExtractTableDao().save(extractTable);
        }
    }


    /**
     * Resolves the physical table name for a resource. A stored ExtractTable name comes first.
     * Otherwise the client config of a COMBINED_QUERY or BUSINESS_VIEW is read, and its
     * extractSettings.tableName is used when non-empty, e.g.
     * {"extractSettings":{"tableName":"t1"}} gives "t1". Any other case falls back to the id
     * itself.
     */
    public String getMppTableName(String id) {
        ExtractTable extractTable = FreeQueryDAOFactory.getExtractTableDao().load(id);
        if (extractTable != null && !StringUtil.isNullOrEmpty(extractTable.getTableName())) {
            return extractTable.getTableName();
        } else {
            String tableName = null;
            String extractSetting = null;
            // A missing element or any other type returns the id at once, without reading a
            // config.
            ICatalogElement elem = CatalogTreeModule.getInstance().getCatalogElementById(id);
            if (elem != null && elem.getType().equals("COMBINED_QUERY")) {
                try {
                    // The combined-query class is loaded by name through DAOModule.classLoader,
                    // constructed with the id and asked for getClientConfig. Any failure is
                    // swallowed, leaving the config null so the id is returned.
                    Class<?> clz =
                            DAOModule.classLoader.loadClass("quararix.combinedquery.metadata.CombinedQueryBO");
                    Object query = clz.getConstructor(String.class).newInstance(id);
                    extractSetting = (String) clz.getMethod("getClientConfig").invoke(query);
                } catch (Exception e) {

                }
            } else if (elem != null && elem.getType().equals("BUSINESS_VIEW")) {
                BusinessViewBO businessView = MetaDataRuntimeContext.getInstance().searchBusinessView(id);
                if (businessView != null) {
                    extractSetting = businessView.getClientConfig();
                }
            } else {
                return id;
            }
            if (!StringUtil.isNullOrEmpty(extractSetting)) {
                JSONObject json = JSONObject.fromString(extractSetting);
                if (json.has("extractSettings")) {
                    JSONObject extractSettings = json.getJSONObject("extractSettings");
                    if (extractSettings.has("tableName") &&
                            !StringUtil.isNullOrEmpty(extractSettings.optString("tableName"))) {
                        tableName = extractSettings.optString("tableName");
                    }
                }
            }
            return tableName == null ? id : tableName;
        }
    }
    
    /**
     * Returns null for a null object, a missing key or a JSON null. Any other value is returned as
     * its toString text, so a number like 5 becomes "5".
     */
    private String getJSONValue(JSONObject json, String key) {
        if (json != null && json.has(key)) {
            Object obj = json.get(key);
            if (obj instanceof JSONNull) {
                return null;
            } else {
                return obj.toString();
            }
        }
        return null;
    }

    /**
     * Returns the owner's name of a catalog element, or null when the element or its owner is
     * missing.
     */
    public String getOwnerUser (String id) {
        CatalogElement element = CatalogTreeModule.getInstance().getCatalogElementById(id);
        if (element != null) {
            IAssignee owner = element.getAssignedPermission().getOwner();
            if (owner != null){
                return owner.getName();
            }
        }
        return null;
    }

    /**
     * Drops a physical table in the cache database and returns true once the statements have run.
     * It returns false only when the cache data source does not exist. The statement is "drop
     * table if exists [schema.]table", with identifiers quoted. On ClickHouse with a configured
     * cluster, two statements run "ON CLUSTER": one for the table and one for "<table>_local".
     */
    public boolean dropMppTable(String tableName) {
        DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(DS_QUARARIX_MPP);
        // The quote string is empty when the data source is missing or defines none, and
        // quoteIdentifier then leaves names unquoted.
        String identifierQuoteString = dataSource != null ?
                !StringUtil.isNullOrEmpty(dataSource.getIdentifierQuoteString()) ?
                        dataSource.getIdentifierQuoteString() : ""
                : "";
        String sql = null;
        Statement st = null;
        Connection conn = null;
        if (dataSource != null) {
            String clusterName = null;
            try {
                conn = CopyCSVToDBUtil.getConnection(dataSource.getId());
                st = conn.createStatement();
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("drop table if exists ");
                // INFOBRIGHT gets no schema prefix. Other types except PRESTO get the quoted
                // schema name, e.g. with a backtick quote: drop table if exists `smartbimpp`.`t1`.
                if (dataSource.getDriverType() != DBType.INFOBRIGHT && dataSource.getDriverType() != DBType.PRESTO) {
                    stringBuilder.append(identifierQuoteString).append(
                            new QuararixSchema().getName()).append(identifierQuoteString).append(".");
                } else if (dataSource.getDriverType() == DBType.PRESTO) {
                    // PRESTO always uses a backtick, whatever the data source defines, and
                    // prefixes only the part after the dot in the schema name.
                    identifierQuoteString = "`";
                    String name = new QuararixSchema().getName();
                    String[] nameArray = name.split("\\.");
                    stringBuilder.append(identifierQuoteString)
                            .append(nameArray[1]).append(identifierQuoteString).append(".");
                }
                // The assignment inside the condition keeps clusterName set for the error check in
                // the catch block below.
                if (dataSource.getDriverType() == DBType.CLICK_HOUSE
                        && !StringUtil.isNullOrEmpty((clusterName = getMppClusterName()))) {
                    sql = stringBuilder.toString() + quoteIdentifier(tableName, identifierQuoteString)
                            + " ON CLUSTER " + quoteIdentifier(clusterName, identifierQuoteString);
                    PreparedStatementWarp.executeUpdate(st, DBSQLUtil.createSQLLogInSystem(
                            FreeQueryModule.getInstance().getStateModule(), sql));
                    sql = stringBuilder.toString()
                            + quoteIdentifier(tableName + CLICKHOUSE_LOCAL_PREFIX, identifierQuoteString)
                            + " ON CLUSTER " + quoteIdentifier(clusterName, identifierQuoteString);
                    PreparedStatementWarp.executeUpdate(st, DBSQLUtil.createSQLLogInSystem(
                            FreeQueryModule.getInstance().getStateModule(), sql));
                    return true;
                } else {
                    stringBuilder.append(quoteIdentifier(tableName, identifierQuoteString));
                    sql = stringBuilder.toString();
                    PreparedStatementWarp.executeUpdate(st,
                            DBSQLUtil.createSQLLogInSystem(
                                    FreeQueryModule.getInstance().getStateModule(), sql));
                    return true;
                }
            } catch (Exception e) {
                // A ClickHouse error naming the configured cluster as not found becomes
                // CLICK_HOUSE_CLUSTER_NOT_FOUND, with the cluster as detail. Any other failure
                // becomes SQL_ERROR, with the last SQL built as detail.
                if (dataSource.getDriverType() == DBType.CLICK_HOUSE &&
                        e.getLocalizedMessage().indexOf("Requested cluster '" + clusterName + "' not found") > -1) {
                    throw new QuararixException(CommonErrorCode.CLICK_HOUSE_CLUSTER_NOT_FOUND, e).setDetail(clusterName);
                }
                throw new QuararixException(CommonErrorCode.SQL_ERROR, e).setDetail(sql);
            } finally {
                try {
                    if (st != null) {
                        st.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                } catch (SQLException e) {
                    throw new QuararixException(CommonErrorCode.SQL_ERROR, e).setDetail(sql);
                }
            }
        }
        return false;
    }

    /**
     * Wraps name in quote and doubles any quote inside it, e.g. quote " and name a"b give "a""b".
     * A null name, or a null or empty quote, returns the name unchanged.
     */
    private static String quoteIdentifier(String name, String quote) {
        if (StringUtil.isNullOrEmpty(quote) || name == null) {
            return name;
        }
        return quote + name.replace(quote, quote + quote) + quote;
    }

    /**
     * Find-or-create job for a user's folder, submitted by createUserCatalog to JobService. It
     * locates or creates the schema node under "DS.QuararixCache", then the folder named after the
     * user, and returns the folder. The fields are set once in the constructor, and userElement
     * holds the result.
     */
    private class UserElementCreateThread implements Callable<CatalogElement> {

        private CatalogTreeModule catalogTreeModule;
        private IUser u;
        private CatalogElement userElement;
        private String schemaName;
        private QuararixSchema schemaObj;

        public UserElementCreateThread(CatalogTreeModule catalogTreeModule, IUser u, String schemaName, QuararixSchema schemaObj) {
            this.catalogTreeModule = catalogTreeModule;
            this.u = u;
            this.schemaName = schemaName;
            this.schemaObj = schemaObj;
        }

        /**
         * With no schema name (INFOBRIGHT) and no node for schemaObj's name, a node named "null"
         * whose id ends in ".null" is renamed to DEFAULT and then looked up again. If no schema
         * node is found at all, WRITE is marked true for the data source node in ACCESSIBLE_MAP
         * and the schema node is created at order 10000.
         */
        @Override
        public CatalogElement call() throws Exception {
            CatalogElement schema = catalogTreeModule.getChildElementByName(DS_QUARARIX_MPP, schemaObj.getName());
            if (schema == null && StringUtil.isNullOrEmpty(schemaName)) {
                schema = catalogTreeModule.getChildElementByName(DS_QUARARIX_MPP, "null");
                if (schema != null && schema.getId().endsWith(".null")) {
                    JSONObject jsonNode = new JSONObject();
                    jsonNode.put("name", "DEFAULT");
                    jsonNode.put("alias", "DEFAULT");
                    catalogTreeModule.updateCatalogNode(schema.getId(), jsonNode.toString(), null);
                    schema = catalogTreeModule.getChildElementByName(DS_QUARARIX_MPP, "DEFAULT");
                }
            }
            if (schema == null) {
                Map<PurviewType, Map<String, Boolean>> accessibleMap = (Map<PurviewType, Map<String, Boolean>>) CatalogTreeModule.getInstance().getStateModule().getRequestAttribute("ACCESSIBLE_MAP");
                if (accessibleMap == null) {
                    accessibleMap = new HashMap<PurviewType, Map<String, Boolean>>();
                    CatalogTreeModule.getInstance().getStateModule().setRequestAttribute("ACCESSIBLE_MAP", accessibleMap);
                }
                Map<String, Boolean> map = accessibleMap.get(PurviewType.WRITE);
                if (map == null) {
                    map = new HashMap<String, Boolean>();
                    accessibleMap.put(PurviewType.WRITE, map);
                }
                map.put(DS_QUARARIX_MPP, Boolean.TRUE);
                catalogTreeModule.createResourceNode(DS_QUARARIX_MPP, schemaObj, CatalogElementType.SCHEMA.name(), 10000);
                schema = catalogTreeModule.getChildElementByName(DS_QUARARIX_MPP, schemaObj.getName());
            }
            // Folder lookup is by user name. A missing folder gets a fresh alias and id, WRITE is
            // marked on the schema node, and the folder is created with the cache permission
            // helper applied.
            userElement = catalogTreeModule.getChildElementByName(schema.getId(), u.getName());
            if (userElement == null) {
                int index = 0;
                String tempalias = u.getAlias();
                // Alias de-duplication tries "alias(1)" through "alias(100)" and stops after 100
                // tries, keeping "alias(100)" even if that name is still taken.
                while (catalogTreeModule.hasDuplicateName(schema.getId(), u.getName(), tempalias) && index < 100) {
                    index++;
                    tempalias = u.getAlias() + "(" + index + ")";
                }
                final String finalAlias = tempalias.intern();
                // Folder id is "<schemaId>.<alias>", so a user whose alias got a suffix has a
                // suffixed id too.
                final String finalId = schemaObj.getId() + "." + finalAlias;
                Map<PurviewType, Map<String, Boolean>> accessibleMap = (Map<PurviewType, Map<String, Boolean>>) CatalogTreeModule.getInstance().getStateModule().getRequestAttribute("ACCESSIBLE_MAP");
                if (accessibleMap == null) {
                    accessibleMap = new HashMap<PurviewType, Map<String, Boolean>>();
                    CatalogTreeModule.getInstance().getStateModule().setRequestAttribute("ACCESSIBLE_MAP", accessibleMap);
                }
                Map<String, Boolean> map = accessibleMap.get(PurviewType.WRITE);
                if (map == null) {
                    map = new HashMap<String, Boolean>();
                    accessibleMap.put(PurviewType.WRITE, map);
                }
                map.put(schema.getId(), Boolean.TRUE);
                userElement = catalogTreeModule.createResourceNode(schema.getId(), (IResource) new IResource() {
                    public String getName() {
                        return UserElementCreateThread.this.u.getName();
                    }
                    public String getId() {
                        return finalId;
                    }
                    public String getDesc() {
                        return UserElementCreateThread.this.u.getDesc();
                    }
                    public String getAlias() {
                        return finalAlias;
                    }
                }, "DEFAULT_TREENODE");
                CatalogTreeHelper.updateQuararixMppPsermission(userElement, null);
            }
            return userElement;
        }
    }
    
    /**
     * Imports a task element for a view. When no task with the element's id exists, a fresh task
     * is built from the view's catalog path and the element's content is not used. Otherwise
     * ScheduleTaskImporter imports the element under that task's current parent.
     */
    public void importTask(Element taskElem, IResource view) {
        if (taskElem != null && view != null) {
            String taskId = taskElem.getAttribute("id");
            Task task = ScheduleTaskDAOFactory.getTaskDAO().load(taskId);
            CatalogTreeModule treeModule = CatalogTreeModule.getInstance();
            if (task == null) {
                List<CatalogElement> paths = CatalogTreeModule.getInstance().getCatalogElementPath(view.getId());
                createTask(paths, view.getId());
            } else {
                ScheduleTaskImporter importer = new ScheduleTaskImporter(treeModule);
                ImportResourceItem item = new ImportResourceItem(taskElem);
                ICatalogElement parent = treeModule.getParentCatalogElement(taskId);
                importer.importTask(item, parent);
            }
        }
    }
    
    /**
     * Imports a schedule element for a view. A missing schedule is first created from the view's
     * path, with its task and folders as in createSchedule. The element is then imported in both
     * cases, under the current parent of the element's id.
     */
    public void importSchedule(Element scheduleElem, IResource view) {
        if (scheduleElem != null && view != null) {
            String scheduleId = scheduleElem.getAttribute("id");
            Schedule schedule = ScheduleTaskDAOFactory.getScheduleDAO().load(scheduleId);
            CatalogTreeModule treeModule = CatalogTreeModule.getInstance();
            
            if (schedule == null) {
                List<CatalogElement> paths = treeModule.getCatalogElementPath(view.getId());
                createSchedule(paths, view.getId());
            }
            ScheduleTaskImporter importer = new ScheduleTaskImporter(treeModule);
            ImportResourceItem item = new ImportResourceItem(scheduleElem);
            ICatalogElement parent = treeModule.getParentCatalogElement(scheduleId);
            importer.importSchedule(item, parent);
        }
    }

    /**
     * Reads the JSON system setting MPP_CLUSTER_CONFIG and returns its clusterName. Returns null
     * when the setting is empty or lacks the key. A non-empty result makes dropMppTable issue "ON
     * CLUSTER" statements on ClickHouse.
     */
    public static String getMppClusterName() {
        String mppClusterConfig = SystemConfigService.getInstance().getLongValue(
                "MPP_CLUSTER_CONFIG");
        String clusterName = null;
        if (StringUtil.isNullOrEmpty(mppClusterConfig)) {
            return clusterName;
        }
        JSONObject json = JSONObject.fromString(mppClusterConfig);
        if (json.has("clusterName")) {
            clusterName = json.getString("clusterName");
        }
        return clusterName;
    }

    /**
     * True only when the cache data source exists and its driver type is CLICK_HOUSE.
     */
    public static boolean isQuararixMpp() {
        boolean isQuararixMpp = false;
        DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(DS_QUARARIX_MPP);
        if (ds != null) {
            DBType dbType = ds.getDriverType();
            if (dbType.equals(DBType.CLICK_HOUSE)) {
                isQuararixMpp = true;
            }
        }
        return isQuararixMpp;
    }

    /**
     * Schema name used when building table and field ids: QuararixSchema's name, or null for
     * INFOBRIGHT. When DataSourceService finds no data source, the name is returned unchanged.
     */
    public String getDbMppSchema() {
        String schemaName = new QuararixSchema().getName();
        DataSource dataSource = DataSourceService.getInstance().getDataSource(DS_QUARARIX_MPP);
        if (dataSource == null) {
            return schemaName;
        }
        if (dataSource.getDriverType() == DBType.INFOBRIGHT) {
            schemaName = null;
        }
        return schemaName;
    }

    /**
     * 查询使用，presto 下将 schema 中的点拆成带引号的两段
     */
    public String getDbMppSchema4Query() {
        // Example: "smartbicache.shive" becomes smartbicache"."shive, so a caller that wraps it in
        // double quotes produces "smartbicache"."shive". INFOBRIGHT still gives null here.
        String schemaName = new QuararixSchema().getName();
        DataSource dataSource = DataSourceService.getInstance().getDataSource(DS_QUARARIX_MPP);
        if (dataSource == null) {
            return schemaName;
        }
        if (dataSource.getDriverType() == DBType.INFOBRIGHT) {
            schemaName = null;
        }
        if (dataSource.getDriverType() == DBType.PRESTO) {
            int index = schemaName.indexOf('.');
            if (index > -1) {
                schemaName = schemaName.substring(0, index) + "\".\"" + schemaName.substring(index + 1);
            }
        }
        return schemaName;
    }

    /**
     * Returns the raw driver-dependent schema name, including "DEFAULT" for unlisted types and
     * with no INFOBRIGHT null handling.
     */
    public String getSchemaName() {
        return new QuararixSchema().getName();
    }

    /**
     * Returns "TAB.QuararixUnionDB.QuararixCache.QuararixCache.<schema>.<id>", the id that
     * assertAccessible checks for DELETE on the union side. No INFOBRIGHT case applies, so
     * "DEFAULT" can appear as the schema.
     */
    public String getUnionMppTableId(String id) {
        try {
            String tableId = null;
            String schemaName = QuararixSchema.getSchemaName();
            tableId = "TAB." + "QuararixUnionDB"
                    + "." + "QuararixCache" + "." + QUARARIX_MPP + "." + schemaName + "." + id;
            return tableId;
        } catch (RuntimeException e) {
            HibernateUtil.rollbackSession();
            throw e;
        }
    }

}
