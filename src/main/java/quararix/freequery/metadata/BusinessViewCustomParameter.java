/*
 * Holds a custom parameter that belongs to one business view and converts it to and from a
 * "customparam" XML element. The element constructor passes each attribute to the inherited
 * Parameter setters and loads the data source by its stored id through the DAO factory. getXmlNode
 * writes the same attribute names back, so the two must be changed together. The id is not kept as
 * state: getId rebuilds it from the class name, the business view id and the parameter name, so
 * renaming the parameter changes its id.
 */
package quararix.freequery.metadata;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.Parameter;
import quararix.freequery.util.ComponentType;
import quararix.freequery.util.DropDownTreeExtendType;
import quararix.freequery.util.ParamExprType;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class BusinessViewCustomParameter extends Parameter{

	public static final String EL_CUSTOMPARAM = "customparam";
	
	private String businessViewId = "";
	
	public BusinessViewCustomParameter(String businessViewId, String name,String alias,String desc) {
		this.businessViewId = businessViewId;
		setName(name);
		setAlias(alias);
		setDesc(desc);
	}

	/**
	 * The type, standbytype, defaulttype and componenttype attributes go straight through valueOf.
	 * DOM getAttribute returns an empty string for a missing attribute, so a missing or unknown
	 * value throws IllegalArgumentException. roottype, treeexttype and multSelect are checked for
	 * emptiness first and do not throw when absent.
	 */
	public BusinessViewCustomParameter(Element node, String businessViewId) {
		this.businessViewId = businessViewId;
		setId(node.getAttribute("id"));
		setName(node.getAttribute("name"));
		setAlias(node.getAttribute("alias"));
		setDesc(node.getAttribute("desc"));
		setType(ValueType.valueOf(node.getAttribute("type")));
		setStandByType(ParamExprType.valueOf(node.getAttribute("standbytype")));
		setStandByValue(node.getAttribute("standbyvalue"));
		setDefaultType(ParamExprType.valueOf(node.getAttribute("defaulttype")));
		setDefaultValue(node.getAttribute("defaultvalue"));
		// Boolean.valueOf yields true only for "true" in any letter case, so a missing display or
		// manual attribute reads as false.
		setDisplay(Boolean.valueOf(node.getAttribute("display")));
		setManual(Boolean.valueOf(node.getAttribute("manual")));
		setComponentDefine(node.getAttribute("componentdefine"));
		setComponentType(ComponentType.valueOf(node.getAttribute("componenttype")));
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(node.getAttribute("datasourceId"));
		setDataSource(dataSource);
		//树型列表控件属性
		String type = node.getAttribute("roottype");
		// roottype is optional. When it is empty the root type stays unset, and getXmlNode then
		// writes it back as an empty string.
		if(!StringUtil.isNullOrEmpty(type)) {
			setRootType(ParamExprType.valueOf(type));				
		}
		
		setRootValue(node.getAttribute("rootvalue"));
		
		String attr = node.getAttribute("treeexttype");
		// A missing treeexttype falls back to PARENT_CHILD instead of reaching valueOf, where an
		// empty string would throw.
		if(StringUtil.isNullOrEmpty(attr))
			this.setTreeExtType(DropDownTreeExtendType.PARENT_CHILD);
		else
			this.setTreeExtType(DropDownTreeExtendType.valueOf(attr));
		
		setCheckedInStandby(node.getAttribute("checkedInStandby"));		
		
		String attrMultSelect = node.getAttribute("multSelect");
		if(StringUtil.isNullOrEmpty(attrMultSelect))
			this.setMultSelect(false);
		else
			this.setMultSelect(Boolean.valueOf(attrMultSelect));
		
		setCacheable(node.getAttribute(OutputParameter.ATTR_CACHEABLE));
	}

	public Element getXmlNode(Document doc) {
		Element rtn = doc.createElement(EL_CUSTOMPARAM);
		// getDataSource, getType, getStandByType, getDefaultType and getComponentType are
		// dereferenced without a null check, so they must be set before serializing. Only roottype
		// and treeexttype are guarded below.
		rtn.setAttribute("datasourceId", getDataSource().getId());
		rtn.setAttribute("id", getId());
		rtn.setAttribute("name", getName());
		rtn.setAttribute("alias", getAlias());
		rtn.setAttribute("desc", getDesc());
		rtn.setAttribute("type", getType().toString());
		rtn.setAttribute("standbytype", getStandByType().toString());
		rtn.setAttribute("standbyvalue", getStandByValue());
		rtn.setAttribute("defaulttype", getDefaultType().toString());
		rtn.setAttribute("defaultvalue", getDefaultValue());
		rtn.setAttribute("display", String.valueOf(isDisplay()));
		rtn.setAttribute("manual", String.valueOf(isManual()));
		rtn.setAttribute("componentdefine", getComponentDefine());
		rtn.setAttribute("componenttype", getComponentType().toString());
		
		//树型列表控件属性		
		rtn.setAttribute("roottype", getRootType() == null ? "" : getRootType().name());		
		rtn.setAttribute("rootvalue", getRootValue());		
		rtn.setAttribute("treeexttype", getTreeExtType() == null ? "" : getTreeExtType().name());
		rtn.setAttribute("checkedInStandby", getCheckedInStandby());
		rtn.setAttribute("multSelect", String.valueOf(isMultSelect()));
		rtn.setAttribute(OutputParameter.ATTR_CACHEABLE, getCacheable());
		return rtn;
	}

	/**
	 * Example: for business view id "bv1" and name "region" this returns
	 * "BusinessViewCustomParameter.bv1.region", whatever id was passed to setId.
	 */
	public String getId() {
		return BusinessViewCustomParameter.class.getSimpleName() + "." + businessViewId + "." + getName();
	}

}
