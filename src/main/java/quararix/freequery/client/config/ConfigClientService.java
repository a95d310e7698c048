/*
 * Gives clients one entry point for configuration work. Reads and updates of system, user and
 * data-type settings go through to the ConfigService singleton. Log deletion goes to OperationLog,
 * and new log entries are written through the FreeQueryModule log module, tagged with the current
 * user and session. It also builds a list of pool and spreadsheet limits scaled to the JVM's
 * maximum heap; the login path saves that list, and the other path only returns it.
 */
package quararix.freequery.client.config;

import java.util.ArrayList;
import java.util.List;

import quararix.config.ISystemConfig;
import quararix.framework.IModule;
import quararix.freequery.config.ConfigService;
import quararix.freequery.config.EntityAttribute;
import quararix.freequery.repository.DatatypeRefParamConfig;
import quararix.freequery.repository.UserConfig;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.OperationType;
import quararix.freequery.util.SysParams;
import quararix.oltp.FreeQueryModule;
import quararix.repository.IOperationLogModule;
import quararix.repository.SystemConfig;
import quararix.util.StringUtil;

public class ConfigClientService implements IModule {

	public void activate() {
	}

	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static ConfigClientService instance = new ConfigClientService();

	protected ConfigClientService() {}

	public static ConfigClientService getInstance() {
		return instance;
	}

	/**
	 * Fetched on every call rather than kept in a field, so each call delegates to whatever
	 * ConfigService.getInstance returns at that moment.
	 */
	private ConfigService getConfigService() {
		return ConfigService.getInstance();
	}

	/**
	 * 获取系统配置参数
	 * 
	 * @return 所有配置参数
	 */
	public List<ISystemConfig> getSystemConfigs() {
		return getConfigService().getSystemConfigItems();
	}

	/**
	 * 获取用户配置参数
	 * 
	 * @return 所有配置参数
	 */
	public List<UserConfig> getUserConfigs(String userId) {
		return getConfigService().getUserConfigItems(userId);
	}

	/**
	 * 获取数据类型参考参数配置
	 * 
	 * @param type
	 *            配置类型
	 * @return DatatypeRefParamConfig 配置
	 */
	public DatatypeRefParamConfig getDatatypeRefParamConfig(String type) {
		return getConfigService().getDatatypeRefParamConfigItem(type);
	}

	/**
	 * 更新系统配置参数
	 * 
	 * @param lsc
	 *            系统配置参数
	 */
	public void updateSystemConfigs(List<ISystemConfig> lsc) {
		getConfigService().updateSystemConfigs(lsc);
	}

	/**
	 * 更新用户配置参数
	 * 
	 * @param luc
	 *            用户配置参数
	 */
	public void updateUserConfigs(List<UserConfig> luc) {
		getConfigService().updateUserConfigs(luc);
	}

	/**
	 * 更新用户配置参数
	 * 
	 * @param uc
	 *            用户配置参数
	 */
	public void updateUserConfig(UserConfig uc) {
		getConfigService().updateUserConfig(uc);
	}

	/**
	 * 更新已保存的数据类型参考参数配置
	 * 
	 * @param ldc
	 *            配置列表
	 */
	public void updateDatatypeRefParamConfigs(List<DatatypeRefParamConfig> ldc) {
		getConfigService().updateDatatypeRefParamConfigs(ldc);
	}

	/**
	 * 清空缓存
	 */
	public void clearCache() {
		FreeQueryModule.getInstance().clearCache();
	}

	/**
	 * 获取系统参数
	 * 
	 */
	public String getConfigValue(SysParams key) {
		return getConfigService().getConfigValue(key);
	}

	/**
	 * 获取系统参数(文本型)
	 * 
	 */
	public String getConfigLongValue(SysParams key) {
		return getConfigService().getConfigLongValue(key);
	}

	/**
	 * 获取系统参数
	 * 
	 */
	public String getConfigValue2(String value) {
		// Enum valueOf needs an exact, case-sensitive constant name. Any other string throws
		// IllegalArgumentException, and null throws NullPointerException.
		SysParams key = SysParams.valueOf(value);
		return getConfigService().getConfigValue(key);
	}

	/**
	 * 获取系统参数(文本型)
	 * 
	 */
	public String getConfigLongValue2(String value) {
		// Resolved the same way as getConfigValue2, but the key is passed to the text-valued
		// lookup instead.
		SysParams key = SysParams.valueOf(value);
		return getConfigService().getConfigLongValue(key);
	}

	/**
	 * 删除操作日志
	 * 
	 * @param start
	 *            开始时间
	 * @param end
	 *            结束时间
	 */
	public void deleteOperationLog(String start, String end) {
		// Same delete call as deleteOperationLog2, but the count of deleted rows is discarded.
		OperationLog.getInstance().delete(start, end);
	}

	/**
	 * 删除操作日志并返回删除条数
	 * 
	 * @param start
	 *            开始时间
	 * @param end
	 *            结束时间
	 */
	public int deleteOperationLog2(String start, String end) {
		return OperationLog.getInstance().delete(start, end);
	}

	/**
	 * 删除操作日志并返回删除条数
	 * 
	 * @param start
	 *            开始时间
	 * @param end
	 *            结束时间
	 * @param type
	 *            日志类型
	 */
	public int deleteOperationLog3(String start, String end, String type) {
		// The delete runs first. If it throws, no log entry is written for it.
		int result = OperationLog.getInstance().delete(start, end, type);
		// Records the range and type as localized "label:value" pairs joined by commas, under the
		// DELETELOG operation type.
		writeOperationLog(OperationType.DELETELOG.getMsg(),
				StringUtil.getLanguageValue("Starttime") + ":" + start + "," + StringUtil.getLanguageValue("Endtime") + ":" + end + ","
						+ StringUtil.getLanguageValue("Type") + ":" + type);
		return result;
	}

	/**
	 * 写操作日志
	 * 
	 * @param type
	 *            操作类型
	 * @param detail
	 *            操作细节
	 */
	public void writeOperationLog(String type, String detail) {
		IOperationLogModule operationLogModule = FreeQueryModule.getInstance().getLogModule();
		// Each of these lines needs the state module to have a current user and a session when the
		// method is called.
		String userName = FreeQueryModule.getInstance().getStateModule().getCurrentUser().getName();
		String userAlias = FreeQueryModule.getInstance().getStateModule().getCurrentUser().getAlias();
		String sessionId = FreeQueryModule.getInstance().getStateModule().getSession().getId();
		// The user name, alias and session id are read fresh on every write, so the entry reflects
		// whoever is current at call time.
		operationLogModule.addOperationLog(userName, userAlias, type, detail, sessionId);
	}

	/**
	 * 获得用户界面配置
	 * 
	 * @return 用户界面配置
	 */
	public List<EntityAttribute> getUIConfig() {
		// Always returns a new empty list; no configuration source is read.
		return new ArrayList<EntityAttribute>();
	}

	/**
	 * 获取对话框默认标题
	 * 
	 */
	public String getDefaultDialogTitle() {
		return getConfigService().getDefaultDialogTitle();
	}

	/**
	 * 更新单个配置
	 * 
	 * @param config
	 *            配置项
	 */
	public void updateSystemConfig(ISystemConfig config) {
		getConfigService().updateSystemConfig(config);
	}

	/**
	 * 通过key获取配置
	 * 
	 * @param key
	 *            配置键
	 * @return 配置项
	 */
	public ISystemConfig getSystemConfig(String key) {
		return getConfigService().getSystemConfig(key);
	}

	/**
	 * 登录时执行自动优化
	 * 
	 */
	public void doAutomaticOptimizationByLogin() {
		// 获取优化后的参数List
		List<ISystemConfig> lsc = getAutomaticOptimization();
		// 更新参数
		updateSystemConfigs(lsc);
	}

	/**
	 * 返回自动优化后的参数(不保存)
	 * 
	 */
	public List<ISystemConfig> doAutomaticOptimizationByOpt() {
		// Returns the same values the login path saves, but nothing is persisted here.
		return getAutomaticOptimization();
	}

	/**
	 * 取得优化后的参数(按JVM最大内存的GB数缩放)
	 * 
	 * @return 优化后的参数
	 */
	public List<ISystemConfig> getAutomaticOptimization() {
		Runtime runtime = Runtime.getRuntime();// 当前jvm进程内存多少
		// Maximum heap in GiB, rounded to the nearest whole number. For example, 4294967296 bytes
		// gives 4.0, so scale is 4; 1.6 GiB gives 2.
		int scale = (int) Math.round(1.0 * runtime.maxMemory() / 1024 / 1024 / 1024);
		// Heaps under 0.5 GiB round to 0. Forcing 1 keeps every scaled limit at least its base
		// value.
		if (scale == 0)
			scale = 1;
		List<ISystemConfig> lsc = new ArrayList<ISystemConfig>();
		// A new SystemConfig is made for every entry because the list holds references. Reusing
		// one object would leave every entry with the last key and value.
		SystemConfig sysConf = new SystemConfig();
		// DBSQLRESULTSTOREPOOL_MAXTOTAL(综合查询)
		sysConf.setKey("DBSQLRESULTSTOREPOOL_MAXTOTAL");
		// Base value times scale; with scale 4 this is "100".
		sysConf.setValue(String.valueOf(25 * scale));
		lsc.add(sysConf);
		// BUSINESSVIEWBOPOOL_MAXTOTAL(业务视图)
		sysConf = new SystemConfig();
		sysConf.setKey("BUSINESSVIEWBOPOOL_MAXTOTAL");
		sysConf.setValue(String.valueOf(150 * scale));
		lsc.add(sysConf);
		// SPREAD_SHEET_REPORT_BO_POOL(电子表格报表)
		sysConf = new SystemConfig();
		sysConf.setKey("SPREAD_SHEET_REPORT_BO_POOL");
		sysConf.setValue(String.valueOf(50 * scale));
		lsc.add(sysConf);
		// SPREAD_SHEET_REPORT_EXECUTED_REPORT_POOL(计算报表)
		sysConf = new SystemConfig();
		sysConf.setKey("SPREAD_SHEET_REPORT_EXECUTED_REPORT_POOL");
		sysConf.setValue(String.valueOf(50 * scale));
		lsc.add(sysConf);
		// SPREAD_SHEET_REPORT_OUTPUT_POOL(电子表格报表)
		sysConf = new SystemConfig();
		sysConf.setKey("SPREAD_SHEET_REPORT_OUTPUT_POOL");
		sysConf.setValue(String.valueOf(50 * scale));
		lsc.add(sysConf);
		// 电子表格最大行
		sysConf = new SystemConfig();
		sysConf.setKey("SPREAD_SHEET_REPORT_MAX_DATA_ROWS");
		// With scale 4 this allows 40000 rows.
		sysConf.setValue(String.valueOf(10000 * scale));
		lsc.add(sysConf);
		// 电子表格最大单元格
		sysConf = new SystemConfig();
		sysConf.setKey("SPREAD_SHEET_REPORT_MAX_CELLS");
		// With scale 4 this allows 400000 cells.
		sysConf.setValue(String.valueOf(100000 * scale));
		lsc.add(sysConf);
		// 记录当前JVM最大内存
		sysConf = new SystemConfig();
		sysConf.setKey("OLD_MEMORY");
		// Stored as raw bytes from maxMemory, not as the rounded GiB scale.
		sysConf.setValue(String.valueOf(runtime.maxMemory()));
		lsc.add(sysConf);
		return lsc;
	}

	/**
	 * java虚拟机最多可以使用的内存和系统逻辑cpu处理器数目
	 * 
	 * @return {processors:XXX,memory:YYY}
	 */
	public String getSystemInfo() {
		Runtime r = Runtime.getRuntime();
		int processors = r.availableProcessors();
		// Memory is in bytes. For example, 8 processors and a 4 GiB heap give
		// {processors:8,memory:4294967296}.
		return "{processors:" + processors + ",memory:" + r.maxMemory() + "}";
	}

}
