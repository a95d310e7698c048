/*
 * Inserts a grand total row and nested subtotal rows into a GridData in place, as set by a
 * SubtotalSetting. calculate first finds the leading run of header columns listed in the X axis,
 * which are the grouping columns, and maps each Y-axis field id to its column index. It then adds
 * the total row and walks the rows bottom-up, calling the recursive calcSubtotal once for each run
 * of equal values. Every total or subtotal cell comes from applyMethod, which dispatches to one
 * aggregate per method and formats the result through applyTransformRule. Each call mutates the
 * grid the instance was built with.
 */
package quararix.freequery.querydata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.metadata.TransformRuleBO;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.report.ReportField;
import quararix.freequery.report.SubtotalFieldDefine;
import quararix.freequery.report.SubtotalSetting;
import quararix.freequery.util.AggregateMethod;

/**
 * Holds the grid, the settings and the formatters for one calculation; calculate fills
 * maxSubTotalColumn and calColumns, and every later step reads them.
 */
public class SubtotalCalculator_Old
{
	/**
	 * constructor
	 * 
	 * @param format
	 * @param ruleBO
	 * @param subtotalSetting
	 * @param data
	 * @param viewState
	 */
	public SubtotalCalculator_Old(DataFormatBO format, TransformRuleBO ruleBO,
			SubtotalSetting subtotalSetting, GridData data, BusinessViewState viewState)
	{
		this.format = format;
		this.ruleBO = ruleBO;
		this.subtotalSetting = subtotalSetting;
		this.data = data;
		// Aggregates look up a column's data type through headers.get(column), so header positions
		// must match grid column positions.
		this.headers = data.getHeaders();
		this.viewState = viewState;
		// This one empty cell fills every non-aggregated column of total and subtotal rows and is
		// also returned for unknown aggregate methods, so the same instance appears in many rows.
		empty.setStringValue("");
	}

	/**
	 * 
	 * calc total and subtotal
	 * 
	 */
	public void calculate()
	{
		// 总计, 小计
		int minRow = 0;	// 必须从元数据开始计算，不能是显示时的行号

	    // With no rows maxRow is -1, so the subtotal loop below never runs.
	    int maxRow = data.getRowsCount() - 1;	// maybe -1
		

		// 计算小计
		// 记录小计的列次序
		List<String> columnIDs = subtotalSetting.getXAxis();

		// Grouping columns are the leading headers whose ids appear in the X axis, and the scan
		// stops at the first one that doesn't. Example: headers [region, city, amount] with X axis
		// [region, city] give maxSubTotalColumn 1. If header 0 is not listed it becomes -1 and
		// subtotals are skipped; if every header is listed the loop never breaks and the initial 0
		// stays.
		for (int i = 0; i < headers.size(); i++)
		{
			String id = headers.get(i).getId();
			if (!columnIDs.contains(id))
			{
				maxSubTotalColumn = i - 1;
				break;
			}
		}

		// 计算的列名称到列数的映射
		for (SubtotalFieldDefine define : subtotalSetting.getYAxis())
		{
			String id = define.getId();
			// If several headers share an id the last matching column wins; ids with no header get
			// no entry and are skipped later.
			for (int column = 0; column < headers.size(); ++column)
			{
				ReportField field = headers.get(column);
				if (field.getId().equals(define.getId()))
				{
					calColumns.put(id, column);
				}
			}
		}

		// The total is built from the untouched detail rows, before any subtotal row is inserted.
		if (subtotalSetting.isTotal() && !subtotalSetting.isAllTotal())
		{
			calcTotal();
			// A total placed first pushes every detail row down by one, so the subtotal range
			// shifts to skip it; a total appended at the end lies past maxRow and needs no shift.
			if (subtotalSetting.isTotalFirst())
			{
				minRow++;
				maxRow++;
			}
		}

		if (subtotalSetting.isSubtotal() && maxSubTotalColumn >= 0)
		{
			// Groups are handled from the bottom up so that rows inserted or removed below a group
			// never shift the indexes of groups still to come. calcSubtotal returns the number of
			// detail rows it handled, which moves row to the last row of the group above. Example:
			// top-level values A, A, B give a group of one ending at row 2, then a group of two
			// ending at row 1, then row becomes -1.
			for (int row = maxRow; row >= minRow;)
			{
				int minused = calcSubtotal(0, row, minRow);
				row = row - minused;
			}
		}
	}

	/**
	 * 
	 * calc subtotal, 递归调用
	 * 
	 * @param column
	 * @param toRow
	 * @param fromRow
	 * @return the row numbers used
	 */
	private int calcSubtotal(int column, int toRow, int fromRow)
	{
		// At the last grouping column the recursion ends and detail rows may be dropped.
		boolean lastLevel = (column == maxSubTotalColumn);

		CellData currentValue = data.get(toRow, column);

		// Scans upward from toRow while cells equal the value at toRow, stopping at fromRow so a
		// group never crosses out of its parent group's range; the loop exits one row above the
		// group.
		int currentRow = toRow - 1;	// toRow - 1
		for (; currentRow >= fromRow; --currentRow)
		{
			CellData tempCell = data.get(currentRow, column);
			if (!tempCell.equals(currentValue))
			{
				break;
			}
		}
		/**
		 * currentRow + 1 是本组的第一行
		 */
		currentRow = currentRow + 1;
		/**
		 * calc the data of subtotal
		 */
		List<CellData> subtotal = new ArrayList<CellData>();

		// Aggregates are computed here, before any child subtotal rows are inserted inside this
		// group, so they cover only the detail rows currentRow..toRow.
		for (int i = 0; i < data.getColumnsCount(); i++)
		{
			subtotal.add(empty);
		}
		for (SubtotalFieldDefine define : subtotalSetting.getYAxis())
		{
			Integer fieldInteger = calColumns.get(define.getId());
			if (fieldInteger == null)	// this field is not in the headers, so skip it
			{
				continue;
			}
			int fieldColumn = fieldInteger;

			// the method
			AggregateMethod method = define.getType();
			CellData calcCell = applyMethod(fieldColumn, currentRow, toRow, method);

			subtotal.set(fieldColumn, calcCell);
		}

		// 在小计行上显示上级分组字段的值
		for (int i = 0; i < column; ++i)
		{
			// Parent grouping columns copy the group's last row, whose values match every row of
			// the group because the group lies inside a single parent group.
			subtotal.set(i, data.get(toRow, i));
		}
		CellData subtotalDesc = new CellData();
		// The label, for example "East Subtotal" when the value displays as East and the
		// description is Subtotal, fills this column and every deeper grouping column; both the
		// string and display values are set.
		subtotalDesc.setStringValue(data.get(toRow, column).getDisplayValue()
				+ " " + subtotalSetting.getSubtotalDesc());
		subtotalDesc.setDisplayValue(data.get(toRow, column).getDisplayValue()
				+ " " + subtotalSetting.getSubtotalDesc());
		for (int i = column; i <= maxSubTotalColumn; i++)
			subtotal.set(i, subtotalDesc);
		
		//数据填充在本组数据的下方（与数据行在同一个单元格下）
		data.getData().add(toRow +1, subtotal);	

		// 不是每级都小计时，只保留最后一级的小计行
		if(!subtotalSetting.isSubtotalEveryLevel() && !lastLevel)
		  data.getData().remove(toRow +1);

		// The subtotal row sits directly below the group, so recursing over currentRow..toRow for
		// the next column inserts child subtotal rows above it. The child loop again runs
		// bottom-up, and each call's return value steps to the next subgroup. When not every level
		// is subtotalled, the row added above was already removed, leaving only last-level
		// subtotal rows.
		if (column < maxSubTotalColumn)
		{
			for (int from = currentRow, to = toRow; from <= to;)
			{
				int minused = calcSubtotal(column + 1, to, from);
				to = to - minused;
			}
		}
		else
		{
			if (!subtotalSetting.isShowdetail())
			{
				// if subtotal last level, remove all detail rows
				for (int i = toRow; i >= currentRow; --i)
				{
					// Deletes detail rows from the bottom index upward after the subtotal row was
					// inserted at toRow+1, so the subtotal row slides up to currentRow and takes
					// the group's place.
					data.getData().remove(i);
				}
			}
		}

		// Counts only the group's detail rows, not inserted rows, because callers step through the
		// original row indexes.
		return toRow - currentRow + 1;
	}

	/**
	 * 
	 * calc total
	 * 
	 */
	private void calcTotal()
	{
		// the data of total
		List<CellData> total = new ArrayList<CellData>();
		
		// Aggregates below run over rows 0 to rowsCount-1, which at this point are all detail
		// rows; with zero rows the range is empty.
		for (int i = 0; i < data.getColumnsCount(); i++)
		{
			total.add(empty);
		}
		for (SubtotalFieldDefine define : subtotalSetting.getYAxis())
		{
			Integer columnInteger = calColumns.get(define.getId());
			if (columnInteger == null)
			{
				continue;
			}
			int column = columnInteger;

			// the method
			AggregateMethod method = define.getType();
			CellData calcCell = applyMethod(column, 0, data
					.getRowsCount() - 1, method);

			total.set(column, calcCell);
		}
		// 放在分组字段
		CellData totalDesc = new CellData();
		totalDesc.setStringValue(subtotalSetting.getTotalDesc());
		totalDesc.setDisplayValue(subtotalSetting.getTotalDesc());
		// The description goes into every grouping column; when maxSubTotalColumn is -1 no column
		// gets it.
		for (int i = 0; i <= maxSubTotalColumn; i++)
			total.set(i, totalDesc);
		if (subtotalSetting.isTotalFirst())
		{
			// Inserting at index 0 is why calculate shifts its row range by one.
			data.getData().add(0, total);
		}
		else
		{
			data.getData().add(total);
		}
	}

	/**
	 * 最大值
	 * 
	 * @param column
	 * @param fromRow
	 * @param toRow
	 * @return
	 */
	private CellData calcMax(int column, int fromRow, int toRow)
	{
		ReportField field = headers.get(column);
		CellData cell;

		CellData calcCell = new CellData();
		switch (field.getDataType())
		{
			case INTEGER:
			{
				// An empty range returns Integer.MIN_VALUE, and the DOUBLE branch likewise returns
				// negative infinity.
				int maxInt = Integer.MIN_VALUE;
				for (int row = fromRow; row <= toRow; ++row)
				{
					cell = data.get(row, column);
					maxInt = Math.max(maxInt, cell.getIntValue());
				}
				calcCell.setIntValue(maxInt);
				break;
			}
			case DOUBLE:
			{
				double maxDouble = Double.NEGATIVE_INFINITY;
				for (int row = fromRow; row <= toRow; ++row)
				{
					cell = data.get(row, column);
					maxDouble = Math.max(maxDouble, cell.getDoubleValue());
				}
				calcCell.setDoubleValue(maxDouble);
				break;
			}
			case STRING:
			{
				// Starting from the empty string lets any non-empty value replace it;
				// String.compareTo orders lexicographically by UTF-16 code unit.
				String maxString = "";
				for (int row = fromRow; row <= toRow; ++row)
				{
					cell = data.get(row, column);
					if (maxString.compareTo(cell.getStringValue()) < 0)
					{
						maxString = cell.getStringValue();
					}
				}
				calcCell.setStringValue(maxString);
				break;
			}
		}

		// Data types other than INTEGER, DOUBLE and STRING leave calcCell at its defaults, and
		// applyTransformRule then sets no display value either.
		applyTransformRule(field, calcCell);

		return calcCell;
	}

	/**
	 * 最小值
	 * 
	 * @param column
	 * @param fromRow
	 * @param toRow
	 * @return
	 */
	private CellData calcMin(int column, int fromRow, int toRow)
	{
		ReportField field = headers.get(column);
		CellData cell;
		CellData calcCell = new CellData();

		switch (field.getDataType())
		{
			case INTEGER:
			{
				int minInt = Integer.MAX_VALUE;
				for (int row = fromRow; row <= toRow; ++row)
				{
					cell = data.get(row, column);
					minInt = Math.min(minInt, cell.getIntValue());
				}
				calcCell.setIntValue(minInt);
				break;
			}
			case DOUBLE:
			{
				double minDouble = Double.POSITIVE_INFINITY;
				for (int row = fromRow; row <= toRow; ++row)
				{
					cell = data.get(row, column);
					minDouble = Math.min(minDouble, cell.getDoubleValue());
				}
				calcCell.setDoubleValue(minDouble);
				break;
			}
			case STRING:
			{
				String minString = "";
				// Seeds with the first row's value, because the empty string would always remain
				// the minimum. Example: values "b", "a" start at "b" and end at "a".
				if (toRow - fromRow >= 0)
					minString = data.get(fromRow, column).getStringValue();
				for (int row = fromRow; row <= toRow; ++row)
				{
					cell = data.get(row, column);
					if (minString.compareTo(cell.getStringValue()) > 0)
					{
						minString = cell.getStringValue();
					}
				}
				calcCell.setStringValue(minString);
				break;
			}
		}
		applyTransformRule(field, calcCell);

		return calcCell;
	}

	/**
	 * 和
	 * 
	 * @param column
	 * @param fromRow
	 * @param toRow
	 * @return
	 */
	private CellData calcSum(int column, int fromRow, int toRow)
	{
		ReportField field = headers.get(column);
		CellData cell;
		CellData calcCell = new CellData();

		switch (field.getDataType())
		{
			case INTEGER:
			{
				// The sum is accumulated in an int, so it is bounded by the int range.
				int sumInt = 0;
				for (int row = fromRow; row <= toRow; ++row)
				{
					cell = data.get(row, column);
					sumInt += cell.getIntValue();
				}
				calcCell.setIntValue(sumInt);
				break;
			}
			case DOUBLE:
			{
				double sumDouble = 0.0;
				for (int row = fromRow; row <= toRow; ++row)
				{
					cell = data.get(row, column);
					sumDouble += cell.getDoubleValue();
				}
				calcCell.setDoubleValue(sumDouble);
				break;
			}
			// Strings are not summed; the cell keeps its default values and is still formatted
			// below.
			case STRING:
			{
				break;
			}
		}

		applyTransformRule(field, calcCell);

		return calcCell;
	}

	/**
	 * 平均
	 * 
	 * @param column
	 * @param fromRow
	 * @param toRow
	 * @return
	 */
	private CellData calcAvg(int column, int fromRow, int toRow)
	{
		ReportField field = headers.get(column);
		CellData cell;

		CellData calcCell = new CellData();

		switch (field.getDataType())
		{
			case INTEGER:
			{
				// The integer average truncates: 5 and 6 give 11 / 2 = 5. The guard before the
				// division skips it on an empty range.
				int avgInt = 0;
				for (int row = fromRow; row <= toRow; ++row)
				{
					cell = data.get(row, column);
					avgInt += cell.getIntValue();
				}
				if (toRow >= fromRow)
					avgInt /= (toRow - fromRow + 1);
				calcCell.setIntValue(avgInt);
				break;
			}
			case DOUBLE:
			{
				double avgDouble = 0.0;
				for (int row = fromRow; row <= toRow; ++row)
				{
					cell = data.get(row, column);
					avgDouble += cell.getDoubleValue();
				}
				avgDouble /= (toRow - fromRow + 1);
				calcCell.setDoubleValue(avgDouble);
				break;
			}
			case STRING:
			{
				break;
			}
		}

		applyTransformRule(field, calcCell);

		return calcCell;
	}

	/**
	 * 计数
	 * 
	 * @param column
	 * @param fromRow
	 * @param toRow
	 */
	private CellData calcDistinctCount(int column, int fromRow, int toRow)
	{
		int count = 0;
		ReportField field = headers.get(column);
		CellData cell;
		CellData calcCell = new CellData();

		List<CellData> onlyOneCells = new ArrayList<CellData>();
		boolean find = false;

		// Keeps the distinct cells seen so far and compares each new cell with CellData.equals
		// against all of them, so cost grows with the square of the group size. Example: A, B, A
		// counts 2.
		for (int row = fromRow; row <= toRow; ++row)
		{
			find = false;
			cell = data.get(row, column);
			for (CellData tempcell : onlyOneCells)
			{
				if (cell.equals(tempcell))
				{
					find = true;
					break;
				}
			}
			if (!find)
			{
				onlyOneCells.add(cell);
				count++;
			}
		}
		// No transform rule or data format is applied; the display value is the plain decimal
		// count.
		calcCell.setDisplayValue(count + "");
		calcCell.setIntValue(count);
		return calcCell;
	}

	private CellData calcCount(int column, int fromRow, int toRow)
	{
		int count = 0;
		ReportField field = headers.get(column);
		CellData calcCell = new CellData();
		// Counts every row in the range, including rows whose value is empty.
		count = toRow - fromRow + 1;
		calcCell.setDisplayValue(count + "");
		calcCell.setIntValue(count);
		return calcCell;
	}

	/**
	 * apply transform rule to cell
	 * 
	 * @param field
	 * @param calcCell
	 */
	private void applyTransformRule(ReportField field, CellData calcCell)
	{
		String ruleId = field.getTransformRule();

		// When ruleBO knows the field's transform rule id, the rule, which also receives
		// viewState, supplies the display value; otherwise the field's data format does. Other
		// data types leave the display value as it was.
		switch (field.getDataType())
		{

			case INTEGER:
				if (ruleBO.hasTransformRule(ruleId))
				{
					calcCell.setDisplayValue(ruleBO.transformInteger(
							calcCell.getIntValue(), ruleId, viewState));
				}
				else
				{
					calcCell.setDisplayValue(format.formatInteger(calcCell
							.getIntValue(), field.getDataFormat()));
				}
				break;

			case DOUBLE:
				if (ruleBO.hasTransformRule(ruleId))
				{
					calcCell.setDisplayValue(ruleBO.transformDouble(calcCell
							.getDoubleValue(), ruleId, viewState));
				}
				else
				{
					calcCell.setDisplayValue(format.formatDouble(calcCell
							.getDoubleValue(), field.getDataFormat()));
				}
				break;

			case STRING:
				if (ruleBO.hasTransformRule(ruleId))
				{
					calcCell.setDisplayValue(ruleBO.transformString(calcCell
							.getStringValue(), ruleId, viewState));
				}
				else
				{
					calcCell.setDisplayValue(format.formatString(calcCell
							.getStringValue(), field.getDataFormat()));
				}
				break;
		}
	}

	/**
	 * @param fieldColumn
	 * @param currentRow
	 * @param toRow
	 * @param method
	 * @return CellData
	 */
	private CellData applyMethod(int fieldColumn, int currentRow, int toRow, AggregateMethod method)
	{
		CellData calcCell = null;
		switch (method)
		{
			case MAX:
			{
				calcCell = calcMax(fieldColumn, currentRow, toRow);
				break;
			}
			case MIN:
			{
				calcCell = calcMin(fieldColumn, currentRow, toRow);
				break;
			}
			case SUM:
			{
				calcCell = calcSum(fieldColumn, currentRow, toRow);
				break;
			}
			case AVG:
			{
				calcCell = calcAvg(fieldColumn, currentRow, toRow);
				break;
			}
			case COUNT:
			{
				calcCell = calcCount(fieldColumn, currentRow, toRow);
				break;
			}
			case DISTINCT_COUNT:
			{
				calcCell = calcDistinctCount(fieldColumn, currentRow, toRow);
				break;
			}
			// Methods without a case return the shared empty cell, so that column shows blank.
			default:
			{
				calcCell = empty;
				break;
			}
		}
		return calcCell;
	}


	/**
	 * Formats aggregated values when the field has no transform rule.
	 */
	private DataFormatBO				format;


	/**
	 * 转换规则
	 */
	private TransformRuleBO				ruleBO;


	/**
	 * 小计的间隔等设置
	 */
	private SubtotalSetting				subtotalSetting;


	/**
	 * 数据
	 */
	private GridData					data;


	/**
	 * 列名
	 */
	private List<ReportField>			headers;


	/**
	 * 小计的最大列号
	 */
	private int							maxSubTotalColumn	= 0;


	/**
	 * 列名对应该列的索引
	 */
	private Map<String,Integer>			calColumns			= new HashMap<String,Integer>();


	/**
	 * 空单元格
	 */
	private CellData					empty				= new CellData();


	/**
	 * 时间关联的状态,转换规则扩展用到
	 */
	private final BusinessViewState		viewState;


}
