/*
 * Plain holder for a view's basic settings: its field list, flags for including a dataset, being a
 * parameter view and having its table copied, and a map from column index to masking rules.
 * Setters keep the given references as they are, and getters return those same references.
 */
package quararix.freequery.report;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.freequery.repository.IField;
import quararix.freequery.repository.mask.MaskingRuleBO;

public class BasicState {
	private List<? extends IField> fields;

	private boolean includeDataset;
	private boolean isParamView;
	/**
	 * Starts as an empty map, so the getter returns null only after setColumnRuleMap(null).
	 */
	private Map<Integer, List<MaskingRuleBO>> columnRuleMap = new HashMap<Integer, List<MaskingRuleBO>>();
	// 是否刷新过表
	private boolean copiedTable;

	public BasicState() {

	}

	public List<? extends IField> getFields() {
		return fields;
	}

	public void setFields(List<? extends IField> fields) {
		this.fields = fields;
	}

	public Map<Integer, List<MaskingRuleBO>> getColumnRuleMap() {
		return columnRuleMap;
	}

	public void setColumnRuleMap(Map<Integer, List<MaskingRuleBO>> columnRuleMap) {
		this.columnRuleMap = columnRuleMap;
	}

	public boolean isParamView() {
		return isParamView;
	}

	public void setParamView(boolean isParamView) {
		this.isParamView = isParamView;
	}

	public boolean isIncludeDataset() {
		return includeDataset;
	}

	public void setIncludeDataset(boolean includeDataset) {
		this.includeDataset = includeDataset;
	}

	public void setCopiedTable(boolean copiedTable) {
		this.copiedTable = copiedTable;
	}

	public boolean getCopiedTable() {
		return this.copiedTable;
	}
}
