/*
 * Wraps one field of a Java query define as a selectable field with no parameters, tables, SQL
 * part or owning view. A null define field stands for a deleted one, which then needs an explicit
 * id and reports a null name and data type. JavaQuery sets the prefix, which is not part of the
 * XML.
 */
package quararix.freequery.metadata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.freequery.expression.ParamValue;
import quararix.freequery.repository.IField;
import quararix.freequery.repository.JavaQueryDefineField;
import quararix.freequery.util.FieldType;
import quararix.util.ValueType;

public class JavaQueryFieldBO extends AbstractFieldBO {
	private JavaQueryDefineField javaField;
	private String prefix;
	/**
	 * When set, overrides the define field's id.
	 */
	private String id;
	
	public JavaQueryFieldBO(JavaQueryDefineField javaField){
		this.javaField = javaField;
	}
	
	@Override
	public IField getField() {
		return this.javaField;
	}

	@Override
	public FieldType getFieldType() {
		return FieldType.JAVA_QUERY_DEFINE_FIELD;
	}

	@Override
	public String getId() {
		// Without an explicit id, javaField must be non-null.
		return id == null?javaField.getId():id;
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
		// Only the base XML is written, so the prefix is set again by JavaQuery after loading.
		return getBasicXmlNode(doc);
	}

	@Override
	public void setParametersValue(HashMap<String, ParamValue> parametersValue) {}

	@Override
	public SQLPart getSQLPart() {
		return null;
	}

	@Override
	public ValueType getDataType() {
		return this.javaField == null?null:javaField.getDataType();
	}

	@Override
	public String getName() {
		return this.javaField == null?null:javaField.getName();
	}
	
	public String getPrefix() {
		return prefix;
	}
	
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	@Override
	public String getBusinessViewId() {
		return null;
	}
	public void setId(String id) {
		this.id = id;
	}

}
