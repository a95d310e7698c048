/*
 * Builds a forest of DictNode trees from CSV rows, with one root per data source and schema, table
 * and field levels beneath it, and collects the rows it could not place. The constructor parses
 * the whole reader and closes it, so getRootNodeList and getIgnoreLines are ready right after
 * construction. Each row at or after startRow goes through addLine. addLine walks or creates one
 * node per level through fetchNode and stamps each newly created node with its line number.
 * toString prints the four levels indented and then the ignored rows, rejoined with the delimiter.
 */
package quararix.freequery.sync;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVStrategy;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import quararix.util.CatalogElementType;

/**
 * 字典树对象，包括数据源、模式、表、字段等
 */
public class DictTree {

	private static Logger log = Logger.getLogger(DictTree.class);

	/**
	 * This data key holds the source line number as text and is set on every node this tree
	 * creates.
	 */
	public static final String LINE_NUMBER = "line_number";

	private Map<String, DictNode> roots;
	/**
	 * Keyed by parser line number. A row is stored here once per rejection, and a later put under
	 * the same number overwrites the earlier one.
	 */
	private Map<Integer, String[]> ignoreLines;
	private char delimiter;
	private int startRow;
	/**
	 * Set to the last line number read, including skipped leading rows.
	 */
	private int totalRow;

	public DictTree(Reader reader) throws IOException {
		this(reader, ',', 0);
	}

	public DictTree(Reader reader, char delimiter, int startRow) throws IOException {
		// Uses double quote as the encapsulator.
		this(reader, delimiter, '"', (char) 0, startRow);
	}

	public DictTree(Reader reader, char delimiter, char encapsulator, char commentStart, int startRow) throws IOException {
		this.roots = new HashMap<String, DictNode>();
		this.ignoreLines = new HashMap<Integer, String[]>();
		this.delimiter = delimiter;
		// Negative start rows are clamped to zero, so every row is processed.
		this.startRow = startRow < 0 ? 0 : startRow;

		// parser
		CSVStrategy strategy = new CSVStrategy(delimiter, encapsulator, commentStart);
		CSVParser parser = new CSVParser(reader, strategy);
		// If parsing throws, the IOException leaves the constructor before the reader is closed.
		this.csvToTree(parser);
		// close input stream
		reader.close();
	}

	public List<DictNode> getRootNodeList() {
		// Returns a fresh list on each call, in HashMap order.
		List<DictNode> result = new ArrayList<DictNode>();
		result.addAll(this.roots.values());
		return result;
	}

	public Map<Integer, String[]> getIgnoreLines() {
		// Returns the live map, not a copy.
		return this.ignoreLines;
	}

	/**
	 * 解析CSV数据
	 * 
	 * @param parser
	 * @throws IOException
	 */
	private void csvToTree(CSVParser parser) throws IOException {
		int lineNum = 0;
		long start = System.currentTimeMillis();
		while (true) {
			// A null line marks end of input and ends the loop.
			String[] line = parser.getLine();
			if (line == null) {
				break;
			}

			// jump out top rows
			lineNum = parser.getLineNumber();
			// Rows below startRow are skipped without being recorded as ignored.
			if (lineNum < this.startRow) {
				continue;
			}

			// translate data
			this.addLine(lineNum, line);
		}
		long end = System.currentTimeMillis();
		// Ends at 0 when the input has no rows.
		this.totalRow = lineNum;
		String s = "Function csvToTree took " + (end - start) + " ms to translate " + this.totalRow + " lines data.";
		log.debug(s);
	}

	/**
	 * 添加一行记录到字典树中
	 * 
	 * @param lineNum
	 * @param cols
	 */
	private void addLine(int lineNum, String[] cols) {
		// column数量不符或数据有空项，不加入字典树
		if (cols == null || cols.length < 8 || this.isEmpty(cols[0], cols[1], cols[3], cols[5], cols[7])) {
			// Expected layout is 0 data source, 1/2 schema name/alias, 3/4 table name/alias, 5/6
			// field name/alias, 7 data type. Only the aliases may be empty.
			this.ignoreLines.put(lineNum, cols);
			return;
		}

		// datasource
		String dsName = cols[0];
		DictNode dsNode = this.roots.get(dsName);
		if (dsNode == null) {
			// Data sources have no alias column, so getAlias falls back to the name. Roots are
			// deduplicated by name in this map only, with no addChild alias check.
			dsNode = new DictNode(dsName, null, CatalogElementType.DATASOURCE);
			dsNode.setData(LINE_NUMBER, lineNum + "");
			this.roots.put(dsName, dsNode);
		}
		// schema
		DictNode schemaNode = this.fetchNode(lineNum, cols, 1, dsNode, CatalogElementType.SCHEMA);
		// A null result means fetchNode has already recorded the row as ignored.
		if (schemaNode == null) {
			return;
		}
		// table
		DictNode tableNode = this.fetchNode(lineNum, cols, 3, schemaNode, CatalogElementType.BASETABLE);
		if (tableNode == null) {
			return;
		}
		// field
		DictNode fieldNode = tableNode.getChildByName(cols[5]);
		// Reusing an existing schema or table is normal, but an existing field makes the whole row
		// a duplicate, so it is recorded as ignored.
		if (fieldNode != null) {
			this.ignoreLines.put(lineNum, cols);
			return;
		}
		fieldNode = this.fetchNode(lineNum, cols, 5, tableNode, CatalogElementType.FIELD);
		if (fieldNode == null) {
			return;
		}
		// Only the row that creates the field sets its type, upper-cased, e.g. "varchar" becomes
		// "VARCHAR".
		fieldNode.setData(DictNode.DATA_KEY_FIELD_DATA_TYPE, this.getFieldDataType(cols[7]));
	}

	private DictNode fetchNode(int lineNum, String[] cols, int nameIndex, DictNode parent, CatalogElementType nodeType) {
		// An existing child with this name is reused as is, and this row's alias is not compared.
		// For example, rows for schema "S" with aliases "A" and then "B" both land under the node
		// created with "A".
		DictNode result = parent.getChildByName(cols[nameIndex]);
		if (result == null) {
			result = parent.addChild(cols[nameIndex], cols[nameIndex + 1], nodeType);
			// The name was checked as non-empty in addLine, so a null here comes from a name or
			// alias collision with a sibling.
			if (result == null) {
				// 数据不足或重复数据，加入忽略行
				this.ignoreLines.put(lineNum, cols);
			} else {
				result.setData(LINE_NUMBER, lineNum + "");
			}
		}
		return result;
	}

	/**
	 * 校验每项数据是否为空
	 * 
	 * @param values
	 * @return
	 */
	private boolean isEmpty(String... values) {
		// A null array counts as empty.
		if (values == null) {
			return true;
		}
		for (int i = 0; i < values.length; i++) {
			if (StringUtils.isEmpty(values[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 将字段类型统一转为大写
	 * 
	 * @param dataType
	 * @return
	 */
	private String getFieldDataType(String dataType) {
		// Never receives null, because addLine already checked cols[7]. Upper-casing uses the
		// default locale.
		return dataType.toUpperCase();
	}

	@Override
	public String toString() {
		String s;
		// Only four levels are walked, from data source to field.
		StringBuilder builder = new StringBuilder(super.toString() + "\n");
		builder.append("---- translated nodes as follow ----\n");
		List<DictNode> dss = this.getRootNodeList();
		final int baseDepth = 0;
		for (int i = 0; i < dss.size(); i++) {
			DictNode ds = dss.get(i);
			this.nodeToString(builder, ds, baseDepth + 0);
			List<DictNode> schemas = ds.getChildrenList();
			if (schemas != null) {
				for (int j = 0; j < schemas.size(); j++) {
					DictNode schema = schemas.get(j);
					this.nodeToString(builder, schema, baseDepth + 1);
					List<DictNode> tables = schema.getChildrenList();
					if (tables != null) {
						for (int k = 0; k < tables.size(); k++) {
							DictNode table = tables.get(k);
							this.nodeToString(builder, table, baseDepth + 2);
							List<DictNode> fields = table.getChildrenList();
							if (fields != null) {
								for (int n = 0; n < fields.size(); n++) {
									DictNode field = fields.get(n);
									this.nodeToString(builder, field, baseDepth + 3);
								}
							}
						}
					}
				}
			}
		}

		builder.append("---- ignore ").append(this.ignoreLines.size()).append(" lines as follow ----\n");
		// Ignored rows print in HashMap key order, which is not guaranteed to be ascending.
		for (int lineNum : this.ignoreLines.keySet()) {
			builder.append(lineNum).append(":\t");
			String[] cols = this.ignoreLines.get(lineNum);
			if (cols != null) {
				final int l = cols.length;
				for (int i = 0; i < l; i++) {
					// Null cells print as empty. Cells are joined without quoting, so a cell
					// containing the delimiter will not split back the same way.
					s = cols[i] == null ? "" : cols[i];
					builder.append(s);
					if (i < l - 1) {
						builder.append(this.delimiter);
					}
				}
			}
			builder.append("\n");
		}

		return builder.toString();
	}

	private void nodeToString(StringBuilder builder, DictNode node, int depth) {
		String name = node.getName();
		String alias = node.getAlias();
		for (int i = 0; i < depth; i++) {
			builder.append("\t");
		}
		builder.append(alias);
		// The name is shown in parentheses only when the alias differs, e.g. "Users(T_USER)".
		if (!name.equals(alias)) {
			builder.append("(").append(name).append(")");
		}
		if (CatalogElementType.FIELD == node.getNodeType()) {
			// Fields also print their upper-cased data type in brackets.
			builder.append("\t").append("[").append(node.getData(DictNode.DATA_KEY_FIELD_DATA_TYPE)).append("]");
		}
		builder.append("\n");
	}

}
