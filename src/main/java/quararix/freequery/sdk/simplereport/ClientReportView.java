/*
 * Pairs the server-side client id returned by openQuery with the ReportBean of parameters and
 * fields; Report passes that client id on every later remote call for the opened report.
 */
package quararix.freequery.sdk.simplereport;

public class ClientReportView {
    private String clientId;
    private ReportBean reportBean;
    public String getClientId() {
        return clientId;
    }
    void setClientId(String clientId) {
        this.clientId = clientId;
    }
    public ReportBean getReportBean() {
        return reportBean;
    }
    void setReportBean(ReportBean reportBean) {
        this.reportBean = reportBean;
    }
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("clientId="+clientId);
        sb.append("reportBean="+reportBean);
        return sb.toString();
    }

}
