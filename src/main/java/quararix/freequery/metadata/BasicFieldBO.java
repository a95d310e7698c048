/*
 * Wraps a physical table column for query building. It looks up the column's metadata by id or
 * takes it directly, picks the identifier quote string of the column's data source, and renders
 * the column as a qualified SQL field reference. When the id no longer resolves, a "DeletedField"
 * placeholder keeps the object usable; it sits on the real table or on a "DeletedTable"
 * placeholder. The prefix comes from SessionUUIDGenerator.buildTableTempID, the same value
 * BasicTableBO.getSQLPart appends after the table name, so column references match the table
 * alias.
 */
package quararix.freequery.metadata;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.IField;
import quararix.freequery.util.FieldType;
import quararix.freequery.util.SQLPartType;
import quararix.freequery.util.SessionUUIDGenerator;
import quararix.freequery.util.TableFieldUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * 事实表字段
 * 
 */
public class BasicFieldBO extends AbstractFieldBO implements Serializable{

	private static final long serialVersionUID = -589680020343870069L;
	
	private static final String VERSION = "$Revision: 1.9 $"; 

	private static final Logger LOG = LoggerFactory.getLogger(BasicFieldBO.class);
	private BasicField basicField;
	/**
	 * Quote string put around the column name. It stays null when the data source is absent or its
	 * lookup throws, and getSQLPart then writes the name unquoted.
	 */
	private String dbQuoteString;

	@Override
	public IField getField() {
		return this.basicField;
	}
	
	public BasicFieldBO(String fieldId){
		BasicField field = MetaDataServiceImpl.getInstance().getField(fieldId);
		if (field != null) {
			basicField =  field;
		}
		else {
			basicField = new BasicField();
			basicField.setId(fieldId);
			basicField.setName("DeletedField");
			// The table id is derived from the field id, so the placeholder still carries its
			// table's id and renders with that table's temp id.
			String tableId = TableFieldUtil.getTableIdByFieldId(fieldId);
			BasicTable table = MetaDataServiceImpl.getInstance().getTable(tableId);
			if (table != null)
				basicField.setTable(table);
			else
			{
				table = new BasicTable();
				table.setId(tableId);
				table.setName("DeletedTable");
				basicField.setTable(table);
			}
		}

		try {
			if (basicField.getTable() != null && basicField.getTable().getDataSource() != null) {
				String datasourceId = basicField.getTable().getDataSource().getId();
				// Data sources whose id starts with "DS.QuararixUnionDB." take the quote string of
				// the shared "DS.QuararixUnionDB" source rather than their own.
				if (datasourceId.startsWith("DS.QuararixUnionDB.")) {
					dbQuoteString = FreeQueryDAOFactory.getDataSourceDAO().load("DS.QuararixUnionDB").getIdentifierQuoteString();
				} else {
					dbQuoteString = basicField.getTable().getDataSource().getIdentifierQuoteString();
				}
			}
		} catch (Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * There are no null checks on table or data source here. A missing one throws inside the try
	 * and is logged, leaving the quote string unset.
	 */
	public BasicFieldBO(BasicField field){
		this.basicField = field;
		try {
			String datasourceId = field.getTable().getDataSource().getId();
			if (datasourceId != null && datasourceId.startsWith("DS.QuararixUnionDB.")) {
				dbQuoteString = FreeQueryDAOFactory.getDataSourceDAO().load("DS.QuararixUnionDB").getIdentifierQuoteString();
			} else {
				dbQuoteString = field.getTable().getDataSource().getIdentifierQuoteString();
			}
		} catch (Exception ex) {
			LOG.error(ex.getMessage(), ex);
		}
	}
	public BasicFieldBO(Element node){
		// Resolves the field by the element's id first, then loadBasicInfoFromXml overlays what it
		// reads from the element.
		this(node.getAttribute("id"));
		this.loadBasicInfoFromXml(node);
	}

	private BasicTable getBasicTable(){
		return this.basicField.getTable();
	}

	@Override
	public SQLPart getSQLPart() {
		String identifierQuoteString = "";
		if (!StringUtil.isNullOrEmpty(dbQuoteString)) {
			identifierQuoteString = dbQuoteString;
		}
		String sqlStr = SessionUUIDGenerator.buildTableTempID(this.getBasicTable().getId())
				+ "." + identifierQuoteString + this.getField().getName() + identifierQuoteString;
		return new SQLPart(SQLPartType.SQLFIELD, sqlStr);
	}

	@Override
	public Set<AbstractFieldBO> getRelatedFields() {
		Set relatedFieldSet = new HashSet();
		relatedFieldSet.add(this);
		return relatedFieldSet;
	}

	public Set<String> getTableIDs() {
		Set<String> tableIDset = new HashSet<String>();
		tableIDset.add(this.getBasicTable().getId());
		return tableIDset;
	}
	
	public Element getXmlNode(Document doc){
		return getBasicXmlNode(doc);
	}

	/**
	 * Builds a fresh BasicTableBO on each call, which reloads the table by id through the DAO.
	 */
	public AbstractTable getTable() {
		return new BasicTableBO(this.getBasicTable().getId());
	}

	
	public FieldType getFieldType() {
		return FieldType.BASIC_FIELD;
	}

	@Override
	public void setParametersValue(HashMap<String, ParamValue> parametersValue) {
		//没有参数
	}

	@Override
	public HashSet getParameterIDs() {
		//没有参数
		return new HashSet();
	}
	
	public ValueType getDataType() {
		return basicField.getDataType();
	}
	
	@Override
	public String getId() {
		return basicField.getId();
	}

	@Override
	public String getAlias() {
		if (StringUtil.isNullOrEmpty(super.getAlias())) {
			return this.basicField.getAlias();
		} else {
			return super.getAlias();
		}
	}

	@Override
	public String getDesc() {
		if (StringUtil.isNullOrEmpty(super.getDesc())) {
			return this.basicField.getDesc();
		} else {
			return super.getDesc();
		}
	}

	@Override
	public String getDataFormat() {
		if (StringUtil.isNullOrEmpty(super.getDataFormat())) {
			return this.basicField.getDataFormat();
		} else {
			return super.getDataFormat();
		}
	}

	@Override
	public String getName() {
		return basicField.getName();
	}

	@Override
	public String getBusinessViewId() {
		return null;
	}

	@Override
	public String getTransformRule() {
		if (!StringUtil.isNullOrEmpty(super.getTransformRule())) {
			return super.getTransformRule();
		}
		return null;
	}


}
