/*
 * Holds what is known about one business-view dataset: its client ID, a row count and the output
 * column names and types as two separate lists. It is a plain mutable holder with no checks.
 */
package quararix.sdk.service.businessview;

import java.util.List;

/**
 * 业务模型数据集的元数据：数据集的客户端ID、总行数（未取时为-1）、各输出列的名称和数据类型
 */
public class ViewMetaData {
	private String clientId;

	/**
	 * Java's default is 0, not -1, so the -1 for "not fetched" only appears once
	 * setTotalRowCount(-1) is called.
	 */
	private int totalRowCount;

	/**
	 * Both list setters keep the caller's list object itself, so later changes to that list show
	 * through the getters.
	 */
	private List<String> fieldNames;

	private List<String> fieldTypes;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public int getTotalRowCount() {
		return totalRowCount;
	}

	public void setTotalRowCount(int totalRowCount) {
		this.totalRowCount = totalRowCount;
	}

	public List<String> getFieldNames() {
		return fieldNames;
	}

	public void setFieldNames(List<String> fieldNames) {
		this.fieldNames = fieldNames;
	}

	public List<String> getFieldTypes() {
		return fieldTypes;
	}

	public void setFieldTypes(List<String> fieldTypes) {
		this.fieldTypes = fieldTypes;
	}
}
