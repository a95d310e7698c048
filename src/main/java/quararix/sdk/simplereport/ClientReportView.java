/*
 * Pairs a client id with a report bean; toString joins them without a separator, so id "c1" prints
 * as "clientId=c1reportBean=...".
 */
package quararix.sdk.simplereport;

@Deprecated
public class ClientReportView
{
	private String clientId;
	private quararix.sdk.service.simplereport.ReportBean reportBean;

	public String getClientId() {
		return clientId;
	}

	void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public quararix.sdk.service.simplereport.ReportBean getReportBean() {
		return reportBean;
	}

	void setReportBean(quararix.sdk.service.simplereport.ReportBean reportBean) {
		this.reportBean = reportBean;
	}


	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("clientId=" + clientId);
		sb.append("reportBean=" + reportBean);
		return sb.toString();
	}
}
