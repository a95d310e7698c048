/*
 * Holds a calculated field defined inside one business view, with its own name, alias, data type,
 * grouping rule, masking rule and an Expression parsed in that view's context. It is built either
 * from a view id and name and filled through setters, or from an XML element, and getXmlNode
 * writes the same attributes back. The object is its own IField; SQL, parameters, related fields
 * and table ids all come from the expression. When no id is given, one is derived from the view id
 * and name.
 */
package quararix.freequery.metadata;

import java.util.HashMap;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.freequery.expression.Expression;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.repository.IField;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.FieldType;
import quararix.freequery.util.TakePartInGroup;
import quararix.util.JSONFields;
import quararix.util.ValueType;

/**
 * 业务视图中的计算字段
 * 
 */
@JSONFields(fields = { "aggregateMethod", "id", "name", "alias", "desc", "dataFormat", "dataType", "fieldType",
		"isInGroup", "expressionText", "condition", "buildSql", "maskingRule" })
public class BusinessViewCalcFieldBO extends AbstractFieldBO implements ITakePartInGroup {

	public static final String ATTR_TAKE_PART_IN_GROUP = "take-part-in-group";
	public static final String ATTR_BUILD_SQL = "buildSql";
	private String ID;
	private String businessViewID;
	private String name;
	private Expression expression;
	private ValueType dataType;
	private String condition;
	private TakePartInGroup takePartInGroup;
	protected String maskingRule;
	// Defaults to true, and only the literal "false" in XML turns it off. getXmlNode writes the
	// attribute only in that case, so a round trip keeps the value.
	private boolean buildSql = true;

	public static final String ID_PREFIX = "BizViewCalcField";
	// Only stored and returned; nothing here derives it from the expression.
	private String originExpressionText;
	@Override
	public String getId() {
		// Example: view "V1" and name "profit" give "BizViewCalcField.V1.profit". The value is
		// cached in ID, so renaming later does not change an id already derived.
		if (ID == null || "".equals(ID.trim())) {
			ID = ID_PREFIX + "." + businessViewID + "." + name;
		}
		return ID;
	}

	public BusinessViewCalcFieldBO(String businessViewID, String name) {
		this.businessViewID = businessViewID;
		this.name = name;
	}

	// The expression is parsed using getBusinessViewId(), so the view id is set first.
	public BusinessViewCalcFieldBO(Element node, String businessViewID) {
		this.businessViewID = businessViewID;
		// Generic attributes load first; alias, desc and data format are then overwritten from
		// this element's own attributes.
		this.loadBasicInfoFromXml(node);
		this.ID = node.getAttribute("id");
		this.name = node.getAttribute("name");
		this.alias = node.getAttribute("alias");
		this.desc = node.getAttribute("desc");
		this.expression = new Expression(node.getAttribute("expr-text"), this.getBusinessViewId());
		// ValueType.valueOf and TakePartInGroup.valueOf throw IllegalArgumentException when the
		// attribute is absent or names no constant, since getAttribute returns an empty string for
		// a missing attribute.
		this.dataType = ValueType.valueOf(node.getAttribute("data-type"));
		this.maskingRule = node.getAttribute("masking-rule-id");
		this.dataFormat = node.getAttribute("data-format");
		this.takePartInGroup = TakePartInGroup.valueOf(node.getAttribute(ATTR_TAKE_PART_IN_GROUP));
		String buildSql = node.getAttribute(ATTR_BUILD_SQL);
		if("false".equals(buildSql)){
			this.buildSql = false;
		}
	}

	public Element getXmlNode(Document doc) {
		// Needs expression, data type and grouping rule set, since each is dereferenced. An object
		// made with the name constructor needs setExpressionText, setDataType and setIsInGroup
		// first.
		Element rtn = getBasicXmlNode(doc);
		rtn.setAttribute("name", this.getName());
		rtn.setAttribute("type", FieldType.BUSINESSVIEW_CALC_FIELD.toString());
		rtn.setAttribute("expr-text", expression.getExpressionText());
		rtn.setAttribute("data-type", this.getDataType().toString());
		rtn.setAttribute("masking-rule-id", this.getMaskingRule());
		rtn.setAttribute(ATTR_TAKE_PART_IN_GROUP, takePartInGroup.toString());
		if(!buildSql){
			rtn.setAttribute(ATTR_BUILD_SQL, "false");
		}
		return rtn;
	}

	@Override
	public Set<String> getParameterIDs() {
		return this.expression.getParameterIDs();
	}

	@Override
	public void setParametersValue(HashMap<String, ParamValue> parametersValue) {
		this.expression.setParametersValue(parametersValue);
	}

	@Override
	public Set<AbstractFieldBO> getRelatedFields() {
		return expression.getRelatedFields();
	}
	

	@Override
	public Set<String> getTableIDs() {
		return this.expression.getRelatedTableIDs();
	}

	@Override
	public AbstractTable getTable() {
		return MetaDataRuntimeContext.getInstance().searchInnerTable(this.getFirstTableID());
	}

	@Override
	public FieldType getFieldType() {
		return FieldType.BUSINESSVIEW_CALC_FIELD;
	}
	
	public String getDataFormat() {
		return this.dataFormat;
	}

	@Override
	public SQLPart getSQLPart() {
		// Returns the expression's SQL part as is, without the SQLFIELD rewrap that
		// BusinessAttributeBO applies.
		return expression.getSQLPart();
	}

	@Override
	public String getName() {
		return name;
	}

	public String getAlias() {
		// Falls back to the name only when alias is null; an empty alias read from XML is returned
		// empty.
		if(this.alias==null) return this.getName();
		return alias;
	}
	
	public String getDesc() {
		return desc;
	}

	// Ignored: the id comes from the XML attribute or from the derivation in getId.
	public void setId(String id) {
		// id is auto generated
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public Expression getExpression() {
		return expression;
	}

	public void setExpressionText(String expText) {
		// Reparses with the current business view id, replacing the previous Expression instance.
		this.expression = new Expression(expText, this.getBusinessViewId());
	}

	
	public void setDataFormat(String format) {
		this.dataFormat = format;
	}

	public void setDataType(ValueType dataType) {
		this.dataType = dataType;
	}

	@Override
	public ValueType getDataType() {
		return this.dataType;
	}

	public void setIsInGroup(TakePartInGroup takePartInGroup) {
		this.takePartInGroup = takePartInGroup;
	}

	@Override
	public TakePartInGroup getIsInGroup() {
		return this.takePartInGroup;
	}

	public String getExpressionText() {
		return this.getExpression().getExpressionText();
	}

	@Override
	public IField getField() {
		return this;
	}

	public boolean isBuildSql() {
		return buildSql;
	}

	public void setBuildSql(boolean buildSql) {
		this.buildSql = buildSql;
	}

	@Override
	public String getBusinessViewId() {
		return businessViewID;
	}

	@Override
	public String getTransformRule() {
		return this.transformRule;
	}

	@Override
	public String getMaskingRule() {
		return this.maskingRule;
	}

	@Override
	public void setMaskingRule(String maskingRule) {
		this.maskingRule = maskingRule;
	}

	public String getOriginExpressionText() {
		return originExpressionText;
	}

	public void setOriginExpressionText(String originExpressionText) {
		this.originExpressionText = originExpressionText;
	}
}
