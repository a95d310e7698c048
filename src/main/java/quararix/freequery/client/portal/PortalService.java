package quararix.freequery.client.portal;

import java.util.List;

import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.framework.IModule;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.oltp.FreeQueryModule;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

/**
 * 数据汇总服务
 *
 * @visible false
 */
public class PortalService implements IModule {
	private static PortalService _instance;	

	/**
	 * 获取实例
	 *
	 * @return 模块实例
	 */
	public static PortalService getInstance() {
		// Created on first call; later calls return the same instance.
		if (_instance == null) {
			_instance = new PortalService();
		}
		return _instance;
	}
	
	/**
	 * 无参构造方法
	 */
	protected PortalService() {
	}
	
	@Override
	public void activate() {
	}
	/**
	 * 获取数据汇总编辑根目录
	 *
	 * @return 根目录
	 * @throws QuararixException 当出现错误时抛出其派生类
	 */
	public List<? extends ICatalogElement> getEditRootElements() {
		// Returns the shared root element first, then the current user's personal root, which is
		// created the first time this is called for that user.
		return PortalServiceHelper.getInstance().getPortalEditRootElements();
	}
	/**
	 * 根据页面ID获取页面布局
	 * 
	 * @visible false
	 */
	public String getLayout(String portalPageId){
		return PortalServiceHelper.getInstance().getLayout(portalPageId);
	}
	/**
	 * 更新数据汇总页面布局
	 *
	 * @param portalPageId 页面ID
	 * @param layout 页面布局
	 * @throws QuararixException 当出现错误时抛出其派生类
	 */
	public void updateLayout(String portalPageId,String layout){
		PortalServiceHelper.getInstance().updateLayout(portalPageId, layout);
	}
	/**
	 * 添加报表到数据汇总页面布局
	 *
	 * @param portalPageId 汇总页面ID列表(具有写权限）
	 * @param reportId 报表ID(具有引用权限）
	 * @param reportName 报表名称
	 * @throws QuararixException 当出现错误时抛出其派生类
	 */
	public void addReportToLayout(List<String> portalPageId, final String reportId, final String reportName) {
		PortalServiceHelper.getInstance().addReportToLayout(portalPageId, reportId, reportName);
	}
	
	/**
	 * 获取数据汇总浏览根目录
	 *
	 * @return 根目录
	 * @throws QuararixException 当出现错误时抛出其派生类
	 */
	public List<? extends ICatalogElement> getPortalViewRootElements() {
		return PortalServiceHelper.getInstance().getPortalViewRootElements();
	}
	/**
	 * 获取数据汇总浏览子目录
	 *
	 * @param nodeID 节点ID(要求具有查看权限）
	 * @return 该节点下的所有子节点
	 * @throws QuararixException 当出现错误时抛出其派生类
	 */
	public List<? extends ICatalogElement> getPortalViewChildElements(String nodeID) {
		return PortalServiceHelper.getInstance().getPortalViewChildElements(nodeID);
	}		
	
	/**
	 * 设置个人页面的根节点为某个页面的引用
	 * 
	 * @param refPageId 引用的页面ID(要求具有查看权限）
	 * @throws QuararixException 当出现错误时抛出其派生类
	 */
	public void setSelfPageRootPageToRef(String refPageId) {
		// Personal root ids take the form "SELF_PORTAL_" plus the user id, so user "u1" gets
		// "SELF_PORTAL_u1". The helper builds the same id when it creates or looks up that node.
		String userId = FreeQueryModule.getInstance().getStateModule().getCurrentUser().getId();
		String selfPortalId = "SELF_PORTAL_" + userId;
		PortalServiceHelper.getInstance().setPageToRef(selfPortalId, refPageId);
	}
	
	/**
	 * 设置页面为某个页面的引用
	 *
	 * @param origPageId 要设置的页面ID(要求具有编辑权限）
	 * @param refPageId 引用的页面ID(要求具有查看权限）
	 * @throws QuararixException 当出现错误时抛出其派生类
	 */
	public void setPageToRef(String origPageId, String refPageId) {
		PortalServiceHelper.getInstance().setPageToRef(origPageId, refPageId);
	}
	/**
	 * 删除页面引用
	 *
	 * @param id 引用ID(要求具有编辑权限）
	 */
	public void removeRef(String id) {
		PortalServiceHelper.getInstance().removeRef(id);
	}	
	/**
	 * 删除节点
	 * 
	 * @param idList 节点ID列表(要求具有编辑权限）
	 * @throws QuararixException 当出现错误时抛出其派生类
	 */
	public void deleteNodes(List<String> idList) {
		ICatalogTreeModule catalogTreeModule = FreeQueryModule.getInstance().getCatalogTreeModule();
		// Elements are deleted one by one. If one id fails, the ids before it are already deleted
		// and the rest are skipped.
		for (String id : idList) {
			catalogTreeModule.deleteCatalogElement(id);
		}
	}
	
	/**
	 * 获取临时ID
	 * 
	 * @return 临时ID
	 * @throws QuararixException 当出现错误时抛出其派生类
	 */
	public String getTempId() {
		// Generates a new id on every call. Nothing is saved and no element is linked to it.
		return UUIDGenerator.generate();
	}
	
	/**
	 * 获取公共页面布局
	 * 
	 * @visible false
	 */
	public String getCommonLayout(){
		return PortalServiceHelper.getInstance().getCommonLayout();
	}
	/**
	 * 保存用户页面布局
	 * 
	 * @visible false
	 */
	public void saveLayout(String layout){
		PortalServiceHelper.getInstance().saveLayout(layout);
	}
	/**
	 * 保存公共页面布局
	 * 
	 * @visible false
	 */
	public void saveCommonLayout(String layout){
		PortalServiceHelper.getInstance().saveCommonLayout(layout);
	}
	/**
	 * 删除用户页面布局
	 * 
	 * @visible false
	 */
	public void deleteUserLayout(){
		PortalServiceHelper.getInstance().deleteUserLayout();
	}
	/**
	 * 根据参数信息获取目标元素
	 *
	 * @param parentNodeId 父节点ID(要求具有查看权限）
	 * @return 目标节点
	 * @throws QuararixException 当出现错误时抛出其派生类
	 * @visible false
	 */
	public ICatalogElement getViewPortalElement(String parentNodeId) {
		// A null or empty id returns null instead of throwing.
		if(StringUtil.isNullOrEmpty(parentNodeId))
			return null;
		ICatalogElement catalog = FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementById(parentNodeId);
		if(catalog==null)
			return null;
		// A SELF_PORTAL_REF element keeps the id of the page it points to in its Portal record's
		// content. Only one level of reference is followed.
		if(catalog.getType().equals(CatalogElementType.SELF_PORTAL_REF.name())) {
			String refId = FreeQueryDAOFactory.getPortalDAO().load(catalog.getId()).getContent();
			ICatalogElement refCatalog = FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementById(refId);
			// A reference whose target element no longer exists returns null.
			if(refCatalog==null)
				return null;
			return refCatalog;
		}
		return catalog;
	}
	/**
	 * 根据参数信息获取目标元素的子元素
	 *
	 * @param parentNodeId 父节点ID(要求具有查看权限）
	 * @return 父节点下的所有子节点
	 * @throws QuararixException 当出现错误时抛出其派生类
	 * @visible false
	 */
	public List<? extends ICatalogElement> getViewPortalChildElements(String parentNodeId) {
		if(StringUtil.isNullOrEmpty(parentNodeId))
			return null;
		ICatalogTreeModule catalogTreeModule =  FreeQueryModule.getInstance().getCatalogTreeModule();
		ICatalogElement catalog = catalogTreeModule.getCatalogElementById(parentNodeId);
		if(catalog==null)
			return null;
		// A reference node lists the children of its target page, not its own children.
		if(catalog.getType().equals(CatalogElementType.SELF_PORTAL_REF.name())) {
			String refId = FreeQueryDAOFactory.getPortalDAO().load(catalog.getId()).getContent();
			ICatalogElement refCatalog = catalogTreeModule.getCatalogElementById(refId);
			if(refCatalog==null)
				return null;
			return catalogTreeModule.getChildElements(refCatalog.getId());
		}
		return catalogTreeModule.getChildElements(catalog.getId());
	}
	
	/**
	 * 创建发布页面
	 * 
	 * @param parentNodeId 父节点ID(需要具有编辑权限）
	 * @param name 节点名称
	 * @param alias 节点值
	 * @param desc 节点描述
	 * @param type 节点类型，详细说明见后
	 * @param layout 页面布局XML
	 * @param order 排序号
	 * @return 新建页面节点的信息
	 * @throws QuararixException 当出现错误时抛出其派生类
	 *          <P>
	 *          <章节 type="ParamExplain" title="节点类型">
	 *          <P>
	 *          PORTAL_PAGE:普通页面<br/>
	 *          SELF_PORTAL_REF:文件夹引用其他页面<br/>
	 *          </章节>
	 */
	public ICatalogElement createPortalPage(String parentNodeId, String name, String alias, String desc, CatalogElementType type, String layout, int order) {
		// For SELF_PORTAL_REF, layout is stored as the referenced page id. Other types ignore
		// layout and get the default layout XML.
		return PortalServiceHelper.getInstance().createPortalPage(parentNodeId, name, alias, desc, type, layout, order);
	}
}
