/*
 * Wraps a GridData so that cells in columns with active masking rules are masked as they are read,
 * and passes every other call straight to the wrapped grid. resultSetWarp builds a rule map on the
 * BusinessViewState, keyed by column position, by matching column headers to the state's output
 * fields. It wraps the grid only when that map is non-empty. get masks a single cell, while
 * getData masks the whole grid once, writes it back into the wrapped grid and on later calls
 * returns it without masking again. Each rule is applied by a class loaded by name from the rule's
 * JSON content and cached per decorator.
 */
package quararix.freequery.querydata.store;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.client.maskingrule.IMaskingRule;
import quararix.freequery.client.maskingrule.MaskingRuleService;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.report.OrderBy;
import quararix.freequery.report.ReportField;
import quararix.freequery.repository.mask.MaskingRule;
import quararix.freequery.repository.mask.MaskingRuleBO;
import quararix.net.sf.json.JSONObject;
import quararix.repository.DAOModule;
import quararix.util.MaskingType;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * 报表查询结果集 装饰器
 * 用法：
 *
 * <code>
 *     GridData totalGridData = GridDataDecorator.resultSetWarp(gridData, state);
 *     CellData cd = totalGridData.get(r,c);
 * </code>
 *
 */
public class GridDataDecorator extends GridData {
	/**
	 * The wrapped grid; it holds the data and receives every delegated call, including the masked
	 * rows written back by getData.
	 */
	protected GridData decorator;
	/**
	 * Holds the column rule map that executeMask reads for each cell.
	 */
	protected BusinessViewState state;
	protected BusinessViewBO view;
	/**
	 * Caches rule instances by class name plus rule ID, so one instance serves every cell this
	 * decorator masks with that rule.
	 */
	protected Map<String, IMaskingRule> maskingRuleMap = new HashMap<String, IMaskingRule>();
	// 这个类是装饰类，用来表示是否已经掩码，如果已经掩码，就不需要再进行掩码
	private boolean flag;

	public GridDataDecorator() {

	}

	private GridDataDecorator(GridData decorator, BusinessViewState state) {
		this.decorator = decorator;
		this.state = state;
	}

	public static GridData resultSetWarp(GridData decorator,
			BusinessViewState state) {
		// With no state, or a state marked as extract, nothing is masked and the original grid is
		// returned unwrapped.
		if (state == null || state.isExtract())
			return decorator;
		// The map is replaced before filtering so that rules from an earlier call on the same
		// state cannot carry over to this grid.
		state.setColumnRuleMap(new HashMap<Integer, List<MaskingRuleBO>>());
		filterFieldRule(state, decorator);
		Map<Integer, List<MaskingRuleBO>> columnRuleMap = state
				.getColumnRuleMap();
		// When no column ends up with a rule, the plain grid is returned unwrapped.
		if (columnRuleMap == null || columnRuleMap.isEmpty()) {
			return decorator;
		}
		return new GridDataDecorator(decorator, state);
	}

	/**
	 * 过滤列的掩码规则
	 * 
	 * @param state
	 * @param gridData
	 */
	private static void filterFieldRule(BusinessViewState state,
			GridData gridData) {
		// String headers are used when present, with column names as the fallback; the list
		// position becomes the column index used as the rule map key.
		List<String> headers = gridData.getStringHeaders() != null ? gridData
				.getStringHeaders() : gridData.getColumnNames();
		filterFieldRule(state, headers);
	}

	/**
	 * 过滤列的掩码规则（列按名称给出）
	 */
	static void filterFieldRule(BusinessViewState state, List<String> headers) {
		if (state == null || headers == null || headers.isEmpty()) {
			return;
		}
		MaskingRuleService instance = MaskingRuleService.getInstance();
		List<ReportField> outputFields = state.getOutputFields();
		Map<Integer, List<MaskingRuleBO>> columnRuleMap = state
				.getColumnRuleMap();
		for (int i = 0; i < headers.size(); i++) {
			// The first output field whose name equals the header and that has a business view
			// field decides the rules for column i, and the break below ends the search.
			for (ReportField outputField : outputFields) {
				if (!outputField.getName().equals(headers.get(i))) {
					continue;
				}
				// 获取业务元数据字段
				BusinessViewOutputFieldBO field = outputField
						.getBusinessViewField();
				// An output field without business metadata is skipped, and the search goes on to
				// the next field.
				if (field == null)
					continue;
				List<MaskingRuleBO> newList = new ArrayList<MaskingRuleBO>();
				// 获取掩码规则ID
				String maskingRule = field.getMaskingRule();
				if (!StringUtil.isNullOrEmpty(maskingRule)) {
					String[] rules = maskingRule.split(",");
					// This is taken while the list is still empty, so it is always 0 and the
					// dedupe below runs whenever any rule was kept.
					int size = newList.size();
					for (int j = 0; j < rules.length; j++) {
						if (rules[j] != null) {
							MaskingRuleBO maskingRuleBO = instance
									.getMaskingRuleBOById(rules[j]);
							MaskingRule mr = maskingRuleBO.getMaskingRule();
							// Only enabled rules, with a disabled flag of 0, are considered.
							if (mr != null && mr.getDisabled() == 0) {
								// Apply 3 is always kept. Otherwise apply 1 is kept for a refresh
								// (export type null or "refresh") and apply 2 for any other export
								// type. For example, with r1 at apply 3 and r2 at apply 1, a
								// refresh keeps both and an export keeps only r1.
								if (mr.getApply() == 3) {
									newList.add(instance
											.getMaskingRuleBOById(rules[j]));
								} else if (state.getExportType() == null
										|| state.getExportType()
												.equals("refresh")) {
									if (mr.getApply() == 1)
										newList.add(instance
												.getMaskingRuleBOById(rules[j]));
								} else {
									if (mr.getApply() == 2)
										newList.add(instance
												.getMaskingRuleBOById(rules[j]));
								}
							}

						}
					}

					// 去重
					if (size != newList.size()) {
						// Equal entries from repeated IDs collapse in the HashSet, and the list
						// then follows the set's iteration order.
						HashSet<MaskingRuleBO> hashSet = new HashSet<MaskingRuleBO>(
								newList);
						newList.clear();
						newList.addAll(hashSet);
					}

				}
				// the rules whose apply range holds the current user
				newList = instance.filterUserMaskList(newList);
				// A column whose rules are all filtered out gets no entry, so executeMask leaves
				// its cells untouched.
				if (newList.size() > 0) {
					columnRuleMap.put(i, newList);
				}
				break;
			}
		}
		state.setColumnRuleMap(columnRuleMap);
	}

	/**
	 * 根据当前列是否需要掩码来执行计算和回写
	 * 
	 * @param columnIndex
	 * @param cellData
	 * @return
	 */
	protected CellData executeMask(int columnIndex, CellData cellData) {
		Map<Integer, List<MaskingRuleBO>> columnRuleMap = state
				.getColumnRuleMap();
		if (columnRuleMap.containsKey(columnIndex)) {
			List<MaskingRuleBO> list = columnRuleMap.get(columnIndex);
			// Rules run in list order on the same CellData, so each rule masks the result of the
			// one before it.
			for (MaskingRuleBO maskingRuleBO : list) {
				executeArithmetic(cellData, columnIndex, maskingRuleBO);
			}
		}
		return cellData;
	}

	/**
	 * 执行具体的计算和回写
	 * 
	 * @param cellData
	 * @param index
	 * @param maskingRuleBO
	 * @return
	 */
	protected CellData executeArithmetic(CellData cellData, int index,
			MaskingRuleBO maskingRuleBO) {
		String className = null;
		// The rule content is JSON whose "name" MaskingType maps to an implementing class name; a
		// null alias leaves the cell unchanged.
		String content = maskingRuleBO.getMaskingRule().getContent();
		JSONObject obj = new JSONObject(content);
		String name = obj.optString("name");
		className = MaskingType.getAlias(name);
		Object value = null;
		try {
			if (className != null) {
				IMaskingRule newInstance = maskingRuleMap.get(className
						+ maskingRuleBO.getMaskingRule().getId());
				if (newInstance == null) {
					// The class needs a public constructor taking (MaskingRuleBO,
					// BusinessViewState, BusinessViewBO, ResultSet), and null is passed for the
					// ResultSet.
					Class<?> forName = DAOModule.classLoader
							.loadClass(className);
					Constructor<?> constructor = forName.getConstructor(
							MaskingRuleBO.class, BusinessViewState.class,
							BusinessViewBO.class, ResultSet.class);
					newInstance = (IMaskingRule) constructor.newInstance(
							maskingRuleBO, state, view, null);
					maskingRuleMap.put(
							className + maskingRuleBO.getMaskingRule().getId(),
							newInstance);
				}
				ValueType valueType = cellData.getType();
				if (valueType != null) {
					// Cells with no type or type UNKNOWN are returned unchanged.
					if (valueType != ValueType.UNKNOWN) {
						Method method = newInstance.getClass().getMethod(
								"executeObject", int.class, Object.class);
						Object orightValue = cellData.getValue();
						if (orightValue != null) {
							value = method.invoke(newInstance, index,
									cellData.getValue());
							cellData.setValue(value);
						}
						if (cellData.getDisplayValue() != null) {
							// A display value equal to the original value reuses the masked value.
							// A different one, such as value 123 (Integer) with display "123", is
							// masked on its own.
							if (!cellData.getDisplayValue().equals(orightValue)) {
								value = method.invoke(newInstance, index,
										cellData.getDisplayValue());
							}
							cellData.setDisplayValue(value.toString());
						}
					}
				}

			}
		} catch (Exception e) {
			// Any failure in loading, constructing or invoking the rule is rethrown with the class
			// name, column index and cell value.
			throw new QuararixException(FreeQueryErrorCode.MASKRULE_EXISTSERROR)
					.setDetail("className:" + className + ",index:" + index
							+ ",value:" + cellData.getValue());
		}
		return cellData;
	}

	/**
	 * 取值的时候进行掩码计算
	 */
	@Override
	public CellData get(int row, int column) {
		// Masking runs on every call and writes into the CellData that the wrapped grid returns.
		return executeMask(column, decorator.get(row, column));
	}

	/**
	 * 取数据的时候，维持以前的掩码结果，不再重复掩码计算
	 */
	@Override
	public List<List<CellData>> getData() {
		List<List<CellData>> data = decorator.getData();
		// Masking happens only on the first call and only while rules exist; each cell's position
		// in its row serves as the column index.
		if (data != null && !flag && !state.getColumnRuleMap().isEmpty()) {
			List<List<CellData>> newList = new ArrayList<List<CellData>>();
			List<CellData> newCellList = null;
			for (List<CellData> list : data) {
				newCellList = new ArrayList<CellData>();
				for (int i = 0; i < list.size(); i++) {
					newCellList.add(executeMask(i, list.get(i)));
				}
				newList.add(newCellList);
			}
			// The masked rows are written back so that later reads and sub-grids see masked data.
			decorator.setData(newList);
		}
		// The flag is set even when no masking ran, so this decorator never masks in getData
		// again.
		flag=true;
		return decorator.getData();
	}

	/** 以下全部调用原gridData的方法 **/

	@Override
	public int getRowsCount() {
		return decorator.getRowsCount();
	}

	@Override
	public int getColumnsCount() {
		return decorator.getColumnsCount();
	}

	@Override
	public List<ReportField> getHeaders() {
		return decorator.getHeaders();
	}

	@Override
	public void setHeaders(List<ReportField> headers) {
		decorator.setHeaders(headers);
	}

	@Override
	public void setData(List<List<CellData>> data) {
		decorator.setData(data);
	}

	@Override
	public List<String> getStringHeaders() {
		return decorator.getStringHeaders();
	}

	@Override
	public void setStringHeaders(List<String> stringHeaders) {
		decorator.setStringHeaders(stringHeaders);
	}

	@Override
	public void setWarning(int rowIndex, String warnId) {
		decorator.setWarning(rowIndex, warnId);
	}

	@Override
	public Map<Integer, String> getWarnings() {
		return decorator.getWarnings();
	}

	@Override
	public List<OrderBy> getOrderBys() {
		return decorator.getOrderBys();
	}

	@Override
	public void setOrderBys(List<OrderBy> orderBys) {
		decorator.setOrderBys(orderBys);
	}

	@Override
	public GridData getSubGridData(int startRow, int rowCount) {
		// Runs the one-time full masking before the slice is taken.
		getData();
		return decorator.getSubGridData(startRow, rowCount);
	}

	@Override
	public GridData getSubGridData(int startRow, int rowCount, int startColumn,
			int columnCount) {
		getData();
		return decorator.getSubGridData(startRow, rowCount, startColumn,
				columnCount);
	}

	@Override
	public int getTotalRowsCount() {
		return decorator.getTotalRowsCount();
	}

	@Override
	public void setTotalRowsCount(int totalRowsCount) {
		decorator.setTotalRowsCount(totalRowsCount);
	}

	@Override
	public List<String> getColumnNames() {
		return decorator.getColumnNames();
	}

	@Override
	public void setColumnNames(List<String> columnNames) {
		decorator.setColumnNames(columnNames);
	}

	@Override
	public List<String> getColumnLabels() {
		return decorator.getColumnLabels();
	}

	@Override
	public void setColumnLabels(List<String> columnLabels) {
		decorator.setColumnLabels(columnLabels);
	}

	@Override
	public String toString() {
		return decorator.toString();
	}

}
