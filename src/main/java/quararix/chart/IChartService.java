package quararix.chart;

import java.util.List;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;

import quararix.chart.define.ChartDefine;

/**
 * The charts of the resources (reports): each chart a resource keeps in the repository, and the
 * charts open in the session (IChartBO), found by their client id.
 */
public interface IChartService {

	/**
	 * The ids of the charts of a resource.
	 */
	List<String> getChartIdList(String resId);

	/**
	 * Opens the stored chart of that id; returns its client id.
	 */
	String createChartBO(String chartId);

	/**
	 * Opens a new chart of that definition (stored when it is saved); returns its client id.
	 */
	String createChartBO(ChartDefine define);

	/**
	 * The open chart of that client id; null when there is none.
	 */
	IChartBO getChartBO(String chartClientId);

	/**
	 * Closes the open chart of that client id.
	 */
	void deleteChartBO(String chartClientId);

	/**
	 * Deletes the stored charts of a resource.
	 */
	void deleteCharts(String resId);

	/**
	 * The ids of the chart themes the charts of a resource use.
	 */
	List<String> getChartThemesIdList(String resId);

	/**
	 * The ids of the map interval colours (value ranges) the charts of a resource use.
	 */
	List<String> getMapIntervalColorsIdList(String resId);

	/**
	 * Writes the charts of a resource into a resource export.
	 */
	void exportCharts(String resId, TransformerHandler handler) throws SAXException;
}
