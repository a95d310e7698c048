/*
 * Wraps a stored business attribute, a field defined by expression text, and exposes it to query
 * building through that expression. The expression is parsed on first use and then cached, and
 * SQL, related fields, table ids and parameters all come from it. A missing id gives a
 * "DeletedAttribute" placeholder with empty expression text and automatic grouping.
 */
package quararix.freequery.metadata;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.freequery.expression.Expression;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.IField;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.AggregateMethod;
import quararix.freequery.util.FieldType;
import quararix.freequery.util.SQLPartType;
import quararix.freequery.util.TakePartInGroup;
import quararix.util.ValueType;

public class BusinessAttributeBO extends AbstractFieldBO implements ITakePartInGroup, Serializable {

	/**
	 * Parsed form of expressionText, built on the first getExpression call and reused afterwards.
	 */
	private Expression expression = null;
	private String expressionText;
	private BusinessAttribute basicField = null;

	public BusinessAttributeBO(String id) {
		BusinessAttribute tmp = FreeQueryDAOFactory.getBusinessAttributeDAO().load(id);
		if (tmp != null) {
			basicField = tmp;
			expressionText = tmp.getExpressionText();
		} else {
			basicField = new BusinessAttribute();
			basicField.setId(id);
			basicField.setName("DeletedAttribute");
			basicField.setIsInGroup(TakePartInGroup.AUTO);
			expressionText = "";
		}
	}

	/**
	 * Synchronized so concurrent callers share one parsed instance. The parse uses
	 * getBusinessViewId, which is null for this class.
	 */
	public synchronized Expression getExpression() {
		if (expression == null) {
			expression = new Expression(expressionText, this.getBusinessViewId());
		}
		return expression;
	}

	public BusinessAttribute getBasicField() {
		return basicField;
	}

	/**
	 * Replaces only the wrapped attribute; expressionText and any cached expression stay as they
	 * were.
	 */
	public void setBasicField(BusinessAttribute basicField) {
		this.basicField = basicField;
	}

	public BusinessAttributeBO(BusinessAttribute field) {
		this.basicField = field;
		expressionText = field.getExpressionText();
	}

	public BusinessAttributeBO(Element node) {
		this(node.getAttribute("id"));
		this.loadBasicInfoFromXml(node);
	}

	@Override
	public SQLPart getSQLPart() {
		// The expression's SQL is rewrapped as SQLFIELD, whatever part type the expression
		// reported.
		String sqlStr = getExpression().getSQLPart().getSqlStr();

		return new SQLPart(SQLPartType.SQLFIELD, sqlStr);
	}

	public Set<AbstractFieldBO> getRelatedFields() {
		return getExpression().getRelatedFields();
	}

	public Set<String> getTableIDs() {
		return getExpression().getRelatedTableIDs();
	}

	public Element getXmlNode(Document doc) {
		return getBasicXmlNode(doc);
	}

	public AbstractTable getTable() {
		// Looks the table up in MetaDataRuntimeContext using the id from getFirstTableID.
		return MetaDataRuntimeContext.getInstance().searchInnerTable(getFirstTableID());
	}

	@Override
	public Set<String> getParameterIDs() {
		return getExpression().getParameterIDs();
	}

	@Override
	public void setParametersValue(HashMap<String, ParamValue> parametersValue) {
		getExpression().setParametersValue(parametersValue);
	}

	@Override
	public FieldType getFieldType() {
		return FieldType.BUSINESS_ATTRIBUTE;
	}

	public ValueType getDataType() {
		return this.basicField.getDataType();
	}

	@Override
	public IField getField() {
		return basicField;
	}

	@Override
	public String getId() {
		return basicField.getId();
	}

	@Override
	public String getName() {
		return basicField.getName();
	}

	@Override
	public TakePartInGroup getIsInGroup() {
		return basicField.getIsInGroup();
	}

	public boolean getIsBuildSql() {
		return basicField.getIsBuildSql();
	}

	@Override
	public String getBusinessViewId() {
		return null;
	}

	@Override
	public AggregateMethod getAggregateMethod() {
		if (this.getField() != null && this.getField().getAggregateMethod() != null) {
			if (this.getField().getAggregateMethod() != null) {
				return this.getField().getAggregateMethod();
			}
		}
		return aggregateMethod;
	}

	public boolean getAsInsightCaclField() {
		return basicField.getAsInsightCaclField();
	}

	@Override
	public String getAlias() {
		return basicField.getAlias();
	}

	public String getExpressionText() {
		return this.expressionText;
	}

}
