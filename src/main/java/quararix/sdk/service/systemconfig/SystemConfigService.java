/*
 * Reads system configuration entries from the remote ConfigClientService and copies each JSON
 * entry's key, value and longValue into a SystemConfig. The list call maps every array element,
 * while the single-key call returns null when the server sends no object. clearCache only forwards
 * the request and returns nothing.
 */
package quararix.sdk.service.systemconfig;

import java.util.ArrayList;
import java.util.List;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;

/**
 * 客户端系统配置服务，使用前，请确保应用于运行环境中数据库配置成功
 */
public class SystemConfigService {

	private ClientConnector clientConnector;
	
	/**
	 * 构造函数
	 * @param conn 连接对象
	 */
	public SystemConfigService(ClientConnector conn){
		this.clientConnector = conn;
	}
	
	/**
	 * 获取系统配置项
	 * @return 系统配置项的列表
	 */
	public List<SystemConfig> getSystemConfigs(){
		InvokeResult result = this.clientConnector.remoteInvoke("ConfigClientService", "getSystemConfigs", new Object[]{});
		JSONArray jsonConfigs = (JSONArray)result.getResult();
		List<SystemConfig> configs = new ArrayList<SystemConfig>();
		// The payload is iterated directly; an empty array yields an empty list.
		for(int i = 0; i < jsonConfigs.length(); ++i){
			JSONObject jsonConfig = jsonConfigs.getJSONObject(i);
			SystemConfig systemConfig = new SystemConfig();
			systemConfig.setKey(jsonConfig.getString("key"));
			systemConfig.setLongValue(jsonConfig.getString("longValue"));
			systemConfig.setValue(jsonConfig.getString("value"));
			configs.add(systemConfig);
		}
		
		return configs;
	}
	
	/**
	 * 获取名键为key的系统配置项
	 * @param key 配置项名键
	 * @return 名键为key的系统配置项(如果不存在则返回null对象)
	 */
	public SystemConfig getSystemConfig(String key){
		InvokeResult result = this.clientConnector.remoteInvoke("ConfigClientService", "getSystemConfig", new Object[]{key});
		JSONObject jsonConfig = (JSONObject)result.getResult();
		SystemConfig systemConfig = null;
		// A missing key arrives as a null payload and is passed on as null rather than as an empty
		// config.
		if(jsonConfig != null){
			systemConfig = new SystemConfig();
			systemConfig.setKey(jsonConfig.getString("key"));
			systemConfig.setLongValue(jsonConfig.getString("longValue"));
			systemConfig.setValue(jsonConfig.getString("value"));
		}
		
		return systemConfig;
	}
	
	/**
	 * 清除服务内部缓存
	 */
	public void clearCache(){
		// Only sends the request; the result is not read.
		this.clientConnector.remoteInvoke("ConfigClientService", "clearCache", new Object[]{});
	}
	
}
