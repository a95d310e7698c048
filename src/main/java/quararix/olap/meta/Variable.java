/*
 * Maps one stored variable of a cube to the t_ap_variable table through JPA, with each column
 * annotation placed on its getter. Besides the plain columns, content holds a JSON text. The
 * transient getters below parse that text on every call to expose entry type, variable type, data
 * type, reference dimension and hierarchy, and ordinal.
 */
package quararix.olap.meta;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import quararix.net.sf.json.JSONObject;
import quararix.repository.IEditableResource;
import quararix.util.JSONFields;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * Rows are cached in the POJO region with read-write concurrency; the named query
 * Variable.getByCubeId takes the cube id as its single positional parameter.
 */
@Entity
@Table(name="t_ap_variable")
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="POJO")
@NamedQueries(value={
	@NamedQuery(name="Variable.getByCubeId",query="from Variable v where v.cubeId = ?")
})
@JSONFields(fields={"id","name","alias","desc","paramId","cubeId","content","defaultValue","defaultDisplayValue"})
public class Variable implements IEditableResource {
	private String id;
	private String name;
	private String alias;
	private String desc;
	private String cubeId;
	private String paramId;
	private String content;
	private String defaultValue;
	private String defaultDisplayValue;
	
	@Override
	@Id
	@Column(name="c_id")
	public String getId() {
		return id;
	}
	@Override
	public void setId(String id) {
		this.id = id;
	}
	@Override
	@Column(name="c_name")
	public String getName() {
		return name;
	}
	@Override
	public void setName(String name) {
		this.name = name;
	}
	@Override
	@Column(name="c_alias")
	public String getAlias() {
		return alias;
	}
	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}
	@Override
	@Column(name="c_desc")
	public String getDesc() {
		return desc;
	}
	@Override
	public void setDesc(String desc) {
		this.desc = desc;
	}
	@Column(name="c_paramid")
	public String getParamId() {
		return paramId;
	}
	public void setParamId(String paramId) {
		this.paramId = paramId;
	}
	
	@Column(name="c_content")
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
	@Column(name="c_cubeid")
	public String getCubeId() {
		return cubeId;
	}
	public void setCubeId(String cubeId) {
		this.cubeId = cubeId;
	}
	
	// Parses content anew on each call, so every derived getter costs one JSON parse and always
	// reflects the current content string.
	@Transient
	private JSONObject getContentObject(){
		return JSONObject.fromString(getContent());
	}
	
	// Because the mapping annotations sit on getters, JPA treats every getter as a persistent
	// property; @Transient keeps these content-derived getters out of the table. Returns true only
	// when VARIABLE_ENTRY_TYPE is the string "0"; a missing key reads as an empty string and gives
	// false.
	@Transient
	/**
	 * 是否可选变量
	 */
	public boolean isOptional(){
		JSONObject obj = getContentObject();
		return StringUtil.equals(obj.optString("VARIABLE_ENTRY_TYPE"), "0");
	}
	
	@Transient
	public String getType(){
		JSONObject obj = getContentObject();
		return obj.optString("VARIABLE_TYPE");
	}
	
	@Transient
	public ValueType getDataType(){
		JSONObject obj = getContentObject();
		return ValueType.valueOf(obj.optString("DATA_TYPE"));
	}
	
	@Transient
	public String getRefDim(){
		JSONObject obj = getContentObject();
		return obj.optString("REFERENCE_DIMENSION");
	}
	
	@Transient
	public String getRefHierarchy(){
		JSONObject obj = getContentObject();
		return obj.optString("REFERENCE_HIERARCHY");
	}
	
	//取值顺序
	@Transient
	public String getOrdinal(){
		JSONObject obj = getContentObject();
		return obj.optString("VARIABLE_ORDINAL");
	}
	@Column(name="c_defaultvalue")
	public String getDefaultValue() {
		return defaultValue;
	}
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	@Column(name="c_defaultdisplayvalue")
	public String getDefaultDisplayValue() {
		return defaultDisplayValue;
	}
	public void setDefaultDisplayValue(String defaultDisplayValue) {
		this.defaultDisplayValue = defaultDisplayValue;
	}
	
}
