/*
 * A plain mutable bean holding a client id, a list of report parameters and the id of a parameter
 * panel; setParams stores the given list reference rather than a copy.
 */
package quararix.freequery.report;

import java.util.List;

public class SimpleReportBean {
	private String clientId;
	private List<ReportParameterBO> params;
	private String parameterPanelId;
	public String getClientId() {
		return clientId;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public List<ReportParameterBO> getParams() {
		return params;
	}
	public void setParams(List<ReportParameterBO> params) {
		this.params = params;
	}
	public String getParameterPanelId() {
		return parameterPanelId;
	}
	public void setParameterPanelId(String parameterPanelId) {
		this.parameterPanelId = parameterPanelId;
	}
	
}
