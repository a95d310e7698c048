package quararix.freequery.util;

/**
 * 任务的实际执行方式的枚举定义
 *
 */
public enum WayOfDispatch
{
	/**
	 * FILESYSTEM writes reports to a directory on the server.
	 */
	ONLINE,  			//在线查看
	EMAIL,				//邮件
	FILESYSTEM		//把报表导入smartbi服务器上指定的目录
}
