/*
 * Adds subtotal rows and a total row to a grid of report data, using its headers. The constructor
 * works out how many leading columns are grouping keys and which aggregate each column uses.
 * calculate pulls the data rows one at a time through a pipe. The pipe holds one RowAccumulator
 * per key column plus an optional total accumulator, and puts detail and subtotal rows into a
 * buffer. While doing so it shifts the warning row numbers that are passed in. calculate then
 * places the total row, rewrites the grid's warnings and stores the new rows; insertTotalAll
 * separately adds a total row supplied by the caller.
 */
package quararix.freequery.querydata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.metadata.TransformRuleBO;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.report.ReportField;
import quararix.freequery.report.SubtotalFieldDefine;
import quararix.freequery.report.SubtotalSetting;
import quararix.freequery.util.AggregateMethod;
import quararix.util.StringUtil;

/**
 * <p>
 * 描述：报表小计计算器：包括计算小计、明细、小计后各级合计以及所有数据的合计
 * <p>
 */
public class SubtotalCalculator
{
    /**
     * Formats a calculated value when the column has no transform rule, or when the rule gives
     * back null.
     */
    private final DataFormatBO       format;
    private final TransformRuleBO    ruleBO;
    private final SubtotalSetting    subtotalSetting;
    private final GridData           data;
    private final List<ReportField>  headers;
    private final int                columnCount;
    /**
     * Text appended to a key value in subtotal rows; TOTAL_DESC is the label for the total row.
     */
    private final String             SUBTOTAL_DESC;
    private final String             TOTAL_DESC;
    /**
     * Number of leading header columns that are X-axis keys; there is one subtotal level per key
     * column, and column i's level closes when the value in column i changes.
     */
    private final int                rowAccumulatorCount;
    /**
     * One entry per column, taken from the Y-axis definition with the same id; null means the
     * column is not aggregated.
     */
    private final AggregateMethod[]  aggregateMethods;
    /**
     * The total row is built here only when an overall total is not being supplied later through
     * insertTotalAll.
     */
    private final boolean            doTotal;
    private final boolean            doSubtotal;
    private final BusinessViewState  viewState;

    public SubtotalCalculator(DataFormatBO _format, TransformRuleBO _ruleBO, SubtotalSetting _subtotalSetting, GridData _data,
            BusinessViewState _viewState)
    {
        this.format = _format;
        this.ruleBO = _ruleBO;
        this.subtotalSetting = _subtotalSetting;
        this.data = _data;
        this.headers = _data.getHeaders();
        this.columnCount = headers.size();
        this.SUBTOTAL_DESC = _subtotalSetting.getSubtotalDesc();
        this.TOTAL_DESC = _subtotalSetting.getTotalDesc();
        this.viewState = _viewState;

        // 计算需要小计的行累加器的个数
        int subtotalCount = 0;
        // Only the leading run of header columns counts: the scan stops at the first header that
        // is not in the X axis. For example, headers [region, city, amount, area] with X axis
        // [region, city, area] give 2, because area comes after a non-key column.
        List<String> columnIDs = _subtotalSetting.getXAxis();
        for (int i = 0; i < columnCount; i++)
        {
            String id = headers.get(i).getId();
            if (!columnIDs.contains(id))
            {
                // If every header is an X-axis id, the loop never breaks and the count stays 0, so
                // no subtotals are made.
                subtotalCount = i;
                break;
            }
        }
        this.rowAccumulatorCount = subtotalCount;

        this.doTotal = _subtotalSetting.isTotal() && !_subtotalSetting.isAllTotal();// 计算总计
        this.doSubtotal = _subtotalSetting.isSubtotal() && rowAccumulatorCount > 0;// 计算小计

        this.aggregateMethods = new AggregateMethod[columnCount];
        for (int i = 0; i < columnCount; i++)
        {
            AggregateMethod method = null;
            ReportField field = headers.get(i);
            // The first matching Y-axis definition wins; a column with no match keeps a null
            // method.
            for (SubtotalFieldDefine define : _subtotalSetting.getYAxis())
            {
                if (field.getId().equals(define.getId()))
                {
                    method = define.getType();
                    break;
                }
            }
            aggregateMethods[i] = method;
        }
    }

    public void calculate()
    {
        // With nothing to add, the data and the warnings are left untouched.
        if (!doTotal && !doSubtotal)
            return;

        // 是否需要更新预警行号
        boolean needUpdateWarningRowNumber = (doSubtotal && subtotalSetting.isShowdetail()) || (!doSubtotal && subtotalSetting.isTotalFirst());
        int warningRowCount = 0;
        Map<Integer, String> warnings = data.getWarnings();
        List<Integer> keys = new ArrayList<Integer>();
        if (needUpdateWarningRowNumber)
        {
            // 取output的warning信息并记录rownumber
            keys = new ArrayList<Integer>(warnings.keySet());
            // The keys are sorted ascending because addRow in the pipe moves forward through
            // warningRowNumbers in order, and it depends on that order.
            Collections.sort(keys, new Comparator<Integer>()
            {
                @Override
                public int compare(Integer o1, Integer o2)
                {
                    return o1 - o2;
                }
            });
            warningRowCount = keys.size();
        }
        // The pipe adjusts this array in place as it puts in non-detail rows, so after iteration
        // it holds the row numbers in the new output.
        int[] warningRowNumbers = new int[warningRowCount];
        String[] warningIds = new String[warningRowCount];
        for (int i = 0; i < warningRowCount; i++)
        {
            int key = keys.get(i);
            warningRowNumbers[i] = key;
            warningIds[i] = warnings.get(key);
        }

        // 进行小计
        Iterator<List<CellData>> iter = createIterator(data.getData().iterator(), warningRowNumbers);
        List<List<CellData>> output = new ArrayList<List<CellData>>();
        while (iter.hasNext())
        {
            output.add(iter.next());
        }

        // 设置总计标签

        if (doTotal)
        {
            // 设置一下总计显示名称，显示在第一列
            List<CellData> total = output.get(output.size() - 1);
            CellData cell = total.get(0);
            // Key columns of the total row already carry TOTAL_DESC. This covers the case where
            // the first column is not a key, such as when rowAccumulatorCount is 0, so that cell
            // can be an empty blank.
            if (StringUtil.isNullOrEmpty(cell.getStringValue()) && !StringUtil.isNullOrEmpty(TOTAL_DESC))
            {
                cell.setStringValue(TOTAL_DESC);
                cell.setDisplayValue(TOTAL_DESC);
            }
        }
        // 移动WarningRowNumber
        if (doTotal && subtotalSetting.isTotalFirst())
        {
            // Moving the total to the front pushes every detail row down one, so each warning row
            // number gets +1. For example, a warning on row 4 ends up on row 5.
            List<CellData> total = output.remove(output.size() - 1);
            output.add(0, total);
            for (int i = 0; i < warningRowCount; i++)
            {
                warningRowNumbers[i] += 1;
            }
        }

        // 修改output的warnings(需要在calculate处理，因为此处可以判断是小计显示还是明细)
        if (doSubtotal && (!subtotalSetting.isShowdetail()))
        {
            // When only subtotals are shown, the detail rows that the warnings point to are not in
            // the output, so every warning is dropped.
            warnings.clear();
        }
        else
        {
            if (needUpdateWarningRowNumber)
            {
                // The row numbers and ids were copied into arrays before this clear, so they are
                // written back under their new row numbers.
                warnings.clear();
                for (int i = 0; i < warningRowCount; i++)
                {
                    int rowIndex = warningRowNumbers[i];
                    String warnId = warningIds[i];
                    data.setWarning(rowIndex, warnId);
                }
            }
        }
        // 放入合计后的数据
        data.setData(output);
    }

    /**
     * <p>
     * 描述:插入总计行
     * 
     * @param totalAll 总计数据
     */
    public void insertTotalAll(List<CellData> totalAll)
    {
        // This is the case that doTotal leaves out: the overall total is worked out elsewhere and
        // handed in.
        if (subtotalSetting.isTotal() && (subtotalSetting.isAllTotal()))
        {
            if (totalAll != null && totalAll.size() > 0)
            {
                // The supplied list is copied, so trimming or changes here do not reach the
                // caller's list.
                List<CellData> temp = new ArrayList<CellData>();
                temp.addAll(totalAll);
                // 总计行的列数不能超过数据行的列数
                if (data.getData().size() > 0)
                {
                    int colCount = data.getData().get(0).size();
                    if (temp.size() > colCount)
                    {
                        // Extra trailing cells are cut to the width of the first data row; for
                        // example, a 6-cell total over 4-column rows keeps cells 0 to 3. With no
                        // data rows it is not trimmed.
                        temp = temp.subList(0, colCount);
                    }
                }
                if (subtotalSetting.isTotalFirst())
                {
                    // Adding at index 0 shifts every existing row down by one, so every warning
                    // row number moves by +1. Because all of them shift the same way, the keys do
                    // not need sorting.
                    data.getData().add(0, temp);
                    Map<Integer, String> warnings = data.getWarnings();
                    int warningRowCount = warnings.size();
                    if (warningRowCount <= 0)
                        return;
                    // 取output的warning信息并记录rownumber
                    List<Integer> keys = new ArrayList<Integer>(warnings.keySet());
                    int[] warningRowNumbers = new int[warningRowCount];
                    String[] warningIds = new String[warningRowCount];
                    for (int i = 0; i < warningRowCount; i++)
                    {
                        int key = keys.get(i);
                        warningRowNumbers[i] = key + 1;
                        warningIds[i] = warnings.get(key);
                    }
                    // 修改output的warnings
                    warnings.clear();
                    for (int i = 0; i < warningRowCount; i++)
                    {
                        int rowIndex = warningRowNumbers[i];
                        String warnId = warningIds[i];
                        data.setWarning(rowIndex, warnId);
                    }
                }
                else
                {
                    data.getData().add(temp);
                }
            }
        }

    }

    /**
     * Returns a lazy iterator: each hasNext feeds input rows into the pipe until the pipe has
     * output ready. When input runs out it writes null once, which makes the pipe flush the last
     * subtotals and the total.
     */
    public Iterator<List<CellData>> createIterator(final Iterator<List<CellData>> input, int[] warningRowNumbers)
    {
        final IPipe pipe = createPipe(warningRowNumbers);
        return new Iterator<List<CellData>>()
        {
            private Iterator<List<CellData>> iter = input;
            private List<CellData>           next;

            @Override
            public boolean hasNext()
            {
                // One input row may produce several output rows (subtotals plus the detail) or
                // none (a hidden detail row), so the loop keeps writing until a row can be read or
                // both the pipe and the input are empty.
                while (next == null)
                {
                    next = pipe.read();
                    if (next != null)
                        break;
                    if (iter == null)
                        break;
                    if (iter.hasNext())
                    {
                        pipe.write(iter.next());
                    }
                    else
                    {
                        pipe.write(null);
                        // Setting iter to null records that the end marker was sent, so it is
                        // never written twice and the loop can stop.
                        iter = null;
                    }
                }
                return next != null;
            }

            @Override
            public List<CellData> next()
            {
                if (!hasNext())
                    throw new NoSuchElementException();
                // The finally clears the cached row after it is returned, so the next hasNext
                // fetches a new one.
                try
                {
                    return next;
                }
                finally
                {
                    next = null;
                }
            }

            @Override
            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * The accumulators and the buffer belong to this one pipe. They are filled by write and
     * drained by read, in first-in, first-out order.
     */
    public IPipe createPipe(final int[] warningRowNumbers)
    {
        final List<List<CellData>> buffer = new LinkedList<List<CellData>>();

        RowAccumulator[] rowAccumulators = new RowAccumulator[rowAccumulatorCount];
        for (int i = 0; i < rowAccumulatorCount; i++)
        {
            rowAccumulators[i] = new RowAccumulator(i);
        }

        RowAccumulator total = null;
        if (doTotal)
            total = new RowAccumulator(-1);
        final RowAccumulator totalAccumulator = total;
        // 进行合计
        return new IPipe()
        {
            @Override
            public AggregateMethod[] getAggregateMethods()
            {
                return aggregateMethods;
            }

            @Override
            public List<CellData> read()
            {
                if (buffer.isEmpty())
                    return null;
                return buffer.remove(0);
            }

            @Override
            public boolean isEmpty()
            {
                return buffer.isEmpty();
            }

            @Override
            public void write(List<CellData> row)
            {
                // A null row marks the end of input: every open subtotal level is closed from
                // level 0, then the total row is added.
                if (row == null)
                {
                    // end
                    if (doSubtotal)
                    {
                        insertSubtotal(rowAccumulators, 0);
                    }
                    if (totalAccumulator != null)
                    {
                        insertTotal(totalAccumulator, subtotalSetting.isTotalFirst());
                    }
                    return;
                }
                if (doSubtotal)
                {
                    // Levels are checked from the outermost key inward. A change at level j
                    // flushes levels j and deeper, so the deeper accumulators are reset before
                    // they are checked and accept the row. For example, rows (A,x),(A,y),(B,z):
                    // the second row closes the x subtotal at level 1, and the third row closes
                    // the y subtotal and, if every level is subtotalled, the A subtotal.
                    for (int j = 0; j < rowAccumulatorCount; j++)
                    {
                        RowAccumulator rowAcc = rowAccumulators[j];
                        if (!rowAcc.accept(row))
                        {
                            insertSubtotal(rowAccumulators, j);
                        }
                        // The row is processed after any flush, so it starts the new group and is
                        // not counted in the group that just closed.
                        rowAcc.process(row);
                    }
                }
                if (totalAccumulator != null)
                    totalAccumulator.process(row);
                // Detail rows are passed on only when details are shown or there are no subtotals;
                // the accumulators have already taken the row in either case.
                if (!doSubtotal || subtotalSetting.isShowdetail())
                    addRow(row, true);
            }

            // Scans from the innermost level out to columnIndex. The innermost subtotal row is
            // always added. Outer levels are added only when subtotals are made at every level,
            // but all of these levels are reset. A null result, as from a Copy key column that has
            // seen no row, adds no row; this is what happens at the end of empty input.
            private void insertSubtotal(RowAccumulator[] rowAccumulators, int columnIndex)
            {
                boolean doAdd = true;// 第一个插入小计那一列为true，以后为每列之后的小计的标记
                boolean isSubtotalEveryLevel = subtotalSetting.isSubtotalEveryLevel(); // 是否每列都进行小计
                // 从后向前扫描
                for (int i = rowAccumulatorCount - 1; i >= columnIndex; i--)
                {
                    RowAccumulator rowAcc = rowAccumulators[i];
                    List<CellData> subtotalRow = rowAcc.getResult();
                    if (doAdd)
                    {
                        if (subtotalRow != null)
                            addRow(subtotalRow, false);
                        doAdd = isSubtotalEveryLevel;
                    }
                    rowAcc.reset();
                }
            }

            private void insertTotal(RowAccumulator rowAcc, boolean isTotalFirst)
            {
                List<CellData> totalRow = rowAcc.getResult();
                addRow(totalRow, false);
                rowAcc.reset();
            }

            // Index of the last row put in the buffer; -1 before any row, so the first row gets 0.
            private int                currentRowIndex   = -1;
            // Points to the first warning that may still need moving. Warnings before it belong to
            // rows already passed, and there is no reason to check them again.
            private int                startUpdateIndex  = 0;
            private int                warningRowCount   = warningRowNumbers.length;

            // 插入非明细行时，后移其后的预警行号
            private void addRow(List<CellData> row, boolean isDetail)
            {
                buffer.add(row);
                currentRowIndex++;
                if (isDetail || warningRowCount <= 0)
                    return;
                // A subtotal or total placed at currentRowIndex pushes down every later detail
                // row. So each warning at or after that index gets +1. For example, warnings [1,3]
                // with a subtotal placed at row 2 become [1,4].
                while (startUpdateIndex < warningRowCount && warningRowNumbers[startUpdateIndex] < currentRowIndex)
                {
                    startUpdateIndex++;
                }
                for (int i = startUpdateIndex; i < warningRowCount; i++)
                {
                    warningRowNumbers[i]++;
                }
            }
        };
    }

    /**
     * Accumulates one subtotal level. columnIndex is the key column whose change closes the group,
     * or -1 for the total, which never closes on a key change.
     */
    private class RowAccumulator
    {
        private final ICellAccumulator[] cellAccumulators;
        private final int                columnIndex;
        private CellData     cellData;

        public RowAccumulator(int columnIndex)
        {
            this.columnIndex = columnIndex;
            this.cellAccumulators = new ICellAccumulator[columnCount];
            for (int i = 0; i < columnCount; i++)
            {
                ICellAccumulator cellAcc = null;
                // Aggregated columns get a calculating accumulator. Key columns with no aggregate
                // keep the value from the last row (Copy), and other columns with no aggregate
                // stay blank.
                if (aggregateMethods[i] != null && aggregateMethods[i] != AggregateMethod.NULL)
                {
                    if (aggregateMethods[i] == AggregateMethod.COUNT)
                        cellAcc = new Count();
                    else if (aggregateMethods[i] == AggregateMethod.DISTINCT_COUNT)
                        cellAcc = new DistinctCount();
                    else if (aggregateMethods[i] == AggregateMethod.MAX)
                        cellAcc = new Max(headers.get(i));
                    else if (aggregateMethods[i] == AggregateMethod.MIN)
                        cellAcc = new Min(headers.get(i));
                    else if (aggregateMethods[i] == AggregateMethod.SUM)
                        cellAcc = new Sum(headers.get(i));
                    else if (aggregateMethods[i] == AggregateMethod.AVG)
                        cellAcc = new Avg(headers.get(i));
                    else
                    {
                        // Any AggregateMethod other than NULL and the six handled above fails as
                        // soon as the accumulator is created.
                        throw new RuntimeException();
                    }
                }
                else
                {
                    if (i < rowAccumulatorCount)
                        cellAcc = new Copy();
                    else
                        cellAcc = new Blank();
                }
                cellAccumulators[i] = cellAcc;
            }
        }

        public boolean accept(List<CellData> row)
        {
            if (columnIndex == -1)
                return true;
            // The first row after a reset always fits, because no key value has been recorded yet.
            if (cellData == null)
                return true;
            // Uses CellData.equals against the key value recorded from the group's first row.
            return row.get(columnIndex).equals(cellData);
        }

        public void process(List<CellData> row)
        {
            // Records the key from the first row of the group; later rows are compared against it
            // in accept.
            if (columnIndex != -1 && cellData == null)
                cellData = row.get(columnIndex);
            for (int i = 0; i < cellAccumulators.length; i++)
            {
                cellAccumulators[i].process(row.get(i));
            }
        }

        public List<CellData> getResult()
        {
            CellData descCell = null;
            if (columnIndex == -1)
            {
                descCell = new CellData();
                descCell.setStringValue(TOTAL_DESC);
                descCell.setDisplayValue(TOTAL_DESC);
            }
            List<CellData> result = new ArrayList<CellData>();
            for (int i = 0; i < cellAccumulators.length; i++)
            {
                CellData cellResult = cellAccumulators[i].getResult();

                // The subtotal label is the display value of the key column plus SUBTOTAL_DESC,
                // such as "x " + SUBTOTAL_DESC. If that column's result is null, no row is
                // produced.
                if (descCell == null && columnIndex == i)
                {
                    descCell = new CellData();
                    if (cellResult == null)
                    {
                        return null;
                    }
                    String desc = cellResult.getDisplayValue() + " " + SUBTOTAL_DESC;
                    descCell.setStringValue(desc);
                    descCell.setDisplayValue(desc);
                }

                // Once the label cell exists, it takes the place of key columns from columnIndex
                // on, and the same instance sits in each of them. Key columns before it keep their
                // copied outer key values; for the total, every key column is given the TOTAL_DESC
                // cell.
                if (descCell != null &&
                    // 只有X轴维度列下面显示小计说明
                    i < rowAccumulatorCount)
                    cellResult = descCell;
                result.add(cellResult);

            }
            return result;
        }

        public void reset()
        {
            cellData = null;
            for (int i = 0; i < cellAccumulators.length; i++)
            {
                cellAccumulators[i].reset();
            }
        }
    }

    /**
     * Keeps the most recent cell it was given, which holds the group's key value for key columns
     * within a closed group.
     */
    private class Copy implements ICellAccumulator
    {
        private CellData cellData;

        @Override
        public CellData getResult()
        {
            return cellData;
        }

        @Override
        public void process(CellData cell)
        {
            this.cellData = cell;
        }

        @Override
        public void reset()
        {
            this.cellData = null;
        }
    }

    private class Blank implements ICellAccumulator
    {
        /**
         * One shared empty-string cell is returned for every result of this accumulator.
         */
        private final CellData BLANK = new CellData();
        {
            BLANK.setStringValue("");
        }

        @Override
        public CellData getResult()
        {
            return BLANK;
        }

        @Override
        public void process(CellData cell)
        {
        }

        @Override
        public void reset()
        {
        }
    }

    /**
     * Counts every cell passed in, whatever its value, and gives the count as both int and display
     * value with no formatting.
     */
    private class Count implements ICellAccumulator
    {
        private int count;

        @Override
        public void process(CellData cell)
        {
            this.count++;
        }

        @Override
        public void reset()
        {
            this.count = 0;
        }

        @Override
        public CellData getResult()
        {
            CellData result = new CellData();
            result.setDisplayValue(String.valueOf(count));
            result.setIntValue(count);
            return result;
        }
    }

    private class DistinctCount implements ICellAccumulator
    {
        /**
         * Distinct values depend on how CellData implements equals and hashCode; reset swaps in a
         * new empty set.
         */
        private Set<CellData> set;

        public DistinctCount()
        {
            reset();
        }

        @Override
        public void process(CellData cell)
        {
            this.set.add(cell);
        }

        @Override
        public void reset()
        {
            this.set = new HashSet<CellData>();
        }

        @Override
        public CellData getResult()
        {
            int count = set.size();
            CellData result = new CellData();
            result.setDisplayValue(String.valueOf(count));
            result.setIntValue(count);
            return result;
        }
    }

    /**
     * Tracks the largest value for the column's data type. Types other than INTEGER, DOUBLE and
     * STRING are not accumulated and return a cell with only their type set.
     */
    private class Max implements ICellAccumulator
    {
        private final ReportField field;
        private int         maxInt;
        private double      maxDouble;
        private String      maxString;

        public Max(ReportField reportField)
        {
            this.field = reportField;
            reset();
        }

        @Override
        public CellData getResult()
        {
            CellData result = new CellData();
            switch (field.getDataType())
            {
            case INTEGER:
                result.setIntValue(maxInt);
                break;
            case DOUBLE:
                result.setDoubleValue(maxDouble);
                break;
            case STRING:
                result.setStringValue(maxString);
                break;
            default:
                result.setType(field.getDataType());
            }

            applyTransformRule(field, result);
            return result;
        }

        @Override
        public void process(CellData cell)
        {
            switch (field.getDataType())
            {
            case INTEGER:
                maxInt = Math.max(maxInt, cell.getIntValue());
                break;
            case DOUBLE:
                maxDouble = Math.max(maxDouble, cell.getDoubleValue());
                break;
            case STRING:
                // Starting from "" means the first string that is not empty replaces it, so no
                // separate first-value flag is needed.
                if (maxString.compareTo(cell.getStringValue()) < 0)
                    maxString = cell.getStringValue();
                break;
            }
        }

        @Override
        public void reset()
        {
            // With no rows processed, getResult reports these starting values: Integer.MIN_VALUE,
            // negative infinity or "".
            maxInt = Integer.MIN_VALUE;
            maxDouble = Double.NEGATIVE_INFINITY;
            maxString = "";
        }
    }

    private class Min implements ICellAccumulator
    {
        private final ReportField field;
        private int         minInt;
        private double      minDouble;
        private String      minString;
        private boolean     setMinString;

        public Min(ReportField field)
        {
            this.field = field;
            reset();
        }

        @Override
        public CellData getResult()
        {
            CellData result = new CellData();
            switch (field.getDataType())
            {
            case INTEGER:
                result.setIntValue(minInt);
                break;
            case DOUBLE:
                result.setDoubleValue(minDouble);
                break;
            case STRING:
                result.setStringValue(minString);
                break;
            default:
                result.setType(field.getDataType());
            }

            applyTransformRule(field, result);
            return result;
        }

        @Override
        public void process(CellData cell)
        {
            switch (field.getDataType())
            {
            case INTEGER:
                minInt = Math.min(minInt, cell.getIntValue());
                break;
            case DOUBLE:
                minDouble = Math.min(minDouble, cell.getDoubleValue());
                break;
            case STRING:
                // minString starts as null, so the first string seeds it before any compareTo is
                // done; setMinString is set to true again on each reset.
                if (setMinString)
                {
                    minString = cell.getStringValue();
                    setMinString = false;
                }
                if (minString.compareTo(cell.getStringValue()) > 0)
                    minString = cell.getStringValue();
                break;
            }
        }

        @Override
        public void reset()
        {
            minInt = Integer.MAX_VALUE;
            minDouble = Double.POSITIVE_INFINITY;
            minString = null;
            setMinString = true;
        }
    }

    /**
     * Fields are protected so Avg can read the running sums; INTEGER and DOUBLE are summed in
     * separate fields, and other types are ignored.
     */
    private class Sum implements ICellAccumulator
    {
        protected final ReportField field;
        protected int               sumInt;
        protected double            sumDouble;

        public Sum(ReportField field)
        {
            this.field = field;
        }

        @Override
        public CellData getResult()
        {
            CellData result = new CellData();
            switch (field.getDataType())
            {
            case INTEGER:
                result.setIntValue(sumInt);
                break;
            case DOUBLE:
                result.setDoubleValue(sumDouble);
                break;
            default:
                result.setType(field.getDataType());
            }

            applyTransformRule(field, result);
            return result;
        }

        @Override
        public void process(CellData cell)
        {
            switch (field.getDataType())
            {
            case INTEGER:
                sumInt += cell.getIntValue();
                break;
            case DOUBLE:
                sumDouble += cell.getDoubleValue();
                break;
            }
        }

        @Override
        public void reset()
        {
            this.sumInt = 0;
            this.sumDouble = 0;
        }
    }

    /**
     * Reuses Sum's totals and counts the cells processed, so the average is sum divided by count.
     */
    private class Avg extends Sum
    {
        private int count;

        public Avg(ReportField field)
        {
            super(field);
        }

        @Override
        public CellData getResult()
        {
            CellData result = new CellData();
            switch (field.getDataType())
            {
            case INTEGER:
                // Integer averages use integer division, so a sum of 7 over 2 rows gives 3. With
                // no rows it returns the sum, which is 0.
                result.setIntValue(count == 0 ? sumInt : sumInt / count);
                break;
            case DOUBLE:
                result.setDoubleValue(sumDouble / count);
                break;
            default:
                result.setType(field.getDataType());
            }

            applyTransformRule(field, result);
            return result;
        }

        @Override
        public void process(CellData value)
        {
            super.process(value);
            this.count++;
        }

        @Override
        public void reset()
        {
            super.reset();
            this.count = 0;
        }
    }

    private interface ICellAccumulator
    {
        void process(CellData cell);

        CellData getResult();

        void reset();
    }

    /**
     * Sets the display value of a calculated cell. A transform rule is used when the column has
     * one and it gives back a non-null result; otherwise the column's data format is applied.
     * Types other than the three handled here keep their display value unchanged.
     */
    private void applyTransformRule(ReportField field, CellData calcCell)
    {
        String ruleId = field.getTransformRule();
        switch (field.getDataType())
        {
        case INTEGER:
            if (ruleBO.hasTransformRule(ruleId) &&ruleBO.transformInteger(calcCell.getIntValue(), ruleId, viewState) != null)
                calcCell.setDisplayValue(ruleBO.transformInteger(calcCell.getIntValue(), ruleId, viewState));
            else
                calcCell.setDisplayValue(format.formatInteger(calcCell.getIntValue(), field.getDataFormat()));
            break;
        case DOUBLE:
            if (ruleBO.hasTransformRule(ruleId) && ruleBO.transformDouble(calcCell.getDoubleValue(), ruleId, viewState) != null)
                calcCell.setDisplayValue(ruleBO.transformDouble(calcCell.getDoubleValue(), ruleId, viewState));
            else
                calcCell.setDisplayValue(format.formatDouble(calcCell.getDoubleValue(), field.getDataFormat()));
            break;
        case STRING:
            if (ruleBO.hasTransformRule(ruleId) && ruleBO.transformString(calcCell.getStringValue(), ruleId, viewState) != null)
                calcCell.setDisplayValue(ruleBO.transformString(calcCell.getStringValue(), ruleId, viewState));
            else
                calcCell.setDisplayValue(format.formatString(calcCell.getStringValue(), field.getDataFormat()));
            break;
        }
    }

    /**
     * Push/pull contract used by createIterator: write takes input rows, or null to end the input,
     * and read returns buffered output rows in order, or null when none are waiting.
     */
    public interface IPipe
    {
        AggregateMethod[] getAggregateMethods();

        void write(List<CellData> newRow);

        List<CellData> read();

        boolean isEmpty();
    }
}
