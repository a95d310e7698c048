/*
 * Decides whether a jump rule applies to a simple report by checking the report's data source,
 * business view and report ids against id lists read from the rule's XML matcher definition. The
 * constructor parses the XML once. Each "match" element of type datasource, businessview or
 * simplereport fills its list from the id attributes of its nested "matchItem" elements. Both
 * match methods return true as soon as any one list contains the corresponding id, so the
 * categories act as alternatives. A list that is null or empty never matches. The field and
 * directory id lists are only stored and exposed through accessors.
 */
package quararix.freequery.jump;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.report.SimpleReportBO;
import quararix.util.XmlUtility;

public class JumpRuleMatcher {
	/**
	 * Keys expected in the map passed to match(HashMap); of these, only the data source, business
	 * view and simple report keys are read by this class.
	 */
	public static final String JR_DATASOURCEID = "DATASOURCEID";
	public static final String JR_BUSINESSVIEWID = "BUSINESSVIEWID";
	public static final String JR_SIMPLEREPORTID = "SIMPLEREPORTID";
	public static final String JR_DASHBOARDID = "DASHBOARDID";
	public static final String JR_REPORTID = "REPORTID";
	public static final String JR_CUBEID = "CUBEID";
	/**
	 * Each list stays null until the XML or a setter fills it. A null or empty list can never
	 * produce a match, rather than matching everything.
	 */
	List<String> datasourceIDList;
	List<String> businessViewIDList;
	List<String> simpleReportIDList;
	List<String> fieldIDList;
	List<String> dirIDList;

	public JumpRuleMatcher(String matcherDefine) {
		loadFromXML(matcherDefine);
	}
	
	/**
	 * The data source is checked only when the report has a business view with a data source.
	 * Example: with datasource ids [ds1] and a report whose view uses ds1, the result is true even
	 * when neither the view id nor the report id is listed.
	 */
	public boolean match(SimpleReportBO report) {
		String reportId = report.getId();
		String bizViewId =  report.getBusinessViewId();
		BusinessViewBO bvb = report.getBusinessView();
		if(bvb != null && bvb.getDataSource()!= null){
			String dsId = report.getBusinessView().getDataSourceID();
			if(datasourceIDList != null && datasourceIDList.size() > 0 && datasourceIDList.contains(dsId))
				return true;
		}
		boolean ret = false;
		if(businessViewIDList != null && businessViewIDList.size() > 0 && businessViewIDList.contains(bizViewId))
			return true;
		if(simpleReportIDList != null && simpleReportIDList.size() > 0 && simpleReportIDList.contains(reportId))
			return true;
		return ret;
	}

	/**
	 * 
	 * @param ids
	 *            以 JR_* 常量为键、对象 id 为值的映射
	 */
	public boolean match(HashMap<String, String> ids) {
		String dsId = ids.get(JR_DATASOURCEID);
		String bizViewId = ids.get(JR_BUSINESSVIEWID);
		String reportId = ids.get(JR_SIMPLEREPORTID);

		if(datasourceIDList != null && datasourceIDList.size() > 0 && datasourceIDList.contains(dsId))
			return true;
		if(businessViewIDList != null && businessViewIDList.size() > 0 && businessViewIDList.contains(bizViewId))
			return true;
		if(simpleReportIDList != null && simpleReportIDList.size() > 0 && simpleReportIDList.contains(reportId))
			return true;
		return false;
	}

	/**
	 * getElementsByTagName finds "match" elements at any depth, and unknown type values are
	 * ignored. Each setter builds a new list, so when two match elements share a type, the later
	 * one replaces the earlier one's ids instead of adding to them.
	 */
	public void loadFromXML(String xmlStr) {
		Document doc = XmlUtility.parse(xmlStr);
		NodeList list = doc.getElementsByTagName("match");
		for (int i = 0; i < list.getLength(); i++) {
			Element n = (Element) list.item(i);
			if (n.getAttribute("type").equals("datasource")) {
				setDataSource(n);
			} else if (n.getAttribute("type").equals("businessview")) {
				setBusinessView(n);
			} else if (n.getAttribute("type").equals("simplereport")) {
				setSimpleReport(n);
			}
		}
	}



	/**
	 * Nested "matchItem" elements are collected at any depth below this element, and duplicate ids
	 * are kept.
	 */
	private void setBusinessView(Element e) {
		businessViewIDList = new ArrayList<String>();
		NodeList list = e.getElementsByTagName("matchItem");
		for (int i = 0; i < list.getLength(); i++) {
			Element it = (Element) list.item(i);
			businessViewIDList.add(it.getAttribute("id"));
		}
	}

	private void setDataSource(Element e) {
		datasourceIDList = new ArrayList<String>();
		NodeList list = e.getElementsByTagName("matchItem");
		for (int i = 0; i < list.getLength(); i++) {
			Element it = (Element) list.item(i);
			datasourceIDList.add(it.getAttribute("id"));
		}
	}

	private void setSimpleReport(Element e) {
		simpleReportIDList = new ArrayList<String>();
		NodeList list = e.getElementsByTagName("matchItem");
		for (int i = 0; i < list.getLength(); i++) {
			Element it = (Element) list.item(i);
			simpleReportIDList.add(it.getAttribute("id"));
		}
	}

	/**
	 * Returns the stored list itself, so callers that modify it change what match checks.
	 */
	public List<String> getDatasourceIDList() {
		return datasourceIDList;
	}

	public void setDatasourceIDList(List<String> datasourceIDList) {
		this.datasourceIDList = datasourceIDList;
	}

	public List<String> getBusinessViewIDList() {
		return businessViewIDList;
	}

	public void setBusinessViewIDList(List<String> businessViewIDList) {
		this.businessViewIDList = businessViewIDList;
	}

	public List<String> getSimpleReportIDList() {
		return simpleReportIDList;
	}

	public void setSimpleReportIDList(List<String> simpleReportIDList) {
		this.simpleReportIDList = simpleReportIDList;
	}

	public List<String> getFieldIDList() {
		return fieldIDList;
	}

	public void setFieldIDList(List<String> fieldIDList) {
		this.fieldIDList = fieldIDList;
	}

	public List<String> getDirIDList() {
		return dirIDList;
	}

	public void setDirIDList(List<String> dirIDList) {
		this.dirIDList = dirIDList;
	}

}
