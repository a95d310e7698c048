/*
 * Serializable holder for one report definition: identity, description, business view reference,
 * layout, fields, parameters, subtotal setting, client config and report type. Every field starts
 * null and is only set through its setter, so readers must handle null, including the Boolean
 * autoRefresh, which has three states. The field and parameter lists are stored as ArrayList, so
 * the getters return that concrete type.
 */
package quararix.freequery.client.simplereport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import quararix.freequery.report.ReportField;
import quararix.freequery.report.ReportParameterBO;
import quararix.freequery.report.SubtotalSetting;
import quararix.util.CatalogElementType;

public class ClientReportBean implements Serializable {
	private String id ;
	private String name ;
	private String alias ;
	private String desc ;
	private String businessViewId ;
	private CatalogElementType businessViewType;
	private List<String> javaQuerySupports;
	private Boolean autoRefresh ;
	private String layout ;
	
	/**
	 * Typed as ArrayList while the setters accept List, so the setters cast on the way in.
	 */
	private ArrayList<ReportField> fields ;
	private ArrayList<ReportParameterBO> params;
	private String clientConfig;
	private SubtotalSetting subtotalSetting;
	
	private String reportType; //报表类型
	
	
	public String getClientConfig(){
		return clientConfig;
	}
	
	public void setClientConfig(String value){
		clientConfig=value;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public ArrayList<ReportField> getFields() {
		return fields;
	}
	/**
	 * The argument must be an ArrayList or null; any other List implementation makes the cast
	 * throw ClassCastException.
	 */
	public void setFields(List<ReportField> fields) {
		this.fields = (ArrayList<ReportField>)fields;
	}
	public ArrayList<ReportParameterBO> getParams() {
		return params;
	}
	/**
	 * Same precondition as setFields: only an ArrayList or null passes the cast.
	 */
	public void setParams(List<ReportParameterBO> params) {
		this.params = (ArrayList<ReportParameterBO>)params;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getBusinessViewId() {
		return businessViewId;
	}
	public void setBusinessViewId(String businessViewId) {
		this.businessViewId = businessViewId;
	}
	/**
	 * Returns the boxed value, so it is null when never set; unboxing it directly would throw
	 * NullPointerException.
	 */
	public Boolean getAutoRefresh() {
		return autoRefresh;
	}
	public void setAutoRefresh(Boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
	}
	public void setLayout(String layout) {
		this.layout = layout;
	}
	public String getLayout() {
		return layout;
	}
	public CatalogElementType getBusinessViewType() {
		return businessViewType;
	}
	public void setBusinessViewType(CatalogElementType businessViewType) {
		this.businessViewType = businessViewType;
	}
	public SubtotalSetting getSubtotalSetting() {
		return subtotalSetting;
	}
	public void setSubtotalSetting(SubtotalSetting setting) {
		subtotalSetting=setting;;
	}
	public String getReportType() {
		return reportType;
	}
	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public List<String> getJavaQuerySupports() {
		return javaQuerySupports;
	}

	/**
	 * Stores the caller's list reference itself, so later changes to that list show through this
	 * getter.
	 */
	public void setJavaQuerySupports(List<String> javaQuerySupports) {
		this.javaQuerySupports = javaQuerySupports;
	}
}
