/*
 * A filter on a cube query that is not persisted. It names a hierarchy, level or property and
 * optionally a measure, with a filter type, an operator and up to two definition texts. It is read
 * from a Filter XML element by the Element constructor and written back by toXmlNode, which use
 * the same attribute names. Enable defaults to true when the XML does not give it. componentDefine
 * lives only in memory, since neither direction reads or writes it.
 */
package quararix.olap.meta;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import quararix.olap.util.FilterType;
import quararix.olap.util.OperatorType;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

public class Filter
{
  /**
   * These are the tag and attribute names of the XML form. The constructor and toXmlNode repeat
   * the same strings inline, so both places must change together.
   */
  public static final String ELEMENT_FILTER = "Filter";
  private static final String ATTRIBUTE_ID = "id";
  private static final String ATTRIBUTE_NAME = "name";
  private static final String ATTRIBUTE_ALIAS = "alias";
  private static final String ATTRIBUTE_DESC = "Desc";
  private static final String ATTRIBUTE_HIERARCHY = "Hierarchy";
  private static final String ATTRIBUTE_LEVEL = "Level";
  private static final String ATTRIBUTE_PROPERTYNAME = "PropertyName";
  private static final String ATTRIBUTE_MEASUREHIERARCHY = "MeasureHierarchy";
  private static final String ATTRIBUTE_MEASURENAME = "MeasureName";
  private static final String ATTRIBUTE_MEASUREMEMBERCAPTION = "MeasureMemberCaption";
  private static final String ATTRIBUTE_FILTERTYPE = "filterType";
  private static final String ATTRIBUTE_OPERATORTYPE = "operatorType";
  private static final String ELEMENT_DEFINE1 = "Define1";
  private static final String ELEMENT_DEFINE2 = "Define2";
  private static final String ATTRIBUTE_ISENABLE = "isEnable";
  private String id;
  private String name;
  private String alias;
  private String desc;
  private String hierarchy;
  private String level;
  private String propertyName;

  private String measureHierarchy;
  private String measureName;
  private String measureMemberCaption;
  private FilterType filterType;
  private OperatorType operatorType;
  private String define1;
  private String define2;
  private String componentDefine;
  /**
   * A filter built with the no-argument constructor starts disabled, since booleans default to
   * false. One read from XML without isEnable starts enabled.
   */
  private boolean enable;

  public boolean isEnable()
  {
    return this.enable;
  }

  public void setEnable(boolean enable)
  {
    this.enable = enable;
  }

  public Filter()
  {
  }

  /**
   * DOM getAttribute returns an empty string for a missing attribute, so absent text attributes
   * become empty strings. A missing filterType or operatorType makes valueOf throw
   * IllegalArgumentException. getElementsByTagName searches all descendants, so the first Define1
   * or Define2 anywhere under node is used.
   */
  public Filter(Element node)
  {
    Element define1Node = (Element)node.getElementsByTagName("Define1").item(0);

    Element define2Node = null;
    // getElementsByTagName returns an empty list rather than null. A missing Define2 therefore
    // shows up as item(0) returning null, which the later check handles.
    NodeList define2NodeList = node.getElementsByTagName("Define2");
    if (define2NodeList != null) {
      define2Node = (Element)define2NodeList.item(0);
    }
    this.id = node.getAttribute("id");
    this.name = node.getAttribute("name");
    this.alias = node.getAttribute("alias");
    this.desc = node.getAttribute("Desc");
    this.hierarchy = node.getAttribute("Hierarchy");
    this.level = node.getAttribute("Level");
    this.propertyName = node.getAttribute("PropertyName");
    this.measureHierarchy = node.getAttribute("MeasureHierarchy");
    this.measureName = node.getAttribute("MeasureName");
    this.measureMemberCaption = node.getAttribute("MeasureMemberCaption");
    this.filterType = FilterType.valueOf(node.getAttribute("filterType"));
    this.operatorType = OperatorType.valueOf(node.getAttribute("operatorType"));

    this.define1 = XmlUtility.getTextContent(define1Node);

    if (define2Node != null)
    {
      this.define2 = XmlUtility.getTextContent(define2Node);
    }
    // A blank or absent isEnable means enabled. Otherwise parseBoolean gives true only for "true"
    // in any letter case, so "TRUE" enables the filter and "yes" or "1" disables it.
    String isEnableText = node.getAttribute("isEnable");
    if (!StringUtil.isNullOrEmpty(isEnableText))
      this.enable = Boolean.parseBoolean(isEnableText);
    else
      this.enable = true;
  }

  public String getComponentDefine()
  {
    return this.componentDefine;
  }

  public void setComponentDefine(String componentDefine)
  {
    this.componentDefine = componentDefine;
  }

  public String getDefine2()
  {
    return this.define2;
  }

  public void setDefine2(String define2)
  {
    this.define2 = define2;
  }

  public String getId()
  {
    return this.id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getAlias() {
    return this.alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public String getDesc() {
    return this.desc;
  }

  public void setDesc(String desc) {
    this.desc = desc;
  }

  public FilterType getFilterType() {
    return this.filterType;
  }

  public void setFilterType(FilterType filterType) {
    this.filterType = filterType;
  }

  public OperatorType getOperatorType() {
    return this.operatorType;
  }

  public void setOperatorType(OperatorType operatorType) {
    this.operatorType = operatorType;
  }

  public String getDefine1() {
    return this.define1;
  }

  public void setDefine1(String define1) {
    this.define1 = define1;
  }

  public String getLevel() {
    return this.level;
  }

  public void setLevel(String level) {
    this.level = level;
  }

  public String getPropertyName()
  {
    return this.propertyName;
  }

  public void setPropertyName(String propertyName) {
    this.propertyName = propertyName;
  }

  public String getHierarchy()
  {
    return this.hierarchy;
  }

  public void setHierarchy(String hierarchy) {
    this.hierarchy = hierarchy;
  }

  public String getMeasureHierarchy() {
    return this.measureHierarchy;
  }

  public void setMeasureHierarchy(String measureHierarchy) {
    this.measureHierarchy = measureHierarchy;
  }

  public String getMeasureName() {
    return this.measureName;
  }

  public void setMeasureName(String measureName) {
    this.measureName = measureName;
  }

  /**
   * Creates a Filter element in the parent's document without appending it, so the caller must
   * attach the returned node. Null or empty values are left out, and filterType and operatorType
   * must be non-null. isEnable is always written as true or false, so a disabled filter stays
   * disabled after a round trip instead of falling back to the enabled default.
   */
  public Node toXmlNode(Element parenElement)
  {
    Document doc = parenElement.getOwnerDocument();
    Element namedSetNode = doc.createElement("Filter");

    setAttr(namedSetNode, "id", getId());
    setAttr(namedSetNode, "name", getName());
    setAttr(namedSetNode, "alias", getAlias());
    setAttr(namedSetNode, "Desc", getDesc());
    setAttr(namedSetNode, "Hierarchy", getHierarchy());
    setAttr(namedSetNode, "Level", getLevel());
    setAttr(namedSetNode, "PropertyName", getPropertyName());

    setAttr(namedSetNode, "MeasureHierarchy", getMeasureHierarchy());
    setAttr(namedSetNode, "MeasureName", getMeasureName());
    setAttr(namedSetNode, "MeasureMemberCaption", getMeasureMemberCaption());
    setAttr(namedSetNode, "filterType", getFilterType().toString());
    setAttr(namedSetNode, "operatorType", getOperatorType().toString());
    setAttr(namedSetNode, "isEnable", String.valueOf(isEnable()));

    Element define1Node = doc.createElement("Define1");
    namedSetNode.appendChild(define1Node);
    // Define1 is always written, wrapped in CDATA so its text needs no escaping. Define2 is added
    // only when non-empty, matching the constructor's optional read.
    define1Node.appendChild(doc.createCDATASection(getDefine1()));

    if (!StringUtil.isNullOrEmpty(getDefine2()))
    {
      Element define2Node = doc.createElement("Define2");
      namedSetNode.appendChild(define2Node);
      define2Node.appendChild(doc.createCDATASection(getDefine2()));
    }

    return namedSetNode;
  }

  /**
   * Skipping empty values keeps those attributes out of the XML. Reading them back gives empty
   * strings, so a null level comes back as an empty string.
   */
  private void setAttr(Element node, String name, String value) {
    if (!StringUtil.isNullOrEmpty(value))
      node.setAttribute(name, value);
  }

  public String getMeasureMemberCaption()
  {
    return this.measureMemberCaption;
  }

  public void setMeasureMemberCaption(String measureMemberCaption) {
    this.measureMemberCaption = measureMemberCaption;
  }
}
