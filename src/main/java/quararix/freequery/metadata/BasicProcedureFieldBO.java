/*
 * Adapts a stored procedure's output field to the field interface used by query building. It loads
 * the field by id. If the field is missing, it builds a "DeletedProcField" placeholder attached to
 * the owning procedure, and fails only when that procedure is gone too. It adds no SQL, table,
 * parameters or related fields: getSQLPart and getTable return null and the set-returning methods
 * return new empty sets.
 */
package quararix.freequery.metadata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicProcedureField;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.IField;
import quararix.freequery.util.FieldType;
import quararix.freequery.util.TableFieldUtil;
import quararix.util.ValueType;

public class BasicProcedureFieldBO extends AbstractFieldBO {

	private BasicProcedureField procField;

	public BasicProcedureFieldBO(BasicProcedureField procField) {
		this.procField = procField;
	}

	public BasicProcedureFieldBO(Element node) {
		// Loads by the element's id, then loadBasicInfoFromXml overlays the element's values.
		this(node.getAttribute("id"));
		this.loadBasicInfoFromXml(node);
	}

	public BasicProcedureFieldBO(String id) {
		procField = FreeQueryDAOFactory.getBasicProcedureFieldDAO().load(id);
		if (procField == null) {
			procField = new BasicProcedureField();
			procField.setId(id);
			procField.setName("DeletedProcField");
			// The procedure id is derived from the field id. A missing procedure raises
			// QuararixException with BUSINESSVIEW_RUNTIME_FIELD_NOT_EXSIST and the field id as
			// detail, so no placeholder is ever made without a procedure.
			String procId = TableFieldUtil.getProcedureIdByFieldId(id);
			BasicProcedure procedure = FreeQueryDAOFactory.getBasicProcedureDAO().load(procId);
			if (procedure == null)
				throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_RUNTIME_FIELD_NOT_EXSIST).setDetail(id);
			procField.setProcedure(procedure);
		}
	}

	@Override
	public IField getField() {
		return procField;
	}

	@Override
	public FieldType getFieldType() {
		return FieldType.PROC_FIELD;
	}

	@Override
	public String getId() {
		return procField.getId();
	}

	@Override
	public Set<String> getParameterIDs() {
		return new HashSet<String>();
	}

	@Override
	public Set<AbstractFieldBO> getRelatedFields() {
		return new HashSet<AbstractFieldBO>();
	}

	@Override
	public AbstractTable getTable() {
		return null;
	}

	@Override
	public Set<String> getTableIDs() {
		return new HashSet<String>();
	}

	@Override
	public Element getXmlNode(Document doc) {
		return this.getBasicXmlNode(doc);
	}

	@Override
	public void setParametersValue(HashMap<String, ParamValue> parametersValue) {

	}

	@Override
	public SQLPart getSQLPart() {
		return null;
	}

	@Override
	public ValueType getDataType() {
		return procField.getDataType();
	}

	@Override
	public String getName() {
		return procField.getName();
	}

	@Override
	public String getBusinessViewId() {
		return null;
	}

}
