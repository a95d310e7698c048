/*
 * Stores URL link resources and keeps each one in step with the catalog tree and the operation
 * log. Creation checks that the parent folder exists, then saves and flushes the URLLink row, adds
 * a resource node under the parent and logs a create entry. createURLLink picks the resource type
 * from the link text and then delegates to createURLLinkWithResType. Opening checks REF access
 * before loading; updating checks WRITE access and then changes both the row and the catalog
 * element. One shared instance is held in a static field.
 */
package quararix.freequery.repository;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.PurviewType;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.OperationType;
import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public class URLLinkDAO extends AbstractDAO<URLLink, String> {

	public URLLinkDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}
	
	/**
	 * Built when the class is loaded, and its constructor asks FreeQueryModule for the DAO module,
	 * so that module must be ready before getInstance is first used.
	 */
	private static URLLinkDAO urlLinkDAO = new URLLinkDAO();

	public static URLLinkDAO getInstance() {
		return urlLinkDAO;
	}
	
	
	/**
	 * 新建URL
	 */
	public String createURLLink(String parentFolderId, String urlName, String urlAlias, String urlDesc, String urlLink, String paramString) {
		ICatalogElement checkParentFolder = FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementById(parentFolderId);
		if (checkParentFolder == null) {
			throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		}
		String strResType;
		// The escaped dot makes this match a literal "analysisReport.jsp", and find() accepts it
		// anywhere in the link. For example, "/bi/analysisReport.jsp?id=5" is registered as
		// BI3OLAP_REPORT, while "/home.jsp" becomes URL.
		Pattern p = Pattern.compile("analysisReport\\.jsp");
		Matcher m = p.matcher(urlLink);
		if(m.find()){
			strResType=CatalogElementType.BI3OLAP_REPORT.name();
		}else{
			strResType=CatalogElementType.URL.name();
		}
		// A null resId makes the delegate generate a fresh id.
		return this.createURLLinkWithResType(parentFolderId, null, urlName, urlAlias, urlDesc, urlLink, paramString, strResType);
	}
	
	public String createURLLinkWithResType(String parentFolderId,String resId,String urlName, String urlAlias, String urlDesc, String urlLink, String paramString,String strResType) {
		ICatalogElement checkParentFolder = FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementById(parentFolderId);
		if (checkParentFolder == null) {
			throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		}
		// A null or empty type falls back to URL, so every created link gets a catalog type.
		if(StringUtil.isNullOrEmpty(strResType)){
			strResType = CatalogElementType.URL.name();
		}
		// A caller-supplied id is kept as it is, which lets a resource be recreated under a known
		// id.
		if(StringUtil.isNullOrEmpty(resId)){
			resId = UUIDGenerator.generate();
		}
		URLLink link = new URLLink();
		link.setId(resId);
		link.setName(urlName);
		link.setAlias(urlAlias);
		link.setDesc(urlDesc);
		link.setUrl(urlLink);
		link.setSetting(paramString);
		
		// The row is flushed before the catalog node for the same link object is created and
		// before the create entry is logged.
		FreeQueryDAOFactory.getUrlLinkDAO().save(link);
		FreeQueryDAOFactory.getUrlLinkDAO().flush();
		
		FreeQueryModule.getInstance().getCatalogTreeModule().createResourceNode(parentFolderId, link, strResType);
		
		// The log entry is always typed URL, even when the node was registered as BI3OLAP_REPORT.
		OperationLog.getInstance().addOperationLog(CatalogElementType.URL, link.getId(), link.getAlias(),link.getDesc(), OperationType.URL_CREATE);
		
		return link.getId();
		
	}
	
	/**
	 * 打开URL，显示URL指定的网页
	 * @param urlID
	 * @return
	 */
	public URLLink getURLLink(String urlID) {
		// The access check runs before the load. A missing row then raises
		// CATALOG_ELEMENT_NOT_FOUND with the id as detail, and each successful open writes a
		// URL_OPEN log entry.
		FreeQueryModule.getInstance().getCatalogTreeModule().assertAccessible(urlID, PurviewType.REF);
		URLLink link = FreeQueryDAOFactory.getUrlLinkDAO().load(urlID);
		if (link == null) {
			throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(urlID);
		}
		OperationLog.getInstance().addOperationLog(CatalogElementType.URL, link.getId(), link.getAlias(),link.getDesc(),OperationType.URL_OPEN);
		return link;
	}
	
	public void deleteURLLink(String urlID) {
		// Deletion is handed entirely to the catalog tree module; nothing in this class removes
		// the URLLink row.
		FreeQueryModule.getInstance().getCatalogTreeModule().deleteCatalogElement(urlID);
	}
	
	public void updateURLLink(String urlID,String urlAlias, String urlDesc, String urlLink,
			String paramString) {
		// parentFolder holds the catalog element of urlID itself, so the WRITE check below applies
		// to the link's own element.
		ICatalogElement parentFolder = FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementById(urlID);
		if (parentFolder == null) {
			throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		}
		FreeQueryModule.getInstance().getCatalogTreeModule().assertAccessible(parentFolder.getId(), PurviewType.WRITE);
		URLLink link = FreeQueryDAOFactory.getUrlLinkDAO().load(urlID);
		if (link == null) {
			throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(urlID);
		}
		// The name is left unchanged; only the alias, description, URL and setting are replaced.
		link.setAlias(urlAlias);
		link.setDesc(urlDesc);
		link.setUrl(urlLink);
		link.setSetting(paramString);
		
		FreeQueryDAOFactory.getUrlLinkDAO().update(link);
		// The catalog element gets the same alias and description, so the tree shows what the row
		// now holds.
		FreeQueryModule.getInstance().getCatalogTreeModule().updateCatalogElement(urlID, urlAlias, urlDesc);
		OperationLog.getInstance().addOperationLog(CatalogElementType.URL, link.getId(), link.getAlias(),link.getDesc(),OperationType.URL_UPDATE);
	}
	
}
