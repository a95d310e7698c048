/*
 * Base for per-type exporters that write catalog tree resources as SAX events. A subclass's accept
 * picks the nodes it handles, and its export writes them to a TransformerHandler. buildAttributes
 * gives subclasses the common node attributes, including two root-first parent paths, and
 * exportPermission emits the node's assigned permissions. The catalog tree module supplies parents
 * and permissions. The user manager module is only needed by checkFunctionType.
 */
package quararix.catalogtree;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.transform.sax.TransformerHandler;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import quararix.repository.IResourceDate;
import quararix.usermanager.IUserManagerModule;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * 远程目录树资源导出基类。
 */
public abstract class Exporter {

	/**
	 * Formats the createdDate and lastModified attributes as year-month-day hour:minute:second.
	 */
	protected SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * 继承的子类若需要进行必要的初始化，则在构造方法中进行。
	 * @param userManagerModule 资源权限管理类。
	 * @param catalogTreeModule 必须。
	 */
	protected Exporter(IUserManagerModule userManagerModule, ICatalogTreeModule catalogTreeModule) {
		this.userManagerModule = userManagerModule;
		this.catalogTreeModule = catalogTreeModule;
	}
	
	/**
	 * Leaves userManagerModule null, so exporters built this way must not call checkFunctionType.
	 */
	protected Exporter(ICatalogTreeModule catalogTreeModule) {
		this.userManagerModule = null;
		this.catalogTreeModule = catalogTreeModule;
	}
	
	protected void checkFunctionType(String funcId){
		userManagerModule.assertCurFunctionAccessible(funcId);
	}
	
	/**
	 * 配置本类能否对该类型进行导出。
	 * @param element 资源节点
	 * @return 是否对该类型进行导出。
	 */
	public abstract boolean accept(ICatalogElement element);

	/**
	 * 将元素节点的资源内容通过ContentHandler对象存入到要导出的XML文件。
	 * @param node 待导出的元素节点。
	 * @param handler TransformerHandler负责把SAX事件转换为内容。
	 * @throws SAXException 
	 */
	public abstract void export(ICatalogElement node, TransformerHandler handler) throws SAXException;
	
	/**
	 * Writes the node's assigned permissions as the Permissions element that the catalog tree's importFolder reads.
	 */
	protected void exportPermission(ICatalogElement node, TransformerHandler handler) throws SAXException{
		IResourcePermission p = catalogTreeModule.getAssignedPermissions(node.getId());
		// The assigned permission is rebuilt as a ResourcePermission and serialized with toXml. It
		// is then parsed back into a DOM, and copy replays its root into the handler.
		copy(XmlUtility.parse(new ResourcePermission(p.isInherited(), p.getOwner(), p.getPermissionItems()).toXml()).getDocumentElement(), handler);
	}

	/**
	 * Recursively replays an element as SAX start and end events with empty namespace and local
	 * names, copying attributes and child elements only; text, comments and other node kinds are
	 * not emitted.
	 */
	private static void copy(Element element, TransformerHandler handler) throws SAXException {
		AttributesImpl attrs = new AttributesImpl();
		for (int i = 0; i < element.getAttributes().getLength(); i++) {
			Node attr = element.getAttributes().item(i);
			XmlUtility.addAttribute(attrs, attr.getNodeName(), attr.getNodeValue());
		}
		handler.startElement("", "", element.getTagName(), attrs);
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
			if (child instanceof Element)
				copy((Element) child, handler);
		handler.endElement("", "", element.getTagName());
	}
	
	protected IUserManagerModule userManagerModule;
	protected ICatalogTreeModule catalogTreeModule;
	
	
	/**
	 * Parents are added at the front while walking upward, so the list runs root first and
	 * excludes the element itself. For an element inside root A and folder B, path is "A/B/". The
	 * element must implement IResourceDate for the date casts. Null name, alias and desc become
	 * empty strings, and extended and the dates appear only when present.
	 */
	protected AttributesImpl buildAttributes(ICatalogElement element) throws SAXException{
		AttributesImpl attrs = new AttributesImpl();
		
		LinkedList<ICatalogElement> result = new LinkedList<ICatalogElement>();
		ICatalogElement parent = catalogTreeModule.getParentCatalogElement(element.getId());
		while(parent != null){
			result.addFirst(parent);
			parent = catalogTreeModule.getParentCatalogElement(parent.getId());
		}
		
		XmlUtility.addAttribute(attrs, "path", buildCatalogPath(result));
		XmlUtility.addAttribute(attrs, "path2", buildCatalogPath2(result));
		XmlUtility.addAttribute(attrs, "type", element.getType());
		XmlUtility.addAttribute(attrs, "id", element.getId());
		XmlUtility.addAttribute(attrs, "name", StringUtil.nullToEmpty(element.getName()));
		XmlUtility.addAttribute(attrs, "alias", StringUtil.nullToEmpty(element.getAlias()));
		XmlUtility.addAttribute(attrs, "desc", StringUtil.nullToEmpty(element.getDesc()));
		XmlUtility.addAttribute(attrs, "order", Integer.toString(element.getOrder()));
		XmlUtility.addAttribute(attrs, "hiddenInBrowse", String.valueOf(element.isHiddenInBrowse()));
		String extended = element.getExtended();
		if (!StringUtil.isNullOrEmpty(extended)){
			XmlUtility.addAttribute(attrs, "extended", extended);
		}
		Date date = ((IResourceDate)element).getCreatedDate();
		if (date != null)
			XmlUtility.addAttribute(attrs, "createdDate", datetimeFormat.format(date));
		date = ((IResourceDate)element).getLastModifiedDate();
		if (date != null)
			XmlUtility.addAttribute(attrs, "lastModified", datetimeFormat.format(date));
		return attrs;
	}
	
	protected String buildCatalogPath(List<ICatalogElement> result){
		StringBuilder buff = new StringBuilder();
		for (ICatalogElement p : result){
			buff.append(p.getName()).append('/');
		}
		return buff.toString();
	}
	
	/**
	 * Like path, but uses each ancestor's alias, falling back to its name when the alias is null
	 * or empty; alias "" with name X gives "X/".
	 */
	protected String buildCatalogPath2(List<ICatalogElement> result){
		StringBuilder buff = new StringBuilder();
		for (ICatalogElement p : result){
			String s = p.getAlias();
			if (s==null || s.isEmpty())
				s = p.getName();
			buff.append(s).append('/');
		}
		return buff.toString();
	}
}
