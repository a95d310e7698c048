/*
 * Adds runtime state to an OLAP parameter definition inherited from OlapParameter: the chosen
 * value and its display text, whether the default is used, and whether the parameter is public.
 * toXmlNode writes this state into a parameter element, and initFrom reads it back through
 * renderParameter, which restores the full definition only for non-public parameters.
 * getParamValue turns the stored string into a MemberValue or a MemberSetValue according to the
 * type; a MemberSet value is held as a JSON array of member strings. The copyFrom, copy and clone
 * methods move definitions and values between instances, and setValue is the one step that makes
 * hasValue report true.
 */
package quararix.olap.meta;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.freequery.expression.MemberSetValue;
import quararix.freequery.expression.MemberValue;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.util.ComponentType;
import quararix.freequery.util.ParamExprType;
import quararix.net.sf.json.JSONArray;
import quararix.param.IParameter;
import quararix.param.ParamType;
import quararix.util.StringUtil;

/**
 * Olap参数信息
 */
public class OutputOlapParameter extends OlapParameter implements IParameter{
	public static final String		ELEMENT_PARAMETER	= "parameter";

	/**
	 * These attribute names are shared by toXmlNode, initFrom and renderParameter; if a name
	 * changes, elements written under the old name are no longer read back.
	 */
	public static final String		ATTRIBUTE_ID	= "id";
	public static final String		ATTRIBUTE_NAME	= "name";
	public static final String		ATTRIBUTE_ALIAS	= "alias";
	public static final String		ATTRIBUTE_CURRENT_VALUE	= "currentValue";
	public static final String		ATTRIBUTE_CURRENT_DISPLAY_VALUE	= "currentDisplayValue";
	public static final String		ATTRIBUTE_USE_DEFAULT_VALUE	= "useDefaultValue";
	public static final String		ATTRIBUTE_NOTITLE = "notitle";
	public static final String		ATTRIBUTE_TYPE = "type";
	public static final String		ATTRIBUTE_MANUAL = "manual";
	public static final String		ATTRIBUTE_ISPUBLIC = "isPublic";
	public static final String		ATTRIBUTE_DISPLAY = "display";
	public static final String		ATTRIBUTE_CHECKEDINSTANDBY = "checkedInStandby";
	public static final String		ATTRIBUTE_MULTSELECT = "multSelect";
	public static final String		ATTRIBUTE_DISPLAY_WIDTH = "displayWidth";
	public static final String		ATTRIBUTE_DROP_HEIGHT = "dropHeight";
	public static final String		ATTRIBUTE_DROP_WIDTH = "dropWidth";
	public static final String		ATTRIBUTE_DESC = "desc";
	
	/**
	 * Written only for non-public parameters and read back only by renderParameter.
	 */
	private static final String ATTRIBUTE_DISPLAY_TYPE = "displayType";
	private static final String ATTRIBUTE_DEFAULT_TYPE = "defaultType";
	private static final String ATTRIBUTE_DEFAULT_VALUE = "defaultValue";
	private static final String ATTRIBUTE_STANDBY_TYPE = "standbyType";
	private static final String ATTRIBUTE_STANDBY_VALUE = "standbyValue";
	private static final String ATTRIBUTE_COMPONENT_DEFINE = "componentDefine";
	private static final String ATTRIBUTE_COMPONENT_TYPE = "componentType";
	
	/**
	 * For type MemberSet this holds a JSON array such as ["a","b"]; for other types it holds a
	 * single member, though getParamValue also accepts the array form.
	 */
	private String currentValue;
	private String currentDisplayValue;
	/**
	 * While true, toXmlNode omits the current value and initFrom ignores it.
	 */
	private boolean useDefaultValue = true;
	/**
	 * While true, toXmlNode writes only the identity attributes, and renderParameter leaves the
	 * definition untouched.
	 */
	protected boolean publicParam = true;
	private boolean manual;
	private boolean multSelect;
	private String checkedInStandby;
	/**
	 * Owner object handed in by the constructors; clone passes the same reference on, and it is
	 * exposed through _getOlapQueryBO.
	 */
	private Object olapQueryBO;
	
	
	
	
	public boolean isUseDefaultValue() {
		return useDefaultValue;
	}
	public void setUseDefaultValue(boolean useDefaultValue) {
		this.useDefaultValue = useDefaultValue;
	}
	
	public String getCurrentValue() {
		return currentValue;
	}
	
	public String getValue() {
		return currentValue;
	}
	
	public void setCurrentValue(String currentValue) {
		this.currentValue = currentValue;
	}
	
	public OutputOlapParameter(Object olapQueryBO)
	{
		this.olapQueryBO = olapQueryBO;
	}
	
	/**
	 * Copies only the definition from the source; the current value stays unset, and
	 * useDefaultValue and publicParam keep their default of true.
	 */
	public OutputOlapParameter(Object olapQueryBO, OlapParameter parameter){
		this.olapQueryBO = olapQueryBO;
		setId(parameter.getId());
		setName(parameter.getName());
		setAlias(parameter.getAlias());
		setDesc(parameter.getDesc());
		setType(parameter.getType());
		setCube(parameter.getCube());
		parameter.getCube().getAlias();
		setDisplayWidth(parameter.getDisplayWidth());
		setDropWidth(parameter.getDropWidth());
		setDropHeight(parameter.getDropHeight());
		setDisplay(parameter.isDisplay());
		setNoTitle(parameter.isNoTitle());
		
		setComponentDefine(parameter.getComponentDefine());
		setComponentType(parameter.getComponentType());
		
		setDefaultType(parameter.getDefaultType());
		setDefaultValue(parameter.getDefaultValue());
		setStandbyType(parameter.getStandbyType());
		setStandbyValue(parameter.getStandbyValue());
	}
	
	public Element toXmlNode(Document doc)
	{
		// Id, name, alias, desc and isPublic are always written, so a public parameter stores its
		// identity and at most its current value.
		Element parameterNode = doc.createElement(ELEMENT_PARAMETER);
		parameterNode.setAttribute(ATTRIBUTE_ID, getId());
		parameterNode.setAttribute(ATTRIBUTE_NAME, getName());
		parameterNode.setAttribute(ATTRIBUTE_ALIAS, getAlias());
		parameterNode.setAttribute(ATTRIBUTE_DESC, getDesc());
		parameterNode.setAttribute(ATTRIBUTE_ISPUBLIC, Boolean.toString(isPublicParam()));
		if (!isPublicParam())
		{
			parameterNode.setAttribute(ATTRIBUTE_TYPE, getType());
			parameterNode.setAttribute(ATTRIBUTE_DISPLAY_TYPE, getDisplayType());
			parameterNode.setAttribute(ATTRIBUTE_DISPLAY_WIDTH, String.valueOf(getDisplayWidth()));
			parameterNode.setAttribute(ATTRIBUTE_DROP_WIDTH, String.valueOf(getDropWidth()));
			parameterNode.setAttribute(ATTRIBUTE_DROP_HEIGHT, String.valueOf(getDropHeight()));
			parameterNode.setAttribute(ATTRIBUTE_DISPLAY, String.valueOf(isDisplay()));
			parameterNode.setAttribute(ATTRIBUTE_NOTITLE, String.valueOf(isNoTitle()));
			// Enum names written here are parsed back with ParamExprType.valueOf in
			// renderParameter, so the two must stay in step.
			parameterNode.setAttribute(ATTRIBUTE_DEFAULT_TYPE, getDefaultType().name());
			parameterNode.setAttribute(ATTRIBUTE_DEFAULT_VALUE, getDefaultValue());
			parameterNode.setAttribute(ATTRIBUTE_STANDBY_TYPE, getStandbyType().name());
			parameterNode.setAttribute(ATTRIBUTE_STANDBY_VALUE, getStandbyValue());
			parameterNode.setAttribute(ATTRIBUTE_COMPONENT_DEFINE, getComponentDefine());
			parameterNode.setAttribute(ATTRIBUTE_COMPONENT_TYPE, getComponentType().toString());
		}
		
		// For example, a public parameter with useDefaultValue false produces id, name, alias,
		// desc, isPublic="true", useDefaultValue="false", currentValue and currentDisplayValue.
		parameterNode.setAttribute(ATTRIBUTE_USE_DEFAULT_VALUE, Boolean.toString(isUseDefaultValue()));
		if (!isUseDefaultValue()) {
			parameterNode.setAttribute(ATTRIBUTE_CURRENT_VALUE, getCurrentValue());
			parameterNode.setAttribute(ATTRIBUTE_CURRENT_DISPLAY_VALUE,
					getCurrentDisplayValue());
		}
		
		return parameterNode;
	}
	
	public ParamType getParamType()
	{
		return ParamType.OLAP;
	}

	public ParamValue getParamValue() {
		// Reads the field directly, so a value written through setCurrentValue counts here even
		// though hasValue stays false.
		String value = this.currentValue;
		
		// For MemberSet, a null value gives an empty set. A bare value is wrapped into a
		// one-element array only when it neither starts with [" nor ends with "], so abc becomes
		// ["abc"] and yields the list [abc].
		if (getType().equals("MemberSet")){
			if (value == null) {
				return new MemberSetValue(
					new ArrayList<String>());
			}
			if (!value.startsWith("[\"") && !value.endsWith("\"]")) {
				value =  "[\"" + value + "\"]";
			}
			
			JSONArray jarray = JSONArray.fromString(value);
			List<String> values = JSONArray.toList(jarray); 
			return new MemberSetValue(values);
		}else{
			// For any other type, a null value becomes an empty member. An array-shaped value
			// keeps only its first element, so ["m1","m2"] yields m1, while m1 is passed through
			// unchanged.
			if (value == null) {
				return new MemberValue(new String());
			}
			if (value.startsWith("[\"") && value.endsWith("\"]")) {
				JSONArray jarray = JSONArray.fromString(value);
				List<String> values = JSONArray.toList(jarray);
				if (values.size()>0)
					value = values.get(0);
			}
			return new MemberValue(value);
		}
	}
	
	/**
	 * This is the only place that sets valueSet; useDefaultValue is left as it is, so a caller
	 * that wants the value serialized must also clear that flag.
	 */
	public void setValue(String value, String displayValue){
		this.currentValue = value;
		this.currentDisplayValue = displayValue;
		this.valueSet = true;
	}
	
	public String getCurrentDisplayValue() {
		return currentDisplayValue;
	}
	
	public String getDisplayValue()
	{
		return currentDisplayValue;
	}  
	
	public void setCurrentDisplayValue(String currentDisplayValue) {
		this.currentDisplayValue = currentDisplayValue;
	}
	
	public boolean isMultSelect() {
		return multSelect;
	}
	
	public void setMultSelect(boolean multSelect) {
		this.multSelect = multSelect;
	}
	
	public boolean isManual() {
		return manual;
	}
	
	public void setManual(boolean manual) {
		this.manual = manual;
	}
	
	public String getCheckedInStandby() {
		return checkedInStandby;
	}

	public void setCheckedInStandby(String checkedInStandby) {
		this.checkedInStandby = checkedInStandby;
	}

	public boolean isPublicParam() {
		return publicParam;
	}

	public void setPublicParam(boolean publicParam) {
		this.publicParam = publicParam;
	}
	
	/**复制自定义参数
	 */
	public void copyFrom(OutputOlapParameter param) {
		// The type comparison below uses this parameter's old type, which is why setType runs
		// last; calling it earlier would make the conversion branch never run.
		setAlias(param.getAlias());
		  
		setComponentDefine(param.getComponentDefine());
		setComponentType(param.getComponentType());
		
		if (!getType().equals(param.getType()))
		{
			// When the types differ, the source's default is a JSON array of [value, display]
			// pairs, and it becomes this parameter's current value instead of its default; for
			// example, [["a","A"],["b","B"]] gives value ["a","b"] and display A,B.
			if (param.getType().equals("MemberSet"))
			{
				if (!StringUtil.isNullOrEmpty(param.getDefaultValue()))
				{
					JSONArray values= new JSONArray();
					StringBuilder buff = new StringBuilder();
					JSONArray array = JSONArray.fromString(param.getDefaultValue());
					for (int i = 0; i < array.length(); i++) {
						JSONArray item = array.getJSONArray(i);
						values.put(item.getString(0));
						buff.append(item.getString(1)).append(',');
					}
					// Drops the trailing comma, so A,B, becomes A,B; an empty array leaves the
					// display empty.
					if (buff.length() > 0) {
						buff.setLength(buff.length() - 1);
					}
					
					setValue(values.toString(), buff.toString());
				}
			}
			else if (param.getType().equals("Member"))
			{
				// Only the first pair is used, for example [["a","A"]] gives value a and display
				// A. The argument's own default is rewritten to a, so the source object is changed
				// too.
				if (!StringUtil.isNullOrEmpty(param.getDefaultValue())) {
					JSONArray array = JSONArray.fromString(param.getDefaultValue());
					if (array.length() > 0) {
						JSONArray item = array.getJSONArray(0);
						setValue(item.getString(0), item.getString(1));
						param.setDefaultValue(item.getString(0));
					}
				}
			}
		}else{
			// With the same type, the default is copied as is, and the current value is left
			// untouched.
			setDefaultValue(param.getDefaultValue());
		}
		
		setDefaultType(param.getDefaultType());
		setDesc(param.getDesc());
		setDisplay(param.isDisplay());
		setDisplayType(param.getDisplayType());
		setDisplayWidth(param.getDisplayWidth());
		setDropWidth(param.getDropWidth());
		setDropHeight(param.getDropHeight());
		setNoTitle(param.isNoTitle());
		setStandbyType(param.getStandbyType());
		setStandbyValue(param.getStandbyValue());
		setType(param.getType());
	}
	
	/**复制Olap参数
	 */
	public void copyFrom(OlapParameter param) {
		// Like the other copyFrom, but the conversion depends on the source's default type rather
		// than on a type change, the default value is always copied, and the source is never
		// modified.
		setAlias(param.getAlias()); 
		
		setComponentDefine(param.getComponentDefine());
		setComponentType(param.getComponentType());
		
		// Only a CONSTLIST default is parsed as [value, display] pairs. For Member the first pair
		// becomes the current value; for MemberSet all values form a JSON array and the displays
		// are joined with commas.
		if (param.getDefaultType().equals(ParamExprType.CONSTLIST)) {
			setDefaultValue(param.getDefaultValue());
			if (param.getType().equals("Member")) {
				if (!StringUtil.isNullOrEmpty(param.getDefaultValue())) {
					JSONArray array = JSONArray.fromString(param.getDefaultValue());
					if (array.length() > 0) {
						JSONArray item = array.getJSONArray(0);
						setValue(item.getString(0), item.getString(1));
					}
				}
			} else if (param.getType().equals("MemberSet")) {
				if (!StringUtil.isNullOrEmpty(param.getDefaultValue())) {
					JSONArray values = new JSONArray();
					StringBuilder buff = new StringBuilder();
					JSONArray array = JSONArray.fromString(param.getDefaultValue());
					for (int i = 0; i < array.length(); i++) {
						JSONArray item = array.getJSONArray(i);
						values.put(item.getString(0));
						buff.append(item.getString(1)).append(',');
					}
					if (buff.length() > 0) {
						buff.setLength(buff.length() - 1);
					}

					setValue(values.toString(), buff.toString());
				}
			}
		} else {
			setDefaultValue(param.getDefaultValue());
		}

		setDefaultType(param.getDefaultType());
		setDesc(param.getDesc());
		setDisplay(param.isDisplay());
		setDisplayType(param.getDisplayType());
		setDisplayWidth(param.getDisplayWidth());
		setDropWidth(param.getDropWidth());
		setDropHeight(param.getDropHeight());
		setNoTitle(param.isNoTitle());
		setStandbyType(param.getStandbyType());
		setStandbyValue(param.getStandbyValue());
		setType(param.getType());
	}

	public OutputOlapParameter clone() {
		// Builds a new instance over the same owner and copies the definition and the current
		// value through setters; the cube reference is shared, not duplicated.
		OutputOlapParameter p = new OutputOlapParameter(olapQueryBO);
		p.setAlias(this.getAlias());		
		p.setCheckedInStandby(this.getCheckedInStandby());
		
		p.setComponentDefine(this.getComponentDefine());
		p.setComponentType(this.getComponentType());
		
		p.setCube(this.getCube());
		p.setCurrentDisplayValue(this.getCurrentDisplayValue());
		p.setCurrentValue(this.getCurrentValue());
		p.setDefaultType(this.getDefaultType());
		p.setDefaultValue(this.getDefaultValue());
		p.setDesc(this.getDesc());
		p.setDisplay(this.isDisplay());
		p.setDisplayType(this.getDisplayType());
		p.setDisplayWidth(this.getDisplayWidth());
		p.setDropWidth(this.getDropWidth());
		p.setDropHeight(this.getDropHeight());
		p.setId(this.getId());
		p.setManual(this.isManual());
		p.setMultSelect(this.isMultSelect());
		p.setName(this.getName());
		p.setNoTitle(this.isNoTitle());
		p.setPublicParam(this.isPublicParam());
		p.setPublicParam(this.isPublicParam());
		p.setStandbyType(this.getStandbyType());
		p.setStandbyValue(this.getStandbyValue());
		p.setType(this.getType());
		p.setUseDefaultValue(this.isUseDefaultValue());
		
		return p;
	}
	
	public void copy(OutputOlapParameter parameter) {
		// Same as copyWithOutValue, plus the current value and display and the default and standby
		// expressions.
		copyWithOutValue(parameter);
		setCurrentDisplayValue(parameter.getCurrentDisplayValue());
		setCurrentValue(parameter.getCurrentValue());
		setDefaultType(parameter.getDefaultType());
		setDefaultValue(parameter.getDefaultValue());
		setStandbyType(parameter.getStandbyType());
		setStandbyValue(parameter.getStandbyValue());
	}
	
	/**
	 * Copies identity, layout and flags, and leaves this parameter's current value, default and
	 * standby settings untouched.
	 */
	public void copyWithOutValue(OutputOlapParameter parameter) {
		setAlias(parameter.getAlias());		
		setCheckedInStandby(parameter.getCheckedInStandby());
		
		setComponentDefine(parameter.getComponentDefine());
		setComponentType(parameter.getComponentType());
		
		setCube(parameter.getCube());
		setDesc(parameter.getDesc());
		setDisplay(parameter.isDisplay());
		setDisplayType(parameter.getDisplayType());
		setDisplayWidth(parameter.getDisplayWidth());
		setDropWidth(parameter.getDropWidth());
		setDropHeight(parameter.getDropHeight());
		setId(parameter.getId());
		setManual(parameter.isManual());
		setMultSelect(parameter.isMultSelect());
		setName(parameter.getName());
		setNoTitle(parameter.isNoTitle());
		setPublicParam(parameter.isPublicParam());
		setType(parameter.getType());
		setUseDefaultValue(parameter.isUseDefaultValue());
	}
	
	public Object _getOlapQueryBO()
	{
		return olapQueryBO;
	}
	
	public void initFrom(Element parameterNode) {
		// renderParameter runs first, so for a non-public node getType() below already returns the
		// node's type.
		renderParameter(parameterNode);

		// A missing attribute reads as the empty string, which Boolean.valueOf turns into false,
		// so the current value is then read from the node.
		boolean useDefaultValue = Boolean.valueOf(parameterNode
				.getAttribute(ATTRIBUTE_USE_DEFAULT_VALUE));
		setUseDefaultValue(useDefaultValue);

		if (!useDefaultValue) {
			String currentValue = parameterNode
					.getAttribute(ATTRIBUTE_CURRENT_VALUE);
			String currentDisplayValue = parameterNode
					.getAttribute(ATTRIBUTE_CURRENT_DISPLAY_VALUE);

			String type = parameterNode.getAttribute(ATTRIBUTE_TYPE);

			// 客户自定义维度成员参数
			if (getId().startsWith("_QUARARIX_Dice_CustomerMember_")) {
				setCurrentValue(currentValue);
				setCurrentDisplayValue(currentDisplayValue);
				return;
			}

			// Conversion runs only when the node names a type that differs from this parameter's
			// type.
			if (!StringUtil.isNullOrEmpty(type) && !getType().equals(type)) {
				// From MemberSet to single member: keeps the first array element and the first
				// comma-separated display part, so ["a","b"] with A,B becomes a with A.
				if (type.equals("MemberSet")) {
					JSONArray array = JSONArray.fromString(currentValue);
					if (array.length() > 0) {
						if (currentDisplayValue != null) {
							String[] dValues = currentDisplayValue
									.split(",");
							setCurrentDisplayValue(dValues[0]);
						} else {
							setCurrentDisplayValue(array.getString(0));
						}
						setCurrentValue(array.getString(0));
					}
				} else {
					// From a single member to MemberSet: wraps the value into a one-element array,
					// so a becomes ["a"], and keeps the display as is.
					JSONArray values = new JSONArray();
					values.put(currentValue);
					setCurrentValue(values.toString());
					setCurrentDisplayValue(currentDisplayValue);
				}
			} else {
				// An empty display falls back to the value, so a with no display shows a.
				if (StringUtil.isNullOrEmpty(currentDisplayValue)) {
					currentDisplayValue = currentValue;
				}

				setCurrentValue(currentValue);
				setCurrentDisplayValue(currentDisplayValue);
			}
		}
	}
	
	private void renderParameter(Element parameterNode)
	{
		// A public node updates only this flag, and the inherited definition stays as it was.
		boolean ispublic = Boolean.parseBoolean(parameterNode
				.getAttribute(ATTRIBUTE_ISPUBLIC));
		this.setPublicParam(ispublic);
		if (!ispublic) {
			// 名称不更改
			String alias = parameterNode.getAttribute(ATTRIBUTE_ALIAS);
			String desc = parameterNode.getAttribute(ATTRIBUTE_DESC);
			// Alias and desc change only when the node carries a non-empty value, so blank
			// attributes keep the existing text.
			if (!StringUtil.isNullOrEmpty(alias))
				setAlias(alias);
			if (!StringUtil.isNullOrEmpty(desc))
				setDesc(desc);

			// parseBoolean returns false for a missing attribute, so display and noTitle default
			// to false.
			boolean display = Boolean.parseBoolean(parameterNode.getAttribute(ATTRIBUTE_DISPLAY));
			setDisplay(display);
			boolean noTitle = Boolean.parseBoolean(parameterNode.getAttribute(ATTRIBUTE_NOTITLE));
			setNoTitle(noTitle);
			
			// Type and display type are set even when empty, unlike the optional attributes below.
			String type = parameterNode.getAttribute(ATTRIBUTE_TYPE);
			setType(type);
			
			String displayType = parameterNode.getAttribute(ATTRIBUTE_DISPLAY_TYPE);
			setDisplayType(displayType);
			
			String displayWidth = parameterNode.getAttribute(ATTRIBUTE_DISPLAY_WIDTH);
			if (!StringUtil.isNullOrEmpty(displayWidth)) {
				// Integer.parseInt throws NumberFormatException if the attribute holds something
				// other than an integer.
				int width = Integer.parseInt(displayWidth);
				setDisplayWidth(width);
			}
			String dropWidth = parameterNode.getAttribute(ATTRIBUTE_DROP_WIDTH);
			if (!StringUtil.isNullOrEmpty(dropWidth)) {
				int width = Integer.parseInt(dropWidth);
				setDropWidth(width);
			}
			String dropHeight = parameterNode.getAttribute(ATTRIBUTE_DROP_HEIGHT);
			if (!StringUtil.isNullOrEmpty(dropHeight)) {
				int height = Integer.parseInt(dropHeight);
				setDropHeight(height);
			}
			
			// The name written by toXmlNode via name() is turned back into the constant here; an
			// absent attribute keeps the current default type.
			String defaultType = parameterNode.getAttribute(ATTRIBUTE_DEFAULT_TYPE);
			if (!StringUtil.isNullOrEmpty(defaultType))
				setDefaultType(ParamExprType.valueOf(defaultType));
			
			String defaultValue = parameterNode.getAttribute(ATTRIBUTE_DEFAULT_VALUE);
			if (!StringUtil.isNullOrEmpty(defaultValue))
				setDefaultValue(defaultValue);
			
			String standbyType = parameterNode.getAttribute(ATTRIBUTE_STANDBY_TYPE);
			if (!StringUtil.isNullOrEmpty(standbyType))
			setStandbyType(ParamExprType.valueOf(standbyType));
			
			String standbyValue = parameterNode.getAttribute(ATTRIBUTE_STANDBY_VALUE);
			if (!StringUtil.isNullOrEmpty(standbyValue))
			setStandbyValue(standbyValue);
			
			String componentDefine = parameterNode.getAttribute(ATTRIBUTE_COMPONENT_DEFINE);
			if (!StringUtil.isNullOrEmpty(componentDefine))
			setComponentDefine(componentDefine);
			
			String componentType = parameterNode.getAttribute(ATTRIBUTE_COMPONENT_TYPE);
			if (!StringUtil.isNullOrEmpty(componentType))
			setComponentType(ComponentType.valueOf(componentType));
		}
	}
	
	/**
	 * The hash comes from OlapParameter, while equals compares the fields of this class.
	 */
	public int hashCode() {
		return super.hashCode();
	}
	
	/**
	 * Compares definition, flags and current value field by field, and the cube only by id, so
	 * both parameters must have a cube; the owner object and valueSet are not compared.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof OutputOlapParameter)
		{
			OutputOlapParameter other = (OutputOlapParameter)obj;
			
			return StringUtil.equals(getAlias(), other.getAlias())
				&& StringUtil.equals(getCheckedInStandby(), other.getCheckedInStandby())
				&& StringUtil.equals(getComponentDefine(), other.getComponentDefine())
				&& getComponentType() == other.getComponentType()
				&& StringUtil.equals(getCube().getId(), other.getCube().getId())
				&& StringUtil.equals(getCurrentDisplayValue(), other.getCurrentDisplayValue())
				&& StringUtil.equals(getCurrentValue(), other.getCurrentValue())
				&& getDefaultType() == other.getDefaultType()
				&& StringUtil.equals(getDefaultValue(), other.getDefaultValue())
				&& StringUtil.equals(getDesc(), other.getDesc())
				&& isDisplay() == other.isDisplay()
				&& StringUtil.equals(getDisplayType(), other.getDisplayType())
				&& getDisplayWidth() == other.getDisplayWidth()
				&& getDropWidth() == other.getDropWidth()
				&& getDropHeight() == other.getDropHeight()
				&& StringUtil.equals(getId(), other.getId())
				&& isManual() == other.isManual()
				&& isMultSelect() == other.isMultSelect()
				&& StringUtil.equals(getName(), other.getName())
				&& isNoTitle() == other.isNoTitle()
				&& isPublicParam() == other.isPublicParam()
				&& getStandbyType() == other.getStandbyType()
				&& StringUtil.equals(getStandbyValue(), other.getStandbyValue())
				&& StringUtil.equals(getType(), other.getType())
				&& isUseDefaultValue() == other.isUseDefaultValue();
		}
		return false;
	}
	
	/**
	 * Set true only by setValue and never cleared here, so it stays true once any value has been
	 * set.
	 */
	private boolean valueSet;
	@Override
	public boolean hasValue() {
		return valueSet;
	}

	/**
	 * OLAP parameters carry no extension, so callers always receive null.
	 */
	@Override
	public String getExtension() {
		return null;
	}
}
