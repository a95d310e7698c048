package quararix.metadata.document;

import java.util.ArrayList;
import java.util.List;

import quararix.metadata.assist.CategoryResource;

/**
 * A document of the metadata index: a resource (a catalog node, or a user, role or other category
 * resource), the ids of the resources it refers to (refid) and of those that depend on it (affid), its
 * text content and path, and the category resources its references name (extResList).
 */
public class CatalogDocument implements ICatalogDocument {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private String type;
	private String path;
	private String content;
	/**
	 * refid and affid start as empty lists, and their setters turn null into a new empty list, so
	 * their getters never return null.
	 */
	private List<String> refid = new ArrayList<String>();
	private List<String> affid = new ArrayList<String>();
	private String flag;
	private int docOrder;
	private String lastModified;
	private String extended;
	/**
	 * This list has no default value and its setter keeps null, so unlike refid and affid,
	 * getExtResList may return null.
	 */
	private List<CategoryResource> extResList;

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
		// A non-null list is kept as passed and is not copied. Later changes made to it, or to
		// what getRefid returns, change this document.
		this.refid = refid == null ? new ArrayList<String>() : refid;
	}

	public List<String> getAffid() {
		return affid;
	}

	public void setAffid(List<String> affid) {
		this.affid = affid == null ? new ArrayList<String>() : affid;
	}

	/**
	 * "1" for a document put in by hand (a manual index entry), else "0".
	 */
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

	public List<CategoryResource> getExtResList() {
		return extResList;
	}

	public void setExtResList(List<CategoryResource> extResList) {
		this.extResList = extResList;
	}
}
