package quararix.freequery.expression.function;

/**
 * 封装执行报表的接口。
 */
public interface IReportExecutor {
	/**
	 * 执行报表
	 */
	public String execute(String reportId, String[] params);
}
