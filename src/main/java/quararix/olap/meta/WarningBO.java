/*
 * Describes one warning rule for report cells and turns it into a script with two functions.
 * isApplyTo decides whether a cell lies in the rule's range, and getStyleNo picks a style number
 * from the cell value. The rule is read from and written to a warning XML element: applyTo is an
 * XML fragment of BUTTON elements, valueSettings holds JSON conditions, and advancedScript is
 * ready script text. toScript returns advancedScript verbatim when it is non-empty; otherwise it
 * generates both functions after a default script loaded from the classpath.
 */
package quararix.olap.meta;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.JSONFields;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.XmlUtility;

@JSONFields(fields={"id","name","alias","applyTo","valueSettings","advancedScript","disable"})
public class WarningBO {
	private static Logger log = Logger.getLogger(WarningBO.class);
	private String id;   //唯一标识一个因子
	private String name; //名称
	private String alias;
	private String applyTo; //应用范围
	private String valueSettings; //值域配置
	private String advancedScript; //高级脚本
	// Listed in the JSON fields but neither read by the Element constructor nor written by
	// toXmlNode.
	private boolean disable; //是否禁用
	
	public static final String ATTRIBUTE_ID = "id";
	public static final String ATTRIBUTE_NAME = "name"; 
	public static final String ATTRIBUTE_ALIAS = "alias"; 

	public static final String ELEMENT_WARNING = "warning";
	public static final String ELEMENT_APPLYTO = "applyTo"; 
	public static final String ELEMENT_VALUESETTINGS = "valueSettings"; 
	public static final String ELEMENT_ADVANCEDSCRIPT = "advancedScript";
	
	public WarningBO(){
		this.id = UUIDGenerator.generate();
	}
	
	// getElementsByTagName searches all descendants and item(0) yields null when none match, so
	// each child element is optional and only its first occurrence is used; an absent child leaves
	// its field null.
	public WarningBO(Element warningNode){
		Element applyToNode = (Element)warningNode.getElementsByTagName(WarningBO.ELEMENT_APPLYTO).item(0);
		Element valueSettingsNode = (Element)warningNode.getElementsByTagName(WarningBO.ELEMENT_VALUESETTINGS).item(0);
		Element advancedScriptNode = (Element)warningNode.getElementsByTagName(WarningBO.ELEMENT_ADVANCEDSCRIPT).item(0);
		this.id = warningNode.getAttribute(WarningBO.ATTRIBUTE_ID);
		this.name = warningNode.getAttribute(WarningBO.ATTRIBUTE_NAME);
		this.alias = warningNode.getAttribute(WarningBO.ATTRIBUTE_ALIAS);
		if (applyToNode != null)
			this.applyTo = XmlUtility.getTextContent(applyToNode);
		if (valueSettingsNode != null)
			this.valueSettings = XmlUtility.getTextContent(valueSettingsNode);		
		if (advancedScriptNode != null)
			this.advancedScript = XmlUtility.getTextContent(advancedScriptNode);		
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
		
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
	
	public String toScript(){
		StringBuffer sb = new StringBuffer();
		if (!StringUtil.isNullOrEmpty(getAdvancedScript())){
			sb.append(getAdvancedScript());
		} else { //简单设置
			simpleSettingToScript(sb);
		}		
		return sb.toString();
	}
	
	// The default script text comes first and the generated isApplyTo and getStyleNo follow it; a
	// failed read leaves the default text empty, but both functions are still appended.
	private void simpleSettingToScript(StringBuffer sb){
		InputStream is = WarningBO.class.getResourceAsStream("/quararix/olap/script/defaultwarningscript.js");
		String defaultJS = "";
		try {
			defaultJS = IOUtils.toString(is);
		} catch (IOException e) {}
		sb.append(defaultJS);
		appendIsApplyToScrpit(sb);
		appendGetStyleNoScript(sb);	
	}
	
	private void appendIsApplyToScrpit(StringBuffer sb){
		sb.append("\n");
		sb.append("//${Macro_Warning_Comments_isvalid}\n");
		//计算当前格是否是预警因子的作用范围
		sb.append("function isApplyTo(currentColumnIndex, currentRowIndex, currentCell) {\n");
		// An empty range means the rule covers every cell.
		if (StringUtil.isNullOrEmpty(getApplyTo())){ //应用范围为空
			sb.append("    return true;\n");
		} else {
			try{
				// Wrapping in root lets a fragment with several top-level BUTTON elements parse as
				// one document. Each BUTTON's data attribute, in document order, becomes one entry
				// of the member-path array passed to isSpecifiedCellPostionContainMemberPath.
				Document doc = XmlUtility.parse("<root>" + this.getApplyTo() + "</root>");
				NodeList nodeList = doc.getDocumentElement().getElementsByTagName("BUTTON");
				sb.append("    var reportResult = event.arguments[0];");
				sb.append("    var memPath = new Array();\n");
				for (int i=0; i<nodeList.getLength(); i++){
					Element element = (Element)nodeList.item(i);
					String uniqueName = element.getAttribute("data");
					//转义后放入脚本字符串
					String escapedName = uniqueName.replace("\\", "\\\\").replace("\"", "\\\"")
							.replace("\r", "\\r").replace("\n", "\\n");
					sb.append("    memPath.push(\""+ escapedName +"\");\n");
				}
				sb.append("    return reportResult.isSpecifiedCellPostionContainMemberPath(currentColumnIndex, currentRowIndex, memPath);\n");
				
			}catch(Exception e){
				log.error("xml error:"+this.getApplyTo());
				sb.append("    return true;\n");
			}
		}
		sb.append("}\n");
	}
	
	private void appendGetStyleNoScript(StringBuffer sb){
		// valueSettings must be non-null here; text starting with [ is read as a JSON array of
		// conditions, and any other text as one JSON object wrapped into a one-element array.
		String valueSettings = getValueSettings();
		JSONArray array = null;
		if (valueSettings.startsWith("[")){
			array = new JSONArray(getValueSettings());
		} else {
			array = new JSONArray();
			JSONObject object = new JSONObject(getValueSettings());
			array.put(object);
		}
		sb.append("//${Macro_Warning_Comments_style}\n");
		//获得当前单元格的style
		sb.append("function getStyleNo(currentColumnIndex, currentRowIndex, currentCell) {\n");
		sb.append("    if(currentCell.getValue() == null) {\n");
		sb.append("        return 0;\n");
		sb.append("    }\n");
		// Conditions become if statements in array order, so the first match wins. Example:
		// [{compareType:GREATER,left:100,styleNo:2},{compareType:LESS,left:0,styleNo:3}] yields a
		// return of 2 when the value is > 100.0, then 3 when it is < 0.0, then the final return 0.
		for (int i=0; i<array.length(); i++){
			JSONObject object = (JSONObject)array.get(i);
			sb.append("    if(");
			appendCondition(sb, object);
			sb.append(") {\n");
			// A missing or non-integer styleNo becomes style 0, the same result as no match.
			int styleNo = 0;
			try{
				styleNo = object.getInt("styleNo"); 
			} catch (Exception e){}
			sb.append("        return ").append(styleNo).append(";\n");
			sb.append("    }\n");
		}
		sb.append("    return 0;\n");
		sb.append("}\n");
	}
	
	// left and right default to 0.0 when absent or not numeric. BETWEEN is exclusive at both ends
	// and uses both bounds; EQUALS, GREATER and LESS compare against left only. The doubles are
	// written as Java prints them, so 5 becomes 5.0.
	private void appendCondition(StringBuffer sb, JSONObject object){
		String compareType = object.getString("compareType"); //BETWEEN,EQUALS,GREATER,LESS
		double left = 0.0d, right = 0.0d;
		try{
			left = object.getDouble("left");
		} catch (Exception e){}
		try{
			right = object.getDouble("right");
		} catch (Exception e){}
		if (StringUtil.equals(compareType, "BETWEEN")){
			sb.append("currentCell.getValue() > ").append(left)
			  .append(" && ").append("currentCell.getValue() < ").append(right);
		} else if (StringUtil.equals(compareType, "EQUALS")){
			sb.append("currentCell.getValue() == ").append(left);
		} else if (StringUtil.equals(compareType, "GREATER")){
			sb.append("currentCell.getValue() > ").append(left);
		} else if (StringUtil.equals(compareType, "LESS")){
			sb.append("currentCell.getValue() < ").append(left);
		}
	}

	// Creates a warning element in parenElement's document without attaching it. id, name and
	// alias become attributes, while each text child is added only when non-empty and wrapped in
	// CDATA so XML or script text is stored without escaping. The Element constructor finds
	// children by tag name, so their order here does not matter.
	public Element toXmlNode(Element parenElement) {
		Document doc = parenElement.getOwnerDocument();
		Element warningNode = doc.createElement(WarningBO.ELEMENT_WARNING);
		warningNode.setAttribute(WarningBO.ATTRIBUTE_ID, this.getId());
		warningNode.setAttribute(WarningBO.ATTRIBUTE_NAME, this.getName());
		warningNode.setAttribute(WarningBO.ATTRIBUTE_ALIAS, this.getAlias());
		if(!StringUtil.isNullOrEmpty(getAdvancedScript())){
			Element advancedScriptNode = doc.createElement(WarningBO.ELEMENT_ADVANCEDSCRIPT);
			warningNode.appendChild(advancedScriptNode);
			advancedScriptNode.appendChild(doc.createCDATASection(getAdvancedScript()));
		}
		if(!StringUtil.isNullOrEmpty(this.getApplyTo())){
			Element applyToNode = doc.createElement(WarningBO.ELEMENT_APPLYTO);
			warningNode.appendChild(applyToNode);
			applyToNode.appendChild(doc.createCDATASection(this.getApplyTo()));
		}
		if(!StringUtil.isNullOrEmpty(this.getValueSettings())){
			Element valueSettingsNode = doc.createElement(WarningBO.ELEMENT_VALUESETTINGS);
			warningNode.appendChild(valueSettingsNode);
			valueSettingsNode.appendChild(doc.createCDATASection(this.getValueSettings()));
		}
		return warningNode;
	}

	public String getApplyTo() {
		return applyTo;
	}

	public void setApplyTo(String applyTo) {
		this.applyTo = applyTo;
	}

	public String getValueSettings() {
		return valueSettings;
	}

	public void setValueSettings(String valueSettings) {
		this.valueSettings = valueSettings;
	}

	public String getAdvancedScript() {
		return advancedScript;
	}

	public void setAdvancedScript(String advancedScript) {
		this.advancedScript = advancedScript;
	}

	public boolean isDisable() {
		return disable;
	}

	public void setDisable(boolean disable) {
		this.disable = disable;
	}
	
}
