/*
 * Serializable holder for what a client needs to show one opened report: the report definition
 * bean, paging size, ordering text, warnings, multi-header text, charts, parameter panel settings,
 * cache and custom-order flags, and a message. It does no work beyond storing values. The one
 * exception is getReportBean, which creates an empty bean the first time it is read while none is
 * set.
 */
package quararix.freequery.client.simplereport;

import java.io.Serializable;
import java.util.List;

import quararix.chart.IChartBO;
import quararix.freequery.client.businessview.WarningBean;

public class ClientReportView implements Serializable {
	private String clientId ;
	/**
	 * Defaults to 0 until set, like retrieveCountSettingValue; the booleans default to false.
	 */
	private int rowsPerPage;
	private ClientReportBean reportBean ;
	private String orderBys;
	private List<WarningBean> warnings;
	private String multiHeaders;
	private List<String> chartOptions;
	private List<IChartBO> charts;
	private String paramLayout;
	private String parameterPanelId;
	private boolean parameterPanelDisable;
	private int retrieveCountSettingValue;
	private boolean IsEnabledCache;
	private boolean hasValidCustomOrderRule = false;
	private String message;
	
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * Lazily creates an empty ClientReportBean, so callers never get null here and may call
	 * setters on the result straight away. The created bean is kept, so later calls return the
	 * same instance until setReportBean replaces it. Because of this, setReportBean(null) does not
	 * make this getter return null.
	 */
	public ClientReportBean getReportBean() {
		if(reportBean == null){
			reportBean = new ClientReportBean();
		}
		return reportBean;
	}

	public void setReportBean(ClientReportBean reportBean) {
		this.reportBean = reportBean;
	}

	public int getRowsPerPage() {
		return rowsPerPage;
	}
	public void setRowsPerPage(int rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
	}
	public String getOrderBys() {
		return orderBys;
	}
	public void setOrderBys(String orderBys) {
		this.orderBys = orderBys;
	}
	public List<String> getChartOptions() {
		return chartOptions;
	}
	public void setChartOptions(List<String> chartOptions) {
		this.chartOptions = chartOptions;
	}

    public List<IChartBO> getCharts() {
        return charts;
    }

    public void setCharts(List<IChartBO> charts) {
        this.charts = charts;
    }

	public String getMultiHeaders() {
		return multiHeaders;
	}

	public void setMultiHeaders(String multiHeaders) {
		this.multiHeaders = multiHeaders;
	}

	public List<WarningBean> getWarnings() {
		return warnings;
	}

	public void setWarnings(List<WarningBean> warnings) {
		this.warnings = warnings;
	}

    public void setParamLayout(String paramLayout) {
        this.paramLayout = paramLayout;
    }

    public String getParamLayout() {
        return paramLayout;
    }

	public String getParameterPanelId() {
		return parameterPanelId;
	}

	public void setParameterPanelId(String parameterPanelId) {
		this.parameterPanelId = parameterPanelId;
	}

	public boolean isParameterPanelDisable() {
		return parameterPanelDisable;
	}

	public void setParameterPanelDisable(boolean parameterPanelDisable) {
		this.parameterPanelDisable = parameterPanelDisable;
	}

	public int getRetrieveCountSettingValue() {
		return retrieveCountSettingValue;
	}

	public void setRetrieveCountSettingValue(int retrieveCountSettingValue) {
		this.retrieveCountSettingValue = retrieveCountSettingValue;
	}

	/**
	 * The accessor pair uses the getIsEnabledCache/setIsEnabledCache names, so bean tools see the
	 * property as isEnabledCache.
	 */
	public boolean getIsEnabledCache() {
		return IsEnabledCache;
	}

	public void setIsEnabledCache(boolean isEnabledCache) {
		IsEnabledCache = isEnabledCache;
	}

	public boolean isHasValidCustomOrderRule() {
		return hasValidCustomOrderRule;
	}

	public void setHasValidCustomOrderRule(boolean hasValidCustomOrderRule) {
		this.hasValidCustomOrderRule = hasValidCustomOrderRule;
	}

    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }
}
