package quararix.repository;

import java.util.List;

import quararix.framework.IModule;

public interface IOperationLogModule extends IModule {
	public void addOperationLog(String userName,
            String userAlias, String type, String detail,String sessionId);
	/**
	 * The overload also stores detail rows, which are typed by OperationLogDetailType.
	 */
	public void addOperationLog(String userName,
            String userAlias, String type, String detail, String sessionId, List<OperationLogDetail> operationLogDetails);
	
	/**
	 * Removes the logs from startDate to endDate ("yyyy-MM-dd HH:mm") and returns the number of removed rows.
	 */
	public int delete(String startDate, String endDate);

	public List<IOperationLog> getAllLogBySessionId(String id);
	
	/**
	 * Checks whether logs of this type should be written at all.
	 */
	public boolean isWirteLog(String logType);
	/**
	 * 查询一段时间内的所有日志
	 * @param startDate 起始日期
	 * @param endDate 终止日期
	 */
	public List<IOperationLog> getByDate(String startDate, String endDate);
	
	/**
	 * 按日志类型查询一段时间内的日志
	 * @param type 按日志类型查询
	 * @param startDate 起始日期
	 * @param endDate 终止日期
	 */
	public List<IOperationLog> getByType(String type, String startDate, String endDate);

	/**
	 * 按日志类型查询日志，不限制条数
	 * @param type 按日志类型查询
	 * @param startDate 起始日期
	 * @param endDate 终止日期
	 */
	public List<IOperationLog> getByTypeNoLimit(String type,
			String startDate, String endDate);
	
}
