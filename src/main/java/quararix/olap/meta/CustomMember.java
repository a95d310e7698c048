/*
 * A Hibernate entity for a calculated member defined by MDX text, stored in t_ap_custom_member.
 * The named queries treat type GLOBAL as scoped by cubeId and type LOCAL as scoped by reportId.
 * The same data also travels as a CustomMember XML element: the Element constructor reads it and
 * toXmlNode writes it, using the same attribute names, so a change on one side must be mirrored on
 * the other. Identity for equals, hashCode and collections rests on id alone, and clone copies
 * every field into a new instance.
 */
package quararix.olap.meta;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.olap.util.CustomMemberType;
import quararix.repository.IEditableResource;
import quararix.util.JSONFields;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * Every named query takes positional parameters. The two Report queries join OlapQuery on reportId
 * and have no select clause, so Hibernate returns each row as an Object array holding the member
 * and its report, not a CustomMember. Unlike the Global queries, they do not filter on type.
 */
@Entity
@Table(name = "t_ap_custom_member")
@NamedQueries({ @NamedQuery(name = "CustomMember.getByCubeId", query = "from CustomMember custommember where custommember.cubeId = ? and custommember.type = 'GLOBAL'"), @NamedQuery(name = "CustomMember.getByReportId", query = "from CustomMember custommember where custommember.reportId = ? and custommember.type = 'LOCAL'"), @NamedQuery(name = "CustomMember.getReportByCubeIdAndName", query = "from CustomMember custommember, OlapQuery report where report.cubeId = ? and custommember.name = ? and custommember.reportId = report.id"), @NamedQuery(name = "CustomMember.getGlobalByCubeIdAndName", query = "from CustomMember custommember where custommember.cubeId = ? and custommember.name = ? and custommember.type = 'GLOBAL'"), @NamedQuery(name = "CustomMember.getReportByCubeIdAndAlias", query = "from CustomMember custommember, OlapQuery report where report.cubeId = ? and custommember.alias = ? and custommember.reportId = report.id"), @NamedQuery(name = "CustomMember.getGlobalByCubeIdAndAlias", query = "from CustomMember custommember where custommember.cubeId = ? and custommember.alias = ? and custommember.type = 'GLOBAL'") })
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE,region="POJO")
@JSONFields(fields={"id","name","alias","uniqueName","type","cubeId","reportId","hierarchyName","hierarchyCaption","parentName","parentCaption","mdxDefine","desc","solveOrder","componentDefine"})
public class CustomMember
  implements IEditableResource,Cloneable
{
  // These are the tag and attribute names of the XML form. The constructor and toXmlNode spell the
  // same strings inline, so renaming a constant has no effect unless those literals change too.
  public static final String ELEMENT_CUSTOMMEMBER = "CustomMember";
  private static final String ATTRIBUTE_ID = "id";
  private static final String ATTRIBUTE_NAME = "name";
  private static final String ATTRIBUTE_ALIAS = "alias";
  private static final String ELEMENT_MDXDEFINE = "MDXDefine";
  private static final String ATTRIBUTE_UNIQUENAME = "UniqueName";
  private static final String ATTRIBUTE_CUBEID = "CubeId";
  private static final String ATTRIBUTE_REPORTID = "ReportId";
  private static final String ATTRIBUTE_TYPE = "Type";
  private static final String ATTRIBUTE_DESC = "Desc";
  private static final String ATTRIBUTE_HIERARCHYCAPTION = "HierCap";
  private static final String ATTRIBUTE_HIERARCHYNAME = "HIerName";
  private static final String ATTRIBUTE_PARENTCAPTION = "ParentCap";
  private static final String ATTRIBUTE_PARENTNAME = "ParentName";
  private static final String ATTRIBUTE_SOLVE_ORDER="SolveOrder";
  private static final String ELEMENT_COMPONENTDEFINE="ComponentDefine";
  private String id;
  private String name;
  private String uniqueName;
  private String alias;
  private CustomMemberType type;
  private String cubeId;
  private String reportId;
  private String hierarchyName;
  private String hierarchyCaption;
  private String parentName;
  private String parentCaption;
  private String mdxDefine;
  private String desc;
  private String solveOrder;
  private String componentDefine;
  
  @Column(name="c_component_define")
  @Type(type = "quararix.repository.StringClobType")
  public String getComponentDefine() {
	return componentDefine;
  }

  public void setComponentDefine(String componentDefine) {
	this.componentDefine = componentDefine;
  }


  // Solve order is Transient and has no column. It survives XML round trips and clone, but comes
  // back null when the entity is loaded from the database.
  @Transient
  public String getSolveOrder() {
	return solveOrder;
  }  
  public void setSolveOrder(String solveOrder) {
	this.solveOrder = solveOrder;
  }




  public CustomMember()
  {
  }

  // Builds a member from a CustomMember element. DOM getAttribute returns an empty string, not
  // null, for a missing attribute, so every absent attribute becomes an empty string here. A
  // missing or unknown Type makes CustomMemberType.valueOf throw IllegalArgumentException.
  // getElementsByTagName searches all descendants, so the first MDXDefine and ComponentDefine in
  // document order are used.
  public CustomMember(Element node)
  {
    Element defineNode = (Element)node.getElementsByTagName("MDXDefine").item(0);
    Element componentDefineNode = (Element)node.getElementsByTagName("ComponentDefine").item(0);
    this.id = node.getAttribute("id");
    this.name = node.getAttribute("name");
    this.alias=node.getAttribute("alias");
    this.uniqueName = node.getAttribute("UniqueName");
    this.cubeId = node.getAttribute("CubeId");
    this.reportId = node.getAttribute("ReportId");
    this.type = CustomMemberType.valueOf(node.getAttribute("Type"));

    this.desc = node.getAttribute("Desc");
    this.hierarchyCaption = node.getAttribute("HierCap");
    this.hierarchyName = node.getAttribute("HIerName");
    this.parentCaption = node.getAttribute("ParentCap");
    this.parentName = node.getAttribute("ParentName");

    this.mdxDefine = XmlUtility.getTextContent(defineNode);
    // ComponentDefine is optional, and toXmlNode leaves it out when empty. Its absence leaves
    // componentDefine null.
    if(componentDefineNode != null){
    	this.componentDefine = XmlUtility.getTextContent(componentDefineNode);
    }
    // Any exception while reading SolveOrder is swallowed and leaves solveOrder null. An absent
    // attribute gives an empty string instead.
    try{
        this.solveOrder=node.getAttribute("SolveOrder");
    }catch(Exception e){
    	
    }
    
    
  }

  @Id
  @Column(name = "c_id")
  public String getId()
  {
    return this.id;
  }

  public void setId(String id) {
    this.id = id;
  }

  @Column(name="c_name")
  public String getName(){
	  return name;
  }
  
  public void setName(String name) {
	  this.name = name;
  }
  
  @Column(name="c_alias")
  public String getAlias(){
	  return alias;
  }
  
  public void setAlias(String alias) {
	  this.alias = alias;
  }
  
  @Column(name = "c_cubeid")
  public String getCubeId()
  {
    return this.cubeId;
  }

  public void setCubeId(String cubeId) {
    this.cubeId = cubeId;
  }

  @Column(name = "c_reportid")
  public String getReportId()
  {
    return this.reportId;
  }

  public void setReportId(String reportId) {
    this.reportId = reportId;
  }

  // The EnumType parameter 12 is the JDBC VARCHAR code, so c_type holds the constant's name, such
  // as GLOBAL or LOCAL, which the named queries compare against.
  @Column(name = "c_type")
  @Type(type="org.hibernate.type.EnumType", parameters={@org.hibernate.annotations.Parameter(name="enumClass", value="quararix.olap.util.CustomMemberType"), @org.hibernate.annotations.Parameter(name="type", value="12")})
  public CustomMemberType getType()
  {
    return this.type;
  }

  public void setType(CustomMemberType type) {
    this.type = type;
  }

  @Column(name = "c_hierarchy_name")
  public String getHierarchyName()
  {
    return this.hierarchyName;
  }

  public void setHierarchyName(String hierarchyName) {
    this.hierarchyName = hierarchyName;
  }

  @Column(name = "c_hierarchy_caption")
  public String getHierarchyCaption()
  {
    return this.hierarchyCaption;
  }

  public void setHierarchyCaption(String hierarchyCaption) {
    this.hierarchyCaption = hierarchyCaption;
  }

  @Column(name = "c_parent_name")
  public String getParentName()
  {
    return this.parentName;
  }

  public void setParentName(String parentName) {
    this.parentName = parentName;
  }

  @Column(name = "c_parent_caption")
  public String getParentCaption()
  {
    return this.parentCaption;
  }

  public void setParentCaption(String parentCaption) {
    this.parentCaption = parentCaption;
  }

  @Column(name = "c_mdx_define")
  @Type(type = "quararix.repository.StringClobType")
  public String getMdxDefine()
  {
    return this.mdxDefine;
  }

  public void setMdxDefine(String mdxDefine) {
    this.mdxDefine = mdxDefine;
  }

  @Column(name="c_desc")
  public String getDesc()
  {
    return this.desc;
  }

  public void setDesc(String desc)
  {
    this.desc = desc;
  }

  @Column(name = "c_unique_name")
  public String getUniqueName()
  {
    return this.uniqueName;
  }

  public void setUniqueName(String uniqueName) {
    this.uniqueName = uniqueName;
  }

  // Creates a CustomMember element in the parent's document but does not append it, so the caller
  // must attach the returned node. Null or empty values are left out as attributes, and the
  // constructor reads them back as empty strings, so a null desc comes back as an empty string.
  // The type must be set, or getType().toString() throws NullPointerException.
  public Element toXmlNode(Element parenElement) {
    Document doc = parenElement.getOwnerDocument();
    Element customMemberNode = doc.createElement("CustomMember");

    setAttr(customMemberNode, "id", getId());
    setAttr(customMemberNode, "name", getName());
    setAttr(customMemberNode, "alias", getAlias());
    setAttr(customMemberNode, "UniqueName", getUniqueName());
    setAttr(customMemberNode, "CubeId", getCubeId());
    setAttr(customMemberNode, "ReportId", getReportId());
    setAttr(customMemberNode, "Type", getType().toString());

    setAttr(customMemberNode, "Desc", getDesc());
    setAttr(customMemberNode, "HierCap", getHierarchyCaption());
    setAttr(customMemberNode, "HIerName", getHierarchyName());
    setAttr(customMemberNode, "ParentCap", getParentCaption());
    setAttr(customMemberNode, "ParentName", getParentName());
    setAttr(customMemberNode, "SolveOrder", getSolveOrder());

    Element defineNode = doc.createElement("MDXDefine");
    customMemberNode.appendChild(defineNode);
    // MDXDefine is always written and goes into a CDATA section, so MDX characters such as < and &
    // need no escaping.
    defineNode.appendChild(doc.createCDATASection(getMdxDefine()));
    
    if(!StringUtil.isNullOrEmpty(getComponentDefine())){
    	Element compenentDefineNode = doc.createElement("ComponentDefine");
		customMemberNode.appendChild(compenentDefineNode);
		compenentDefineNode.appendChild(doc.createCDATASection(getComponentDefine()));
    }
    return customMemberNode;
  }

  // Skips null and empty values, so no attribute is written with an empty value.
  private void setAttr(Element node, String name, String value) {
    if (!StringUtil.isNullOrEmpty(value))
      node.setAttribute(name, value);
  }
  
  // Builds a new instance through setters instead of calling super.clone. It copies all fifteen
  // fields, including id and the transient solveOrder, so the copy is equal to the original.
  public Object clone() { 
	    CustomMember cloneObj=new CustomMember();
	    cloneObj.setId(getId());
	    cloneObj.setAlias(getAlias());
	    cloneObj.setComponentDefine(getComponentDefine());
	    cloneObj.setCubeId(getCubeId());
	    cloneObj.setDesc(getDesc());
	    cloneObj.setHierarchyCaption(getHierarchyCaption());
	    cloneObj.setHierarchyName(getHierarchyName());
	    cloneObj.setMdxDefine(getMdxDefine());
	    cloneObj.setName(getName());
	    cloneObj.setParentCaption(getParentCaption());
	    cloneObj.setParentName(getParentName());
	    cloneObj.setReportId(getReportId());
	    cloneObj.setType(getType());
	    cloneObj.setUniqueName(getUniqueName());
	    cloneObj.setSolveOrder(getSolveOrder());
	    return cloneObj;
  }
  
	// Equality and hash use id only, so two members with the same id count as one in sets and maps
	// whatever their other fields hold. The id must be set before either method is called.
	@Override
	public int hashCode(){
		return id.hashCode();
	}
	
	@Override
	public boolean equals(Object o){
		if (o instanceof CustomMember){
			CustomMember c = (CustomMember)o;
			if(c.getId().equals(getId())) return true;
		}
		return false;
	}
}
