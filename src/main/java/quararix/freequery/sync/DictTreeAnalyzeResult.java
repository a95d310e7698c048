/*
 * Holds the results of a dictionary-tree analysis and writes them to an Excel workbook. The
 * setters fill in the added nodes, modified elements, deleted entries, possibly affected entries
 * and ignored import lines. export turns each category into rows through its get*Info builder,
 * sorts the rows under the header, and hands them to fillSheet, which splits them across sheets
 * and writes them cell by cell through fillRow. The id counter is the only state changed during
 * export: generateId increments it, and nothing resets it, so a second export continues the
 * numbering.
 */
package quararix.freequery.sync;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quararix.poi301.hssf.usermodel.HSSFCell;
import quararix.poi301.hssf.usermodel.HSSFCellStyle;
import quararix.poi301.hssf.usermodel.HSSFFont;
import quararix.poi301.hssf.usermodel.HSSFRichTextString;
import quararix.poi301.hssf.usermodel.HSSFRow;
import quararix.poi301.hssf.usermodel.HSSFSheet;
import quararix.poi301.hssf.usermodel.HSSFWorkbook;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;

/**
 * 分析的分析结果
 * 
 */
public class DictTreeAnalyzeResult {
	
	/**
	 * Each key is written as the first cell of an ignored-line row, and the array elements fill
	 * the remaining cells in order.
	 */
	private Map<Integer, String[]> ignoreLineMap;  // 忽略行的信息
	
	private List<DictNode> ignoreNodeList;
	
	private List<DictNode> dsAddList;				// 数据源下面的增量节点
	private List<DictNode> btAddList;				// 主题下面的增量节点
	
	/**
	 * Each array is read as id, name, alias, desc and type at indices 0 to 4. Arrays shorter than
	 * five elements are skipped in getDeleteInfo, and index 4 must be a CatalogElementType
	 * constant name, or valueOf throws out of export.
	 */
	private List<String[]> dsDeleteList;			// 数据源中被删除的节点信息
	private List<String[]> btDeleteList;			// 主题中被删除的节点信息
	
	/**
	 * Unlike the delete lists, a type name here that is not a valid constant is written raw
	 * instead of failing.
	 */
	private List<String[]> mayEffectList;	// 可能受影响的节点,数组包含的属性与上面两个相同
	
	/**
	 * Each entry becomes a delete row holding only an id and a fixed relationship label, with null
	 * name, alias and description.
	 */
	private Set<String> deleteTableLinkSet;			// 数据集中被删除的表逻辑关系
	private Set<String> deleteAttrParamLinkSet;		// 主题中被删除的属性参数关系
	
	/**
	 * getModifyInfo emits up to two rows per element: one for its first alias change and one for
	 * its first data type change.
	 */
	private List<AlterElement> dsModifyList;	// 数据源中被修改的节点，新树上的信息(重要)
	private List<AlterElement> btModifyList;	// 主题中被修改的节点,新树上的信息(重要)
	
	/**
	 * Starts at 0, so the first generated placeholder ends in 1.
	 */
	private int id = 0;

	/**
	 * All five categories follow the same steps: build rows with the header at index 0, detach the
	 * header, sort the data rows, reattach the header, then write the sheet. The workbook reaches
	 * os only after every sheet is built, so an exception in any builder writes nothing.
	 */
	public void export(OutputStream os) throws IOException {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFCellStyle stringCellStyle = wb.createCellStyle();
		stringCellStyle.setVerticalAlignment((short) 1);
		
		// The loop ends at the first index for which getFontAt throws
		// ArrayIndexOutOfBoundsException, which the empty catch absorbs. Fonts below that index,
		// at most 100 of them, get the localized font name at 12 points.
		try {
			for (short index = 0; index < 100; index++) {
				HSSFFont font = wb.getFontAt(index);
				font.setFontName(StringUtil.getLanguageValue("Arial"));
				font.setFontHeightInPoints((short) 12);
			}
		}catch (ArrayIndexOutOfBoundsException exx) {
			
		}
		
		MyStringListComparator comparator = new MyStringListComparator();
		
		String sheetName = StringUtil.getLanguageValue("Increasedresourceinformation");
		List<List<String>> datas = getAddInfo();
		// Each builder always adds a header first, so remove(0) cannot fail. Detaching the header
		// keeps it out of the sort, and it must go back to index 0 because fillSheet treats
		// element 0 as the title row.
		List<String> firstLine = datas.remove(0);
		comparator.setOrders(new int[]{2,1,3});
		Collections.sort(datas, comparator);
		datas.add(0, firstLine);
		fillSheet(wb, sheetName, stringCellStyle, datas);
		
		sheetName = StringUtil.getLanguageValue("Modifiedresourceinformation");
		datas = getModifyInfo();
		firstLine = datas.remove(0);
		comparator.setOrders(new int[]{5,4,2});
		Collections.sort(datas, comparator);
		datas.add(0, firstLine);
		fillSheet(wb, sheetName, stringCellStyle, datas);
		
		sheetName = StringUtil.getLanguageValue("Deletedresourceinformation");
		datas = getDeleteInfo();
		firstLine = datas.remove(0);
		comparator.setOrders(new int[]{4,2,0});
		Collections.sort(datas, comparator);
		datas.add(0, firstLine);
		fillSheet(wb, sheetName, stringCellStyle, datas);
		
		sheetName = StringUtil.getLanguageValue("Resourceinformationthatmaybeaffected");
		datas = getEffectInfo();
		firstLine = datas.remove(0);
		comparator.setOrders(new int[]{4,2,0});
		Collections.sort(datas, comparator);
		datas.add(0, firstLine);
		fillSheet(wb, sheetName, stringCellStyle, datas);
		
		sheetName = StringUtil.getLanguageValue("Ignorelineresourceinformation");
		datas = getIgnoreLineInfo();
		firstLine = datas.remove(0);
		comparator.setOrders(new int[]{1,2,5,7});
		Collections.sort(datas, comparator);
		datas.add(0, firstLine);
		fillSheet(wb, sheetName, stringCellStyle, datas);
		
		wb.write(os);
	}
	
	/**
	 * Removes the title row from datas, so the caller's list is changed. With no data rows, a
	 * single sheet is created that holds only the title.
	 */
	private void fillSheet(HSSFWorkbook wb, 
			String sheetName, HSSFCellStyle cellStyle, List<List<String>> datas) {
		// A null or empty list creates no sheet at all, not even a title-only one.
		if (datas == null || datas.size() < 1)
			return;
		
		// 65536 is the row limit of a sheet in the .xls format that HSSF writes, and each sheet
		// spends one of those rows on the title.
		final int MAX_LINE_NUM = 65536;
		final int MAX_DATA_ROWS_PER_SHEET = MAX_LINE_NUM - 1; // 减去 title 行
		List<String> titles = datas.remove(0);
		
		int totalRows = datas.size();
		// Ceiling division. For example, 70000 data rows give (70000 + 65534) / 65535 = 2 sheets:
		// rows 0 to 65534 go on the first and rows 65535 to 69999 on the second.
		int sheetNums = (totalRows + MAX_DATA_ROWS_PER_SHEET - 1) / MAX_DATA_ROWS_PER_SHEET;

		if (sheetNums == 0) {
			HSSFSheet sheet = wb.createSheet(sheetName);
			fillRow(sheet, cellStyle, titles, 0);
		} else {
			for (int i = 0; i < sheetNums; i ++) {
				// The first sheet keeps the plain name and later sheets get suffixes starting at
				// 2, because the workbook needs distinct sheet names.
				String shtName = sheetName + (i == 0 ? "" : Integer.toString(i + 1));
				HSSFSheet sheet = wb.createSheet(shtName);
				int rownum = 0;
				fillRow(sheet, cellStyle, titles, rownum ++);
				int startJ = i * MAX_DATA_ROWS_PER_SHEET;
				int endJ = Math.min(startJ + MAX_DATA_ROWS_PER_SHEET, totalRows);
				for (int j = startJ; j < endJ; j ++) {
					fillRow(sheet, cellStyle, datas.get(j), rownum ++);
				}
			}
		}
	}
	
	/**
	 * All cells share one style and are stored as strings, so numbers such as ids and line numbers
	 * are written as text.
	 */
	private void fillRow(HSSFSheet sheet, HSSFCellStyle cellStyle, List<String> datas, int rownum) {
		HSSFRow dataRow = sheet.createRow(rownum);
		for (short i = 0; i < datas.size(); i++) {
			HSSFCell dataCell = dataRow.createCell(i);
			dataCell.setCellStyle(cellStyle);
			dataCell.setCellType(HSSFCell.CELL_TYPE_STRING);	// 全部规定为字符串类型
			dataCell.setCellValue(new HSSFRichTextString(datas.get(i)));
		}
	}
	
	/**
	 * Maps a node type to a localized label, and any constant not listed yields the literal
	 * UNKNOWN. A null type makes the switch throw NullPointerException.
	 */
	private String getNodeType(CatalogElementType type) {
		switch (type) {
			case DATASOURCE: return StringUtil.getLanguageValue("Relationaldatasources");
			case SCHEMA: return StringUtil.getLanguageValue("Mode");
			case BASETABLE: return StringUtil.getLanguageValue("Basetable");
			case BASETABLE_REF: return StringUtil.getLanguageValue("Theunderlyingtablelink");
			case FIELD: return StringUtil.getLanguageValue("Field");
			case BUSINESS_OBJECT: return StringUtil.getLanguageValue("Businessobjects");
			case BUSINESS_ATTRIBUTE: return StringUtil.getLanguageValue("Businessproperty");
			default:
				return "UNKNOWN";
		}
	}
	
	/**
	 * Data-source nodes come before subject nodes, and each node is followed by all its
	 * descendants, before export re-sorts the rows.
	 */
	private List<List<String>> getAddInfo() {
		List<List<String>> result = new ArrayList<List<String>>();
		List<DictNode> list = new ArrayList<DictNode>();
		if (dsAddList != null) {
			list.addAll(dsAddList);
		}
		if (btAddList != null) {
			list.addAll(btAddList);
		}
		result.add(Arrays.asList(new String[]{StringUtil.getLanguageValue("Resourcename"),
				StringUtil.getLanguageValue("Resourcesaliases"),
				StringUtil.getLanguageValue("Resourcetype"),
				StringUtil.getLanguageValue("Parentresource") + "ID"}));
		for (DictNode node : list) {
			addNodeInfo(result, node);
		}
		return result;
	}
	
	/**
	 * For example, with id at 0, generateId("UNKNOWN") returns UNKNOWN1 and the next call returns
	 * UNKNOWN2. A null prefix yields only the number.
	 */
	private String generateId(String prefix) {
		return (prefix == null ? "" : prefix) + Integer.toString(++id);
	}
	
	/**
	 * Walks the tree depth first in pre-order. A node without a parent_id value gets a fresh
	 * placeholder, so those rows do not share one parent cell.
	 */
	private void addNodeInfo(List<List<String>> list, DictNode node) {
		String pid = node.getData("parent_id");
		if (pid == null) {
			pid = generateId("UNKNOWN");
		}
		list.add(Arrays.asList(new String[]{node.getName(), 
				node.getAlias(),
				getNodeType(node.getNodeType()),
				pid}));
		List<DictNode> childs = node.getChildrenList();
		if (childs != null) {
			for (DictNode child: childs) {
				addNodeInfo(list, child);
			}
		}
	}
	
	/**
	 * Each alteration array must have at least three elements to produce a row, and the element
	 * type string must name a CatalogElementType constant, or valueOf throws.
	 */
	private List<List<String>> getModifyInfo() {
		List<List<String>> result = new ArrayList<List<String>>();
		List<AlterElement> list = new ArrayList<AlterElement>();
		if (dsModifyList != null) {
			list.addAll(dsModifyList);
		}
		if (btModifyList != null) {
			list.addAll(btModifyList);
		}
		result.add(Arrays.asList(new String[]{StringUtil.getLanguageValue("ResourceID"), StringUtil.getLanguageValue("Resourcename"),
				StringUtil.getLanguageValue("Resourcesaliases"), StringUtil.getLanguageValue("Resourcedescription"),
				StringUtil.getLanguageValue("Resourcetype"), StringUtil.getLanguageValue("Modifytype"), 
				StringUtil.getLanguageValue("Valuebeforemodified"),StringUtil.getLanguageValue("Valueaftermodified")
				}));
		for (AlterElement el: list) {
			String infos[] = el.getFirstAliasAlter();
			if (infos != null && infos.length > 2) {
				// infos[0] fills the modify-type column, infos[2] the before column and infos[1]
				// the after column, so the array's order differs from the column order.
				result.add(Arrays.asList(new String[]{el.getId(), 
						el.getName(),el.getAlias(),el.getDesc(),getNodeType(CatalogElementType.valueOf(el.getElementType())),
						infos[0],infos[2],infos[1]}));
			}
			infos = el.getFirstDataTypeAlter();
			if (infos != null && infos.length > 2) {
				result.add(Arrays.asList(new String[]{el.getId(), 
						el.getName(),el.getAlias(),el.getDesc(),getNodeType(CatalogElementType.valueOf(el.getElementType())),
						infos[0],infos[2],infos[1]}));
			}
		}
		return result;
	}
	
	/**
	 * Array rows come first, then the table-relationship ids, then the attribute-parameter ids,
	 * before export sorts them together.
	 */
	private List<List<String>> getDeleteInfo() {
		List<List<String>> result = new ArrayList<List<String>>();
		List<String[]> list = new ArrayList<String[]>();
		if (dsDeleteList != null) {
			list.addAll(dsDeleteList);
		}
		if (btDeleteList != null) {
			list.addAll(btDeleteList);
		}

		result.add(Arrays.asList(new String[]{StringUtil.getLanguageValue("ResourceID"), StringUtil.getLanguageValue("Resourcename"), StringUtil.getLanguageValue("Resourcesaliases"), 
				StringUtil.getLanguageValue("Resourcedescription"), StringUtil.getLanguageValue("Resourcetype")}));
		for (String[] infos: list) {
			if (infos.length > 4) { // 合法数据
				result.add(Arrays.asList(new String[]{infos[0], // id
						infos[1], // name
						infos[2], // alias
						infos[3], // desc
						getNodeType(CatalogElementType.valueOf(infos[4])) // type
				}));
			}
		}
		
		if (deleteTableLinkSet != null) {
			// The Set is iterated through toArray, so each element is cast back to String.
			for (Object id: deleteTableLinkSet.toArray()) {
				result.add(Arrays.asList(new String[]{(String)id, null, null, null, StringUtil.getLanguageValue("Atablerelationship")}));
			}
		}
		
		if (deleteAttrParamLinkSet != null) {
			for (Object id: deleteAttrParamLinkSet.toArray()) {
				result.add(Arrays.asList(new String[]{(String)id, null, null, null, StringUtil.getLanguageValue("Relationshipbetweenbusinessattributesandparameters")}));
			}
		}
		
		return result;
	}
	
	private List<List<String>> getEffectInfo() {
		List<List<String>> result = new ArrayList<List<String>>();
		
		result.add(Arrays.asList(new String[]{StringUtil.getLanguageValue("ResourceID"), StringUtil.getLanguageValue("Resourcename"),
				StringUtil.getLanguageValue("Resourcesaliases"), StringUtil.getLanguageValue("Resourcedescription"),
				StringUtil.getLanguageValue("Resourcetype")}));
		if (mayEffectList != null) {
			for (String[] infos: mayEffectList) {
				// nodeType starts as the raw type string. The valueOf call throws
				// ArrayIndexOutOfBoundsException for short arrays and an exception for null or
				// unknown names, and the empty catch then keeps that raw value. Short arrays are
				// dropped below anyway.
				String nodeType = infos.length > 4 ? infos[4] : null;
				try {
					CatalogElementType type = CatalogElementType.valueOf(infos[4]);
					nodeType = getNodeType(type);
				} catch (Exception exx) {}
				if (infos.length > 4) { // 合法数据
					result.add(Arrays.asList(new String[]{infos[0], // id
							infos[1], // name
							infos[2], // alias
							infos[3], // desc
							nodeType // type
					}));
				}
			}
		}
		return result;
	}
	
	/**
	 * Each row starts with the line number followed by every element of its array, so arrays of
	 * eight elements match the nine header columns. A null array throws NullPointerException.
	 */
	private List<List<String>> getIgnoreLineInfo() {
		List<List<String>> result = new ArrayList<List<String>>();
		result.add(Arrays.asList(new String[]{StringUtil.getLanguageValue("Linenumber"),
											  StringUtil.getLanguageValue("Datasourcename"), 
											  "Schema" + StringUtil.getLanguageValue("Name") , 
											  "Schema" + StringUtil.getLanguageValue("Alias"),
											  StringUtil.getLanguageValue("Tablename"),
											  StringUtil.getLanguageValue("Tablealiases"),
											  StringUtil.getLanguageValue("Fieldname"),
											  StringUtil.getLanguageValue("Afieldalias"),
											  StringUtil.getLanguageValue("Field") + StringUtil.getLanguageValue("Datatype")}));
		if (ignoreLineMap != null) {
			// Rows follow the map's own iteration order, but export sorts them afterwards.
			for (Integer lineNumber : ignoreLineMap.keySet()) {
				String[] infos = ignoreLineMap.get(lineNumber);
				
				List<String> list = new ArrayList<String>();
				list.add(lineNumber.toString());
				for (int i = 0; i < infos.length; i++) {
					list.add(infos[i]);
				}
				result.add(list);
			}
		}
		return result;
	}

	private List<List<String>> getIgnoreNodeInfo() {
		List<List<String>> result = new ArrayList<List<String>>();
		result.add(Arrays.asList(new String[]{StringUtil.getLanguageValue("Resourcename"), StringUtil.getLanguageValue("Resourcesaliases"), StringUtil.getLanguageValue("Resourcetype")}));
		if (ignoreNodeList != null) {
			for (DictNode node : ignoreNodeList) {
				result.add(Arrays.asList(new String[]{node.getName(), 
						node.getAlias(),
						getNodeType(node.getNodeType())}));
			}
		}
		return result;
	}

	public Map<Integer, String[]> getIgnoreLineMap() {
		return ignoreLineMap;
	}

	/**
	 * Stores the given map itself, so later changes made by the caller show up in the next export.
	 */
	public void setIgnoreLineMap(Map<Integer, String[]> ignoreLineMap) {
		this.ignoreLineMap = ignoreLineMap;
	}

	public List<DictNode> getIgnoreNodeList() {
		return ignoreNodeList;
	}

	public void setIgnoreNodeList(List<DictNode> ignoreNodeList) {
		this.ignoreNodeList = ignoreNodeList;
	}

	public List<DictNode> getDsAddList() {
		return dsAddList;
	}

	public void setDsAddList(List<DictNode> dsAddList) {
		this.dsAddList = dsAddList;
	}

	public List<DictNode> getBtAddList() {
		return btAddList;
	}

	public void setBtAddList(List<DictNode> btAddList) {
		this.btAddList = btAddList;
	}

	public List<String[]> getDsDeleteList() {
		return dsDeleteList;
	}

	public void setDsDeleteList(List<String[]> dsDeleteList) {
		this.dsDeleteList = dsDeleteList;
	}

	public List<String[]> getBtDeleteList() {
		return btDeleteList;
	}

	public void setBtDeleteList(List<String[]> btDeleteList) {
		this.btDeleteList = btDeleteList;
	}

	public List<String[]> getMayEffectList() {
		return mayEffectList;
	}

	public void setMayEffectList(List<String[]> mayEffectList) {
		this.mayEffectList = mayEffectList;
	}

	public Set<String> getDeleteTableLinkSet() {
		return deleteTableLinkSet;
	}

	public void setDeleteTableLinkSet(Set<String> deleteTableLinkSet) {
		this.deleteTableLinkSet = deleteTableLinkSet;
	}

	public Set<String> getDeleteAttrParamLinkSet() {
		return deleteAttrParamLinkSet;
	}

	public void setDeleteAttrParamLinkSet(Set<String> deleteAttrParamLinkSet) {
		this.deleteAttrParamLinkSet = deleteAttrParamLinkSet;
	}

	public List<AlterElement> getDsModifyList() {
		return dsModifyList;
	}

	public void setDsModifyList(List<AlterElement> dsModifyList) {
		this.dsModifyList = dsModifyList;
	}

	public List<AlterElement> getBtModifyList() {
		return btModifyList;
	}

	public void setBtModifyList(List<AlterElement> btModifyList) {
		this.btModifyList = btModifyList;
	}
}
