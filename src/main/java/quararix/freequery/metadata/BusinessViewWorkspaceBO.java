/*
 * Holds the editable quick-query workspace of one business view. It keeps an ordered map of output
 * fields, with name and alias sets beside it for de-duplication, plus ordered maps of custom
 * parameters and custom calculated fields. The XML constructor fills all three maps from a
 * workspace element, and getXmlNode writes them back in the same order under the same tags. New
 * output fields get names and aliases checked against the sets, and clearOutputFields takes a
 * snapshot that resetOutputList copies back. New custom parameters get a name checked against the
 * stored parameters of their data source, and are bound to that data source through the DAO
 * factory.
 */
package quararix.freequery.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.repository.BusinessView;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.Parameter;
import quararix.freequery.util.ComponentType;
import quararix.freequery.util.DropDownTreeExtendType;
import quararix.freequery.util.ParamExprType;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/** 
 * 业务视图的工作空间. <br>
 * 保存了所有有关业务视图快速查询的输出列,参数,计算字段. <br>
 * 
 */
public class BusinessViewWorkspaceBO implements Serializable
{
	private String businessViewId;		//业务视图的ID
	private Map<String,BusinessViewOutputFieldBO> outputFieldMap = new LinkedHashMap<String,BusinessViewOutputFieldBO>();
	/**
	 * Names and aliases of the fields in outputFieldMap, which createOutputField checks new ones
	 * against. The create, put, remove, clear and reset methods keep them in step with the map.
	 */
	private HashSet<String> aliasSet = new HashSet<String>();
	private HashSet<String> nameSet = new HashSet<String>();
	/**
	 * Snapshot written by clearOutputFields and copied back by resetOutputList; it stays empty
	 * until the first clear.
	 */
	private Map<String,BusinessViewOutputFieldBO> oldOutputFieldMap = new LinkedHashMap<String,BusinessViewOutputFieldBO>();
	private HashSet<String> oldAliasSet = new HashSet<String>();
	private HashSet<String> oldNameSet = new HashSet<String>();
	/**
	 * Declared as HashMap but built as LinkedHashMap, so values() and the XML output follow
	 * insertion order; the same holds for customCalcFields.
	 */
	private HashMap<String,BusinessViewCustomParameter> customParameters = new LinkedHashMap<String,BusinessViewCustomParameter>();
	private HashMap<String,BusinessViewCalcFieldBO> customCalcFields = new LinkedHashMap<String,BusinessViewCalcFieldBO>();
	
	/**
	 * Tag names shared by getXmlNode and the XML constructor, so an element written by one can be
	 * read by the other.
	 */
	public static final String EL_RESOURCE_MANAGER = "workspace";
	public static final String EL_OUTPUT_FIELDS = "outputfields";
	public static final String EL_CUSTOM_PARAMS = "customparams";
	public static final String EL_CACL_FIELDS = "caclfields";
	
	
	//Member: public start -------------------------
	/**
	 * @param businessViewId 业务视图ID.
	 * @param load 是否从持久化存储中加载.
	 */
	public BusinessViewWorkspaceBO(String businessViewId, boolean load) {
		this.businessViewId = businessViewId;
		if( load==true ) {
			BusinessView tmpView = FreeQueryDAOFactory.getBusinessViewDAO().load(this.businessViewId);
			
		}
	}
	
	/**
	 * Each of the three section elements must exist under node: item(0) returns null when the tag
	 * is absent, and the next call on it then fails. getElementsByTagName matches descendants at
	 * any depth, and the first section in document order is used.
	 */
	public BusinessViewWorkspaceBO(Element node, String businessViewId)
	{
		this.businessViewId = businessViewId;
		Element elFields = (Element)node.getElementsByTagName(EL_OUTPUT_FIELDS).item(0);
		NodeList fieldList = elFields.getElementsByTagName("field");
		int count = fieldList.getLength();
		BusinessViewOutputFieldBO field;
		Element fieldNode;
		for(int i=0; i<count; i++) {
			fieldNode = (Element)fieldList.item(i);
			field = new BusinessViewOutputFieldBO(fieldNode);
			// Entries are keyed by id, so a repeated id replaces the earlier field but keeps its
			// first position in the LinkedHashMap. The name and alias sets are not filled here, so
			// fields read from XML are not in them when createOutputField checks.
			outputFieldMap.put(field.getId(),field);
		}
		
		Element elParams = (Element)node.getElementsByTagName(EL_CUSTOM_PARAMS).item(0);
		NodeList paramList = elParams.getElementsByTagName("customparam");
		count = paramList.getLength();
		BusinessViewCustomParameter param;
		Element paramNode;
		for(int i=0; i<count; i++) {
			paramNode = (Element)paramList.item(i);
			param = new BusinessViewCustomParameter(paramNode,businessViewId);
			customParameters.put(param.getId(),param);
		}
		
		Element elCaclFields = (Element)node.getElementsByTagName(EL_CACL_FIELDS).item(0);
		NodeList caclFieldList = elCaclFields.getElementsByTagName("field");
		count = caclFieldList.getLength();
		BusinessViewCalcFieldBO caclField;
		for(int i=0; i<count; i++) {
			// Calculated fields also use the field tag, but the search runs only under the
			// caclfields element, so output fields are not read again here.
			fieldNode = (Element)caclFieldList.item(i);	//都是FIELD节点
			caclField = new BusinessViewCalcFieldBO(fieldNode, businessViewId);
			customCalcFields.put(caclField.getId(),caclField);
		}
	}

	public String getBusinessViewId() {
		return businessViewId;
	}
	
	/**
	 * All three sections are written even when empty, which is what the XML constructor expects to
	 * find; each child node comes from the item's own getXmlNode.
	 */
	public Element getXmlNode(Document doc)
	{
		Element rtn = doc.createElement(EL_RESOURCE_MANAGER);
		Element outputFieldListNode = doc.createElement(EL_OUTPUT_FIELDS);
		rtn.appendChild(outputFieldListNode);
		for(BusinessViewOutputFieldBO tmp : this.outputFieldMap.values()){
			outputFieldListNode.appendChild(tmp.getXmlNode(doc));
		}
		
		Element customParametersNode = doc.createElement(EL_CUSTOM_PARAMS);
		rtn.appendChild(customParametersNode);
		for(BusinessViewCustomParameter tmp : this.customParameters.values()){
			customParametersNode.appendChild(tmp.getXmlNode(doc));
		}
		
		Element customCalcFieldsNode = doc.createElement(EL_CACL_FIELDS);
		rtn.appendChild(customCalcFieldsNode);
		for(BusinessViewCalcFieldBO tmp : this.customCalcFields.values()){
			customCalcFieldsNode.appendChild(tmp.getXmlNode(doc));
		}
		return rtn;
	}

	//-----------------------------------------------------------------------------
	//----------------------------------OutputField--------------------------------
	/**
	 * 关联原字段创建一个临时的输出列,可以更改输出列的名称和别名 
	 * <p> 这个操作所更改的列表是一个临时的列表 不会保存到业务视图的元数据中去
	 * <p> 在保存业务视图时 也不会以这个临时列表才保存
	 * @param referencedFieldId 关联原字段ID
	 * @return 新创建的输出列
	 */
	public BusinessViewOutputFieldBO createOutputField(String referencedFieldId){
		BusinessViewOutputFieldBO field = new BusinessViewOutputFieldBO(referencedFieldId, this.businessViewId );
		// The field's own name and alias are checked against this workspace's sets. setFieldInfo
		// runs only when either comes back changed, and it passes the field's other settings
		// through unchanged.
		String cName = StringUtil.addSuffixToString(field.getName(), nameSet);
		String alias = StringUtil.addSuffixToString(field.getAlias(), aliasSet);
		
		if( !(StringUtil.equals(cName, field.getName())) || !(StringUtil.equals(alias, field.getAlias()))){
			field.setFieldInfo(cName, alias, field.getDesc(), field.getDataFormat(), field.getAggregateMethod());
		}
		field.setDataType(field.getDataType());
		// Recording the final name and alias makes later createOutputField calls check against
		// them as well.
		this.nameSet.add(field.getName());
		this.aliasSet.add(field.getAlias());
		this.outputFieldMap.put(field.getId(), field);
		return field;
	}
	/**
	 * 因为需要预览整个结构，才编辑的关联字段所以关联字段名称子要和原始的字段名称相同，
	 * 不能重命名，只需要设置为有别名来区分。（主要是为了区分那几个同名的字段（因为业务视图中将多个数据表中的字段都拖入到左侧列表中，有可能出现重复的字段名））
	 * @param referencedFieldId
	 * @param alias
	 * @return
	 */
	public BusinessViewOutputFieldBO createOutputField(String referencedFieldId, String alias){
		// Empty sets mean only the names and aliases already in this workspace are checked.
		return this.createOutputField(referencedFieldId, alias, new HashSet<String>(), new HashSet<String>());
	}
	/**
	 * 因为需要预览整个结构，才编辑的关联字段所以关联字段名称子要和原始的字段名称相同，
	 * 不能重命名，只需要设置为有别名来区分。（主要是为了区分那几个同名的字段（因为业务视图中将多个数据表中的字段都拖入到左侧列表中，有可能出现重复的字段名））
	 * <p>还不能直接用用两个静态变量来保存，因为需要加一个总的公共的名称列表，来处理多个子节点中可能出现的重复名称，每个子节点都会调用一次这个方法，
	 * 不能保证执行顺序，所以只能用参数来得到。
	 * @param referencedFieldId
	 * @param alias
	 * @return
	 */
	public BusinessViewOutputFieldBO createOutputField(String referencedFieldId, String alias, Set<String> referencedFieldNameList, Set<String> referencedFieldAliasList){
		BusinessViewOutputFieldBO field = new BusinessViewOutputFieldBO(referencedFieldId, this.businessViewId );
		// The given alias is set first, so it is the value checked for duplicates rather than the
		// source field's alias, and it may come back with a suffix.
		field.setAlias(alias);
		// The caller's sets are copied before being merged with this workspace's sets, so they are
		// never modified here. Callers that share them across calls must add the returned field's
		// name and alias themselves.
		Set<String> tempNameSet = new HashSet<String>(referencedFieldNameList);
		Set<String> tempAliasList = new HashSet<String>(referencedFieldAliasList);
		tempNameSet.addAll(this.nameSet);
		tempAliasList.addAll(this.aliasSet);
		
		String cName = StringUtil.addSuffixToString(field.getName(), tempNameSet);
		alias = StringUtil.addSuffixToString(field.getAlias(), tempAliasList);
		if( !(StringUtil.equals(cName, field.getName())) || !(StringUtil.equals(alias, field.getAlias())) ){
			field.setFieldInfo(cName, alias, field.getDesc(), field.getDataFormat(), field.getAggregateMethod());
		}
		field.setDataType(field.getDataType());
		this.nameSet.add(field.getName());
		this.aliasSet.add(field.getAlias());
		this.outputFieldMap.put(field.getId(), field);
		return field;
	}
	
	/**
	 * 清除所有的输出列,并保存所有的输出列,之后可以通过{@link #resetOutputList()}把清除的输出列还原
	 */
	public void clearOutputFields(){
		// Copies are kept, not references, because the live sets and map are cleared next. Calling
		// clear twice replaces the snapshot with the emptied state, after which reset restores
		// nothing.
		this.oldNameSet  = new HashSet<String>(this.nameSet);
		this.oldAliasSet = new HashSet<String>(this.aliasSet);
		this.oldOutputFieldMap = new LinkedHashMap<String,BusinessViewOutputFieldBO>(this.outputFieldMap);
		this.nameSet.clear();
		this.aliasSet.clear();
		this.outputFieldMap.clear();
	}
	
	/**
	 * 还原清除的输出字段列表
	 */
	public void resetOutputList(){
		// Fresh copies are made so later edits leave the snapshot intact and a second reset
		// restores the same state; the field objects themselves are shared.
		this.nameSet = new HashSet<String> (this.oldNameSet);
		this.aliasSet = new HashSet<String> (this.oldAliasSet);
		this.outputFieldMap = new LinkedHashMap<String,BusinessViewOutputFieldBO> (this.oldOutputFieldMap);
	}
	
	public BusinessViewOutputFieldBO getOutputFieldByID(String id){
		return this.outputFieldMap.get(id);
	}
	
	/**
	 * 根据关联字段的ID，从输出字段的列表中返回其关联的显示字段
	 * @param id
	 * @return
	 */
	public BusinessViewOutputFieldBO getOutputFieldByReferencedFieldId(String id){
		for(BusinessViewOutputFieldBO tmp : this.outputFieldMap.values()){
			// Returns the first match in insertion order, or null when no output field refers to
			// id.
			if(tmp.getReferencedFieldId().equals(id)){
				return tmp;
			}
		}
		return null;
	}
	/**
	 * @return
	 */
	public List<BusinessViewOutputFieldBO> getOutputFieldList( ){
		// A new list, so callers can change it without touching the map; the field objects in it
		// are shared.
		List<BusinessViewOutputFieldBO> list = new ArrayList<BusinessViewOutputFieldBO>();
		list.addAll(this.outputFieldMap.values());
		return list;
	}
	
	public void removeOutputFieldById(String id){
		// The id must be present: for a missing id, get returns null and this line throws a
		// NullPointerException before anything is removed.
		this.nameSet.remove(this.outputFieldMap.get(id).getName());
		this.aliasSet.remove(this.outputFieldMap.get(id).getAlias());
		this.outputFieldMap.remove(id);
	}
	public void putOutputField(BusinessViewOutputFieldBO field){
		// The field is added as given, with no suffixing, and a field with an existing id replaces
		// the old entry.
		this.nameSet.add(field.getName());
		this.aliasSet.add(field.getAlias());
		this.outputFieldMap.put(field.getId(), field);
	}
	//----------------------------------------------------------------------------
	//------------------------------------------Calc Field------------------
	/**
	 * 列出当前业务视图的所有自定义型计算字段
	 * @return
	 */
	public List<BusinessViewCalcFieldBO> getBusinessViewCalcFieldList( ){
		List<BusinessViewCalcFieldBO> rtn = new ArrayList<BusinessViewCalcFieldBO>();
		rtn.addAll(this.customCalcFields.values()) ;
		return rtn;
	}
	
	/**
	 * 获得指定自定义计算列
	 * @param fieldId
	 * @return
	 */
	@Deprecated
	public BusinessViewCalcFieldBO getBusinessViewCalcField(String fieldId){
		return this.customCalcFields.get(fieldId);
	}
	
	/**
	 * 创建当前业务视图下自定义的计算列
	 * @param name 计算列字段名
	 * @param alias 别名
	 * @param dataType 数据类型
	 * @param format 数据格式
	 * @param desc 描述
	 * @param expression 计算列表达式
	 * @param condition 计算列的汇总条件
	 * @return 新创建的计算列的ID
	 */
	@Deprecated
	public String createBusinessViewCalcField(String name, String alias, ValueType dataType,
			String format, String desc, String expression, String condition){
		// No check is made here that the name or alias is unique among the workspace's calculated
		// fields.
		BusinessViewCalcFieldBO field = new BusinessViewCalcFieldBO(this.businessViewId, name);
		field.setAlias(alias);
		field.setDataType(dataType);
		field.setDataFormat(format);
		field.setDesc(desc);
		field.setExpressionText(expression);
		field.setCondition(condition);
		this.customCalcFields.put(field.getId(), field);
		return field.getId();
	}
	
	/**
	 * 更新指定的自定义的计算字段的设置
	 * @param fieldId
	 * @param alias
	 * @param dataType
	 * @param format
	 * @param desc
	 * @param expression
	 * @param condition 汇总条件
	 */
	@Deprecated
	public void updateBusinessViewCalcField(String fieldId, String alias, ValueType dataType,
			String format, String desc, String expression, String condition){
		BusinessViewCalcFieldBO field = this.getBusinessViewCalcField(fieldId);
		// An unknown id throws META_CALC_FIELD_NOT_EXIST before any change is made; the name and
		// id stay as they were created.
		if( field==null ) throw new QuararixException( FreeQueryErrorCode.META_CALC_FIELD_NOT_EXIST );
		field.setAlias(alias);
		field.setDataType(dataType);
		field.setDataFormat(format);
		field.setDesc(desc);
		field.setExpressionText(expression);
		field.setCondition(condition);
	}
	
	/**
	 * 删除当前业务视图下 自定义的计算字段
	 * @param fieldId
	 */	
	public void deleteBusinessViewCalcField(String fieldId){
		// Removing an unknown id does nothing.
		this.customCalcFields.remove(fieldId);
	}
	
	//-------------------------------------------------------------------------------------------
	//---------------------------自定义参数----------------------------------
	/**
	 * 得到当前业务视图的所有自定义型参数
	 * @return
	 */
	public List<BusinessViewCustomParameter> getCustomParamList(){
		List<BusinessViewCustomParameter> list = new ArrayList<BusinessViewCustomParameter>();
		list.addAll(this.customParameters.values());
		// The returned list is read-only, so parameters are added and removed only through the
		// create and delete methods.
		return Collections.unmodifiableList(list);
	}
	
	/**
	 * 得到指定自定义参数的信息
	 * @param customParamId
	 * @return
	 */
	public BusinessViewCustomParameter getCustomParam(String customParamId){
		return this.customParameters.get(customParamId);
	}
	
	/**删除当前业务视图的自定义型参数
	 * @param customParamId 自定义参数ID
	 */
	public void deleteCustomParam(String customParamId){
		this.customParameters.remove(customParamId);
	}
	
	/**
	 * 更新自定义参数的信息
	 * @param customParamId
	 * @param alias
	 * @param desc
	 * @param type
	 * @param standByType
	 * @param standByValue
	 * @param defaultType
	 * @param defaultValue
	 * @param display
	 * @param manual
	 * @param componentType
	 * @param componentDefine 因为有可能在下拉列表的时候，将校验参数嵌入进去，所以这是个已经生成好的componentDefine
	 * @param rootType 数据选择为下拉树型组件时，树根类型
	 * @param rootValue 数据选择为下拉树型组件时，树根的值,可以为SQL，也可以是具体值
	 * @param multSelect 下拉树组件、下拉树节点组件、列表式组件是否支持多选
	 * @param cacheable 下拉组件、下拉树组件、下拉树节点组件是否进行缓存
	 */
	public void updateCustomParam(String customParamId, String alias, String desc,
			ValueType type, ParamExprType standByType, String standByValue,
			ParamExprType defaultType, String defaultValue, boolean display,
			boolean manual, ComponentType componentType,
			String componentDefine,ParamExprType rootType,String rootValue,
			DropDownTreeExtendType treeExtType, String checkedInStandby,boolean multSelect,String cacheable) {
		BusinessViewCustomParameter param = this.getCustomParam(customParamId);
		// An unknown id throws META_PARAM_NOT_EXIST before any setter runs; the name and data
		// source keep their values.
		if( param==null ) throw new QuararixException( FreeQueryErrorCode.META_PARAM_NOT_EXIST );
		param.setAlias(alias);
		param.setDesc(desc);
		param.setType(type);
		param.setStandByType(standByType);
		param.setStandByValue(standByValue);
		param.setDefaultType(defaultType);
		param.setDefaultValue(defaultValue);
		param.setDisplay(display);
		param.setManual(manual);
		param.setComponentType(componentType);
		param.setComponentDefine(componentDefine);
		param.setRootType(rootType);
		param.setRootValue(rootValue);
		param.setTreeExtType(treeExtType);
		param.setCheckedInStandby(checkedInStandby);
		param.setMultSelect(multSelect);
		param.setCacheable(cacheable);
	}
	
	/**
	 * 创建当前业务视图下的自定义参数
	 * @param dsId 所属的数据源ID
	 * @param name 参数名称
	 * @param alias 别名
	 * @param desc 描述
	 * @param type 参数类型
	 * @param standByType 可选值表达式类型
	 * @param standByValue 可选值表达式
	 * @param defaultType 默认值表达式类型
	 * @param defaultValue 默认值表达式
	 * @param display 是否显示给终端用户
	 * @param manual 默认值是否允许终端用户修改
	 * @param componentType 展现类型
	 * @param componentDefine 组件的样式，因为有可能在下拉列表的时候，将校验参数嵌入进去，所以这是个已经生成好的componentDefine
	 * @param rootType 当选择为下拉树型组件时，树根类型
	 * @param rootValue 当选择为下拉树型组件时，树根的值,可以为SQL，也可以是具体值
	 * @param checkedInStandby 当选择为下拉树型组件时，是否支持选则父节点
	 * @param multSelect 下拉树组件、下拉树节点组件、列表式组件是否支持多选
	 * @param cacheable 下拉组件、下拉树组件、下拉树节点组件是否进行缓存
	 * @return 新创建的自定义参数的ID
	 */
	public String createCustomParam(String dsId, String name, String alias, String desc,
			ValueType type, ParamExprType standByType, String standByValue,
			ParamExprType defaultType, String defaultValue, boolean display,
			boolean manual, ComponentType componentType,String componentDefine,
			ParamExprType rootType, String rootValue,DropDownTreeExtendType treeExtType,String checkedInStandby,
			boolean multSelect, String cacheable) {
		// The name is checked against the stored parameters of dsId before the parameter is built,
		// so the constructor and setName both receive the final name.
		name = getNewParamName(name, dsId);
		BusinessViewCustomParameter  param = new BusinessViewCustomParameter(this.businessViewId,name,alias,desc);
		param.setName(name);
		param.setAlias(alias);
		param.setDesc(desc);
		param.setType(type);
		param.setStandByType(standByType);
		param.setStandByValue(standByValue);
		param.setDefaultType(defaultType);
		param.setDefaultValue(defaultValue);
		param.setDisplay(display);
		param.setManual(manual);
		param.setComponentType(componentType);
		param.setComponentDefine(componentDefine);
		param.setRootType(rootType);
		param.setRootValue(rootValue);
		param.setTreeExtType(treeExtType);
		param.setCheckedInStandby(checkedInStandby);
		param.setMultSelect(multSelect);
		param.setCacheable(cacheable);
		// The data source is loaded before the parameter is put into the map. A missing dsId
		// therefore throws META_DATASOURCE_NOT_EXIST, with dsId as detail, and leaves the
		// workspace unchanged.
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if( dataSource==null ) throw new QuararixException( FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST ).setDetail( dsId );
		param.setDataSource(dataSource);
		this.customParameters.put(param.getId(),param);
		return param.getId();
	}
	/**
	 * Sets the same basic settings as createCustomParam, but leaves the tree root, tree extension,
	 * standby check, multi-select and cache settings as the parameter constructor made them.
	 */
	public String createCustomParamSimple(String dsId, String name, String alias, String desc,
			ValueType type, ParamExprType standByType, String standByValue,
			ParamExprType defaultType, String defaultValue, boolean display,
			boolean manual, ComponentType componentType,String componentDefine) {
		name = getNewParamName(name, dsId);
		BusinessViewCustomParameter  param = new BusinessViewCustomParameter(this.businessViewId,name,alias,desc);
		param.setName(name);
		param.setAlias(alias);
		param.setDesc(desc);
		param.setType(type);
		param.setStandByType(standByType);
		param.setStandByValue(standByValue);
		param.setDefaultType(defaultType);
		param.setDefaultValue(defaultValue);
		param.setDisplay(display);
		param.setManual(manual);
		param.setComponentDefine(componentDefine);
		param.setComponentType(componentType);
		this.customParameters.put(param.getId(),param);
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		if( dataSource==null ) throw new QuararixException( FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST ).setDetail( dsId );
		param.setDataSource(dataSource);
		return param.getId();
	}

    /** 如果同名，则添加数字后缀进行区分 */
    private String getNewParamName(String defaultName, String dsId) {
    	// The DAO is first asked for a parameter with exactly this name in dsId; when there is
    	// none, the name is returned as is.
    	Parameter pm = FreeQueryDAOFactory.getParameterDAO().findObjectsByNameAndDsID( defaultName, dsId );
		if( pm == null ) return defaultName;//不重名
		List<Parameter> params = FreeQueryDAOFactory.getParameterDAO().findObjectsByDsID(dsId);
		Set<String> names = new HashSet<String>();
		for( Parameter param : params ){
			names.add( param.getName() );
		}
		String name = defaultName;
		// Suffixes start at 2. With stored names p and p2, the loop tries p, then p2, then p3, and
		// returns p3.
		int i=2;
		while( names.contains(name) ){
			name = defaultName+i++;
		}
		return name;
	}
}
