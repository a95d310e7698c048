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
	 * Returns the number of removed rows; endDate is passed as a string.
	 */
	public int delete(String type, String endDate);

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
	 * @param startDate 起始日期
	 * @param endDate 终止日期
	 * @param type 按日志类型查询
	 */
	public List<IOperationLog> getByType(String startDate, String endDate, String type);

	/**
	 * 按日志类型查询日志，不限制条数
	 * @param startDate 起始日期
	 * @param endDate 终止日期
	 * @param type 按日志类型查询
	 */
	public List<IOperationLog> getByTypeNoLimit(String startDate,
			String endDate, String type);
	
}
