/*
 * Holds a single pool of BusinessViewBO objects whose limits come from system configuration. Views
 * that are not Java queries are initialized when borrowed, and every borrowed view is registered
 * with MetaDataRuntimeContext. Returns unregister the view and close its Java query data before
 * the base bookkeeping runs. Updates and deletions of resources clean the resource and,
 * asynchronously, the business views that reference it. Each key cleanup also clears the
 * DBSQLResultStorePool entries for that view id.
 */
package quararix.pool;

import java.util.ArrayList;
import java.util.List;

import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.JavaQuery;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.SysParams;
import quararix.oltp.FreeQueryModule;
import quararix.repository.IResource;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;

public class BusinessViewBOPool extends BaseQuararixObjectPool {

	public String getDebugInfo() {
		return super.getDebugInfo();
	}

	private static BusinessViewBOPool _instance = new BusinessViewBOPool();

	private BusinessViewBOPool() {
		super(BusinessViewBOPoolFactory.getInstance());
	}

	public static BusinessViewBOPool getInstance() {
		if (_instance == null) {
			_instance = new BusinessViewBOPool();
		}
		return _instance;
	}

	/**
	 * If initIfNot fails, the view is returned before the exception is rethrown, so its borrow
	 * entry and timer do not linger until the request or session ends.
	 */
	@Override
	public BusinessViewBO borrowObject(Object key) {
		BusinessViewBO ret = (BusinessViewBO) super.borrowObject(key);
		if (ret != null && !ret.isJavaQuery()) {
			try {
				ret.initIfNot();
			} catch (RuntimeException e) {
				//初始化失败时归还对象
				this.returnObject(key, ret);
				throw e;
			}
		}

		MetaDataRuntimeContext.getInstance().putRequestBusinessViewBO(ret);

		return ret;
	}

	/**
	 * Unlike borrowObject, a failed initialization here propagates without returning the view. The
	 * view stays in the request map, and onEndRequest returns it.
	 */
	public BusinessViewBO borrowRequestObject(Object key) {
		BusinessViewBO ret = (BusinessViewBO) super.borrowRequestObject(key);
		if (ret != null && !ret.isJavaQuery()) {
			ret.initIfNot();
		}

		MetaDataRuntimeContext.getInstance().putRequestBusinessViewBO(ret);

		return ret;
	}

	/**
	 * obj must be a BusinessViewBO. Its Java query data is closed before the base class decides
	 * whether to keep or discard it.
	 */
	public synchronized void returnObject(Object key, Object obj) {

		MetaDataRuntimeContext.getInstance().removeBusinessViewBOFromMap((BusinessViewBO) obj);
		BusinessViewBO view = (BusinessViewBO) obj;
		if (view.isJavaQuery()) {
			((JavaQuery) view.getMainQuery()).closeJavaQueryData();
		}
		super.returnObject(key, obj);
	}

	@Override
	public void updateResource(IResource resource) {
		// A request can set NOT_CLEAR_POOL to true to skip cleanup for updates made during it.
		// Otherwise, only referencing business views are cleaned by the asynchronous search.
		Boolean notClear = (Boolean)FreeQueryModule.getInstance().getStateModule().getRequestAttribute("NOT_CLEAR_POOL");
		if (notClear !=null && notClear) {
			return;
		}
		List<String> filters = new ArrayList<String>();
		filters.add(CatalogElementType.BUSINESS_VIEW.name());
		cleanInvalidateObjects(resource, filters);
	}

	protected void deleteResource(IResource resource) {
		updateResource(resource);
	}

	/**
	 * Keys must be Strings, because after the base cleanup the result store is cleared by view id.
	 */
	public synchronized void cleanInvalidateObjects(Object key) {
		super.cleanInvalidateObjects(key);
		DBSQLResultStorePool.getInstance().clearInvalidateByBizViewId((String) key);
	}

	@Override
	protected int getMaxActiveSetting() {
		// This is read during base construction, with -1 as the default; maxTotal defaults to 300.
		String maxActive = FreeQueryModule.getInstance().getSystemConfigService().getValue(SysParams.BUSINESSVIEWBOPOOL_MAXACTIVE.name());
		return StringUtil.parseIntWithDefault(maxActive, -1);
	}

	@Override
	protected int getMaxTotalSetting() {
		String maxTotal = FreeQueryModule.getInstance().getSystemConfigService().getValue(SysParams.BUSINESSVIEWBOPOOL_MAXTOTAL.name());
		return StringUtil.parseIntWithDefault(maxTotal, 300);
	}

}
