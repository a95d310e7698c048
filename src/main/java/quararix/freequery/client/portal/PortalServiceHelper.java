/*
 * Runs portal page operations on top of the catalog tree module and the portal DAO. Each portal
 * page is a catalog element whose id matches a Portal record. For SELF_PORTAL_REF elements the
 * record's content holds the id of the referenced page; for other pages it holds the layout XML. A
 * user's personal home page uses the id "SELF_PORTAL_" plus the user id and is created on the
 * first edit-root lookup. Switching references changes both the element type and the record
 * content, so the two stores must be kept in step.
 */
package quararix.freequery.client.portal;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.Portal;
import quararix.freequery.repository.PortalDAO;
import quararix.oltp.FreeQueryModule;
import quararix.util.CatalogElementType;
import quararix.util.CommonErrorCode;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * 数据汇总服务的内部操作
 * 
 * @visible false
 */
public class PortalServiceHelper {
	/**
	 * Created once when the class loads and holds no state of its own, so every caller shares this
	 * instance.
	 */
	private static PortalServiceHelper instance = new PortalServiceHelper();

	private PortalServiceHelper() {
	}

	public static PortalServiceHelper getInstance() {
		return instance;
	}
		
	public List<ICatalogElement> getPortalEditRootElements() {
		return getPortalEditRootElements(true);
	}
	/**
	 * The list always has two entries: the element looked up as "PORTAL_PAGE", then the current
	 * user's personal root. If the personal root is missing, it is created on the spot.
	 */
	public List<ICatalogElement> getPortalEditRootElements(boolean createSelf) {
		ICatalogTreeModule catalogTreeModule = FreeQueryModule.getInstance().getCatalogTreeModule();
		List<ICatalogElement> result = new ArrayList<ICatalogElement>();
		ICatalogElement root = catalogTreeModule.getCatalogElementById("PORTAL_PAGE");
		result.add(root);
		String userId = FreeQueryModule.getInstance().getStateModule().getCurrentUser().getId();
		ICatalogElement catalog = catalogTreeModule.getCatalogElementById("SELF_PORTAL_"+userId);
		if(catalog==null) {
			catalog = createSelfPortalTreeNode(FreeQueryModule.getInstance().getStateModule().getCurrentUser().getId());
			result.add(catalog);
		}
		else {
			result.add(catalog);
		}
		return result;
	}
	
	/**
	 * The Portal record is saved with empty content before the catalog element is created with the
	 * same id. Later loads of "SELF_PORTAL_<userId>" therefore find a record. The element sits at
	 * the top level (null parent) with order 1 and type SELF_PORTAL_PAGE.
	 */
	private ICatalogElement createSelfPortalTreeNode(String userId) {
		String id = "SELF_PORTAL_"+userId;
		Portal p = new Portal();
		p.setId(id);
		p.setContent(""); 
		FreeQueryDAOFactory.getPortalDAO().save(p);
		return FreeQueryModule.getInstance().getCatalogTreeModule()
				.createCatalogElement(null, id, StringUtil.getLanguageValue("Personalhomepage"), StringUtil.getLanguageValue("Personalhomepage"),
						StringUtil.getLanguageValue("Personalhomepage"), 1, CatalogElementType.SELF_PORTAL_PAGE.name());
	}
	
	/**
	 * There are three cases. With no personal root, the result is the children of PORTAL_PAGE. If
	 * the personal root is a reference, the referenced page's children come first, then the
	 * personal root's own children. Otherwise the personal children are returned, falling back to
	 * PORTAL_PAGE's children when there are none. Example: SELF_PORTAL_u1 with content "P7" yields
	 * P7's children followed by SELF_PORTAL_u1's children.
	 */
	public List<ICatalogElement> getPortalViewRootElements() {
		List<ICatalogElement> result = new ArrayList<ICatalogElement>();
		String userId = FreeQueryModule.getInstance().getStateModule().getCurrentUser().getId();
		ICatalogTreeModule catalogTreeModule = FreeQueryModule.getInstance().getCatalogTreeModule();
		
		String selfPortalId = "SELF_PORTAL_"+userId;
		ICatalogElement selfRoot = catalogTreeModule.getCatalogElementById(selfPortalId);
		if(selfRoot==null) {
			result.addAll(catalogTreeModule.getChildElements("PORTAL_PAGE"));
		}
		else if(selfRoot.getType().equals(CatalogElementType.SELF_PORTAL_REF.name())) {
			PortalDAO pdao = FreeQueryDAOFactory.getPortalDAO(); 
			Portal selfP = pdao.load(selfPortalId);
			result.addAll(catalogTreeModule.getChildElements(selfP.getContent()));
			result.addAll(catalogTreeModule.getChildElements(selfPortalId));
		}
		else {
			List<? extends ICatalogElement> selfChild = catalogTreeModule.getChildElements(selfPortalId);
			if(selfChild.size()<1)
				result.addAll(catalogTreeModule.getChildElements("PORTAL_PAGE"));
			else {
				result.addAll(selfChild);
			}
		}
		return result;
	}
	/**
	 * Returns null when no record exists. No permission is checked here, unlike in updateLayout.
	 */
	public String getLayout(String portalPageId){
		Portal p = FreeQueryDAOFactory.getPortalDAO().load(portalPageId);
        if (p == null)
        	return null;
        else
        	return p.getContent();
	}
	public void updateLayout(String portalPageId,String layout){
		// Write permission is asserted before the record is loaded, so a caller without access
		// gets that error even when the page does not exist.
		FreeQueryModule.getInstance().getCatalogTreeModule().assertAccessible(portalPageId, PurviewType.WRITE);
		PortalDAO pdao = FreeQueryDAOFactory.getPortalDAO();
		Portal p = pdao.load(portalPageId);
        if (p == null)
        	throw new QuararixException(FreeQueryErrorCode.PORTALPAGE_NOT_EXIST).setDetail("; "+StringUtil.getLanguageValue("Page")+"ID=\"" + portalPageId+"\"");
        p.setContent(layout);
        pdao.update(p);
	}
	/**
	 * A null or empty reportId returns without touching any page. Pages are checked and saved one
	 * at a time, so a failure on a later page leaves earlier pages already updated.
	 */
	public void addReportToLayout(List<String> portalPageIdList,String reportId, String reportName) {
		if (reportId == null || reportId.equals(""))
			return;
		PortalDAO pdao = FreeQueryDAOFactory.getPortalDAO();
		for (String portalPageId : portalPageIdList) {
			FreeQueryModule.getInstance().getCatalogTreeModule().assertAccessible(portalPageId, PurviewType.WRITE);
			Portal p = pdao.load(portalPageId);
	        if (p == null)
	        	throw new QuararixException(FreeQueryErrorCode.PORTALPAGE_NOT_EXIST).setDetail("; "+StringUtil.getLanguageValue("Page")+"ID=\"" + portalPageId+"\"");
	        String layout = p.getContent();	 
	    	try {
		    	Document doc = XmlUtility.parse(layout);
				// Walks root, then its first child, then that child's first child. For the default
				// layout written by createPortalPage, this is layout, then tags, then cols with
				// isFirstCol. If any first child is not an element, the cast or call fails and is
				// reported as XML_ERROR.
				Element firstCol = (Element) doc.getFirstChild().getFirstChild().getFirstChild();
				Element addToPortal = doc.createElement("portlet");
				addToPortal.setAttribute("name", reportName);
				addToPortal.setAttribute("height", "200px");
				addToPortal.setAttribute("type", "report");
				Element report = doc.createElement("report");
				report.setAttribute("id", reportId);
				report.setAttribute("autorefresh", "true");
				report.setAttribute("ishidetoolbar", "true");
				addToPortal.appendChild(report);
				firstCol.appendChild(addToPortal);
				p.setContent(XmlUtility.save(doc));
				pdao.update(p);
	    	}catch(Exception e) {
	    		throw new QuararixException(CommonErrorCode.XML_ERROR).setDetail(portalPageId);
	    	} 
		}
		return;
	}
	
	/**
	 * Returns null for an empty id, a missing element, a missing Portal record, or a missing
	 * referenced element. Otherwise it returns the children of the referenced page for a reference
	 * node, or the children of the node itself.
	 */
	public List<? extends ICatalogElement> getPortalViewChildElements(String parentNodeId) {
		if(StringUtil.isNullOrEmpty(parentNodeId))
			return null;
		ICatalogElement catalog = FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementById(parentNodeId);
		if(catalog==null)
			return null;
		if(catalog.getType().equals(CatalogElementType.SELF_PORTAL_REF.name())) {
			Portal p = FreeQueryDAOFactory.getPortalDAO().load(parentNodeId);
			if(p==null)
				return null;
			ICatalogElement refC = FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementById(p.getContent());
			if(refC==null)
				return null;
			return FreeQueryModule.getInstance().getCatalogTreeModule().getChildElements(refC.getId());
		}
		return FreeQueryModule.getInstance().getCatalogTreeModule().getChildElements(catalog.getId());
	}
	
	/**
	 * Returns silently when either id is empty. The type change happens before the record is
	 * loaded, so it stays in place even when a missing record then throws.
	 */
	public void setPageToRef(String origPageId, String refPageId) {
		if (StringUtil.isNullOrEmpty(origPageId) || StringUtil.isNullOrEmpty(refPageId))
			return;
		ICatalogTreeModule catalogTreeModule = FreeQueryModule.getInstance().getCatalogTreeModule();
		ICatalogElement catalog = catalogTreeModule.getCatalogElementById(origPageId);
		if (catalog == null)
			throw new QuararixException(FreeQueryErrorCode.PORTALPAGE_NOT_EXIST);
		if(!catalog.getType().equals(CatalogElementType.SELF_PORTAL_REF.name())) {
			catalogTreeModule.changeCatalogElementType(catalog.getId(), CatalogElementType.SELF_PORTAL_REF.name());
		}
		Portal p = FreeQueryDAOFactory.getPortalDAO().load(origPageId);
		if (p == null)
			throw new QuararixException(FreeQueryErrorCode.PORTALPAGE_NOT_EXIST);
		p.setContent(refPageId);
		FreeQueryDAOFactory.getPortalDAO().update(p);
	}
	/**
	 * Only the element type goes back to SELF_PORTAL_PAGE; the Portal content still holds the
	 * referenced id.
	 */
	public void removeRef(String id) {
		ICatalogElement catalog = FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementById(id);
		if(catalog == null)
			throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(id);
		FreeQueryModule.getInstance().getCatalogTreeModule().changeCatalogElementType(catalog.getId(), CatalogElementType.SELF_PORTAL_PAGE.name());
	}
	
	public String getCommonLayout(){
		return "";
	}
	public void saveLayout(String layout){
		throw new UnsupportedOperationException();
	}
	public void saveCommonLayout(String layout){
		throw new UnsupportedOperationException();
	}
	public void deleteUserLayout(){
		throw new UnsupportedOperationException();
	}
	/**
	 * The parent must exist. The new page is created as a folder of the given type. A reference
	 * page stores the layout argument as its content, so the caller passes the referenced id
	 * there. Any other type gets a default layout with one empty first column, which is the
	 * structure addReportToLayout navigates.
	 */
	public ICatalogElement createPortalPage(String parentNodeId, String name, String alias, String desc, CatalogElementType type, String layout, int order) {
		ICatalogTreeModule catalogTreeModule = FreeQueryModule.getInstance().getCatalogTreeModule();
		ICatalogElement catalog = catalogTreeModule.getCatalogElementById(parentNodeId);
		if(catalog==null) {
			throw new QuararixException(FreeQueryErrorCode.PORTALPAGE_NOT_EXIST);
		}		
		ICatalogElement newPage = catalogTreeModule.createFolder(parentNodeId,name,alias,desc,type.name(),false);	
		Portal p = new Portal();
		p.setId(newPage.getId());
		if(type==CatalogElementType.SELF_PORTAL_REF) {
			p.setContent(layout); 
		}
		else
			p.setContent("<?xml version=\"1.0\" encoding=\"UTF-8\"?><layout><tags name=\"MainBoard\" state=\"default\"><cols isFirstCol=\"true\"/></tags></layout>");
		FreeQueryDAOFactory.getPortalDAO().save(p);
		return newPage;
	}
}
