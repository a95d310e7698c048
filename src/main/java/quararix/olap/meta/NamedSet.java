/*
 * Stores a named MDX set as a JPA entity in t_ap_named_set and also serialises it as a NamedSet
 * DOM element. A set is either GLOBAL, looked up by cube id, or LOCAL, looked up by report id, and
 * the named queries match the type against those names as string literals. The Element constructor
 * and toXmlNode share the attribute constants, so an XML round trip carries every field. clone
 * copies the same ten fields onto a new instance, which can be edited without touching the
 * persistent object.
 */
package quararix.olap.meta;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.olap.util.NamedSetType;
import quararix.repository.IEditableResource;
import quararix.util.JSONFields;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

@Entity
@Table(name="t_ap_named_set")
@NamedQueries({
	// The getReport queries list two entities in from without a select, so each result row is an
	// Object[] holding a NamedSet and an OlapQuery. They match any named set whose reportId points
	// at a report of the given cube, whatever its type.
	@NamedQuery(name="NamedSet.getByCubeId", query="from NamedSet namedset where namedset.cubeId = ? and namedset.type = 'GLOBAL'"),
	@NamedQuery(name="NamedSet.getByReportId", query="from NamedSet namedset where namedset.reportId = ? and namedset.type = 'LOCAL'"),
	@NamedQuery(name="NamedSet.getReportByCubeIdAndName", query="from NamedSet namedset, OlapQuery report where report.cubeId = ? and namedset.name = ? and namedset.reportId = report.id"),
	@NamedQuery(name="NamedSet.getGlobalByCubeIdAndName", query="from NamedSet namedset where namedset.cubeId = ? and namedset.name = ? and namedset.type = 'GLOBAL'"),
	@NamedQuery(name="NamedSet.getReportByCubeIdAndAlias", query="from NamedSet namedset, OlapQuery report where report.cubeId = ? and namedset.alias = ? and namedset.reportId = report.id"),
	@NamedQuery(name="NamedSet.getGlobalByCubeIdAndAlias", query="from NamedSet namedset where namedset.cubeId = ? and namedset.alias = ? and namedset.type = 'GLOBAL'")
	})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@JSONFields(fields = { "id", "name", "alias", "type", "cubeId", "reportId", "hierarchyName","hierarchyCaption","mdxDefine" ,"desc"})
public class NamedSet implements IEditableResource, Cloneable{

	public static final String ELEMENT_NAMEDSET= "NamedSet";	

	private static final String ATTRIBUTE_ID = "id";
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_ALIAS = "alias";
	private static final String ELEMENT_MDXDEFINE = "MDXDefine";
	
	// Reading and writing both use these constants, so the exact spellings, including the casing
	// of HIerName, must stay unchanged for existing XML to parse.
	private static final String ATTRIBUTE_CUBEID = "CubeId";
	private static final String ATTRIBUTE_REPORTID = "ReportId";
	private static final String ATTRIBUTE_TYPE = "Type";
	private static final String ATTRIBUTE_DESC = "Desc";
	private static final String ATTRIBUTE_HIERARCHYCAPTION = "HierCap";
	private static final String ATTRIBUTE_HIERARCHYNAME = "HIerName";
	private String id;
	private String name;
	private String alias;
	private NamedSetType type;
	private String cubeId;
	private String reportId;
	private String hierarchyName;
	private String hierarchyCaption;
	private String mdxDefine;
	private String desc;

	public NamedSet() {}
	public NamedSet(Element node) {
		// Takes the first MDXDefine descendant, and its text becomes mdxDefine through XmlUtility.
		Element defineNode = (Element) node.getElementsByTagName(ELEMENT_MDXDEFINE).item(0);
		id = node.getAttribute(ATTRIBUTE_ID);
		name = node.getAttribute(ATTRIBUTE_NAME);
		this.alias = node.getAttribute(ATTRIBUTE_ALIAS);
		cubeId = node.getAttribute(ATTRIBUTE_CUBEID);
		reportId = node.getAttribute(ATTRIBUTE_REPORTID);
		// valueOf needs the exact constant name. A missing Type attribute yields an empty string,
		// so valueOf throws IllegalArgumentException.
		this.type =  NamedSetType.valueOf(node.getAttribute(ATTRIBUTE_TYPE));
		this.desc = node.getAttribute(ATTRIBUTE_DESC);
		this.hierarchyCaption = node.getAttribute(ATTRIBUTE_HIERARCHYCAPTION);
		this.hierarchyName = node.getAttribute(ATTRIBUTE_HIERARCHYNAME);
		mdxDefine = XmlUtility.getTextContent(defineNode);
	}


	// Annotations on the getters give property access, so Hibernate reads and writes columns
	// through these accessors.
	@Override
    @Id
    @Column(name="c_id")
	public String getId() {
		return id;
	}
	

	@Override
	public void setId(String id) {
		this.id = id;
	}
	@Override
	@Column(name="c_name")
	public String getName() {
		return name;
	}
	
	@Override
	public void setName(String name) {
		this.name = name;
	}
	@Override
	@Column(name="c_alias")
	public String getAlias() {
		return alias;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Column(name="c_cubeid")
	public String getCubeId() {
		return cubeId;
	}


	public void setCubeId(String cubeId) {
		this.cubeId = cubeId;
	}

	@Column(name="c_reportid")
	public String getReportId() {
		return reportId;
	}


	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	// Stored through Hibernate's EnumType. The named queries compare this property with the
	// literals 'GLOBAL' and 'LOCAL'.
	@Column(name="c_type")
	@Type(type="org.hibernate.type.EnumType", 
			parameters={
				@Parameter(name = "enumClass", value = "quararix.olap.util.NamedSetType"), 
				@Parameter(name = "type",  value = "12")})
	public NamedSetType getType() {
		return type;
	}


	public void setType(NamedSetType type) {
		this.type = type;
	}

	@Column(name="c_hierarchy_name")
	public String getHierarchyName() {
		return hierarchyName;
	}
	public void setHierarchyName(String hierarchyName) {
		this.hierarchyName = hierarchyName;
	}
	@Column(name="c_hierarchy_caption")
	public String getHierarchyCaption() {
		return hierarchyCaption;
	}
	public void setHierarchyCaption(String hierarchyCaption) {
		this.hierarchyCaption = hierarchyCaption;
	}
	
	@Column(name="c_mdx_define")
	@Type(type="quararix.repository.StringClobType")
	public String getMdxDefine() {
		return mdxDefine;
	}

	public void setMdxDefine(String mdxDefine) {
		this.mdxDefine = mdxDefine;
	}
	
	@Override
	@Column(name="c_desc")
	public String getDesc() {
		return desc;
	}

	@Override
	public void setDesc(String desc) {
		this.desc = desc;
	}

	// Creates the element in parenElement's document without appending it. type must be set, since
	// getType().toString() is called without a null check.
	public Element toXmlNode(Element parenElement) {
		Document doc = parenElement.getOwnerDocument();
		Element namedSetNode = doc.createElement(ELEMENT_NAMEDSET);
		setAttr(namedSetNode, ATTRIBUTE_ID, getId());
		setAttr(namedSetNode, ATTRIBUTE_NAME, getName());
		setAttr(namedSetNode, ATTRIBUTE_ALIAS, getAlias());
		setAttr(namedSetNode, ATTRIBUTE_CUBEID, getCubeId());
		setAttr(namedSetNode, ATTRIBUTE_REPORTID, getReportId());
		setAttr(namedSetNode, ATTRIBUTE_TYPE, getType().toString());
		setAttr(namedSetNode, ATTRIBUTE_DESC, getDesc());
		setAttr(namedSetNode, ATTRIBUTE_HIERARCHYCAPTION, getHierarchyCaption());
		setAttr(namedSetNode, ATTRIBUTE_HIERARCHYNAME, getHierarchyName());
		// The MDX text is wrapped in a CDATA section so characters such as < and & are not
		// escaped. The MDXDefine child is created whether or not any text is set.
		Element defineNode = doc.createElement(ELEMENT_MDXDEFINE);
		namedSetNode.appendChild(defineNode);
		defineNode.appendChild(doc.createCDATASection(getMdxDefine()));
		return namedSetNode;
	}
	
	// Drops null or empty values, so those fields read back as empty strings in the Element
	// constructor.
	private void setAttr(Element node, String name, String value){
		if (!StringUtil.isNullOrEmpty(value)){
			node.setAttribute(name, value);
		}
	}


	// Builds a new instance through the setters instead of Object.clone, copying all ten fields by
	// reference. Each field is a String or an enum, so the copy shares no mutable state with this
	// object.
	@Override
	public Object clone() {
		NamedSet cloneObj = new NamedSet();
		cloneObj.setId(getId());
		cloneObj.setAlias(getAlias());
		cloneObj.setCubeId(getCubeId());
		cloneObj.setDesc(getDesc());
		cloneObj.setHierarchyCaption(getHierarchyCaption());
		cloneObj.setHierarchyName(getHierarchyName());
		cloneObj.setMdxDefine(getMdxDefine());
		cloneObj.setName(getName());
		cloneObj.setReportId(getReportId());
		cloneObj.setType(getType());
		return cloneObj;
	}
}
