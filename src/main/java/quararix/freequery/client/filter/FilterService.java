/*
 * Singleton service that creates, reads and updates query filters through MetaDataServiceImpl and
 * lists them through the filter DAO. Create and update build a Filter from string arguments,
 * turning type and apply type into enum constants, and then write an operation log entry. The
 * listing methods turn Filter records into catalog elements. Global filters are looked up in the
 * catalog tree and skipped when absent there; all other types get a new node labelled as local.
 * Each element's extended JSON is then filled with path, expression, filter type, data source and
 * theme.
 */
package quararix.freequery.client.filter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import quararix.QuararixException;
import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.ResourceTreeNode;
import quararix.framework.IModule;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.repository.Filter;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.FilterApplyType;
import quararix.freequery.util.FilterType;
import quararix.freequery.util.OperationType;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;

public class FilterService implements IModule
{
	/**
	 * Created by the first getInstance call and shared by all later calls; the constructor is
	 * protected, so subclasses can be made.
	 */
	private static FilterService _instance;
	
	protected FilterService(){}

	public void activate()
	{
	}

	public static FilterService getInstance()
	{
		if(_instance == null)
			_instance = new FilterService();
		return _instance;
	}

	/**
	 * type and applyType must be exact enum constant names, since valueOf throws
	 * IllegalArgumentException for any other text. The returned id is the one on the Filter that
	 * createFilter hands back.
	 */
	public String createFilter(String parentId, String dsId, String themeId, String name, String alias, String desc, String type, String expression, String applyType) {
		Filter filter = new Filter();
		filter.setName(name);
		filter.setAlias(alias);
		filter.setDesc(desc);
		filter.setType(FilterType.valueOf(type));
		filter.setExpression(expression);
		filter.setApplyType(FilterApplyType.valueOf(applyType));

		// The returned object is kept because its id and alias feed both the log entry and the
		// return value.
		filter = MetaDataServiceImpl.getInstance().createFilter(parentId, dsId, themeId, filter);

		OperationLog.getInstance().addOperationLog(CatalogElementType.FILTER, filter.getId(), filter.getAlias(), "", OperationType.DATASOURCES_FILTER_CREATE);
		return filter.getId();
	}
	
	/**
	 * A missing filter raises META_FILTER_NOT_EXIST with the id as detail; isHiddenFilter instead
	 * returns false for the same case.
	 */
	public Filter getFilterById(String filterId)
	{
		Filter filter = MetaDataServiceImpl.getInstance().getFilterById(filterId);
		if(filter == null)
			throw new QuararixException(FreeQueryErrorCode.META_FILTER_NOT_EXIST).setDetail(filterId);
		return filter;
	}
	
	/**
	 * Only id, alias, description, expression, extended and apply type are set on the object
	 * passed on; name and type stay unset.
	 */
	public void updateFilter(String filterId,String alias,String desc,String expression, String applyType, String extended)
	{
		Filter filter = new Filter();
		filter.setId(filterId);
		filter.setAlias(alias);
		filter.setDesc(desc);
		filter.setExpression(expression);
		filter.setExtended(extended);
		filter.setApplyType(FilterApplyType.valueOf(applyType));

		MetaDataServiceImpl.getInstance().updateFilter(filter);

		OperationLog.getInstance().addOperationLog(CatalogElementType.FILTER, filter.getId(), filter.getAlias(), "", OperationType.DATASOURCES_FILTER_UPDATE);
	}
	
	public String getExpression(String filterId)
	{
		Filter filter = getFilterById(filterId);
		return filter.getExpression();
	}
	
	public String getThemeId(String filterId)
	{
		Filter filter = getFilterById(filterId);
		return filter.getThemeId();
	}
	
	/**
	 * A null theme id tells convertFilters that this is a data-source listing, so filters that
	 * belong to a theme are dropped.
	 */
	public List<ICatalogElement> getFiltersByDS(String dsId)
	{
		List<Filter> filters = getFilterListByDS(dsId);
		return convertFilters(filters, null);
	}
	
	/**
	 * Only EFFECT_HIDDEN filters are removed; HIDDEN ones stay. The iterator's remove avoids a
	 * ConcurrentModificationException while looping.
	 */
	public List<ICatalogElement> getFiltersByTheme(String themeId)
	{
		List<Filter> filters = getFilterListByTheme(themeId);
		Iterator<Filter> it = filters.iterator();
		while(it.hasNext()) {
			Filter filter = it.next();
			if (filter.getApplyType() == FilterApplyType.EFFECT_HIDDEN)
				it.remove();
		}
		return convertFilters(filters, themeId);
	}
	
	public List<Filter> getFilterListByDS(String dsId)
	{
		return FreeQueryDAOFactory.getFilterDAO().getByDS(dsId);
	}
	
	/**
	 * Unlike getFiltersByTheme, this keeps EFFECT_HIDDEN filters.
	 */
	public List<ICatalogElement> getFilterElementsByTheme(String themeId)
	{
		List<Filter> filters = getFilterListByTheme(themeId);
		return convertFilters(filters, themeId);
	}
	
	public List<Filter> getFilterListByTheme(String themeId)
	{
		return FreeQueryDAOFactory.getFilterDAO().getByTheme(themeId);
	}

	/**
	 * Null or empty input gives an empty list, not null.
	 */
	private List<ICatalogElement> convertFilters(List<Filter> filters, String themeId)
	{
		List<ICatalogElement> result = new ArrayList<ICatalogElement>();
		if(filters != null && filters.size() > 0)
		{
			boolean isFromDS = (themeId == null);
			ICatalogTreeModule treeModule = FreeQueryModule.getInstance().getCatalogTreeModule();
			for(Filter f : filters)
			{
				//如果是从数据源下来的过滤条件（即非主题下来的过滤条件）
				if(isFromDS){
					//属于主题的过滤条件，不进行处理
					if(f.getThemeId() != null)
						continue;
				}
				
				String type = f.getType().name();
				CatalogElement el = null;
				String path = null;
				// For a global filter, the filter id doubles as the catalog element id.
				if("GLOBAL".equals(type))//如果是全局过滤条件，去资源树取
				{
					el = (CatalogElement)treeModule.getCatalogElementById(f.getId());
					if(el == null)//全局过滤条件在资源树上已经删除了
					{
						continue;
					}
					path = treeModule.getCatalogElementFullPath(el.getId());
				}
				else//如果是数据源过滤条件，直接生成
				{
					// Non-global filters get a fresh node that copies the filter's fields, and
					// their path is the localized "Localfilter" label instead of a tree path.
					ResourceTreeNode node = new ResourceTreeNode();
					node.setId(f.getId());
					node.setName(f.getName());
					node.setAlias(f.getAlias());
					node.setDesc(f.getDesc());
					node.setType(CatalogElementType.FILTER.name());
					el = new CatalogElement(node);
					path = StringUtil.getLanguageValue("Localfilter");//数据源下过滤条件路径显示成：本地过滤条件
				}
				
				//修改拓展信息
				JSONObject json;
				// Any JSON already on the element is kept; only the five keys below are added or
				// overwritten.
				String extended = el.getExtended();
				if(StringUtil.isNullOrEmpty(extended))
				{
					json = new JSONObject();
				}
				else
				{
					json = new JSONObject(extended);
				}
				json.put("path", path);
				json.put("expression", f.getExpression());
				json.put("filterType", type);
				json.put("dsId", f.getDataSourceId());
				json.put("themeId", themeId);
				
				extended = json.toString();
				// Stored on the element's node, so the element added to the result carries the new
				// JSON.
				el.getNode().setExtended(extended);
				
				result.add(el);
			}
			
		}
		return result;
	}
	
	/**
	 * A non-empty DAO result is reordered by the catalog tree module; a null or empty one is
	 * returned as it is.
	 */
	public List<Filter> getThemeFiltersByApplyType(String themeId, FilterApplyType applyType) {
		List<Filter> result = FreeQueryDAOFactory.getFilterDAO().getByThemeAndApplyType(themeId, applyType);
		if(result!=null&&result.size()>0){
			result = FreeQueryModule.getInstance().getCatalogTreeModule().orderResource(result);
		}
		return result;
	}
	
	/**
	 * Both HIDDEN and EFFECT_HIDDEN count as hidden; an unknown id gives false.
	 */
	public boolean isHiddenFilter(String filterId) {
		Filter filter = MetaDataServiceImpl.getInstance().getFilterById(filterId);
		if(filter==null){
			return false;
		}
		FilterApplyType appType = filter.getApplyType();
		return appType==FilterApplyType.HIDDEN||appType==FilterApplyType.EFFECT_HIDDEN;
	}
	
}
