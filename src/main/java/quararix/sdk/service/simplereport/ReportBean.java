/*
 * Holds what the server returns for an opened report: its parameter list, field list and client
 * configuration string, which Report reads through its getters.
 */
package quararix.sdk.service.simplereport;

import java.util.List;

public class ReportBean {
	private List params;
	private List fields;
	private String clientConfig;
	
	public String getClientConfig(){
		return clientConfig;
	}
	public void setClientConfig(String clientConfig){
		this.clientConfig = clientConfig;
	}
	public List getParams() {
		return this.params;
	}

	public void setParams(List params) {
		this.params = params;
	}

	/**
	 * Prints only params, and params must be non-null.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("params=\n");
		for (int i = 0; i < params.size(); i++) {
			sb.append("item[" + i + "]=" + params.get(i));
		}
		return sb.toString();
	}
	public List getFields(){
		return fields;
	}
	public void setFields(List fields){
		this.fields = fields;
	}
}
