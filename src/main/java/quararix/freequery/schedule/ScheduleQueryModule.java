/*
 * Builds lists of scheduled plans, tasks and run logs for a catalog tree view. It combines SQL run
 * against one data source, schedule and task objects loaded from the storage service, and nodes
 * looked up in the catalog tree module. Most searches run in two passes. A first query gathers
 * candidate ids, each id is checked against the catalog tree (and, for personal-domain nodes,
 * against the current user), and the survivors are joined into a quoted comma list. A second,
 * usually paged, query built from that list decides which rows become PlanCatalogElement,
 * TaskCatalogElement or SechduleLogCatalogElement objects, with next fire time, last run summary
 * and task type filled in. The module is an eagerly created singleton, so its fields, including
 * one shared date formatter, are reused by every caller.
 */
package quararix.freequery.schedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.TriggerUtils;

import quararix.CommonConfiguration;
import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ResourceTreeNode;
import quararix.catalogtree.ResourceTreeNodeDAO;
import quararix.framework.IModule;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.SQLExecutor;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.schedule.repository.PlanCatalogElement;
import quararix.freequery.schedule.repository.SechduleLogCatalogElement;
import quararix.freequery.schedule.repository.TaskCatalogElement;
import quararix.freequery.schedule.util.ScheduleUtil;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.scheduletask.ITask;
import quararix.scheduletask.repository.Schedule;
import quararix.scheduletask.repository.ScheduleDAO;
import quararix.scheduletask.repository.ScheduleLog;
import quararix.scheduletask.repository.ScheduleLogDAO;
import quararix.scheduletask.repository.ScheduleTaskDAOFactory;
import quararix.scheduletask.repository.ScheduleTaskStorageService;
import quararix.scheduletask.schedule.TimeScheduleBO;
import quararix.scheduletask.task.TaskBO;
import quararix.user.IUser;
import quararix.util.DBType;
import quararix.util.StringUtil;

public class ScheduleQueryModule implements IModule {
	private static Logger logger = Logger.getLogger(ScheduleQueryModule.class);
	private static ScheduleQueryModule instance = new ScheduleQueryModule();
	public static ScheduleQueryModule getInstance(){
		return instance;
	}
	
	/**
	 * Data source id used by every SQLExecutor call here and by getDBtype to pick the SQL dialect.
	 */
	private String dsid = "DS.SYSTEM知识库";
	private ScheduleTaskStorageService service = ScheduleTaskStorageService.getInstance();
	private CatalogTreeModule catalogTreeModule = CatalogTreeModule.getInstance();
	/**
	 * Shared across calls and threads, so it is only used through formatDate, which locks on it;
	 * output has minute precision.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private ScheduleLogDAO scheduleLogDAO = ScheduleTaskDAOFactory.getScheduleLogDAO(); 
	private ResourceTreeNodeDAO resourceTreeNodeDAO = ResourceTreeNodeDAO.getInstance();
	private ScheduleDAO scheduleDAO = ScheduleTaskDAOFactory.getScheduleDAO();
	/**
	 * Nothing to activate; all dependencies are fetched when the singleton's fields are
	 * initialised.
	 */
	public void activate() {}


	/**
	 * 根据条件获取限制条数的星型计算计划
	 * @param type
	 * @param pageNum
	 * @param pageSize
	 * @return
	 */
	public List<ICatalogElement> getPlan(int type,int pageNum,int pageSize) {
		//目录树数据集合
		List<ICatalogElement> list = new ArrayList<ICatalogElement>();
		// A positive type lists data-processing or business-view plans whose ids embed a resource;
		// zero or below lists plans visible to the current user.
		String sql = ScheduleUtil.searchPlan(type);
		DBType dbType = getDBtype();
		String limitSql = null;
		String task = null;
		// Type 1 tags every row QUARARIX_DATAPROCESS and any other positive type tags
		// BUSINESS_VIEW, so the per-row type lookup below is skipped for them.
		if(type > 0){
			limitSql = getXSechdule(dbType, sql, type, pageNum, pageSize);
			task = (type == 1) ? "QUARARIX_DATAPROCESS":"BUSINESS_VIEW";
		}
		else{
			IUser user = FreeQueryModule.getInstance().getStateModule().getCurrentUser();
			String uid = user.getId();
			limitSql = getSechdule(dbType, sql, pageNum, pageSize,uid);
		}
		
		// Null means no id survived the first-pass filtering, so no second query is run and the
		// result is empty.
		if (limitSql==null) return list ;
		GridData scheduleData = SQLExecutor.execute(dsid, limitSql, Integer.MAX_VALUE, true, false);
	    List<List<CellData>> scheduleDataRow = scheduleData.getData();
	    for(List<CellData> row:scheduleDataRow){
	    	String id = row.get(0).getStringValue();
	    	String taskType = task;
	    	TimeScheduleBO timeScheduleBO = null;
			// Only untagged rows load their schedule here to derive a type. A load failure is
			// swallowed, leaving timeScheduleBO null, so getElementByid tries again and yields
			// null if that also fails, which drops the row.
			if(StringUtil.isNullOrEmpty(taskType))
			{
				try {
					timeScheduleBO = (TimeScheduleBO) service.queryScheduleById(id);
					taskType = getTaskType(timeScheduleBO);
				} catch (Exception e) {}
			}
			PlanCatalogElement element = getElementByid(id, null, timeScheduleBO);
			if(element != null){
				element.setTaskType(taskType);
				list.add(element);
			}
		}
	    return list;
	}

	/**
	 * 判断节点是否位于当前用户的个人域根目录下
	 * @param node
	 * @param uid
	 * @return
	 */
	private boolean filterSelfNode(ResourceTreeNode node,String uid) {
		// Climbs from the given node through its parents and returns true at the first id equal to
		// "SELF_"+uid. For example, with uid "u1" the chain X -> SELF_u1 -> root returns true,
		// while reaching a null parent returns false.
		ResourceTreeNode pnode = node;
		while(pnode != null){
			if(pnode.getId().equals("SELF_"+uid))
				return true;
			pnode = pnode.getParentNode();
		}
		return false;
	}

	/**
	 * 根据ID获取计划
	 * @param id
	 * @return
	 */
	public PlanCatalogElement getElementByid(String id,ResourceTreeNode load,TimeScheduleBO timeScheduleBO) {
		// Loads the schedule only when the caller did not pass one. Any load failure returns null,
		// which every caller treats as "skip this id".
		try {
			if(timeScheduleBO == null)
				timeScheduleBO = (TimeScheduleBO) service.queryScheduleById(id);
		} catch (Exception e1) {
			return null;
		}
		// Next-run time, last-run summary, log type and run status are filled only when a log
		// exists for the id. Otherwise they stay null and runtime stays 0.
		ScheduleLog log = scheduleLogDAO.getInfoById(id);
		String nexttime = null;
		String runstatus = null;
		String logtype = null;
		String lastInfo = null;
		int runtime = 0;
		if(log != null){
			Date date = null;
			try {
				// An unparsable cron expression is logged and the next time becomes an empty
				// string rather than null.
				date = getNextTime(timeScheduleBO);
			} catch (ParseException e) {
				logger.error(e.getMessage(), e);
			} 
			if(date == null)
				nexttime = "";
			else
				nexttime = formatDate(date);
			logtype = log.getType();
			String detail = log.getDetail();
			String time = formatDate(log.getTime());
			runstatus = log.getRunStatus().toString();
			lastInfo = makeLastInfo(time, logtype, runstatus);
			runtime = getRunTime(detail);
		}
		// Callers that already hold the tree node pass it in to avoid this extra load by id.
		if(load == null)
			load = resourceTreeNodeDAO.load(id);
		return new PlanCatalogElement(load, lastInfo, nexttime, runtime, logtype, runstatus,timeScheduleBO.getStatus().toString(),timeScheduleBO);
	}
	
	/**
	 * 根据条件 查询计划列表 返回路径列表
	 * @param name 名字
	 * @param planStatus
	 * @param starttime
	 * @param endtime
	 * @param status 逗号隔开精确查询
	 * @param taskType
	 * @return
	 */
	public List<List<CatalogElement>> getNodesAndParent(String name,String planStatus,String starttime,String endtime,String status, String taskType){
		// Passes page 0 and Integer.MAX_VALUE as page size to ask the paging helper for the widest
		// window, then turns each hit into a path.
		List<ICatalogElement> searchElementsWithSchedules = searchElementsWithSchedules(name, planStatus, starttime, endtime, status, taskType, 0, Integer.MAX_VALUE);
		return processCatalogElementPath(searchElementsWithSchedules);
	}
	/**
	 * 返回路径列表
	 * @param searchElementsWithSchedules
	 * @return
	 */
	public List<List<CatalogElement>> processCatalogElementPath(List<ICatalogElement> searchElementsWithSchedules) {
		List<List<CatalogElement>> list = new ArrayList<List<CatalogElement>>();
		if(searchElementsWithSchedules == null)
			return list;
		// Each path starts with the element itself and climbs its parents, wrapping each ancestor
		// in the same element class. Climbing stops before SMARTBIX_SCHEDULES for plans, before
		// SMARTBIX_TASKS for tasks, or at the root. So plan P in folder F under SMARTBIX_SCHEDULES
		// gives [P, F], leaf first; elements of any other class produce no path.
		for(ICatalogElement catalogElement : searchElementsWithSchedules){
			if(catalogElement instanceof PlanCatalogElement){
				List<CatalogElement> path = new ArrayList<CatalogElement>();
				PlanCatalogElement catalog = (PlanCatalogElement) catalogElement;
				path.add(catalog);
				ResourceTreeNode pnode = catalog.getNode().getParentNode();
				while(pnode != null && !pnode.getId().equals("SMARTBIX_SCHEDULES")){
					path.add(new PlanCatalogElement(pnode));
					pnode = pnode.getParentNode();
				}
				list.add(path);
			}
			else if(catalogElement instanceof TaskCatalogElement){
				List<CatalogElement> path = new ArrayList<CatalogElement>();
				TaskCatalogElement catalog = (TaskCatalogElement) catalogElement;
				path.add(catalog);
				ResourceTreeNode pnode = catalog.getNode().getParentNode();
				while(pnode != null && !pnode.getId().equals("SMARTBIX_TASKS")){
					path.add(new TaskCatalogElement(pnode));
					pnode = pnode.getParentNode();
				}
				list.add(path);
			}
		}
		return list;
	}
	//获取所有计划
	public String getXSechdule(DBType dbType,String sql,int type,int pageNum,int pageSize) {
		//查询出所有计划
		StringBuffer ids = new StringBuffer();
    	// The unpaged first query returns schedule ids of the form <resourceId>_SCHEDULE; the
    	// embedded resource's catalog type decides which bucket the plan falls in.
    	GridData scheduleData = SQLExecutor.execute(dsid, sql, Integer.MAX_VALUE, true, false);
    	List<List<CellData>> scheduleDataRow = scheduleData.getData();
    	for(List<CellData> row:scheduleDataRow){
    		String id = row.get(0).getStringValue();
    		// For example "R1_SCHEDULE" becomes "R1", and it is this prefix, not the full row id,
    		// that is appended to the id list.
    		id = id.substring(0,id.indexOf("_SCHEDULE"));
    		CatalogElement element = getCatalogElementById(id,false,null);
    		if(element == null)
    			continue;
    		// Resources of type QUARARIX_DATAPROCESS are kept only for type 1, every other
    		// resource only for type 2, so any other type value keeps nothing.
    		if(StringUtil.equals(element.getType(), "QUARARIX_DATAPROCESS")){
    			if(type == 1)
    				ids.append("'").append(id).append("',");
    		}
    		else{
    			if(type == 2)
    				ids.append("'").append(id).append("',");
    		}    
    	}
        String planIds = processIds(ids);
        if(!StringUtil.isNullOrEmpty(planIds)){
         	String planByIds = ScheduleUtil.getPlanByIds(planIds);
        	return ScheduleUtil.getLimitSql(dbType,planByIds, pageNum, pageSize);
        }
        // Returning null signals an empty id list to getPlan.
        return null;
	}
	
	//获取所有计划
	public String getSechdule(DBType dbType,String sql,int pageNum,int pageSize,String uid) {
		//查询出所有计划
		StringBuffer ids = new StringBuffer();
    	// Same two passes as getXSechdule, but ids are kept whole and pass only the
    	// personal-domain check for uid in getCatalogElementById.
    	GridData scheduleData = SQLExecutor.execute(dsid, sql, Integer.MAX_VALUE, true, false);
    	List<List<CellData>> scheduleDataRow = scheduleData.getData();
    	for(List<CellData> row:scheduleDataRow){
    		String id = row.get(0).getStringValue();
    		CatalogElement node = getCatalogElementById(id,true,uid);
    		if(node != null)
    			ids.append("'").append(id).append("',");
    	}
        String planIds = processIds(ids);
        if(!StringUtil.isNullOrEmpty(planIds)){
			String planByIds = ScheduleUtil.getPlanByIds(planIds);
			return ScheduleUtil.getLimitSql(dbType, planByIds, pageNum, pageSize);
        }
        
        return null;
	}
	/**
	 * 根据条件 查询计划列表
	 * @return 
	 */
	public List<ICatalogElement> searchElementsWithSchedules(String name,String planStatus,String starttime,String endtime,String status, String taskType,int pageNum,int pageSize) {
		DBType dbType = getDBtype();
		String sql="";
		// With neither time given, the first query searches schedules by status and name. With
		// either time, it searches logs in that window by name only, and planStatus is applied by
		// the second query instead.
		if(StringUtil.isNullOrEmpty(starttime) && StringUtil.isNullOrEmpty(endtime))
			sql = ScheduleUtil.searchScheduleByParam("",planStatus,name);
		else
			sql = ScheduleUtil.searchScheduleLogByParam(dbType,name,null,starttime,endtime,null,null,null);
		List<ICatalogElement> list = new ArrayList<ICatalogElement>();
		// Keyed by schedule id, so several log rows for one schedule collapse into a single
		// element.
		Map<String,PlanCatalogElement> map = new HashMap<String,PlanCatalogElement>();
		GridData logdata = SQLExecutor.execute(dsid, sql, Integer.MAX_VALUE, true, false);
	    IUser user = FreeQueryModule.getInstance().getStateModule().getCurrentUser();
	    String uid = user.getId();
		List<List<CellData>> rows = logdata.getData();
	    PlanCatalogElement planCatalogElement = null;
	    for(List<CellData> row:rows){
			String id = row.get(0).getStringValue();
			// For taskType QUARARIX_DATAPROCESS or BUSINESS_VIEW only ids containing "_SCHEDULE"
			// pass. For any other value, including null, empty or "All", only ids without it pass;
			// for example, with taskType "All" the id "R1_SCHEDULE" is skipped.
			if((StringUtil.equals("QUARARIX_DATAPROCESS", taskType) || StringUtil.equals("BUSINESS_VIEW", taskType)) ? id.indexOf("_SCHEDULE")<0 : id.indexOf("_SCHEDULE") >=0)
				continue;
			try {
				CatalogElement node = getCatalogElementById(id, true, uid);
				if(node == null)
					continue;
				TimeScheduleBO timeScheduleBO = (TimeScheduleBO) service.queryScheduleById(id);
				String task = getTaskType(timeScheduleBO);
				// A null, empty or "All" taskType accepts any derived type; otherwise the type
				// from getTaskType must match exactly, so a schedule with several tasks, typed
				// "MORE", only matches "MORE".
				if(!StringUtil.equals(taskType, "All") && !StringUtil.isNullOrEmpty(taskType) && !StringUtil.equals(task,taskType))
					continue;
				else{
					// Any exception in this block, including one from a schedule that cannot be
					// loaded, silently drops the row.
					planCatalogElement = getElementByid(id,node.getNode(),timeScheduleBO);
					planCatalogElement.setTaskType(task);
				}
				// The status filter is a comma-separated list matched by substring: run status
				// "SUCCESS" passes status "SUCCESS,FAIL".
				if(StringUtil.isNullOrEmpty(status))
					map.put(id, planCatalogElement);
				else{
					String planLastStatus =  planCatalogElement.getRunstatus();
					if(status.indexOf(planLastStatus) >= 0)
						map.put(id, planCatalogElement);
				}
			} catch (Exception e2) {}
	    }
		StringBuffer sb = new StringBuffer();
		// HashMap order does not matter here, because the second query decides order and paging.
		for (String id : map.keySet()){
			sb.append("'").append(id).append("',");
		}
		String ids = processIds(sb);
		if(!StringUtil.isNullOrEmpty(ids)){
			// The paged second query re-applies planStatus to the surviving ids. Only ids present
			// in map become results, and column 2 of each row overwrites the element's status.
			String sql1 = ScheduleUtil.searchScheduleByParam(ids,planStatus,"");
			String limitSql = ScheduleUtil.getLimitSql(dbType, sql1, pageNum, pageSize);
			GridData scheduleData = SQLExecutor.execute(dsid, limitSql, Integer.MAX_VALUE, true, false);
			List<List<CellData>> scheduleDataRow = scheduleData.getData();
			for(List<CellData> row:scheduleDataRow){
				String id = row.get(0).getStringValue();
				planCatalogElement = map.get(id);
				if(planCatalogElement != null){
					String scheduleStatus = row.get(2).getStringValue();
					planCatalogElement.setStatus(scheduleStatus);
					list.add(planCatalogElement);
				}
			}
		}
		return list;
	}
	public DBType getDBtype() {
		// The driver type selects the dialect ScheduleUtil uses when it builds limit and date SQL.
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dsid);
		return dataSource.getDriverType();
	}

	/**
	 * 根据条件 查询任务列表
	 * @return
	 */
	public List<List<CatalogElement>> searchElementsWithTask(String alias,String type,String startTime,String endTime,int pageNum,int pageSize) {
		DBType dBtype = getDBtype();
		List<ICatalogElement> list = new ArrayList<ICatalogElement>();
		// Unlike the plan searches, paging applies to the first and only query. Rows rejected
		// afterwards, because they are not in the catalog or lie outside the user's personal
		// domain, make a page shorter than pageSize.
		String sql = ScheduleUtil.searchTask(dBtype,alias,type,startTime,endTime);
		String limitSql = ScheduleUtil.getLimitSql(dBtype, sql, pageNum, pageSize);
		GridData execute = SQLExecutor.execute(dsid, limitSql, Integer.MAX_VALUE, true, false);
		IUser user = FreeQueryModule.getInstance().getStateModule().getCurrentUser();
		String uid = user.getId();
		List<List<CellData>> rows = execute.getData();
		TaskBO load = null;
		for(List<CellData> row : rows){
			String id = row.get(0).getStringValue();
			load = null;
			try {
				// A task that fails to load still yields an element, with a null task and the
				// aliases of the plans that reference it.
				load = (TaskBO) service.queryTaskById(id);
			} catch (Exception e) {
			} 
			String pAlias = getPlanAliasByTaskId(id);
			CatalogElement elem = getCatalogElementById(id,true,uid);
			if(elem == null)
				continue;
			TaskCatalogElement taskCatalogElement = new TaskCatalogElement(elem.getNode(),load,pAlias);
			list.add(taskCatalogElement);
		}
		return processCatalogElementPath(list);
	}

	/**
	 * 返回日志列表 没有条件
	 * @param pageNum
	 * @param pageSize
	 * @return
	 */
	public List<ICatalogElement> getScheduleLogListNoParam(int pageNum,int pageSize) {
		List<ICatalogElement> list = new ArrayList<ICatalogElement>();
		DBType dbType = getDBtype();
		StringBuffer sb = new StringBuffer();
		Map<String,CatalogElement> catalogMap = new HashMap<String,CatalogElement>();
		//计划节点放入集合中
    	GridData allSchedule = SQLExecutor.execute(dsid, "select c_scheduleid from t_schedule", Integer.MAX_VALUE, true, false);
    	List<List<CellData>> allScheduleRows = allSchedule.getData();
    	for(List<CellData> row : allScheduleRows){
    		String id = row.get(0).getStringValue();
    		CatalogElement catalogElement = catalogTreeModule.getCatalogElementById(id);
    		if(catalogElement == null)
    			continue;
    		sb.append("'").append(catalogElement.getId()).append("',");
    		catalogMap.put(id, catalogElement);
		}
		// Logs are fetched for the collected schedule ids and paged.
		String logByIds = ScheduleUtil.getLogByIds(null,processIds(sb));
		String limitSql = ScheduleUtil.getLimitSql(dbType, logByIds, pageNum, pageSize);
		GridData execute = SQLExecutor.execute(dsid, limitSql, Integer.MAX_VALUE, true, false);
		List<List<CellData>> rows = execute.getData();
		Map<String,TimeScheduleBO> logMap = new HashMap<String,TimeScheduleBO>();
		for(List<CellData> row:rows){
			String id = row.get(0).getStringValue();
			String task = null;
			try {
				// logMap caches each loaded schedule per id, so repeated log rows for one schedule
				// load it once. A failed load is not cached and leaves task null.
				TimeScheduleBO timeScheduleBO = logMap.get(id);
				if(timeScheduleBO == null){
					timeScheduleBO = (TimeScheduleBO) service.queryScheduleById(id);
					logMap.put(id, timeScheduleBO);
				}
				task = getTaskType(timeScheduleBO);
			} catch (Exception e3) {}
			// Column layout of the log query: 0 schedule id, 1 alias, 2 time, 3 result, 4 run
			// status, 5 log id.
			String alias = row.get(1).getDisplayValue();
			String time = row.get(2).getDisplayValue();
			String result = row.get(3).getStringValue();
			String runstatus = row.get(4).getStringValue();
			String logId = row.get(5).getStringValue();
			// Ids not cached in the first pass are looked up again, and the outcome is stored
			// under the id.
			CatalogElement element = catalogMap.get(id);
			if(element == null){
				element = catalogTreeModule.getCatalogElementById(id);
				catalogMap.put(id, element);
			}
			SechduleLogCatalogElement elem = null;
			if(element != null){
				elem = new SechduleLogCatalogElement(element.getNode(),task,runstatus,result,time);
				elem.setLogId(logId);
			}
			else{
				// A schedule that no longer resolves in the catalog tree is shown through a
				// placeholder node typed DELETED_SCHEDULE, named by the alias from the log row, so
				// its log entries still appear.
				ResourceTreeNode node = new ResourceTreeNode();
				node.setAlias(alias);
				node.setName(alias);
				node.setId(id);
				node.setType("DELETED_SCHEDULE");
				elem = new SechduleLogCatalogElement(node,"DELETED_SCHEDULE",runstatus,result,time);
				elem.setLogId(logId);
			}
			list.add(elem);
		}
		return list;
	}
	/**
	 * 返回日志列表 有条件
	 * @return
	 */
	public List<ICatalogElement> getScheduleLogList(String alias,String taskType,String startTime,String endTime,String scheduleStatus,String type,int pageNum,int pageSize) {
		List<ICatalogElement> list = new ArrayList<ICatalogElement>();
		DBType dbType = getDBtype();
		Map<String,String> map = new HashMap<String,String>();
		Map<String,TimeScheduleBO> logMap = new HashMap<String,TimeScheduleBO>();
		Map<String,CatalogElement> catalogMap = new HashMap<String,CatalogElement>();
		StringBuffer scheduleids = new StringBuffer();
		//计划节点放入集合中
    	GridData allSchedule = SQLExecutor.execute(dsid, "select c_scheduleid from t_schedule", Integer.MAX_VALUE, true, false);
    	List<List<CellData>> allScheduleRows = allSchedule.getData();
    	for(List<CellData> row : allScheduleRows){
    		String id = row.get(0).getStringValue();
    		CatalogElement catalogElement = catalogTreeModule.getCatalogElementById(id);
    		if(catalogElement == null)
    			continue;
    		scheduleids.append("'").append(catalogElement.getId()).append("',");
    		catalogMap.put(id, catalogElement);
		}
		// The unpaged first log query applies the alias, status, time and type filters to the
		// visible schedules; column 6 of its rows holds the log id.
		String sql = ScheduleUtil.searchScheduleLogByParam(dbType, alias,scheduleStatus, startTime, endTime,type,null,processIds(scheduleids));
		GridData execute = SQLExecutor.execute(dsid, sql, Integer.MAX_VALUE, true, false);
		List<List<CellData>> rows = execute.getData();
		for(List<CellData> row:rows){
			String id = row.get(0).getStringValue();
			String logId = row.get(6).getStringValue();
			try {
				TimeScheduleBO timeScheduleBO = logMap.get(id);
				if(timeScheduleBO == null){
					timeScheduleBO = (TimeScheduleBO) service.queryScheduleById(id);
					logMap.put(id, timeScheduleBO);
				}
				String task = getTaskType(timeScheduleBO);
				// An exact type match passes, as does a taskType of null, empty or "ALL".
				if(!StringUtil.equals(taskType,task) && !StringUtil.equals(taskType,"ALL") && !StringUtil.isNullOrEmpty(taskType))
					continue;
				// Keyed by log id, so each log row is kept individually and remembers its
				// schedule's task type.
				map.put(logId, task);
				
			} catch (Exception e3) {
				// When the schedule cannot be loaded or typed, the row survives only without a
				// specific type filter and is tagged SCHEDULELOG.
				if(!StringUtil.equals(taskType,"ALL") && !StringUtil.isNullOrEmpty(taskType))
					continue;
				map.put(logId, "SCHEDULELOG");
			} 
		}
		StringBuffer sb = new StringBuffer();
		for(String i : map.keySet()){
			sb.append("'").append(i).append("',");
		}
		String ids = processIds(sb);
		if(!StringUtil.isNullOrEmpty(ids)){
			// The paged second query fetches the kept logs by log id; its columns follow the same
			// layout as the no-filter list, with the log id at 5.
			String logByIds = ScheduleUtil.getLogByIds(ids,null);
			String limitSql = ScheduleUtil.getLimitSql(dbType, logByIds, pageNum, pageSize);
			GridData data = SQLExecutor.execute(dsid, limitSql, Integer.MAX_VALUE, true, false);
			List<List<CellData>> dataRrow = data.getData();
			for(List<CellData> row:dataRrow){
				String id = row.get(0).getStringValue();
				String name = row.get(1).getStringValue();
				String time = row.get(2).getDisplayValue();
				String result = row.get(3).getStringValue();
				String runstatus = row.get(4).getStringValue();
				String logid = row.get(5).getStringValue();
				CatalogElement element = catalogMap.get(id);
				if(element == null){
					element = catalogTreeModule.getCatalogElementById(id);
					catalogMap.put(id, element);
				}
				// The task type is recovered through the log id recorded in the first pass.
				String task = map.get(logid);
				SechduleLogCatalogElement elem = null;
				if(element != null){
					elem = new SechduleLogCatalogElement(element.getNode(),task,runstatus,result,time);
					elem.setLogId(logid);
				}
				else{
					ResourceTreeNode node = new ResourceTreeNode();
					node.setAlias(name);
					node.setName(name);
					node.setId(id);
					node.setType("DELETED_SCHEDULE");
					elem = new SechduleLogCatalogElement(node,"DELETED_SCHEDULE",runstatus,result,time);
					elem.setLogId(logid);
				}
				list.add(elem);
			}
		}
		return list;
	}

	private String formatDate(Date date) {
		// SimpleDateFormat keeps internal state while formatting, so concurrent callers of the
		// shared instance must be serialised.
		synchronized (formatter) {
			return formatter.format(date);
		}
	}

	private String processIds(StringBuffer sb) {
		// Drops the trailing comma of an id list: "'a','b'," becomes "'a','b'". A buffer with no
		// comma, including an empty one, is returned unchanged.
		if(sb.indexOf(",")>=0)
			return sb.substring(0, sb.lastIndexOf(","));
		else
			return sb.toString();
	}


	/**
	 * 获取所有的计算计划或者个人计划
	 * @param pid
	 * @param type //类型 1表示数据处理 2 表示 业务视图
	 * @return
	 */
	public List<ICatalogElement> getAllXElementsWithSchedules(String pid,int type) {
		// Children of type SCHEDULES are kept as folders, except other users' SELF_ folders. Every
		// other child id is loaded as a schedule and kept only when its derived type is
		// QUARARIX_DATAPROCESS for type 1 or BUSINESS_VIEW for type 2. The original child is then
		// recorded on the plan as its xnode.
		List<ICatalogElement> list = new ArrayList<ICatalogElement>();
		List<? extends ICatalogElement> allChildren = catalogTreeModule.getChildElements(pid);
		IUser user = FreeQueryModule.getInstance().getStateModule().getCurrentUser();
		String uid = user.getId();
		PlanCatalogElement plan = null;
		 TimeScheduleBO timeScheduleBO = null;
		 String taskType = null;
		for(ICatalogElement element : allChildren){
			String id = element.getId();
			String elemType = element.getType();
			if(StringUtil.equals(elemType, "SCHEDULES")){
				if(id.startsWith("SELF_") && !id.equals("SELF_"+uid))
					continue;
				list.add(element);
			}
			else{
				String schduleid = id;
				CatalogElement elem = catalogTreeModule.getCatalogElementById(schduleid);
    			if(elem != null){
    				try {
    					timeScheduleBO = (TimeScheduleBO) service.queryScheduleById(schduleid);
    					taskType = getTaskType(timeScheduleBO);
    			        boolean isAdd = false;
    					if(StringUtil.equals("QUARARIX_DATAPROCESS", taskType) && type == 1)
    						isAdd = true;
    					else if(StringUtil.equals("BUSINESS_VIEW", taskType) && type == 2)		
    						isAdd = true;
    					if(isAdd){
    						plan = getElementByid(schduleid, null, timeScheduleBO);
    						if(plan != null){
    							plan.setTaskType(taskType);
    							plan.setXnode(element);
    							list.add(plan);
    						}
    					}
    				} catch (Exception e) {
    					continue;
    				}
    			}
			}
		}
		return list;
	}
	/**
	 * 获取所有的计算计划或者个人计划
	 * @param pid
	 * @param type //类型 0表示计划 1表示数据处理 2 表示 业务视图 4 任务
	 * @return
	 */
	public List<ICatalogElement> getAllElementsWithSchedules(String pid,int type) {
		List<ICatalogElement> list = new ArrayList<ICatalogElement>();
		Map<String,ICatalogElement> map = new HashMap<String,ICatalogElement>();
		Map<String,TimeScheduleBO> sechduleMap = new HashMap<String,TimeScheduleBO>();
		Map<String,String> taskMap = new HashMap<String,String>();
		List<CatalogElement> allChildren = catalogTreeModule.getChildElements(pid);
		IUser user = FreeQueryModule.getInstance().getStateModule().getCurrentUser();
		String uid = user.getId();
		//个人申请的计划节点单独处理
		if(StringUtil.equals("SCHEDULETASK", pid))
			allChildren.add(catalogTreeModule.getCatalogElementById("SELF_"+uid));
    	StringBuffer sb = new StringBuffer();
		for(ICatalogElement element : allChildren){
			String id = element.getId();
			String elemType = element.getType();
			//所有计划
			if(StringUtil.equals(elemType, "SCHEDULE")){
				TimeScheduleBO timeScheduleBO = null;
				try {
					timeScheduleBO = (TimeScheduleBO) service.queryScheduleById(id);
					String taskType = getTaskType(timeScheduleBO);
					boolean flag = false;
					// Type 0 keeps only schedules whose ids lack "_SCHEDULE", type 1 and type 2
					// keep them by derived task type, and type 4 keeps no schedules at all, only
					// tasks.
					if(type == 0){
						int index = id.indexOf("_SCHEDULE");
						if(index < 0 )
							flag = true;
					}
					else if (type == 1){
						if(StringUtil.equals("QUARARIX_DATAPROCESS", taskType))
							flag = true;
					}
					else if(type == 2){
						if(StringUtil.equals("BUSINESS_VIEW", taskType))
							flag = true;
					}
					if(flag){
						// Three maps keyed by id carry the catalog element, loaded schedule and
						// task type into the second pass, so nothing is loaded twice.
						map.put(id, element);
						sechduleMap.put(id, timeScheduleBO);
						taskMap.put(id, taskType);
						sb.append("'").append(id).append("',");
					}
				} catch (Exception e) {
				}
				
			}
			//所有任务
			else if(StringUtil.equals(elemType, "TASK")){
				// Tasks are listed only for type 4 and are not checked against the user's personal
				// domain.
				if(type == 4){
					CatalogElement elem = getCatalogElementById(id,false,null);
					if(elem == null)
						continue;
					TaskBO load = null;
					try {
						load = (TaskBO) service.queryTaskById(id);
					} catch (Exception e) {
					}
					String pAlias = getPlanAliasByTaskId(id);
					TaskCatalogElement taskCatalogElement = new TaskCatalogElement(elem.getNode(),load,pAlias);
					list.add(taskCatalogElement);
				}
			}
			else{
				//个人域不是自己申请的节点过滤
				if(id.startsWith("SELF_") && !id.equals("SELF_"+uid))
					continue;
				list.add(element);
			}
		}
		String ids = processIds(sb);
		if(!StringUtil.isNullOrEmpty(ids)){
			String planByIds = ScheduleUtil.getPlanByIds(ids);
			// The second query is not paged, and its rows fix the order of the plan elements,
			// which are appended after the folders and tasks already in the list.
			GridData scheduleData = SQLExecutor.execute(dsid, planByIds, Integer.MAX_VALUE, true, false);
			List<List<CellData>> scheduleDataRow = scheduleData.getData();
	    	for(List<CellData> row : scheduleDataRow){
	    		String id = row.get(0).getStringValue();
	    		CatalogElement node = (CatalogElement) map.get(id);
	    		PlanCatalogElement elem = getElementByid(id, node.getNode(), sechduleMap.get(id));
	    		elem.setTaskType(taskMap.get(id));
	    		list.add(elem);
	    	}
		}
		return list;
	}
	/**
	 * 获取无参数的计划列表
	 * @param ids
	 * @param map
	 * @param taskType
	 * @param pageNum
	 * @param pageSize
	 * @return
	 */
	public List<ICatalogElement> getPlanNoParam(StringBuffer ids,Map<String, JSONObject> map,String taskType,int pageNum,int pageSize) {
		// The buffer still ends with a comma here; processIds strips it. An empty buffer returns
		// an empty list without querying.
		if(ids.length() > 0){
			String planByIds = ScheduleUtil.getPlanByIds(processIds(ids));
			String limitSql = ScheduleUtil.getLimitSql(getDBtype(), planByIds, pageNum, pageSize);
			return processXPlan(map,limitSql,taskType);
		}
		else
			return new ArrayList<ICatalogElement>();
	}
	/**
	 * 获取所有星型计划 条件 （状态，时间）
	 * @param sb
	 * @param map
	 * @param taskType
	 * @param planStatus 计划状态
	 * @param starttime
	 * @param endtime
	 * @param pageNum
	 * @param pageSize
	 * @return
	 */
	public List<ICatalogElement> getPlanByParam(StringBuffer sb,Map<String, JSONObject> map,String taskType,String planStatus,String starttime,String endtime,int pageNum,int pageSize) {
		// Without times, the paged query filters the given ids by planStatus. With a time, the
		// matching logs pick the schedule ids first, and paging then happens in getPlanNoParam.
		if(StringUtil.isNullOrEmpty(starttime) && StringUtil.isNullOrEmpty(endtime)){
			if(sb.length() > 0){
				String planByIds = ScheduleUtil.searchScheduleByParam(processIds(sb),planStatus,"");
				String limitSql = ScheduleUtil.getLimitSql(getDBtype(), planByIds, pageNum, pageSize);
				return processXPlan(map,limitSql,taskType);
			}
			else
				return new ArrayList<ICatalogElement>();
		}
		else{
			//根据时间查日志
			String planByIds = ScheduleUtil.searchScheduleLogByParam(getDBtype(), "", "", starttime, endtime,null,planStatus,processIds(sb));
			// Clearing the caller's buffer is only possible because its contents are already
			// embedded in the query string. Afterwards it is refilled with the schedule ids found
			// in the logs.
			sb.setLength(0);
	    	GridData data = SQLExecutor.execute(dsid, planByIds, Integer.MAX_VALUE, true, false);
			List<List<CellData>> dataRrow = data.getData();
			for(List<CellData> row:dataRrow){
				String id = row.get(0).getStringValue();
				// Ids already present in the buffer are skipped, so a schedule with several logs
				// in the window appears once.
				if(sb.indexOf(id)<0)
					sb.append("'").append(id).append("',");
				else
					continue;
			}
			return getPlanNoParam(sb, map, taskType,pageNum,pageSize);
		}
	}


	/**
	 * 获取星型计划列表
	 * @param jsonMap
	 * @param limitSql
	 * @param taskType
	 * @return
	 */
	private List<ICatalogElement> processXPlan(Map<String, JSONObject> jsonMap,String limitSql,String taskType) {
		// Rows without a JSON entry are skipped. Each built element removes its entry from
		// jsonMap, so a duplicate row is skipped too and the caller's map ends up holding only
		// unmatched ids.
		GridData execute = SQLExecutor.execute(dsid, limitSql, Integer.MAX_VALUE, true, false);
		List<List<CellData>> rows = execute.getData();
		List<ICatalogElement> list = new ArrayList<ICatalogElement>();
		for(List<CellData> row : rows){
			String id = row.get(0).getStringValue();
			JSONObject jsonObject = jsonMap.get(id);
			ICatalogElement element = null;
			if(jsonObject != null){
				element = buildXPlanNode(id,jsonObject,taskType);
				if(element == null)
					continue;
				jsonMap.remove(id);	
				list.add(element);
			}
		}
		return list;
	}


	/**
	 * 获取 星型计划需要的属性
	 * @param id
	 * @param jsonObject
	 * @return
	 */
	private ICatalogElement buildXPlanNode(String id, JSONObject jsonObject,String taskType) {
		// A failure before getElementByid returns, including a null result, yields null. A later
		// failure, such as a non-numeric runtime, still returns the element with the attributes
		// set up to that point.
		TimeScheduleBO timeScheduleBO = null;
		PlanCatalogElement element = null;
		try {
			timeScheduleBO = (TimeScheduleBO) service.queryScheduleById(id);
			if(StringUtil.isNullOrEmpty(taskType))
				taskType = getTaskType(timeScheduleBO);
			element = getElementByid(id, null, timeScheduleBO);
			element.setTaskType(taskType);
			setExtendArrtibute(jsonObject, element);
		} catch (Exception e) {}
		return element;
	}
	/**
	 * PlanCatalogElement 设置星型计划中属性值
	 * @param jsonObject
	 * @param element
	 */
	public void setExtendArrtibute(JSONObject jsonObject,PlanCatalogElement element) {
		// dagState is applied after state, so when both are present dagState wins for the log
		// type. A non-numeric runtime throws NumberFormatException to the caller.
		if(jsonObject == null)
			return;
		if(jsonObject.has("state"))
			element.setLogtype(jsonObject.getString("state"));
		if(jsonObject.has("isActive"))
			element.setStatus(jsonObject.getString("isActive"));
		if(jsonObject.has("dagState"))
			element.setLogtype(jsonObject.getString("dagState"));
		if(jsonObject.has("lastInfo"))
			element.setLastinfo(jsonObject.getString("lastInfo"));
		if(jsonObject.has("runtime"))
			element.setRuntime(Integer.parseInt(jsonObject.getString("runtime")));
	}
	/**
	 * 通过定时计划获取下一个运行时间
	 * @param timeScheduleBO
	 * @return
	 * @throws ParseException
	 */
	private Date getNextTime(TimeScheduleBO timeScheduleBO) throws ParseException{
		// Builds a Quartz cron trigger from the schedule's expression and asks for one fire time
		// with no calendar, so the result is the first fire time the trigger computes. An invalid
		// expression throws ParseException.
		Date date = null;
		CronTrigger cronTriggerImpl = new CronTrigger();
		cronTriggerImpl.setCronExpression(timeScheduleBO.getCron());
		List<Date> dates = TriggerUtils.computeFireTimes(cronTriggerImpl, null, 1);
		if(dates != null && dates.size() > 0)
			date = dates.get(0);
		return date;
	}
	
	/**
	 * 获取任务类型
	 * @param timeScheduleBO
	 * @return
	 */
	private String getTaskType(TimeScheduleBO timeScheduleBO){
		// For ids containing "_SCHEDULE", the embedded resource is looked up ignoring purview:
		// QUARARIX_DATAPROCESS resources give that type and any other gives BUSINESS_VIEW.
		// Otherwise the schedule's own tasks decide: more than one gives "MORE", exactly one gives
		// that task's type, and none gives null.
		String task = null;
		String scheduleId = timeScheduleBO.getId();
		int index = scheduleId.indexOf("_SCHEDULE");
		if(index >= 0){
			String id = scheduleId.substring(0, index);
			CatalogElement element = catalogTreeModule.getCatalogElementByIdIgnorePurview(id);
			if(StringUtil.equals(element.getType(), "QUARARIX_DATAPROCESS"))
				task = "QUARARIX_DATAPROCESS";
			else
				task = "BUSINESS_VIEW";
		}
		else{
			List<ITask> alltask = timeScheduleBO.getAlltask();
			if(alltask.size() > 1)
				task = "MORE";
			else if(alltask.size() == 1)
				task = alltask.get(0).getType().toString();
		}
		return task;
	}
	public String makeLastInfo(String time,String type,String runStatus) {
		// Appends the localized "successful" text only for run status SUCCESS; any other status,
		// including null, gets the "failed" text.
		StringBuilder result = new StringBuilder(time + " " + type);
		Locale locale = CommonConfiguration.getInstance().getLocale();
		// 格式：`2015-11-18 16:30 自动计划 成功.`例子
		if(StringUtil.equals("SUCCESS", runStatus))
			result.append(StringUtil.replaceLanguage(" ${Successful}${Period}", locale));
		else
			result.append(StringUtil.replaceLanguage(" ${Failed}${Period}", locale));
		return result.toString();
	}
	public int getRunTime(String detail) {
		// Takes everything after the first "runTime:" (8 characters) to the end of the detail and
		// parses it: "x;runTime:42" gives 42. Any trailing text makes the parse fail, and the
		// result is then 0.
		if(detail.indexOf("runTime:") >= 0){
			String runTime = detail.substring(detail.indexOf("runTime:") + 8);
			try {
				return Integer.parseInt(runTime);
			} catch (Exception e) {
			}
		}
		return 0;
	}
	/**
	 * 根据任务id获取计划别名
	 * @param taskid
	 * @return
	 */
	private String getPlanAliasByTaskId(String taskid) {
		// Joins the aliases of every schedule that references the task: "p1,p2". No schedules
		// gives an empty string.
		List<Schedule> scheduleList = scheduleDAO.getScheduleByTaskId(taskid);
		StringBuffer bf = new StringBuffer();
		for (Schedule schdule : scheduleList) {
			bf.append(schdule.getAlias());
			bf.append(',');
		}
		return processIds(bf);
	}
	/**
	 * The personal-domain check applies only when self is set, uid is non-empty and the node's
	 * parent is a SELF_TREENODE. Such a node survives only if that parent chain reaches
	 * SELF_<uid>, and nodes anywhere else always pass.
	 */
	private CatalogElement getCatalogElementById(String id, boolean self,String uid) {
		CatalogElement element = catalogTreeModule.getCatalogElementById(id);
		if(element == null)
			return null;
		if(self && !StringUtil.isNullOrEmpty(uid)){
			ResourceTreeNode node = element.getNode();
			if(StringUtil.equals("SELF_TREENODE",node.getParentNode().getType())){
				if(!filterSelfNode(node.getParentNode(),uid))
					return null;
			}
		}
		return element;
	}
}
