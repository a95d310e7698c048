/*
 * Wraps a stored calculated field together with an Expression built from its expression text. It
 * answers the questions asked of a field in a query, such as its SQL part, related tables, fields
 * and parameters, and whether it takes part in grouping. Each answer is delegated to either that
 * expression or the stored field. The three constructors start from an XML element, an id loaded
 * through the DAO factory, or a field object already at hand.
 */
package quararix.freequery.metadata;

import java.util.HashMap;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.freequery.expression.Expression;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.repository.CalcField;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.IField;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.FieldType;
import quararix.freequery.util.SQLPartType;
import quararix.freequery.util.TakePartInGroup;
import quararix.util.ValueType;

public class CalcFieldBO extends AbstractFieldBO implements ITakePartInGroup {
	private static final long serialVersionUID = 3246186780718969890L;
	public CalcField basicField;
	private Expression expression = null;

	public CalcFieldBO(Element node) {
		// The id attribute drives the DAO load, and loadBasicInfoFromXml then runs on the object
		// built from it.
		this(node.getAttribute("id"));
		loadBasicInfoFromXml(node);
	}

	public CalcFieldBO(String id) {
		CalcField tmp = FreeQueryDAOFactory.getCalcFieldDAO().load(id);
		if (tmp != null) {
			basicField = tmp;
			expression = new Expression(tmp.getExpression(), getBusinessViewId());
		} else {
			basicField = new CalcField();
			basicField.setId(id);
			basicField.setName("DeletedCalcField");
			basicField.setIsInGroup(TakePartInGroup.AUTO);
			expression = new Expression("", getBusinessViewId());
		}
	}

	public CalcFieldBO(CalcField field) {
		basicField = field;
		expression = new Expression(field.getExpression(), getBusinessViewId());
	}

	//Member: public start -------------------------
	public SQLPart getSQLPart() {
		// Only the expression's SQL text is kept, wrapped as a SQLFIELD part.
		String sqlStr = expression.getSQLPart().getSqlStr();
		return new SQLPart(SQLPartType.SQLFIELD, sqlStr);
	}

	public Set<String> getTableIDs() {
		return expression.getRelatedTableIDs();
	}

	public Element getXmlNode(Document doc) {
		return getBasicXmlNode(doc);
	}

	public AbstractTable getTable() {
		// The table is looked up in the runtime context by the first of the field's table ids.
		return MetaDataRuntimeContext.getInstance().searchInnerTable(getFirstTableID());
	}

	public Set<String> getParameterIDs() {
		return expression.getParameterIDs();
	}

	public void setParametersValue(HashMap<String, ParamValue> parametersValue) {
		expression.setParametersValue(parametersValue);
	}

	public String getId() {
		return basicField.getId();
	}

	public Set<AbstractFieldBO> getRelatedFields() {
		return expression.getRelatedFields();
	}

	public FieldType getFieldType() {
		return FieldType.CALC_FIELD;
	}

	public String getName() {
		return basicField.getName();
	}

	public ValueType getDataType() {
		return basicField.getDataType();
	}

	public Expression getExpression() {
		return expression;
	}

	public IField getField() {
		return basicField;
	}

	public TakePartInGroup getIsInGroup() {
		return basicField.getIsInGroup();
	}

	public boolean getIsBuildSql() {
		return basicField.getIsBuildSql();
	}

	public String getBusinessViewId() {
		return null;
	}
}
