package quararix.sdk.service.simplereport;

/**
 * Pairs the clientId handle used in every report service call with the bean for the opened report.
 */
public class ClientReportView {
	private String clientId;

	private ReportBean reportBean;

	/**
	 * @return Returns the clientId.
	 */
	public String getClientId() {
		return clientId;
	}

	/**
	 * @param clientId
	 *            The clientId to set.
	 */
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * @return Returns the reportBean.
	 */
	public ReportBean getReportBean() {
		return reportBean;
	}

	/**
	 * @param reportBean
	 *            The reportBean to set.
	 */
	public void setReportBean(ReportBean reportBean) {
		this.reportBean = reportBean;
	}

	/**
	 * The two parts are appended with no separator between them.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("clientId=" + clientId);
		sb.append("reportBean=" + reportBean);
		return sb.toString();
	}
}
