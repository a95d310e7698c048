/*
 * Reads and writes configuration values, where a per-user setting for the current user takes
 * precedence over the system-wide value. System config writes are logged through OperationLog.
 * User config writes go through UserConfigDAO and are always keyed by the session's current user.
 * clearCache empties the server-side caches in a fixed order and then runs the handlers that other
 * code registered. Instances are reached through getInstance, and the registered handler list is
 * the only state the class holds.
 */
package quararix.freequery.config;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.apache.commons.lang.StringUtils;

import quararix.QuararixException;
import quararix.config.ISystemConfig;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.repository.DatatypeRefParamConfig;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.UserConfig;
import quararix.freequery.repository.UserConfigDAO;
import quararix.freequery.repository.UserConfigKey;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.OperationType;
import quararix.freequery.util.SysParams;
import quararix.oltp.FreeQueryModule;
import quararix.user.IUser;
import quararix.util.CommonErrorCode;

public class ConfigService {
	/**
	 * Created eagerly when the class loads. No constructor is declared, so other instances can
	 * still be made, each with its own empty handler list.
	 */
	private static ConfigService cs = new ConfigService();

	public static ConfigService getInstance() {
		return cs;
	}

	/**
	 * clearCache runs these handlers in the order they were added. A handler added twice runs
	 * twice.
	 */
	private List<IClearCacheHandler> clearCacheHandlers = new ArrayList<IClearCacheHandler>();

	public void addClearCacheHandler(IClearCacheHandler handler) {
		clearCacheHandlers.add(handler);
	}

	/**
	 * Every per-user lookup and write here goes through this method, so each of them fails with
	 * SESSION_INVALID when no user is logged in.
	 */
	private String getCurrentUserId() {
		IUser user = FreeQueryModule.getInstance().getStateModule()
				.getCurrentUser();
		if (user == null)
			throw new QuararixException(CommonErrorCode.SESSION_INVALID);
		return user.getId();
	}

	/**
	 * The user's row wins when one exists, even if its value is blank. Otherwise the system value
	 * stored under the enum's name is used.
	 */
	public String getConfigValue(SysParams key) {
		UserConfig userConfig = FreeQueryDAOFactory.getUserConfigDAO().load(
				new UserConfigKey(getCurrentUserId(), key));
		if (userConfig != null) {
			return userConfig.getValue();
		}
		String value = FreeQueryModule.getInstance()
				.getSystemConfigService().getValue(key.name());
		// PARAMETER_DEFAULT is the only key with a fallback. For example, with no user row and a
		// blank system value it returns "true". Any other key returns the blank or null system
		// value unchanged.
		if (StringUtils.isBlank(value)) {
			switch (key) {
			case PARAMETER_DEFAULT:
				value = "true";
				break;
			default:
				break;
			}
		}
		return value;
	}

	/**
	 * Uses the same user-then-system precedence as getConfigValue, but no key gets a fallback
	 * value.
	 */
	public String getConfigLongValue(SysParams key) {
		UserConfig userConfig = FreeQueryDAOFactory.getUserConfigDAO().load(
				new UserConfigKey(getCurrentUserId(), key));
		if (userConfig != null) {
			return userConfig.getLongValue();
		}
		return FreeQueryModule.getInstance()
				.getSystemConfigService().getLongValue(key.name());
	}

	public List<ISystemConfig> getSystemConfigItems() {
		return FreeQueryModule.getInstance().getSystemConfigService()
				.getSystemConfigs();
	}

	public void updateSystemConfigs(List<ISystemConfig> lsc) {
		FreeQueryModule.getInstance().getSystemConfigService()
				.updateSystemConfigs(lsc);
		// Configs (a, x, 5) and (b, y, 7) give "a=x,5;b=y,7;".
		String logDetail = "";
		for (ISystemConfig config : lsc) {
			logDetail += config.getKey() + "=" + config.getValue() + ","
					+ config.getLongValue() + ";";
		}
		// Details longer than 255 characters are cut to their first 254.
		if (logDetail.length() > 255) {
			logDetail = logDetail.substring(0, 254);
		}
		OperationLog.getInstance().addOperationLog(
				OperationType.SYSTEM_CONFIG, logDetail);

	}

	/**
	 * Takes an explicit user id rather than the session user. PORTAL_COMMON_LAYOUT entries are
	 * taken out of the returned list through the iterator, so the loop does not trip over its own
	 * removal.
	 */
	public List<UserConfig> getUserConfigItems(String userId) {
		List<UserConfig> luc = FreeQueryDAOFactory.getUserConfigDAO()
				.getByUser(userId);
		Iterator<UserConfig> it = luc.iterator();

		while (it.hasNext()) {
			UserConfig sc = it.next();
			if (sc.getKey().name().equals("PORTAL_COMMON_LAYOUT")) {
				it.remove();
			}
		}
		return luc;
	}

	/**
	 * The existing row is looked up under the current user and the incoming key, whatever user id
	 * newConfig carries.
	 */
	public void updateUserConfig(UserConfig newConfig) {
		UserConfigDAO dao = FreeQueryDAOFactory.getUserConfigDAO();
		UserConfig dbConfig = dao.load(new UserConfigKey(getCurrentUserId(),
				newConfig.getKey()));
		if (dbConfig != null) {
			dbConfig.setLongValue(newConfig.getLongValue());
			dbConfig.setValue(newConfig.getValue());
			dao.update(dbConfig);
		} else {
			// When no row exists, newConfig is saved as given, so its user id must already be set.
			// updateUserConfigs sets it before calling here.
			dao.save(newConfig);
		}
	}

	/**
	 * Replaces the current user's whole config set. Each incoming config is upserted, and stored
	 * configs that were not sent are then deleted.
	 */
	public void updateUserConfigs(List<UserConfig> newConfigs) {
		List<UserConfig> dbConfigs = FreeQueryDAOFactory.getUserConfigDAO()
				.getByUser(getCurrentUserId());
		for (UserConfig newConfig : newConfigs) {
			newConfig.setUserId(getCurrentUserId());
			updateUserConfig(newConfig);
			// Removal relies on UserConfig equality to match an incoming config to its stored row.
			// Rows that fail to match stay in the list and are deleted below.
			dbConfigs.remove(newConfig);
		}

		for (UserConfig config : dbConfigs) {
			// PORTAL_LAYOUT is kept even when the incoming list omits it.
			if (!config.getKey().name().equals("PORTAL_LAYOUT"))
				FreeQueryDAOFactory.getUserConfigDAO().delete(config);
		}
	}

	/**
	 * Steps run in order: connection pools except the repository pool, the catalog tree, all
	 * ehcache caches, then the registered handlers.
	 */
	public void clearCache() {
		try {
			// A SQLException from closing the pools is ignored, so the cache clearing below still
			// runs.
			ConnectionPool.getInstance()
					.closeAllPoolExceptRep();
		} catch (SQLException e) {
		}
		FreeQueryModule.getInstance().getCatalogTreeModule().clearCache();
		// Covers every cache of every CacheManager in the JVM. Entries are removed, but the caches
		// stay registered.
		for (CacheManager manager : CacheManager.ALL_CACHE_MANAGERS) {
			for (String name : manager.getCacheNames()) {
				Cache cache = manager.getCache(name);
				cache.removeAll();
			}
		}
		for (IClearCacheHandler handler : clearCacheHandlers) {
			handler.clear();
		}
	}

	/**
	 * Only types that already have a stored row are updated. Entries for unknown types are skipped
	 * without error.
	 */
	public void updateDatatypeRefParamConfigs(
			List<DatatypeRefParamConfig> ldc) {
		DatatypeRefParamConfig cur;
		for (DatatypeRefParamConfig tempdrpc : ldc) {
			cur = FreeQueryDAOFactory.getDatatypeRefParamConfigDAO().getOne(
					tempdrpc.getType());
			if (cur != null) {
				cur.setOperation(tempdrpc.getOperation());
				cur.setParamid(tempdrpc.getParamid());
				FreeQueryDAOFactory.getDatatypeRefParamConfigDAO().update(cur);
			}
		}
	}

	public DatatypeRefParamConfig getDatatypeRefParamConfigItem(String type) {
		return FreeQueryDAOFactory.getDatatypeRefParamConfigDAO()
				.getOne(type);
	}

	public String getDefaultDialogTitle() {
		return FreeQueryModule.getInstance().getConfiguration()
				.getDefaultDialogTitle();
	}

	/**
	 * Creates the key when getSystemConfig finds none and updates it otherwise. Either way the
	 * change is logged with the same 255-character cut as updateSystemConfigs.
	 */
	public void updateSystemConfig(ISystemConfig config) {
		ISystemConfig cc = getSystemConfig(config.getKey());

		if (null == cc) {
			FreeQueryModule.getInstance().getSystemConfigService()
					.createSystemConfig(config.getKey(), config.getValue(),
							config.getLongValue());
		} else {
			FreeQueryModule.getInstance().getSystemConfigService()
					.updateSystemConfig(config.getKey(), config.getValue(),
							config.getLongValue());
		}

		String logDetail = config.getKey() + "=" + config.getValue() + ","
				+ config.getLongValue();
		if (logDetail.length() > 255) {
			logDetail = logDetail.substring(0, 254);
		}
		OperationLog.getInstance().addOperationLog(
				OperationType.SYSTEM_CONFIG, logDetail);
	}

	public ISystemConfig getSystemConfig(String key) {
		return FreeQueryModule.getInstance().getSystemConfigService()
				.getSystemConfig(key);
	}

}
