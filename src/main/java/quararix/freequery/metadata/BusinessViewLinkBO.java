/*
 * Represents a join between two tables of a business view: the source and destination tables and
 * fields, a join type and an optional join expression text. Tables and fields are looked up by id
 * in the shared MetaDataRuntimeContext singleton, so that context must already hold them when a
 * link is built from a "link" element or from ids. getXmlNode writes the resolved ids back. getId
 * and getExpression fill in a UUID and a "source = destination" expression on first use and keep
 * them afterwards.
 */
package quararix.freequery.metadata;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.TextExpressionItem;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.TableLinkType;
import quararix.util.JSONFields;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

@JSONFields(fields={"id", "srcTable", "destTable", "srcField", "destField", 
					"srcTableId", "destTableId", "srcFieldId", "destFieldId", "linkType", "expression"})
public class BusinessViewLinkBO extends AbstractLinkBO implements Serializable{

	private String id;
	private AbstractTable srcTable;
	private AbstractTable destTable;
	private AbstractFieldBO srcField;
	private AbstractFieldBO destField;
	private TableLinkType joinType;
	private String expression;
	
	public static final String EL_LINK = "link";
	public static final String ATTR_JOIN_TYPE = "join-type";
	public static final String ATTR_SRC_TABLE_ID = "src-table-id";
	public static final String ATTR_SRC_FIELD_ID = "src-field-id";
	public static final String ATTR_DEST_TABLE_ID = "dest-table-id";
	public static final String ATTR_DEST_FIELD_ID = "dest-field-id";
	public static final String ATTR_EXPRESSION_TEXT = "expr-text";
	public static final String ATTR_ID = "id";

	// Calling this on a link without a stored id assigns that link's UUID as a side effect, and
	// the hash stays stable after that.
	public int hashCode(){
		return getId().hashCode();
	}
	
	// Both tables are required here. A missing source or destination table throws
	// QuararixException with META_BASE_TABLE_NOT_EXIST and the missing id as detail. join-type
	// goes through valueOf first, so an absent or unknown value throws before any lookup.
	public BusinessViewLinkBO(Element node) {
		this.id = node.getAttribute(ATTR_ID);
		this.joinType = TableLinkType.valueOf(node.getAttribute(ATTR_JOIN_TYPE));
		String srcTableID = node.getAttribute(ATTR_SRC_TABLE_ID);
		srcTable = MetaDataRuntimeContext.getInstance().searchInnerTable(srcTableID);
		if(srcTable == null){
			QuararixException e = new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
			e.setDetail(srcTableID);
			throw e;
		}else if (srcTable.getFields() != null){
			// 访问字段列表以触发其加载
			srcTable.getFields().size();
		}
		
		String srcFieldID = node.getAttribute(ATTR_SRC_FIELD_ID);
		// Field lookups are not checked. A field that is not found stays null, and getSrcFieldId
		// or getDestFieldId will then return null.
		srcField = MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(srcFieldID);

		
		String destTableID = node.getAttribute(ATTR_DEST_TABLE_ID);
		destTable = MetaDataRuntimeContext.getInstance().searchInnerTable(destTableID);
		// The destination's field list is loaded before the null check, guarded by its own null
		// test. The order therefore does not change the outcome.
		if((destTable != null) && (destTable.getFields() != null)){
			destTable.getFields().size();
		}
		if(destTable == null){
			QuararixException e = new QuararixException(FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
			e.setDetail(destTableID);
			throw e;
		}
		String destFieldID = node.getAttribute(ATTR_DEST_FIELD_ID);
		destField = MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(destFieldID);
		this.expression = node.getAttribute(ATTR_EXPRESSION_TEXT);
	}

	// Unlike the element constructor, this one accepts unknown table ids and leaves those tables
	// null. getSrcTableId, getDestTableId and getXmlNode would then throw NullPointerException. No
	// id is set, so getId assigns a UUID on first use.
	public BusinessViewLinkBO(String srcTableId, String srcFieldId,
			String destTableId, String destFieldId, TableLinkType linkType,
			String expression) {
		
		srcTable = MetaDataRuntimeContext.getInstance().searchInnerTable(srcTableId);
		if(srcTable!=null && (srcTable.getFields() != null)){
			srcTable.getFields().size();
		}
		destTable = MetaDataRuntimeContext.getInstance().searchInnerTable(destTableId);
		if(destTable!=null && (destTable.getFields() != null)){
			destTable.getFields().size();
		}
		this.joinType = linkType;
		
		// A null or blank field id skips the lookup, which leaves a table-level link with no
		// field.
		if(srcFieldId == null || "".equals(srcFieldId.trim())){
			srcField = null;
		}
		else{
			this.srcField = MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(srcFieldId);
		}

		if(destFieldId == null || "".equals(destFieldId.trim())){
			destField = null;
		}
		else{
			this.destField = MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(destFieldId);
		}
		this.expression = expression;
	}

	public String getSrcTableId(){
		return srcTable.getId();
	}
	
	public String getDestTableId(){
		return destTable.getId();
	}
	
	public AbstractFieldBO getSrcField(){
		return srcField;
	}
	
	public String getSrcFieldId(){
		return srcField==null?null:srcField.getId();
	}
	
	public AbstractFieldBO getDestField(){
		return destField;
	}
	
	public String getDestFieldId(){
		return destField==null?null:destField.getId();
	}
	
	public Element getXmlNode(Document doc) {
		Element rtn = doc.createElement(EL_LINK);
		rtn.setAttribute(ATTR_ID, getId());
		rtn.setAttribute(ATTR_SRC_TABLE_ID, srcTable.getId());
		// A null field is written as an empty string rather than being left out.
		rtn.setAttribute(ATTR_SRC_FIELD_ID, srcField==null?"":srcField.getId());
		rtn.setAttribute(ATTR_DEST_TABLE_ID, destTable.getId());
		rtn.setAttribute(ATTR_DEST_FIELD_ID, destField==null?"":destField.getId());
		// joinType must be set, because toString is called on it without a check.
		rtn.setAttribute(ATTR_JOIN_TYPE, joinType.toString());
		rtn.setAttribute(ATTR_EXPRESSION_TEXT, expression);
		return rtn;
	}
	
	public AbstractTable getSrcTable() {
		return srcTable;
	}
	
	public AbstractTable getDestTable() {
		return destTable;
	}
	
	// A link with no stored id, or a blank one, gets a fresh UUID on first call.
	public String getId() {
		if (id == null || "".equals(id.trim())) {
			id = UUIDGenerator.generate();
		}
		return id;
	}
	
	public TableLinkType getLinkType() {
		return joinType;
	}
	
	public void setLinkType(TableLinkType type){
		this.joinType = type;
	}

	public String getExpression(){
		// A stored non-empty expression is returned as it is. Otherwise one is built from the
		// source field, the literal " = " and the destination field, then cached through
		// setExpression. Later changes to the fields therefore do not alter it unless the
		// expression is cleared.
		if(!StringUtil.isNullOrEmpty(expression))
			return expression;

		Expression rtn = new Expression("",null);
		rtn.addExpressionItem(getSrcField());
		rtn.addExpressionItem(new TextExpressionItem(" = "));
		rtn.addExpressionItem(getDestField());
		
		String txt = rtn.getExpressionText();
		setExpression(txt);
		
		return txt;		
	}
	
	public void setExpression(String expText){
		this.expression = expText;
	}
}
