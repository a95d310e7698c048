/*
 * Models one output parameter of a business view and converts it to and from an "output-parameter"
 * XML element. Its id is not stored: getId builds it from businessViewId and the current name, so
 * renaming changes the id. The XML constructor reads the attributes, fills in defaults for missing
 * tree expansion, multSelect and isPublic values, and collects child parameter ids from nested
 * paraminfo elements. getXmlNode writes the same attributes back and nests those ids under a
 * children element. getId(String) keeps its argument in outputType, so a later getId() call,
 * including the one inside getXmlNode, reuses the last type passed.
 */
package quararix.freequery.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.freequery.repository.Parameter;
import quararix.freequery.util.ComponentType;
import quararix.freequery.util.DropDownTreeExtendType;
import quararix.freequery.util.ParamExprType;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class OutputParameter extends Parameter {

	public static final String EL_OUTPUTPARAM = "output-parameter";
	public static final String EL_PARAMINFO = "paraminfo";
	public static final String EL_CHILDREN = "children";
	public static final String ATTR_ID = "id";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_ALIAS = "alias";
	public static final String ATTR_DESC = "desc";
	public static final String ATTR_TYPE = "type";
	public static final String ATTR_STANDBYTYPE = "standbytype";
	public static final String ATTR_STANDBYVALUE = "standbyvalue";
	public static final String ATTR_DEFAULTTYPE = "defaulttype";
	public static final String ATTR_DEFALUTVALUE = "defaultvalue";
	public static final String ATTR_COMPONENTTYPE = "componenttype";
	public static final String ATTR_COMPONENTDEFINE = "componentdefine";
	public static final String ATTR_MANUAL = "manual";
	public static final String ATTR_ISPUBLIC = "isPublic";
	public static final String ATTR_DISPLAY = "display";
	public static final String ATTR_ROOT_TYPE = "roottype";
	public static final String ATTR_ROOT_VALUE = "rootvalue";
	public static final String ATTR_TREEEXT_TYPE = "treeexttype";
	public static final String ATTR_CHECKEDINSTANDBY = "checkedInStandby";
	public static final String ATTR_MULTSELECT = "multSelect";
	public static final String ATTR_DATASOURCEID = "datasourceId";
	public static String ATTR_CACHEABLE = "cacheable";

	/**
	 * Ordered ids of child parameters, filled from paraminfo elements or addChild; duplicates are
	 * kept because entries are only appended.
	 */
	protected List<String> childParamIds = new ArrayList<String>();
	/**
	 * Middle segment of every id produced by getId; the no-argument constructor leaves it empty.
	 */
	protected String businessViewId = "";
	/**
	 * Defaults to public; written to XML as the isPublic attribute.
	 */
	protected boolean publicParam = true;

	/**
	 * Only the exact, case-sensitive value "WARNING" selects the warning id; "WHERE" and any other
	 * value yield the display id.
	 */
	private String outputType = "WHERE";

	/**
	 * Set only here, by the five-argument constructor and by setOriginalParamId; getId never reads
	 * it.
	 */
	public String originalParamId = null; // 构造时传入的原始参数ID，名称修改导致ID变化后仍可用它查找值

	public void setPublicParam(boolean isPublic) {
		this.publicParam = isPublic;
	}

	public boolean isPublicParam() {
		return publicParam;
	}

	/**
	 * With businessViewId left empty, getId for name "amt" returns "OutputParameter..amt".
	 */
	protected OutputParameter() {
	}

	/**
	 * DOM getAttribute returns "" for an absent attribute, so a missing display or manual
	 * attribute becomes false through Boolean.valueOf.
	 */
	public OutputParameter(Element node, String businessViewId) {
		this.businessViewId = businessViewId;
		// The id read here is handed to setId, but the overridden getId computes its result and
		// never returns this stored value.
		setId(node.getAttribute(ATTR_ID));
		setName(node.getAttribute(ATTR_NAME));
		setAlias(node.getAttribute(ATTR_ALIAS));
		setDesc(node.getAttribute(ATTR_DESC));
		setType(ValueType.valueOf(node.getAttribute(ATTR_TYPE)));
		setStandByType(ParamExprType.valueOf(node
				.getAttribute(ATTR_STANDBYTYPE)));
		setStandByValue(node.getAttribute(ATTR_STANDBYVALUE));
		setDefaultType(ParamExprType.valueOf(node
				.getAttribute(ATTR_DEFAULTTYPE)));
		setDefaultValue(node.getAttribute(ATTR_DEFALUTVALUE));
		setDisplay(Boolean.valueOf(node.getAttribute(ATTR_DISPLAY)));
		setManual(Boolean.valueOf(node.getAttribute(ATTR_MANUAL)));
		setComponentDefine(node.getAttribute(ATTR_COMPONENTDEFINE));
		setComponentType(ComponentType.valueOf(node
				.getAttribute(ATTR_COMPONENTTYPE)));
		String attr = node.getAttribute(ATTR_TREEEXT_TYPE);
		// An absent or empty treeexttype attribute falls back to PARENT_CHILD; otherwise the name
		// must match a DropDownTreeExtendType constant.
		if (StringUtil.isNullOrEmpty(attr)) // 保证，老工作区可以直接使用新代码
			setTreeExtType(DropDownTreeExtendType.PARENT_CHILD);
		else
			setTreeExtType(DropDownTreeExtendType.valueOf(attr));
		setCheckedInStandby(node.getAttribute(ATTR_CHECKEDINSTANDBY));
		
		attr = node.getAttribute(ATTR_MULTSELECT);
		// A missing multSelect attribute means single selection.
		if (StringUtil.isNullOrEmpty(attr))
			setMultSelect(false);
		else
			setMultSelect(Boolean.valueOf(attr));
		
		// 输出参数存在rootType 和rootValue属性,不存在时忽略
		String type = node.getAttribute(ATTR_ROOT_TYPE);
		// When roottype is absent, the root type keeps its inherited value, while rootValue below
		// is always set and may be "".
		if (!StringUtil.isNullOrEmpty(type))
			setRootType(ParamExprType.valueOf(type));

		setRootValue(node.getAttribute(ATTR_ROOT_VALUE));
		
		// 输出参数树展开方式属性，方便老工作区兼容
		type = node.getAttribute(ATTR_TREEEXT_TYPE);
		if (!StringUtil.isNullOrEmpty(type))
			setTreeExtType(DropDownTreeExtendType.valueOf(type));
		
		
		String attr2 = node.getAttribute(ATTR_ISPUBLIC);
		// Only an absent/empty value or "true" in any letter case keeps the parameter public; for
		// example, "FALSE" or "no" makes it non-public.
		if (StringUtil.isNullOrEmpty(attr2) || attr2.equalsIgnoreCase("true"))
			publicParam = true;
		else
			publicParam = false;

			
			
		// getElementsByTagName searches all descendants, not only direct children, so paraminfo
		// elements are found inside the children wrapper that getXmlNode writes, in document
		// order.
		NodeList childNodes = node.getElementsByTagName(EL_PARAMINFO);
		Element tmp;
        int count = childNodes.getLength();
        for(int i=0;i<count;i++){
        	tmp = (Element)childNodes.item(i);
        	childParamIds.add(tmp.getAttribute("id"));
        }
		
	}

	/**
	 * No id is given here; getId derives it from businessViewId and name.
	 */
	public OutputParameter(String businessViewId, String name, String alias,
			String desc) {
		this.businessViewId = businessViewId;

		setName(name);
		setAlias(alias);
		setDesc(desc);
	}
	
	/**
	 * The passed id is kept only as originalParamId; getId still derives its result from the name.
	 */
	public OutputParameter(String businessViewId, String id, String name, String alias,
			String desc) {
		this.businessViewId = businessViewId;

		setName(name);
		setAlias(alias);
		setDesc(desc);
		this.originalParamId = id;
	}

	/**
	 * Reuses whatever type the last getId(String) call stored; after getId("WARNING"), this
	 * returns the warning id too.
	 */
	@Override
	public String getId() {
		return this.getId(outputType);
	}
	
	// 重写getId，通过传入参数确定显示参数还是预警参数
	public String getId(String Type) {
		// The assignment is a lasting side effect on outputType, not a local choice; a null
		// argument fails with NullPointerException on the equals call below.
		this.outputType = Type;// 类型
		
		// 如果是预警参数，则获取预警参数Id
		if ( outputType.equals("WARNING")){
			// Example: view "bv1" and name "amt" give "OutputParameter.bv1.warning.amt" here, and
			// "OutputParameter.bv1.amt" below.
			return makeWarningOutputParamID(businessViewId, getName());
		}
		// 默认获取显示参数Id
		return makeOutputParamID(businessViewId, getName());
	}

	public static String makeOutputParamID(String viewid, String paramname) {
		return "OutputParameter" + "." + viewid + "."
				+ paramname;
	}
	
	// 预警参数Id获取
	public static String makeWarningOutputParamID(String viewid, String paramname) {
		return "OutputParameter" + "." + viewid + ".warning."
				+ paramname;
	}

	public List<String> getChildren() {
		// Read-only view backed by the live list, so later addChild or removeChild calls show
		// through it.
		return Collections.unmodifiableList(childParamIds);
	}

	public void addChild(String paramId) {
		childParamIds.add(paramId);
	}

	public void removeChild(String paramId) {
		// List.remove(Object) drops only the first equal id and does nothing if the id is absent.
		childParamIds.remove(paramId);
	}

	/**
	 * 将Param的基本信息设置到当前对象
	 * 
	 * @param param
	 */
	public void setParamInfo(Parameter param) {
		// Copies settings from another parameter but not its name, id, public flag, children or
		// businessViewId, so this object's derived id is unchanged.
		setDataSource(param.getDataSource());
		setAlias(param.getAlias());
		setDesc(param.getDesc());
		setType(param.getType());
		setStandByType(param.getStandByType());
		setStandByValue(param.getStandByValue());
		setDefaultType(param.getDefaultType());
		setDefaultValue(param.getDefaultValue());
		setDisplay(param.isDisplay());
		setManual(param.isManual());
		setComponentDefine(param.getComponentDefine());
		setComponentType(param.getComponentType());
		setRootType(param.getRootType());
		setRootValue(param.getRootValue());
		setTreeExtType(param.getTreeExtType());
		setCheckedInStandby(param.getCheckedInStandby());
		setMultSelect(param.isMultSelect());
		setCacheable(param.getCacheable());
		setExtension(param.getExtension());
	}

	public Element getXmlNode(Document doc) {
		Element rtn = doc.createElement(EL_OUTPUTPARAM);
		// Written through getId(), so the id depends on the outputType left by the last
		// getId(String) call.
		rtn.setAttribute("id", getId());
		rtn.setAttribute("name", getName());
		rtn.setAttribute("alias", getAlias());
		rtn.setAttribute("desc", getDesc());
		rtn.setAttribute("type", getType().toString());
		rtn.setAttribute("standbytype", getStandByType().toString());
		rtn.setAttribute("standbyvalue", getStandByValue());
		rtn.setAttribute("defaulttype", getDefaultType().toString());
		rtn.setAttribute("defaultvalue", getDefaultValue());
		rtn.setAttribute("isPublic", String.valueOf(publicParam));
		rtn.setAttribute("display", String.valueOf(isDisplay()));
		rtn.setAttribute("manual", String.valueOf(isManual()));
		rtn.setAttribute("componentdefine", getComponentDefine());
		rtn.setAttribute("componenttype", getComponentType().toString());
		// 输出参数的rootType和rootValue属性,存入XML
		rtn.setAttribute(ATTR_ROOT_TYPE ,getRootType()==null? "" :getRootType().name());
		rtn.setAttribute(ATTR_ROOT_VALUE, getRootValue());
		rtn.setAttribute(ATTR_TREEEXT_TYPE, getTreeExtType() == null ? "" : getTreeExtType().name());
		rtn.setAttribute(ATTR_CHECKEDINSTANDBY, getCheckedInStandby());
		rtn.setAttribute(ATTR_MULTSELECT, String.valueOf(isMultSelect()));
		// The children element is always added, even when it is empty, so the element has the same
		// shape every time.
		Element child = doc.createElement(EL_CHILDREN);
		for(String id:childParamIds){
			Element tmp = doc.createElement(EL_PARAMINFO);
			tmp.setAttribute("id", id);
			child.appendChild(tmp);
		}
		rtn.appendChild(child);
		return rtn;
	}

	public String getOriginalParamId() {
		return originalParamId;
	}

	public void setOriginalParamId(String originalParamId) {
		this.originalParamId = originalParamId;
	}
	
	@Override
	public void setValue(String value, String displayValue){
		this.setValue(value);
		this.setDisplayValue(displayValue);
	}
	
}
