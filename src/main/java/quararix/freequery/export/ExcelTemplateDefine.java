/*
 * Reads an XML export template and answers where report fields and extra cells go in the sheet.
 * The constructor parses the XML and requires a body element; tail and fixed are optional.
 * setReportFields must be called before the first uncached header lookup, because FIELD-ORDER
 * matching uses the field's index in that list. getHeaderPosition and getDataColumn cache results
 * per field and share lastCol. Because of this, the columns given to fields without a header
 * depend on the order of calls.
 */
package quararix.freequery.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.report.ReportField;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * 报表导出Excel模板解释类
 * 
 *
 */
public class ExcelTemplateDefine {
	public static final String ELEM_BODY = "body";
	public static final String ELEM_FIXED = "fixed";
	public static final String ELEM_TAIL = "tail";
	public static final String ELEM_FORMULA = "formula";
	public static final String ELEM_NORMAL_DATA = "normal-data";
	public static final String ELEM_EXCEL_FORMULA = "excel-formula";
	public static final String ELEM_FIELD_HEADER = "field-header";
	
	public static final String ATTR_ROW = "row";
	public static final String ATTR_COL = "col";
	public static final String ATTR_VALUE = "value";	
	public static final String ATTR_TYPE = "type";
	public static final String ATTR_DATA_START_ROW = "field-data-start-row";
	public static final String ATTR_TAIL_START_ROW = "tail-start-row";
	public static final String ATTR_IGNORE_OTHER_FIELDS = "ignore-other-fields";
	
	/**
	 * Row where field data starts; stays 2 unless body has a parseable field-data-start-row.
	 */
	private int firstDataRow = 2;
	private List<ReportField> fields;
	/**
	 * Highest column handed out or matched so far; starting at -1 lets the first unmatched field
	 * get column 0.
	 */
	private short lastCol = -1;
	/**
	 * Per-field cache that also stores null for fields with no header, so the XML is not searched
	 * again for them.
	 */
	private Map<ReportField,Position> positionMap = new HashMap<ReportField,Position>();
	private Map<ReportField,Short> columnMap = new HashMap<ReportField,Short>();
	private Document doc;
	private Element body;
	private Element tail;
	private Element fixed;
	private boolean ignore_other_field = false;

	/**
	 * Parses the XML and throws QuararixException when it has no body element.
	 */
	public ExcelTemplateDefine(String defineXML){
		doc = XmlUtility.parse(defineXML);		
		init();
	}
	
	private void init(){
		body = (Element)doc.getElementsByTagName(ELEM_BODY).item(0);
		if(body == null) {
			throw new QuararixException(FreeQueryErrorCode.XML_ERROR).setDetail(StringUtil.getLanguageValue("Excelexporttemplatecannotfindthebodynode"));
		}
		tail = (Element)doc.getElementsByTagName(ELEM_TAIL).item(0);
		fixed = (Element)doc.getElementsByTagName(ELEM_FIXED).item(0);
		// A missing attribute comes back as an empty string and, like a non-numeric one, fails to
		// parse, leaving the default of 2.
		try{
			firstDataRow = Integer.parseInt(body.getAttribute(ATTR_DATA_START_ROW));
		}catch(Exception ex){
			//ignore can use default value
		}
		
		// Only the value true, in any letter case, enables this; any other value or a missing
		// attribute gives false.
		try {
			ignore_other_field = Boolean.parseBoolean(body.getAttribute(ATTR_IGNORE_OTHER_FIELDS));
		} catch (Exception e) {
			ignore_other_field = false;
		}
	}
	
	public void setReportFields(List<ReportField> fields){
		this.fields = fields;
	}
	
	public int getFirstDataRow(){
		return firstDataRow;
	}
	
	/**
	 * Returns 0 when there is no tail element; with one, tail-start-row must be numeric or
	 * parseInt throws.
	 */
	public int getTailStartRow(){
		if(tail != null)
			return Integer.parseInt(tail.getAttribute(ATTR_TAIL_START_ROW));
		else
			return 0;
	}
	
	/**
	 * A field with a header uses that header's column. A field without one gets -1 when
	 * ignore-other-fields is set, or else the next column after lastCol. For example, once headers
	 * at columns 0 and 3 have been looked up, the next unmatched field gets 4.
	 */
	public short getDataColumn(ReportField field){
		if(columnMap.containsKey(field))
			return columnMap.get(field).shortValue();
		Position pos = getHeaderPosition(field);
		short ret;
		if(pos != null){
			ret = pos.getCol();
		}
		else {
			
			if(ignore_other_field) 
				ret = -1;
			else {
			    ret = ++lastCol; 
			}
		}
			
		columnMap.put(field, new Short(ret));
		return ret;
	}
	
	/**
	 * Takes the first field-header whose type is FIELD-NAME with a value equal to the field alias,
	 * or FIELD-ORDER with a value equal to the field's index in the list. Headers of other types
	 * are skipped. A field missing from the list has index -1, and a non-numeric FIELD-ORDER value
	 * throws.
	 */
	public Position getHeaderPosition(ReportField field){
		if(positionMap.containsKey(field))
			return positionMap.get(field);		
		
		Position ret = null;		
		NodeList headers = body.getElementsByTagName(ELEM_FIELD_HEADER);
		int order = fields.indexOf(field);
		for(int i = 0; i < headers.getLength(); ++i){
			Element header = (Element)headers.item(i);
			if("FIELD-NAME".equals(header.getAttribute(ATTR_TYPE))){
				if(field.getAlias().equals(header.getAttribute(ATTR_VALUE))){
					ret = new Position();
					ret.setRow(Integer.parseInt(header.getAttribute(ATTR_ROW)));					
					ret.setCol(Short.parseShort(header.getAttribute(ATTR_COL)));
					break;
				}
			}
			else if("FIELD-ORDER".equals(header.getAttribute(ATTR_TYPE))){
				if(Integer.parseInt(header.getAttribute(ATTR_VALUE)) == order){
					ret = new Position();
					ret.setRow(Integer.parseInt(header.getAttribute(ATTR_ROW)));					
					ret.setCol(Short.parseShort(header.getAttribute(ATTR_COL)));
					break;
				}
			}
		}
		if(ret != null){
			// Raising lastCol keeps later auto-assigned columns to the right of every header found
			// so far.
			lastCol = ret.getCol() > lastCol ? ret.getCol() : lastCol;
		}
		
		positionMap.put(field, ret);
		return ret;
	}
	
	public List<AdditionalData> getFixedData(){
		List<AdditionalData> ret = new ArrayList<AdditionalData>();
		fillData(ret,fixed);
		return ret;
	}
	
	public List<AdditionalData> getTailData(){
		List<AdditionalData> ret = new ArrayList<AdditionalData>();
		fillData(ret,tail);
		return ret;
	}
	
	/**
	 * Adds formula elements first, then normal-data elements, each found at any depth under root.
	 * Their row and col must parse or the call throws. A null root leaves the list unchanged.
	 */
	private void fillData(List<AdditionalData> ret,Element root){
		if(root == null )
			return;
		
		NodeList formulaNodes = root.getElementsByTagName(ELEM_FORMULA);
		for(int i = 0; i < formulaNodes.getLength(); ++i){
			Element formula = (Element)formulaNodes.item(i);
			AdditionalData data = new AdditionalData();
			data.row = Integer.parseInt(formula.getAttribute(ATTR_ROW));
			data.col = Short.parseShort(formula.getAttribute(ATTR_COL));
			data.cellDataType = CellDataType.FQ_FORMULA;
			data.value = formula.getAttribute(ATTR_VALUE);
			ret.add(data);
		}
		
		NodeList normalNodes = root.getElementsByTagName(ELEM_NORMAL_DATA);
		for(int i = 0; i < normalNodes.getLength(); ++i){
			Element formula = (Element)normalNodes.item(i);
			AdditionalData data = new AdditionalData();
			data.row = Integer.parseInt(formula.getAttribute(ATTR_ROW));
			data.col = Short.parseShort(formula.getAttribute(ATTR_COL));
			data.cellDataType = CellDataType.FQ_NORMAL;
			data.value = formula.getAttribute(ATTR_VALUE);
			ret.add(data);
		}
	}
}
