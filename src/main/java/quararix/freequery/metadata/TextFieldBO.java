/*
 * Represents a field that is only a bare column name, not bound to any table or repository field.
 * Its ID is "TEXT_FIELD." plus the name, it always has a string type, and it has no parameters,
 * related fields or tables. Its SQL part is the name, wrapped on both sides by the quote string
 * once one has been set.
 */
package quararix.freequery.metadata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.freequery.expression.ParamValue;
import quararix.freequery.repository.IField;
import quararix.freequery.util.AggregateMethod;
import quararix.freequery.util.FieldType;
import quararix.freequery.util.SQLPartType;
import quararix.util.ValueType;

public class TextFieldBO extends AbstractFieldBO {

    /**
     * 字段名称
     */
    private String fieldName;

    /**
     * 构造
     *
     * @param fieldName
     *            字段名称
     */
    public TextFieldBO(String fieldName) {
        this.fieldName = fieldName;
        // The alias starts equal to the name, and the format, aggregate method and description
        // start empty.
        this.alias = fieldName;
        this.dataFormat = "";
        this.aggregateMethod = AggregateMethod.NULL;
        this.desc = "";
    }

    /**
     * {@inheritDoc}
     */
    public IField getField() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getTempID() {
        return this.fieldName;
    }

    /**
     * {@inheritDoc}
     */
    public String getId() {
        // The ID uses the enum constant's name, so field name "amt" gives "TEXT_FIELD.amt".
        return FieldType.TEXT_FIELD.name() + "." + fieldName;
    }

    /**
     * {@inheritDoc}
     */
    public Set<String> getParameterIDs() {
        return new HashSet<String>();
    }

    /**
     * {@inheritDoc}
     */
    public void setParametersValue(HashMap<String, ParamValue> parametersValue) {
    }

    /**
     * {@inheritDoc}
     */
    public Set<AbstractFieldBO> getRelatedFields() {
        return new HashSet<AbstractFieldBO>();
    }

    /**
     * {@inheritDoc}
     */
    public Set<String> getTableIDs() {
        // Always empty, so in TableLinksGraphBO.setRelatedField such a field adds no direct table.
        return new HashSet<String>();
    }

    /**
     * {@inheritDoc}
     */
    public AbstractTable getTable() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public Element getXmlNode(Document doc) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public FieldType getFieldType() {
        return FieldType.TEXT_FIELD;
    }

    /**
     * {@inheritDoc}
     */
    public SQLPart getSQLPart() {
        // With quote string "\"" and name amt the SQL text is "amt" in double quotes; with no
        // quote string set it is the bare name.
        if (dbQuoteString != null) {
            return new SQLPart(SQLPartType.SQLSTR, dbQuoteString + fieldName + dbQuoteString);
        }
        return new SQLPart(SQLPartType.SQLSTR, fieldName);
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return this.fieldName;
    }

    /**
     * {@inheritDoc}
     */
    public ValueType getDataType() {
        return ValueType.STRING;
    }

    /**
     * {@inheritDoc}
     *
     * @return 不适用，返回null
     */
    @Override
    public String getBusinessViewId() {
        return null;
    }

    private String dbQuoteString;

    public String getDbQuoteString() {
        return dbQuoteString;
    }

    public void setDbQuoteString(String dbQuoteString) {
        this.dbQuoteString = dbQuoteString;
        // The quote is stored both here and in the superclass, so getSQLPart and inherited code
        // see the same value.
        super.setDbQuoteString(dbQuoteString);
    }

}
