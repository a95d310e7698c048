/*
 * Holds one resource entry read from an import descriptor element and rewrites its paths while it
 * is built. The element constructor reads the id, path, path2, name, alias and customImage
 * attributes and takes the tag name as the type. The main constructor then runs three rewrite
 * passes in order, and each pass writes the paths it changed back onto the element. Last, when a
 * translation map is set and the locale is not Locale.CHINA, it maps name, alias, path and path2
 * segment by segment through that map.
 */
package quararix.catalogtree;

import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

import quararix.CommonConfiguration;
import quararix.util.JSONFields;
import quararix.util.StringUtil;

@JSONFields(fields={"id","type","path","name","alias","path2","datasource","exists","remark","customImage"})
public class ImportResourceItem {

	
	// Static and shared by every instance; while it is null, changeLanguage returns its input and
	// the constructor skips translation. Keys and values are single path segments.
	public static Map<String,String> pathTranslateMap;

	// Translates each '/'-separated segment through the map and keeps segments that have no entry,
	// so separators and the segment count are unchanged. Example: with {A→X}, "A/B" becomes "X/B",
	// and "A/" becomes "X/" after the empty last segment is looked up.
	public static String changeLanguage(String path)
	{
		if(pathTranslateMap==null)
			return path;
		StringBuilder buff = new StringBuilder();
		int prevIndex=0;
		for (int index=path.indexOf('/');index>=0;index= path.indexOf('/',index+1)) {
			String val = path.substring(prevIndex,index);
			
			String newVal = pathTranslateMap.get(val);
			if(newVal==null)
				newVal = val;
			buff.append(newVal).append('/');
			prevIndex = index+1;
		}
		
		// The text after the last '/', or the whole path when it has none, is translated the same
		// way.
		String val = path.substring(prevIndex);

			String newVal = pathTranslateMap.get(val);
			if(newVal==null)
				newVal = val;
			buff.append(newVal);
		return buff.toString();
	}
	private String id;
	private String type;
	private String path;
	private String name;
	private String alias;
	private String path2;
	private String datasource;
	private String customImage;
	private boolean exists;
	// The compatibility passes write rewritten attributes onto this element; the translation step
	// does not, so the element keeps the untranslated text.
	private Element element;
	
	public String getDatasource() {
		return datasource;
	}
	public void setDatasource(String datasource) {
		this.datasource = datasource;
	}
	private String remark = null;

	public ImportResourceItem(Element node,String id,String type,String path,String path2,String name,String alias,String customImage)
	{
		this.id = id;
		this.type = type;
		this.path = path;
		this.name = name;
		this.alias = alias;
		this.customImage = customImage;

		this.element = node;
		// Must come after path is assigned, because setPath2 falls back to this.path when path2 is
		// null or empty.
		setPath2(path2);
		
		// Each pass starts from the path the previous one left. For example, makeCompatible turns
		// "数据源/" into "DATASOURCES/", and makeCompatible2 then matches that prefix.
		makeCompatible(node);
		
		makeCompatible2(node);
		
		makeCompatible3(node);
		

		// Translation runs last, so the rule tables always see untranslated paths.
		if(CommonConfiguration.getInstance().getLocale() != Locale.CHINA && pathTranslateMap!=null)
		{
			this.name = changeLanguage(this.name);
			this.alias = changeLanguage(this.alias);
			this.path = changeLanguage(this.path);
			this.path2 = changeLanguage(this.path2);
		}
	}

	// DOM getAttribute returns an empty string for an absent attribute, so a missing path2 falls
	// back to path and a missing alias makes getAlias return the name.
	public ImportResourceItem(Element element)
	{
		this(element
				,element.getAttribute("id"),element.getNodeName(),element.getAttribute("path"),element.getAttribute("path2")
				,element.getAttribute("name"),element.getAttribute("alias")
				,element.getAttribute("customImage")
				);
	}
	public String getAlias() {
		if(StringUtil.isNullOrEmpty(alias)) {
			return name;
		}
		return alias;
	}
	public String getName() {
		return name;
	}

	public String getPath2() {
		return path2;
	}
	public String getPath() {
		return path;
	}
	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public String getRemark() {
		return remark;
	}

	public boolean isExists() {
		return exists;
	}
	
	public void setExists(boolean exists) {
		this.exists = exists;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public void setPath2(String path2) {
		if(StringUtil.isNullOrEmpty(path2)) {
			this.path2 = path;
		}else {
			this.path2 = path2;	
		}
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public Element getElement() {
		return element;
	}
	public void setElement(Element element) {
		this.element = element;
	}
	public String getCustomImage() {
		return customImage;
	}

	public void setCustomImage(String customImage) {
		this.customImage = customImage;
	}

	public void setType(String type) {
		this.type = type;
	}

	private void makeCompatible(Element node) {
		
		// OPTIONS items get a fixed name, which is also written to the element.
		if (type.equals("OPTIONS")) {
			
			this.name = "OPTIONS";
			if (node != null) {
				node.setAttribute("name", name);
			}
			
		}
		
		// Example: type PARAM with path "PARAMS/x" becomes "公共设置/参数/x" here, and the first table
		// below then turns it into "PublicSettings/PARAMS/x", while path2 keeps the localized
		// form.
		if (type.equals("PARAM") && (this.path.startsWith("PARAMS") || this.path.startsWith("参数"))) { // 参数路径适配
			this.path = "公共设置/" + this.path;
			this.path = this.path.replaceFirst("PARAMS","参数");
			this.path2 = this.path;
			}
		
		
		// Strips either prefix from path but only the localized one from path2. replaceFirst takes
		// a regex, and these literals contain no special characters, so they match as plain text.
		if (type.equals("ROW_PERMISSION") && (this.path.startsWith("ADVANCED_SECURITY") || this.path.startsWith("高级管理"))) { //行权限路径适配
			this.path = this.path.replaceFirst("ADVANCED_SECURITY/", "");
			this.path = this.path.replaceFirst("高级管理/", "");
			this.path2 = this.path2.replaceFirst("高级管理/", "");			
			}
		
		if (type.equals("USER_PROPERTY") && (this.path.startsWith("ADVANCED_SECURITY") || this.path.startsWith("高级管理"))) { //用户属性路径适配
			this.path = this.path.replaceFirst("ADVANCED_SECURITY/", "");
			this.path = this.path.replaceFirst("高级管理/", "");
			this.path2 = this.path2.replaceFirst("高级管理/", "");			
			}


		// Each rule is {key prefix, localized prefix}: a path starting with the second column has
		// it replaced by the first. Rows are tried top to bottom and the first match wins, so the
		// specific PublicSettings rows must stay above the bare "公共设置/" row. Only path changes
		// here.
		String[][] transformrules = new String[][]{//路径兼容性转换规则
			{ "DEFAULT_TREENODE/", "根目录/" },
			{ "DATASOURCES/", "数据源/" },
			{ "RESOURCE_PACKS/","资源包/" },
			{ "PublicSettings/PARAMS/","公共设置/参数/" },
			{ "PublicSettings/PARAMS/","PublicSettings/参数/" },
			{ "PublicSettings/TRANSFORMRULES/","公共设置/转换规则/" },
			{ "PublicSettings/TRANSFORMRULES/","PublicSettings/转换规则/" },
			{ "PublicSettings/PAGE_THEMES/","公共设置/页面主题/" },
			{ "PublicSettings/PAGE_THEMES/","PublicSettings/页面主题/" },
			{ "PublicSettings/MAP_INTERVALCOLORS/","公共设置/地图配色方案/" },
			{ "PublicSettings/MAP_INTERVALCOLORS/","PublicSettings/地图配色方案/" },
			{ "PublicSettings/MDXTEMPLATES/","公共设置/Mdx 模版/" },
			{ "PublicSettings/MDXTEMPLATES/","PublicSettings/Mdx 模版/" },
			{ "PublicSettings/WARNING_STYLE_SETTTING/","公共设置/告警格式/" },
			{ "PublicSettings/WARNING_STYLE_SETTTING/","PublicSettings/告警格式/" },
			{ "PublicSettings/","公共设置/" },
			{ "SCHEDULETASK/TASKS/","SCHEDULETASK/任务/" },
			{ "SCHEDULETASK/SCHEDULES/","SCHEDULETASK/计划/" },
			{ "SCHEDULETASK/","计划任务/" },
			{ "USER_PROPERTIES/","用户属性/" },
			{ "UTILITY_MACRO/","工具宏/" }
		};
		
		for(int i=0;i<transformrules.length;i++)
		{
			String [] rule = transformrules[i];
			if (path.startsWith(rule[1])) 
			{
				path = rule[0]+path.substring(rule[1].length());
				break;
			}
		}
		
		// Each rule is {type, localized segment, key segment}. For a matching type, every
		// occurrence of the localized segment is replaced, unless the path already holds the key
		// segment, and only the first rule that fires applies. Example: type MEASURE turns
		// "Cube/度量值/m" into "Cube/MEASURE_VALUE/m".
		String[][] transformrules2 = new String[][] {//路径兼容性转换规则2
			{"FILTER","/过滤器/","/Filter/"},
			{"FILTERS","/过滤器/","/Filter/"},
			{"TEMPTABLEWORKSPACE","/临时表空间/","/TEMPORARY_TABLE_SPACE/"},
			{"LINK_VIEW","/表关系视图/","/TABLE_RELATIONSHIP_VIEW/"},
			{"CALC_FIELD","/计算字段/","/CALCULATED_FIELD/"},
			{"CALC_FIELDS","/计算字段/","/CALCULATED_FIELD/"},
			{"CUBECUSTOMMEMBERS","/自定义成员/","/CUSTOM_MEMBERS/"},
			{"CUSTOMMEMBER","/自定义成员/","/CUSTOM_MEMBERS/"},
			{"CUBENAMEDSETS","/自定义命名集/","/CUSTOM_NAMED_SET/"},
			{"CUBENAMEDSETS","/自定义命名集 /","/CUSTOM_NAMED_SET/"},
			{"NAMEDSET","/自定义命名集/","/CUSTOM_NAMED_SET/"},
			{"NAMEDSET","/自定义命名集 /","/CUSTOM_NAMED_SET/"},
			{"DIMENSION","/维度/","/DIMENSION/"},
			{"HIERARCHIES","/维度/","/DIMENSION/"},
			{"HIERARCHY","/维度/","/DIMENSION/"},
			{"MEASURE","/度量值/","/MEASURE_VALUE/"}
		};
		
		for(int i=0;i<transformrules2.length;i++)
		{
			String [] rule = transformrules2[i];
			if (rule[0].equals(type) && path.indexOf(rule[2]) < 0 && path.indexOf(rule[1]) > -1) 
			{
				path = path.replace(rule[1], rule[2]);
				break;
			}
		}
		
		// path2 is written too, because the PARAM and security steps may have changed it.
		if (node != null) {
			node.setAttribute("path",path);
			node.setAttribute("path2",path2);
		}
	}

	private void makeCompatible2(Element node) {

		// Moves legacy top-level prefixes under DATA_MANAGEMENT/ or PublicSettings/. path2 moves
		// only when it starts with the same prefix, and the element is updated only when a rule
		// fires.
		String[][] rules = new String[][]{
			{"DATASOURCES/","DATA_MANAGEMENT/DATASOURCES/"},
			{"BUSINESS_THEMES/","DATA_MANAGEMENT/BUSINESS_THEMES/"},
			{"ROW_PERMISSION/","DATA_MANAGEMENT/ROW_PERMISSION/"},
	
			{"USER_PROPERTIES/","PublicSettings/USER_PROPERTIES/"},
			{"UTILITY_MACRO/","PublicSettings/UTILITY_MACRO/"},
			{"RESOURCE_PACKS/","PublicSettings/RESOURCE_PACKS/"},
			{"FUNCTIONS/","PublicSettings/FUNCTIONS/"},
			{"DAQ/DAQ_VALUE_LIST_SETTINGS/","PublicSettings/DAQ_VALUE_LIST_SETTINGS/"}
		};

		for(String[]rule :rules)
		{
			if(path.startsWith(rule[0]))
			{
				path = rule[1]+path.substring(rule[0].length());
				
				if(path2.startsWith(rule[0]))
				{
					path2 = rule[1]+path2.substring(rule[0].length());
				}
	
				if (node != null) {
					node.setAttribute("path",path);
					node.setAttribute("path2",path2);
				}
				break;
			}
		}

	}

	// When path starts with DATA_MANAGEMENT/, drops its first segment and also the first segment
	// of path2, whatever that is; a path2 with no '/' stays whole because indexOf returns -1.
	// Example: "DATASOURCES/ds" becomes "DATA_MANAGEMENT/DATASOURCES/ds" in makeCompatible2 and
	// returns to "DATASOURCES/ds" here.
	private void makeCompatible3(Element node) {
		
		String[] rules = new String[]{
			"DATA_MANAGEMENT/DATASOURCES/",
			"DATA_MANAGEMENT/BUSINESS_THEMES/",
			"DATA_MANAGEMENT/",
		};
		
		for(String rule :rules)
		{
			if(path.startsWith(rule))
			{
				int index1 = path.indexOf('/');
				int index2 = path2.indexOf('/');
				path = path.substring(index1+1);
				path2 = path2.substring(index2+1);
				
				if (node != null){
					node.setAttribute("path",path);
					node.setAttribute("path2",path2);
				}
				break;
				
			}
		}
		
	}
}
