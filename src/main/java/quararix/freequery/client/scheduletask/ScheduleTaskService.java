package quararix.freequery.client.scheduletask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.fake.FakeHttpRequest;
import quararix.framework.IFrameworkListener;
import quararix.framework.IModule;
import quararix.framework.IRequestListener;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.client.simplereport.ClientReportService;
import quararix.freequery.client.simplereport.ClientReportView;
import quararix.freequery.repository.Parameter;
import quararix.freequery.repository.ScheduleTask;
import quararix.freequery.util.ScheduleService;
import quararix.freequery.util.ScheduleTaskStatus;
import quararix.oltp.FreeQueryModule;
import quararix.scheduletask.routine.IResourceHandle;
import quararix.scheduletask.routine.impl.ResourceHandleFactory;

public class ScheduleTaskService implements IModule, IFrameworkListener{

	/**
	 * Lazily created without synchronization, in the same way as the relation pane service.
	 */
	private static ScheduleTaskService _instance;
	@Override
	public void activate() {
		
	}

	/**
	 * Once the server has started, the stored tasks are loaded and scheduled, in a request of the
	 * server's own.
	 */
	@Override
	public void afterStartup() {
		IRequestListener requestListener = (IRequestListener) FreeQueryModule.getInstance().getStateModule();
		FakeHttpRequest request = new FakeHttpRequest();
		requestListener.doStartRequest(request);
		try {
			ScheduleService.getInstance().init();
		} finally {
			requestListener.doEndRequest(request);
		}
	}
	public static ScheduleTaskService getInstance(){
		if (_instance == null){
			_instance = new ScheduleTaskService();
		}
		return _instance;
	}
	protected ScheduleTaskService(){}
	/**
	 * 
	 * @param parentNodeId  :父节点id
	 * @param name			:名称
	 * @param alias 		：别名
	 * @param desc	   	   : 描述
	 * @param define	 : 定义
	 * @param status	   : 状态
	 * @return				：任务id
	 */
	public String createScheduleTask(String parentNodeId,String name,String alias,String desc,String define,ScheduleTaskStatus status){
		// The task is persisted first, and it is registered with the scheduler by the id assigned
		// during creation.
		ScheduleTask task = new ScheduleTask();
		task.setName(name);
		task.setAlias(alias);
		task.setDesc(desc);
		task.setStatus(status);
		task.setDefine(define);
		task = MetaDataServiceImpl.getInstance().createScheduleTask(parentNodeId,task);
		
		ScheduleService.getInstance().addTask(task.getId());
		
		return task.getId();
	}
	/**
	 * 更新scheduletask对象
	 */
	public void updateScheduleTask(String id,String name,String alias,String desc,String define,ScheduleTaskStatus status){
		// A new object is built with the given id instead of loading the stored one, so every
		// field passed in replaces the stored value. This method does not notify the scheduler.
		ScheduleTask task = new ScheduleTask();
		task.setAlias(alias);
		task.setDefine(define);
		task.setDesc(desc);
		task.setId(id);
		task.setName(name);
		task.setStatus(status);
		MetaDataServiceImpl.getInstance().updateScheduleTask(task);
	}
	/**
	 * 根据id到库中取ScheduleTask对象
	 * @param id
	 * @return
	 */
	public ScheduleTask openScheduleTask(String id){
		return MetaDataServiceImpl.getInstance().getScheduleTask(id);
	}
	
	/**
	 * 启动或者重启一个task
	 * @param id
	 */
	public void restartTask(String id){
		ScheduleService.getInstance().restartTask(id);
	}
	public void startTask(String id){
		ScheduleService.getInstance().startTask(id);
	}
	/**
	 * 取消定时任务
	 * @param id
	 */
	public void cancelTask(String id){
		ScheduleService.getInstance().cancelTask(id);
	}
	/**
	 * 立即执行一次
	 * @param id
	 */
	public void runNow(String id){
		ScheduleService.getInstance().runNow(id);
	}
	
	/**
	 * 获得报表下所有可枚举的参数
	 * @param reportId 报表id
	 * @return
	 */
	public ArrayList<Parameter> getParameterListByReportId(String reportId){
		ClientReportService reportService = ClientReportService.getInstance();
		// The report is opened only to read its parameters; its session entry is removed before
		// returning.
		String clientId = reportService.openQuery(reportId).getClientId();
		List<Parameter> params = reportService.getEnumerableParameters(clientId);
		ArrayList<Parameter> rtn = new ArrayList<Parameter>();
		rtn.addAll(params);
		reportService.removeFromSession(clientId);
		return rtn;
	}
	
	/**
	 * 获得报表对应参数下候选值的个数（只适用于枚举参数）
	 * @param reportId 报表id
	 * @param paramId 参数的id
	 * @return
	 */
	public int getParamStandbyCount(String reportId,String paramId){
		ClientReportService reportService = ClientReportService.getInstance();
		ClientReportView view= reportService.openQuery(reportId);
		// The count is the number of candidate value rows for the parameter; the report's session
		// entry is released before returning.
		ArrayList<ArrayList<String>> standbyValue = ClientReportService.getInstance().getParameterPanelService().getParamStandbyValue(view.getParameterPanelId(), paramId);
		reportService.removeFromSession(view.getClientId());
		return standbyValue.size();
	}
	/**
	 * 获得对应报表下可调参数的所有组合排列
	 * @param reportId
	 * @param paramIdList
	 * @return
	 */
	public List<Map<String, String>> getAllParameterCombination(String reportId,List<String> paramIdList)
	{
		//TODO: 等待实现
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();   
        // The returned list is fixed sample data and does not depend on the report id or the
        // parameter ids.
        Map<String,String> map_1 = new HashMap<String,String>();   
        map_1.put("a", "1");   
        map_1.put("b", "2");   
        map_1.put("c", "3");   
        list.add(map_1);   
        Map<String,String> map_2 = new HashMap<String,String>();   
        map_2.put("a", "11");   
        map_2.put("b", "22");   
        map_2.put("c", "33");   
        list.add(map_2);   
		return list;
	}
	
	/**
	 * 注册报表或仪表板类型对应的处理类
	 * @param reportType
	 * @param handler
	 */
	public void registerResource(String reportType,
			Class<? extends IResourceHandle> handler) {
		ResourceHandleFactory.registerResource(reportType,handler);
	}
	
	
}
