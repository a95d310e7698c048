/*
 * Carries a report's parameter and field lists. toString walks params and fails on a null list;
 * fields are not printed.
 */
package quararix.sdk.simplereport;

import java.util.List;

@Deprecated
public class ReportBean
{
	private List params;
	private List fields;

	List getParams() {
		return params;
	}

	void setParams(List params) {
		this.params = params;
	}
	
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("params=\n");
		for (int i = 0; i < params.size(); i++) {
			sb.append("item[" + i + "]=" + params.get(i));
		}
		return sb.toString();
	}

	List getFields() {
		return fields;
	}

	void setFields(List fields) {
		this.fields = fields;
	}
}
