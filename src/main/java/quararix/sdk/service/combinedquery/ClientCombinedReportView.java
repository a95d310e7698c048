/*
 * Extends the report view with the query client id, condition panel id and parameter panel id that
 * a combined query needs.
 */
package quararix.sdk.service.combinedquery;

import quararix.sdk.service.simplereport.ClientReportView;

/**
 * 查询视图，作为SDK开发时远程调用后的一种代理
 *
 */
public class ClientCombinedReportView extends ClientReportView {

	private String queryClientId;
	public String getQueryClientId() {
		return queryClientId;
	}
	public void setQueryClientId(String queryClientId) {
		this.queryClientId = queryClientId;
	}
	/**
	 * The report client id is the inherited client id under another name, so setting either one
	 * changes both.
	 */
	public String getReportClientId(){
		return getClientId();
	}
	public void setReportClientId(String reportClientId){
		setClientId(reportClientId);
	}

	String condPanelClientId = null;
	public String getCondPanelClientId() {
		return condPanelClientId;
	}
	public void setCondPanelClientId(String condPanelClientId) {
		this.condPanelClientId = condPanelClientId;
	}

	String paramPanelId = null;
	public String getParamPanelId() {
		return paramPanelId;
	}
	public void setParamPanelId(String paramPanelId) {
		this.paramPanelId = paramPanelId;
	}

}
