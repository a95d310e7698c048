/*
 * Keeps table-link ("relation pane") models in the session while a client edits them. Each create
 * or open method gets an ITableLinks object, stores it in the session state under a newly
 * generated client id and returns that id. Most other methods look the object up by that id and
 * delegate to it, so a caller must open a pane before using its id and call close afterwards to
 * drop the session entry. The business-view variants take the links object from an SQLQuery
 * already held in the session, and can back it up as an XML element and restore it later. The
 * sibling helpers open each other pane under the same tree parent only briefly, to collect their
 * links.
 */
package quararix.freequery.client.relationpane;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.IRelationPaneServiceForCatalogTree;
import quararix.catalogtree.ResourceTreeNode;
import quararix.catalogtree.ResourceTreeNodeDAO;
import quararix.framework.IModule;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.client.common.CommonService;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.BusinessViewTableLinksBO;
import quararix.freequery.metadata.SQLQuery;
import quararix.freequery.repository.BusinessTheme;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.ITable;
import quararix.freequery.repository.ITableLink;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.ITableLinks;
import quararix.freequery.util.OperationType;
import quararix.freequery.util.TableLinkType;
import quararix.freequery.util.TableType;
import quararix.oltp.FreeQueryModule;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * Singleton module whose instance is created on the first getInstance call.
 */
public class RelationPaneService implements IModule, IRelationPaneServiceForCatalogTree {
	private static RelationPaneService instance;
	
	protected RelationPaneService() {}
	
	public static RelationPaneService getInstance() {
		if (instance == null) {
			instance = new RelationPaneService();
		}
		return instance;
	}
	
	public String createRelationPane(String dataSourceId) {
		ITableLinks bo = MetaDataServiceImpl.getInstance().createTableLinkViewBO(dataSourceId);
		String clientId = generateClientId();
		putIntoStateContext(clientId, bo);
		return clientId;
	}
	
	public String createRelationPaneForBusinessTheme(String dataSourceId) {
		ITableLinks bo = MetaDataServiceImpl.getInstance().createThemeTableLinkViewBO(dataSourceId);
		// The business-theme variants differ from the plain ones only in turning on local
		// table-link detection before the object is registered.
		bo.setDetectLocalTableLink(true);
		String clientId = generateClientId();
		putIntoStateContext(clientId, bo);
		return clientId;
	}
	
	public String openRelationPane(String relationPaneId) {
		ITableLinks bo = MetaDataServiceImpl.getInstance().getTableLinkViewBO(relationPaneId);
		String clientId = generateClientId();
		putIntoStateContext(clientId, bo);
		return clientId;
	}
	
	public String openRelationPaneForBusinessTheme(String relationPaneId) {
		ITableLinks bo = MetaDataServiceImpl.getInstance().getTableLinkViewBO(relationPaneId);
		bo.setDetectLocalTableLink(true);
		String clientId = generateClientId();
		putIntoStateContext(clientId, bo);
		return clientId;
	}

	/**
	 * Unlike the other create methods, this returns a PaneModel with the layout, the wrapped
	 * tables and the links, all read back through the new client id, so the client gets everything
	 * in one call. Edits made through that id act on whatever object getLinksBO returned.
	 */
	public PaneModel createRelationPaneForBusinessView(String businessViewClientId, String sqlQueryId) {
		BusinessViewBO bvbo = (BusinessViewBO)FreeQueryModule.getInstance().getStateModule().getSessionAttribute(businessViewClientId);
		SQLQuery query = (SQLQuery)bvbo.getQueryById(sqlQueryId);
		ITableLinks bo = query.getLinksBO();
		String clientId = generateClientId();
		putIntoStateContext(clientId, bo);
		return new PaneModel(clientId, getLayout(clientId), getTables(clientId), getTableLinks(clientId));
	}
	
	public String backupRelationPaneForBusinessView(String businessViewClientId, String sqlQueryId) {
		BusinessViewBO bvbo = (BusinessViewBO)FreeQueryModule.getInstance().getStateModule().getSessionAttribute(businessViewClientId);
		SQLQuery query = (SQLQuery)bvbo.getQueryById(sqlQueryId);
		BusinessViewTableLinksBO bo = query.getLinksBO();
		Document doc = XmlUtility.newDocument();
		Element xmlNode = bo.getXmlNode(doc);
		// The backup key is built from its inputs, e.g. view client id "bv1" and query id "q7"
		// give "RelationPane_bv1q7_backup", so a second backup of the same query replaces the
		// first under the same key.
		String clientId = CLIENT_ID_PREFIX + businessViewClientId + sqlQueryId + "_backup";
		FreeQueryModule.getInstance().getStateModule().setSessionAttribute(clientId, xmlNode);
		return clientId;
	}
	
	public void restoreRelationPaneForBusinessView(String businessViewClientId, String sqlQueryId, String xmlNodeClientId) {
		BusinessViewBO bvbo = (BusinessViewBO)FreeQueryModule.getInstance().getStateModule().getSessionAttribute(businessViewClientId);
		SQLQuery query = (SQLQuery)bvbo.getQueryById(sqlQueryId);
		Element xmlNode = (Element)FreeQueryModule.getInstance().getStateModule().getSessionAttribute(xmlNodeClientId);
		// The backup entry is removed after the restore, so each backup key can be restored only
		// once.
		query.restoreLinksBO(xmlNode);
		removeFromSession(xmlNodeClientId);
	}
	
	public void removeFromSession(String key) {
		FreeQueryModule.getInstance().getStateModule().removeSessionAttribute(key);
	}
	
	public PaneModel openRelationPaneForBusinessView(String businessViewClientId, String sqlQueryId) {
		// For business views, opening is the same as creating: each call registers a new client
		// id.
		return createRelationPaneForBusinessView(businessViewClientId, sqlQueryId);
	}
	
	public String getLayout(String clientId) {
		return getFromStateContext(clientId).getLayout();
	}
	
	public String getInfo(String clientId) {
		ITableLinks links = getFromStateContext(clientId);
		// Builds JSON text by concatenation, inserting the values unchanged, e.g. name "Orders",
		// alias "O", desc "d" give {"name":"Orders","alias":"O","desc":"d"}; a null value shows up
		// as the text null inside quotes.
		String ret = "{";
		ret += "\"name\":\"" + links.getName();
		ret += "\",\"alias\":\"" + links.getAlias();
		ret += "\",\"desc\":\"" + links.getDesc();
		ret += "\"}";
		return ret;
	}
	
	public List<ITable> getTables(String clientId) {
		List<ITable> result = new ArrayList<ITable>();
		List<ITable> tableList = getFromStateContext(clientId).getTables();
		for (ITable table : tableList) {
			// Each table is wrapped in CommonService.Table before it is returned.
			result.add(new CommonService.Table(table));
		}
		return result;
	}
	
	public List<CatalogElement> getTablesByElementType(String nodeId) {
		List<CatalogElement> result = new ArrayList<CatalogElement>();
		// nodeId is opened as a relation pane id in a temporary session, which is closed once the
		// table list is built; tables whose id has no resource tree node are skipped.
		String clientId = openRelationPane(nodeId);
		List<ITable> tableList = getTables(clientId);
		close(clientId);
		for (ITable table : tableList) {
			ResourceTreeNode tableNode = ResourceTreeNodeDAO.getInstance().load(table.getId());
			if (tableNode != null)
				result.add(new CatalogElement(tableNode));
		}
		return result;
	}
	
	public List<ITableLink> getTableLinks(String clientId) {
		return getFromStateContext(clientId).getTableLinks();
	}
	
	public ITableLink getTableLinkById(String clientId, String linkId) {
		return getFromStateContext(clientId).getTableLinkById(linkId);
	}
	
	public List<ITableLink> addTable(String clientId, String tableId, TableType tableType) {
		return getFromStateContext(clientId).addTable(tableId, tableType);
	}
	
	public List<ITableLink> deleteTable(String clientId, String tableId) {
		return getFromStateContext(clientId).deleteTable(tableId);
	}
	
	public List<ITableLink> deleteTableWithLinks(String clientId, String tableId) {
		return getFromStateContext(clientId).deleteTableWithLinks(tableId);
	}
	
	public String addLink(String clientId, String srcTableId, String srcFieldId, String destTableId, String destFieldId, TableLinkType linkType, String expression) {
		return getFromStateContext(clientId).addLink(srcTableId, srcFieldId, destTableId, destFieldId, linkType, expression);
	}
	
	public String updateLink(String clientId, String linkId, TableLinkType linkType, String expression) {
		return getFromStateContext(clientId).updateLink(linkId, linkType, expression);
	}
	
	public void deleteLink(String clientId, String linkId) {
		getFromStateContext(clientId).deleteLink(linkId);
	}
	
	public String save(String clientId, String layout, String name, String alias, String desc, boolean showInTree) {
		String result = getFromStateContext(clientId).save(layout, name, alias, desc, showInTree);
		// The log entry uses the id returned by save together with the alias and desc passed in.
		OperationLog.getInstance().addOperationLog(CatalogElementType.LINK_VIEW, result, alias, desc, OperationType.DATASOURCES_LINK_VIEW_CREATE);
		return result;
	}
	
	public void update(String clientId, String layout) {
		ITableLinks links = getFromStateContext(clientId);
		links.update(layout);
		// The log entry uses the view id, alias and desc held by the links object itself.
		OperationLog.getInstance().addOperationLog(CatalogElementType.LINK_VIEW, links.getViewId(), 
				links.getAlias(), links.getDesc(), OperationType.DATASOURCES_LINK_VIEW_UPDATE);
	}
	
	public List<ITableLink> autoAddLinksByForeignKey(String clientId) {
		return getFromStateContext(clientId).autoAddLinksByForeignKey();
	}
	
	public List<ITableLink> autoAddLinksByColumnsName(String clientId) {
		return getFromStateContext(clientId).autoAddLinksByColumnsName();
	}
	
	public List<ITableLink> autoAddLinksByColumnsAlias(String clientId) {
		return getFromStateContext(clientId).autoAddLinksByColumnsAlias();
	}
	
	public String getXml(String clientId) {
		// The new Document serves only to create the node that is serialised.
		final Document doc = XmlUtility.newDocument();
		return XmlUtility.save(getFromStateContext(clientId).getXmlNode(doc));
	}
	
	public void setLocalTableLinks(String clientId, String viewId){
		// Only the first theme found for the view is used. If no theme is found, or its define XML
		// is null or empty, the pane stays unchanged; otherwise the root element of that XML is
		// loaded into the pane.
		List<BusinessTheme> themeLst = FreeQueryDAOFactory.getBusinessThemeDAO().findObjectsByViewID(viewId);
		if(themeLst.size() == 0) {
			return;
		}
		
		BusinessTheme theme = themeLst.get(0);
		if(theme!=null){
			String defineXml = theme.getDefineXml();
			if(!StringUtil.isNullOrEmpty(defineXml)) {
				Document doc = XmlUtility.parse(defineXml);
				Element element= doc.getDocumentElement();
				getFromStateContext(clientId).loadXmlNode(element);
			}
		}		
	}
	
	public void close(String clientId) {
		removeFromStateContext(clientId);
	}

	/**
	 * A static counter shared by all callers, so generated ids count up for as long as the class
	 * is loaded: "RelationPane_0", then "RelationPane_1", and so on.
	 */
	private static int clientIdIndex = 0;
	private static final String CLIENT_ID_PREFIX = "RelationPane_"; // 请使用不与 clientID, sqlQueryId 一致的串
	private String generateClientId() {
		return CLIENT_ID_PREFIX + (clientIdIndex++);
	}
	
	private void putIntoStateContext(String clientId, ITableLinks tableLinks) {
		FreeQueryModule.getInstance().getStateModule().setSessionAttribute(clientId, tableLinks);
	}

	private ITableLinks getFromStateContext(String clientId) {
		return (ITableLinks)FreeQueryModule.getInstance().getStateModule().getSessionAttribute(clientId);
	}
	
	private void removeFromStateContext(String clientId) {
		FreeQueryModule.getInstance().getStateModule().removeSessionAttribute(clientId);
	}

	// unit test support
	String createOrOpenRelationPaneForTest(ITableLinks bo) {
		// Registers a links object built by a test the same way the create methods do.
		String clientId = generateClientId();
		putIntoStateContext(clientId, bo);
		return clientId;
	}

	@Override
	public void activate() {}
	
	/**
	 * Reloads the stored pane and deletes each link that no sibling pane also has. It then saves
	 * through update with the unchanged layout, which also writes a log entry. Matching relies on
	 * ITableLink equals and hashCode. A pane with no links is neither updated nor logged, but its
	 * session entry is still closed.
	 */
	public void clearAllLinksExcludingSiblings(ResourceTreeNode relationPane) {
		String relationPaneId = relationPane.getId();
		String clientId = openRelationPane(relationPaneId);
		List<ITableLink> links = getTableLinks(clientId);
		if (links.size() > 0) {
			Set<ITableLink> siblingLinks = getSiblingLinks(relationPane);
			for (ITableLink link : links) {
				// 只删除兄弟节点中没有的关系
				if (!siblingLinks.contains(link)) {
					deleteLink(clientId, link.getId());
				}
			}
			// The layout is read back from the links object and passed in again, so only the links
			// change.
			String layout = getLayout(clientId);
			update(clientId, layout);
		}
		close(clientId);
	}
		
	public Set<ITableLink> getSiblingLinks(String relationPaneId) {
		ResourceTreeNode relationPane = ResourceTreeNodeDAO.getInstance().load(relationPaneId);
		// An id with no tree node yields an empty set instead of an error.
		if (relationPane == null) {
			return new HashSet<ITableLink>();
		}		
		
		return getSiblingLinks(relationPane);
	}
	
	// 不要传入 relationPane.getParentNode() 为 null 的节点
	public Set<ITableLink> getSiblingLinks(ResourceTreeNode relationPane) {
		Set<ITableLink> siblingLinks = new HashSet<ITableLink>();		
		String relationPaneId = relationPane.getId();
		// Every child of the parent except the pane itself is opened in its own temporary session,
		// its links are added to the set (equal links collapse into one), and the session is
		// closed. The pane's own id must not be null, since equals is called on it.
		for (ResourceTreeNode pane: relationPane.getParentNode().getChildNodes()) {
			String paneId = pane.getId();
			if (!relationPaneId.equals(paneId)) {
				String paneClientId = openRelationPane(paneId);
				siblingLinks.addAll(getTableLinks(paneClientId));
				close(paneClientId);
			}
		}	
		return siblingLinks;
	}
}
