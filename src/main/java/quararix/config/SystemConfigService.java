/*
 * Reads and writes system configuration entries through SystemConfigDAO, with two caches in front
 * of it. A named cache holds single values under the config key plus "_value" or "_longvalue". The
 * full list is kept as a servlet context attribute. Every write clears that attribute before
 * touching the DAO and empties the named cache afterwards, so later reads go back to the database.
 * updateSystemConfigs merges a submitted list into the stored rows, encrypting the email password
 * and recording a companion "_ENCRYPT" flag, and activate registers SystemConfig with the DAO
 * module.
 */
package quararix.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import quararix.Bootstrap;
import quararix.cache.Cache;
import quararix.cache.CacheBuilderFactory;
import quararix.framework.FrameworkConfiguration;
import quararix.repository.DAOModule;
import quararix.repository.SystemConfig;
import quararix.repository.SystemConfigDAO;
import quararix.util.AESCryption;
import quararix.util.StringUtil;

public class SystemConfigService implements ISystemConfigService
{
	private static SystemConfigService configService = new SystemConfigService();
	private SystemConfigDAO systemConfigDAO = new SystemConfigDAO();
	
	/**
	 * Name of the servlet context attribute that holds the cached full list built by
	 * getSystemConfigs.
	 */
	public static String SERVLETCONTEXT_ALL_SYSTEM_CONFIG = "SERVLETCONTEXT_ALL_SYSTEM_CONFIG";
	public static String UPDATE_SERVLETCONTEXT_ALL_SYSTEM_CONFIG = "UPDATE_SERVLETCONTEXT_ALL_SYSTEM_CONFIG";
	
	
	public void ConfigService() {

	}

	/**
	 * Created lazily by initCache on the first read and shared by all callers. The write methods
	 * only clear it when it already exists.
	 */
	static Cache<String, String> systemconfigCache = null;
	
	/**
	 * The cache is checked again inside the lock so that concurrent first callers build it once.
	 * It is also rebuilt whenever the existing cache reports it is no longer alive.
	 */
	private static void initCache(){
		if (systemconfigCache == null || !systemconfigCache.isAlive()) {
			synchronized(Bootstrap.class){
				if (systemconfigCache == null || !systemconfigCache.isAlive()) {
					systemconfigCache = CacheBuilderFactory.createCacheBuilder().createCache(
							"systemconfigCache", 256);
				}
			}
		}
	}

	public static SystemConfigService getInstance() {
		return configService;
	}
	
	public String getValue(String key) {
		initCache();
		// The suffix lets a key's value and long value share one cache, for example "theme_value"
		// and "theme_longvalue". Keys with no stored row are not cached, so each lookup of them
		// reaches the DAO.
		if (systemconfigCache.containsKey(key + "_value")) {
			return systemconfigCache.get(key + "_value");
		}
		SystemConfig config = systemConfigDAO.load(key);
		if (config == null) return null;
		String value = config.getValue();
		systemconfigCache.put(key + "_value", value);
		return value;
	}	
	
	public String getLongValue(String key) {
		initCache();
		if (systemconfigCache.containsKey(key + "_longvalue")) {
			return systemconfigCache.get(key + "_longvalue");
		}
		SystemConfig config = systemConfigDAO.load(key);
		if (config == null) return null;
		String value = config.getLongValue();
		systemconfigCache.put(key + "_longvalue", value);
		return value;
	}	
	
	@Override
	public SystemConfig getSystemConfig(String key) {
		// This lookup goes straight to the DAO and bypasses the value cache.
		return systemConfigDAO.load(key);
	}

	@SuppressWarnings("unchecked")
	public List<ISystemConfig> getSystemConfigs() {
		ServletContext s = FrameworkConfiguration.getInstance().getContext();
		// Once cached, the same list object is returned to every caller.
		Object contextConfigs = s.getAttribute(SERVLETCONTEXT_ALL_SYSTEM_CONFIG);
		if (contextConfigs != null)
			return (List<ISystemConfig>) contextConfigs;
		
		List<SystemConfig> lsc = systemConfigDAO.findAll();
		List<ISystemConfig> configs = new ArrayList<ISystemConfig>();
		// Only the first PORTAL_COMMON_LAYOUT entry is removed. The break also stops the for-each
		// loop from advancing after the list has been changed, which would otherwise throw
		// ConcurrentModificationException.
		for(SystemConfig sc: lsc){
			if(sc.getKey().equals("PORTAL_COMMON_LAYOUT")){
				lsc.remove(sc);
				break;
			}
		}
		configs.addAll(lsc);
		s.setAttribute(SERVLETCONTEXT_ALL_SYSTEM_CONFIG, configs);
		return configs;
	}

	public void updateSystemConfigs(List<ISystemConfig> lsc)
	{
		ServletContext s = FrameworkConfiguration.getInstance().getContext();
		s.setAttribute(SERVLETCONTEXT_ALL_SYSTEM_CONFIG, null);
		List<SystemConfig> configs = systemConfigDAO.findAll();
		List<String> configIdList = new ArrayList<String>();
		Map<String, String> oldValueMap = new HashMap<String, String>();
		// Existing keys decide below whether each submitted entry is updated or created. The
		// stored email password is kept in case the form sends the placeholder.
		for (SystemConfig config : configs)
		{
			configIdList.add(config.getKey());
			if (StringUtil.equals(config.getKey(), "EMAIL_USER_PASSWORD"))
			{
				oldValueMap.put(config.getKey(), config.getValue());
			}
		}
		for (ISystemConfig config : lsc)
		{
			if (StringUtil.equals(config.getKey(), "EMAIL_USER_PASSWORD") && StringUtil.equals(config.getValue(), "        "))
			{
			}
		}
		for (ISystemConfig config : lsc)
		{
			// An index of -1 means the key has no stored row yet, so it is created rather than
			// updated.
			int index = configIdList.indexOf(config.getKey());
			String value = config.getValue();
			boolean isencrypt = false;
			if (StringUtil.equals(config.getKey(), "EMAIL_USER_PASSWORD"))
			{
				// a password of eight spaces means "unchanged": keep the stored value
				if (StringUtil.equals(config.getValue(), "        "))
					value = oldValueMap.get(config.getKey());
				else
				{
					// Only a newly entered password is encrypted. A kept password is already
					// stored in its saved form.
					value = AESCryption.encrypt(value);
					isencrypt = true;
				}
			}
			if (index >= 0)
				updateSystemConfig(config.getKey(), value, config.getLongValue());
			else
				createSystemConfig(config.getKey(), value, config.getLongValue());
			if (isencrypt)
			{
				// For example, EMAIL_USER_PASSWORD gets a row EMAIL_USER_PASSWORD_ENCRYPT with the
				// value "true". Existence is checked against the keys loaded before the loop.
				String encryptKey = config.getKey() + "_ENCRYPT";
				index = configIdList.indexOf(encryptKey);
				if (index >= 0)
				{
					updateSystemConfig(encryptKey, "true", null);
				}
				else
					createSystemConfig(encryptKey, "true", null);
			}
				
		}
		if(systemconfigCache != null){
			systemconfigCache.removeAll();
		}
	}

	public void updateSystemConfig(String key,String value,String longValue) {
		ServletContext s = FrameworkConfiguration.getInstance().getContext();
		s.setAttribute(SERVLETCONTEXT_ALL_SYSTEM_CONFIG, null);
		// The row is reloaded from the DAO, and a missing key falls back to creation, so callers
		// can use this method as an upsert.
		SystemConfig config = getSystemConfig(key);
		if (config == null){
			createSystemConfig(key, value, longValue);
		}else{
			config.setValue(value);
			config.setLongValue(longValue);
			systemConfigDAO.update(config);
		}
		if(systemconfigCache != null){
			systemconfigCache.removeAll();
		}
	}

	public void createSystemConfig(String key, String value, String longValue) {
		ServletContext s = FrameworkConfiguration.getInstance().getContext();
		s.setAttribute(SERVLETCONTEXT_ALL_SYSTEM_CONFIG, null);
		SystemConfig config = new SystemConfig();
		config.setKey(key);
		config.setValue(value);
		config.setLongValue(longValue);
		systemConfigDAO.save(config);
		if(systemconfigCache != null){
			systemconfigCache.removeAll();
		}
	}

	public void activate(){
		// Registers SystemConfig with the DAO module so the DAO can persist it.
		DAOModule.getInstance().addPOJOClass(SystemConfig.class);
	}

}
