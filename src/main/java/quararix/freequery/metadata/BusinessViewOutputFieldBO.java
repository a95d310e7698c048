/*
 * Represents one output column of a business view, built from a referenced field found through the
 * runtime metadata context, from an XML element, or from a stored record loaded by ID. Name, data
 * type and referenced field are resolved lazily and cached, so accessors may trigger a context
 * lookup. getXmlNode writes the same attributes that the Element constructor reads back.
 * getSQLPart turns the field into a qualified, optionally quoted "table.column" reference against
 * the view's session temp table, and getId builds the composite id that getFidFromId takes apart.
 */
package quararix.freequery.metadata;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.repository.BusinessView;
import quararix.freequery.repository.BusinessViewOutputField;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.AggregateMethod;
import quararix.freequery.util.FieldType;
import quararix.freequery.util.SQLPartType;
import quararix.freequery.util.SessionUUIDGenerator;
import quararix.util.DBType;
import quararix.util.JSONFields;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.ValueType;

/**
 * Lists the properties exposed when the object is serialized to JSON.
 */
@JSONFields(fields = { "id", "name", "alias", "desc", "dataFormat", "dataType", "fieldType","aggregateMethod", "orderby", "transformRule", "maskingRule", "orderbyLevel", "referencedFieldId" })
public class BusinessViewOutputFieldBO extends AbstractFieldBO implements Serializable {
	// Local part of the composite id, either a fresh UUID or the text after the second '.' of a
	// stored id.
	private String fid;
	private String referencedFieldId;
	private FieldType referencedFieldType;
	private String businessViewId;
	// Stays "NONE" unless set or read from a non-blank orderby attribute.
	private String orderby = "NONE";
	private String transformRule;
	// Null means the type is taken from the referenced field in getDataType.
	protected ValueType dataType;
	// -1 is the default and is written to XML as "-1".
	private int orderbyLevel = -1;
	// Cached result of getReferencedField, filled on first use or by the three-argument
	// constructor.
	private AbstractFieldBO referencedField;
	
	public static final String ATTR_NAME = "name";
	public static final String ATTR_REFERENCED_FIELD_ID = "referenced-field-id";
	public static final String ATTR_REFERENCED_FIELD_TYPE = "referenced-field-type";
	public static final String ATTR_BUSINESS_VIEW_ID = "business-view-id";
	public static final String ATTR_ORDERBY = "orderby";
	public static final String ATTR_TRANSFORM_RULE = "transform-rule-id";
	public static final String ATTR_MASKING_RULE = "masking-rule-id";
	public static final String ATTR_ORDERBY_LEVEL = "orderby-level";
	
	private String refBasicFieldId;
	
	// Copies display properties from the referenced field looked up in the runtime context; a
	// blank id throws before any lookup, and each instance gets a new UUID fid.
	public BusinessViewOutputFieldBO(String referencedFieldId,String businessViewId) {
		if (referencedFieldId==null || referencedFieldId.trim().length()==0)
			throw new QuararixException(FreeQueryErrorCode.UNKOWN_ERROR);
			AbstractFieldBO tmpField = MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(referencedFieldId);
			this.referencedFieldId = referencedFieldId;
			this.referencedFieldType = tmpField.getFieldType();
			this.alias = StringUtil.isNullOrEmpty(tmpField.getAlias()) ? tmpField.getName() : tmpField.getAlias();
			this.dataFormat = tmpField.getDataFormat();
			this.transformRule = tmpField.getTransformRule();
			this.maskingRule = tmpField.getMaskingRule();
			this.desc = tmpField.getDesc();
			this.name = tmpField.getName();
			this.businessViewId = businessViewId;
			this.fid = UUIDGenerator.generate();
	}
	// Same as the lookup constructor but takes the referenced field directly and caches it, so
	// getReferencedField will not query the context.
	public BusinessViewOutputFieldBO(String referencedFieldId,String businessViewId, AbstractFieldBO tmpField) {
		if (referencedFieldId==null || referencedFieldId.trim().length()==0)
			throw new QuararixException(FreeQueryErrorCode.UNKOWN_ERROR);
			this.referencedField = tmpField;
			this.referencedFieldId = referencedFieldId;
			this.referencedFieldType = tmpField.getFieldType();
			this.alias = StringUtil.isNullOrEmpty(tmpField.getAlias()) ? tmpField.getName() : tmpField.getAlias();
			this.dataFormat = tmpField.getDataFormat();
			this.transformRule = tmpField.getTransformRule();
			this.maskingRule = tmpField.getMaskingRule();
			this.desc = tmpField.getDesc();
			this.name = tmpField.getName();
			this.businessViewId = businessViewId;
			this.fid = UUIDGenerator.generate();
	}
	
	// Rebuilds the field from XML; DOM getAttribute returns an empty string for an absent
	// attribute, which is why the checks test for blank text.
	public BusinessViewOutputFieldBO(Element node) {
		loadBasicInfoFromXml(node);
		
		this.businessViewId = node.getAttribute(ATTR_BUSINESS_VIEW_ID);
		this.referencedFieldId = node.getAttribute(ATTR_REFERENCED_FIELD_ID);
		// Throws IllegalArgumentException if the attribute is missing or not a FieldType constant
		// name.
		this.referencedFieldType = Enum.valueOf(FieldType.class, node.getAttribute(ATTR_REFERENCED_FIELD_TYPE));
		
		if(node.getAttribute("data-type").trim().length()>0)
			this.dataType = ValueType.valueOf(node.getAttribute("data-type"));
		
		String tmp = node.getAttribute(ATTR_ORDERBY);
		if (tmp!=null && !"".equals(tmp.trim()))
		{
			this.orderby = tmp;
		}
		tmp = node.getAttribute(ATTR_TRANSFORM_RULE);
		
		AbstractFieldBO tmpField = MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(referencedFieldId);
		// 判断当视图有缺陷时还能取到字段
		if(tmp!=null && !"".equals(tmp.trim()) || (tmpField != null && tmp.equals(tmpField.getTransformRule()))){
			this.transformRule = tmp;
		}else if(null!=tmpField && !StringUtil.isNullOrEmpty(tmpField.getTransformRule())){
			this.transformRule = tmpField.getTransformRule();
		}
		
		tmp = node.getAttribute(ATTR_MASKING_RULE);
		
		tmpField = MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(referencedFieldId);
		// 判断当视图有缺陷时还能取到字段
		if(tmp!=null && !"".equals(tmp.trim()) || (tmpField != null && tmp.equals(tmpField.getMaskingRule()))){
			this.maskingRule = tmp;
		}else if(null!=tmpField && !StringUtil.isNullOrEmpty(tmpField.getMaskingRule())){
			this.maskingRule = tmpField.getMaskingRule();
		}
		
		tmp = node.getAttribute(ATTR_ORDERBY_LEVEL);
		if (tmp!=null && !"".equals(tmp.trim()))
		{
			// Throws NumberFormatException if the attribute is not an integer.
			this.orderbyLevel = Integer.parseInt(tmp);
		}
		tmp = node.getAttribute("id");
		if (tmp!=null && !"".equals(tmp.trim()))
		{
			// Only the part after the second '.' is stored, since getId rebuilds the prefix from
			// businessViewId.
			this.fid = getFidFromId(tmp);
		}
	}

	@Override
	public Element getXmlNode(Document doc) {
		// getName and getDataType may resolve the referenced field, so the written name and type
		// are the effective values, not just the stored ones.
		Element ret = this.getBasicXmlNode(doc);
		ret.setAttribute(ATTR_NAME, getName());
		ret.setAttribute(ATTR_BUSINESS_VIEW_ID, businessViewId);
		ret.setAttribute(ATTR_REFERENCED_FIELD_ID, referencedFieldId);
		ret.setAttribute(ATTR_REFERENCED_FIELD_TYPE, referencedFieldType.toString());
		ret.setAttribute(ATTR_ORDERBY, orderby.toString());
		ret.setAttribute(ATTR_TRANSFORM_RULE, transformRule);
		ret.setAttribute(ATTR_MASKING_RULE, maskingRule);
		ret.setAttribute(ATTR_ORDERBY_LEVEL, String.valueOf(orderbyLevel));
		ret.setAttribute("data-type", getDataType().toString());
		return ret;
	}

	public void setFieldInfo(String name,String alias,String desc,String dataFormat,AggregateMethod aggregateMethod)
	{
		this.name = name;
		this.alias = alias;
		this.desc = desc;
		this.dataFormat = dataFormat;
		this.aggregateMethod = aggregateMethod;
	}
	
	public String getReferencedFieldId() {
		return referencedFieldId;
	}

	public FieldType getReferencedFieldType() {
		return referencedFieldType;
	}

	@Override
	public String getBusinessViewId() {
		return businessViewId;
	}
	
	// Converts to the repository entity for the given view.
	public BusinessViewOutputField toBusinessViewOutputField(BusinessView businessView)
	{
		BusinessViewOutputField field = new BusinessViewOutputField();
		field.setAlias(getAlias());
		field.setDesc(getDesc());
		field.setName(getName());
		field.setDataFormat(getDataFormat());
		field.setDataType(getDataType());
		field.setView(businessView);
		// businessViewId is updated from the view before getId is called, because the id embeds
		// it.
		businessViewId = field.getView().getId();
		field.setId(getId());
		return field;
	}

	// Loads the stored record to find its view, then copies properties from the matching output
	// field of the cached view; throws if either the record or that output field is missing.
	public BusinessViewOutputFieldBO(String ID) {
		BusinessViewOutputField field = FreeQueryDAOFactory.getBusinessViewFieldDAO().load(ID);
		if (field==null)
			throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_RUNTIME_FIELD_NOT_EXSIST).setDetail("ID:" + ID);
		this.businessViewId = field.getView().getId();
		BusinessViewBO tmpView = MetaDataRuntimeContext.getInstance().searchBusinessView(field.getView().getId());
		BusinessViewOutputFieldBO tmpField = tmpView.getOutputFieldById(ID);
		if (tmpField!=null)
		{
			this.referencedFieldId = tmpField.getReferencedFieldId();
			this.referencedFieldType = tmpField.getReferencedFieldType();
			this.businessViewId = tmpField.getBusinessViewId();
			this.alias = tmpField.getAlias();
			this.desc = tmpField.getDesc();
			this.dataFormat = tmpField.getDataFormat();
			this.fid = BusinessViewOutputFieldBO.getFidFromId(tmpField.getId());
		}
		else{
			throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_RUNTIME_FIELD_NOT_EXSIST).setDetail(ID);
		}
	}

	@Override
	public Set<String> getParameterIDs() {
		return getReferencedField().getParameterIDs();
	}

	@Override
	public void setParametersValue(
			HashMap<String, ParamValue> parametersValue) {
		
	}

	@Override
	public SQLPart getSQLPart() {
		String id = getBusinessViewId();
		// A view with a temp id is queried through that id instead of its own.
		BusinessViewBO bo = MetaDataRuntimeContext.getInstance().searchBusinessView(getBusinessViewId());
		if(bo != null && bo.getTempId() != null) {
			id = bo.getTempId();
		}
		String tmpTableStr = SessionUUIDGenerator.buildTableTempID(id);
		String tmpFieldStr = null;
		// Without a referenced field the plain name is used as the column.
		if (getReferencedFieldId()==null || "".equals(getReferencedFieldId().trim()))
		{
			tmpFieldStr = getName();
		}
		else{
			if(referencedFieldType == FieldType.TEXT_FIELD){
				// Strips the 11-character prefix, e.g. "TEXT_FIELD.amount" yields "amount".
				tmpFieldStr = referencedFieldId.substring("TEXT_FIELD.".length());
			}else{
				String fieldId = getReferencedFieldId();
				// Prefers the referenced field's temp id, as with the view's temp id above.
				if(getReferencedField() != null && getReferencedField().getTempFieldId() != null) {
					fieldId = getReferencedField().getTempFieldId();
				}
				tmpFieldStr = SessionUUIDGenerator.buildFieldTempID(fieldId);
			}
			
		}
		// 处理Smartbi临时表
		// 如果有临时表,用临时表的DataSource
		if(bo != null) {
			DataSource dataSource = bo.getDataSource();
			// The temp data source, when present, decides the quoting in place of the view's own.
			DataSource tempDataSource = bo.getTempDataSource();
			if(tempDataSource != null) {
				dataSource = tempDataSource;
			}
			if(dataSource != null) {
				String identifier = null;
				// Teradata always gets a double quote and OBASE gets none; other drivers use the
				// data source's own quote string, and an empty one leaves the column bare.
				if(dataSource.getDriverType() == DBType.TERADATA || dataSource.getDriverType() == DBType.TERADATA_V12) {
					identifier = "\"";
				} else if(dataSource.getDriverType() == DBType.OBASE) {
					identifier = "";
				} else {
					identifier = dataSource.getIdentifierQuoteString();
				}
				if(!StringUtil.isNullOrEmpty(identifier)) {
					tmpFieldStr = identifier + tmpFieldStr + identifier;
				}
			}
		}
		// Example: temp table T and quote " give T."F", wrapped as an SQLFIELD part.
		String sqlStr = tmpTableStr + "." + tmpFieldStr;
		return new SQLPart(SQLPartType.SQLFIELD, sqlStr);
	}

	@Override
	public AbstractFieldBO getField() {
		return getReferencedField();
	}
	
	// Looks up the referenced field once and caches it; a null lookup result is retried on the
	// next call.
	public AbstractFieldBO getReferencedField(){
		if(referencedField==null)
			referencedField = MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(referencedFieldId);
		return referencedField;
	}

	@Override
	public FieldType getFieldType() {
		return FieldType.BUSINESSVIEW_OUTPUT_FIELD;
	}

	@Override
	public String getId() {		
		// For procedure fields the referenced id replaces the fid, so getFidFromId on such an id
		// returns the referenced id instead.
		if(getReferencedField() instanceof BasicProcedureFieldBO)
			return "BizViewOutField."+ businessViewId +"." + this.referencedFieldId;
		// For example view V1 and fid abc give "BizViewOutField.V1.abc"; a '.' in the view id
		// would shift what getFidFromId returns.
		return "BizViewOutField."+ businessViewId +"." + this.fid;
	}

	@Override
	public Set<AbstractFieldBO> getRelatedFields() {
		// Reports only this field itself, not the field it references.
		Set<AbstractFieldBO> rtn = new HashSet<AbstractFieldBO>();
		rtn.add(this);
		return rtn;
	}

	@Override
	public AbstractTable getTable() {
		return MetaDataRuntimeContext.getInstance().searchInnerTable(businessViewId);
	}

	@Override
	public Set<String> getTableIDs() {
		Set<String> rtn = new HashSet<String>();
		// The single table is the inner table registered under the business view id.
		rtn.add(getTable().getId());
		return rtn;
	}

	@Override
	public ValueType getDataType() {
		// Falls back to the referenced field's type when none is set here or in XML.
		if(dataType==null)
			return getField().getDataType();
		return dataType;
	}

	public void setDataType(ValueType dataType) {
		this.dataType = dataType;
	}

	@Override
	public String getName() {
		// Caches the referenced field's name into name on first empty read.
		if (StringUtil.isNullOrEmpty(name))
			name = getField().getName();
		return name;
	}

	public String getOrderby() {
		return orderby;
	}

	@Override
	public String getTransformRule() {
		return transformRule;
	}

	public void setOrderby(String orderby) {
		this.orderby = orderby;
	}

	@Override
	public void setTransformRule(String transformRule) {
		this.transformRule = transformRule;
	}

	public int getOrderbyLevel() {
		return orderbyLevel;
	}

	public void setOrderbyLevel(int orderbyLevel) {
		this.orderbyLevel = orderbyLevel;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equality compares composite ids, so two instances with the same view and fid are equal.
		if(obj instanceof BusinessViewOutputFieldBO && ((BusinessViewOutputFieldBO)obj).getId().equals(getId()))
			return true;
		return false;
	}
	
	// Returns the part after the second '.', or null if there is none
	public static String getFidFromId(String id) {
		// Example: "BizViewOutField.V1.abc" gives "abc", "a.b.c.d" gives "c.d", and "a.b" gives
		// null.
		String fid = id;
		int index = fid.indexOf('.');
		if (index<0) return null;
		fid = fid.substring(index+1);
		index = fid.indexOf('.');
		if (index<0) return null;
		fid = fid.substring(index+1);
		return fid;
	}
	public void setFid(String fid) {
		this.fid = fid;
	}
	
	public String getRefBasicFieldId() {
		return refBasicFieldId;
	}
	public void setRefBasicFieldId(String refBasicFieldId) {
		this.refBasicFieldId = refBasicFieldId;
	}
}
