/*
 * Creates, updates and lists warning styles that are stored through the warning style DAO and
 * shown as catalog tree nodes. Create and update write to the DAO first, then update the catalog
 * tree and add an operation log entry. The catalog tree module is held only in an injected field,
 * so setCatalogTreeModule must be called before creating, updating or listing styles.
 * getAllWarningStyle walks a folder tree from a fixed root, only when a required licence is
 * present, and returns the styles sorted by their number.
 */
package quararix.freequery.client.warningstyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.OperationType;
import quararix.framework.IModule;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.WarningStyle;
import quararix.oltp.FreeQueryModule;
import quararix.usermanager.IUserManagerModule;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public class WarningStyleService implements IModule {

	/**
	 * 实例化服务组件
	 */
	protected WarningStyleService() {
	}

	/**
	 * Built eagerly when the class loads and returned by getInstance.
	 */
	private static WarningStyleService instance = new WarningStyleService();

	/**
	 * 获得一个实例
	 * 
	 * @return
	 */
	public static WarningStyleService getInstance() {
		return instance;
	}

	/**
	 * 激活组件
	 */
	public void activate() {

	}

	/**
	 * Null until setCatalogTreeModule is called; create, update and the folder walk all
	 * dereference it.
	 */
	private ICatalogTreeModule catalogTreeModule = null;

	public ICatalogTreeModule getCatalogTreeModule() {
		return catalogTreeModule;
	}

	public void setCatalogTreeModule(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	public WarningStyle createWarningStyle(String parentId, WarningStyle clientWarningStyle) {
	       String id = clientWarningStyle.getId();
	        
	        // A client-supplied id is kept; only a null or empty one is replaced with a generated
	        // one.
	        if (StringUtil.isNullOrEmpty(id)) {
	            id = UUIDGenerator.generate();
	            clientWarningStyle.setId(id);
	        }
	        // The DAO assigns the style number, replacing any value the client sent;
	        // getAllWarningStyle sorts on this number.
	        clientWarningStyle.setNumber( FreeQueryDAOFactory.getWarningStyleDAO().getStyleNo());
	        FreeQueryDAOFactory.getWarningStyleDAO().save(clientWarningStyle);

	        // Registered under the type OLAP_WARNING_STYLE, which is the same type the folder walk
	        // collects.
	        catalogTreeModule.createResourceNode(parentId, clientWarningStyle,
	                "OLAP_WARNING_STYLE");
	        OperationLog.getInstance().addOperationLog(CatalogElementType.OLAP_WARNING_STYLE,
	                id,clientWarningStyle.getAlias(), "", OperationType.OLAP_WARNING_STYLE_CREATE);

	        return clientWarningStyle;
	}

	public WarningStyle updateWarningStyle(WarningStyle clientWarningStyle) {
		// Only the display fields below are copied onto the stored style; id, alias and number
		// stay as stored.
		WarningStyle style = FreeQueryDAOFactory.getWarningStyleDAO().load(clientWarningStyle.getId());
		style.setType(clientWarningStyle.getType());
		style.setFontColor(clientWarningStyle.getFontColor());
		style.setBackgroundColor(clientWarningStyle.getBackgroundColor());
		style.setImageURL(clientWarningStyle.getImageURL());
		style.setDesc(clientWarningStyle.getDesc());
		style.setFontFamily(clientWarningStyle.getFontFamily());
		style.setFontSize(clientWarningStyle.getFontSize());
		style.setFontWeight(clientWarningStyle.getFontWeight());
		FreeQueryDAOFactory.getWarningStyleDAO().update(style);
		// The catalog element receives the stored alias, which this method never changes, together
		// with the new description.
		catalogTreeModule.updateCatalogElement(style.getId(), style.getAlias(), style.getDesc());
		OperationLog.getInstance().addOperationLog(CatalogElementType.OLAP_WARNING_STYLE, style.getId(),
				style.getAlias(),"",OperationType.OLAP_WARNING_STYLE_UPDATE); 
		return style;
	}

	public WarningStyle getWarningStyle(String id) {
		return FreeQueryDAOFactory.getWarningStyleDAO().load(id);
	}

	public List<WarningStyle> getAllWarningStyle() {
		// The walk starts from the folder id AP_WARNING_STYLE_SETTTING, which is also the type
		// string used for nested folders.
		List<WarningStyle> styles = getWarningStyleByFolderId("AP_WARNING_STYLE_SETTTING");
		 Collections.sort(styles, new Comparator<WarningStyle>() {

	            @Override
	            public int compare(WarningStyle o1, WarningStyle o2) {
	                int i1 = o1.getNumber();
	                int i2 = o2.getNumber();
	                // Sorts in ascending order of number; for example, numbers 3 and 1 give 3 - 1
	                // = 2, so the style numbered 1 comes first.
	                return i1 - i2;
	            }
	        });
		return styles;
	}
	
	  private List<WarningStyle> getWarningStyleByFolderId(String folderId) {
	        List<WarningStyle> children = new ArrayList<WarningStyle>();
	        IUserManagerModule userModule = FreeQueryModule.getInstance().getUserManagerModule();
	        // Without either the Analysis or the EnterpriseInsight licence an empty list is
	        // returned, so getAllWarningStyle yields nothing.
	        if( !userModule.getLicenses().contains(
	                "Analysis") && !userModule.getLicenses().contains(
	                        "EnterpriseInsight")){
	            return children;
	        }
	        
	        // Depth-first walk: each child folder's styles are added at its position among the
	        // siblings, so before sorting the list follows tree order.
	        for (ICatalogElement child : catalogTreeModule.getChildElements(folderId)) {
	            if (StringUtil.equals(child.getType(), "AP_WARNING_STYLE_SETTTING")) {
	                children.addAll(getWarningStyleByFolderId(child.getId()));
	            } else if (StringUtil.equals(child.getType(), "OLAP_WARNING_STYLE")) {
	                // Each style is loaded by its element id; children of any other type are
	                // skipped.
	                children.add(getWarningStyle(child.getId()));
	            }
	        }
	        return children;
	    }
}
