/*
 * Models one resource document as a node of a reference tree. It combines the document's own
 * properties with links to a parent node and a list of child nodes. Both links are set
 * independently through plain setters, so the object forms a tree only when callers wire both
 * directions themselves. Lists are held by reference and may be null until set.
 */
package quararix.sdk.service.metadata;

import java.util.List;

import quararix.index.IDocument;

/**
 * 资源引用树的节点：一个资源文档的属性，以及引用树中的父节点和子节点
 */
public class DocumentTreeNode implements IDocument {
	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	private String alias;

	private String desc;

	private String type;

	private String path;

	private String content;

	/**
	 * Held as the caller's list. It is not copied and stays null until set.
	 */
	private List<String> refid;

	/**
	 * Same handling as refid: stored by reference and null until set.
	 */
	private List<String> affid;

	private String flag;

	/**
	 * An int defaulting to 0. Nothing here keeps sibling order in step with this value.
	 */
	private int docOrder;

	/**
	 * Kept as text and never parsed into a date here.
	 */
	private String lastModified;

	private String extended;

	/**
	 * Holds a back link, so a node and its parent refer to each other once both sides are set.
	 */
	private DocumentTreeNode parent;

	private List<DocumentTreeNode> children;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<String> getRefid() {
		return refid;
	}

	public void setRefid(List<String> refid) {
		this.refid = refid;
	}

	public List<String> getAffid() {
		return affid;
	}

	public void setAffid(List<String> affid) {
		this.affid = affid;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public int getDocOrder() {
		return docOrder;
	}

	public void setDocOrder(int docOrder) {
		this.docOrder = docOrder;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public String getExtended() {
		return extended;
	}

	public void setExtended(String extended) {
		this.extended = extended;
	}

	/**
	 * @return 引用树中的父节点；根节点只有ID
	 */
	public DocumentTreeNode getParent() {
		return parent;
	}

	public void setParent(DocumentTreeNode parent) {
		// Only this node's link changes. The parent's children list is not updated here.
		this.parent = parent;
	}

	public List<DocumentTreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<DocumentTreeNode> children) {
		// The list is taken as is. The children's parent fields are not set by this call.
		this.children = children;
	}
}
