/*
 * A single module instance that links the stored chart definitions of each resource to the charts
 * open in a session. Opening a chart copies its definition into a new ChartBO under a generated
 * client id, kept as a session attribute. setStateModule must run before any open, get or delete,
 * and activate registers the two persistent classes. store and remove write definitions back by
 * id. The id-list methods scan each definition's JSON for theme and value-range ids, and
 * exportCharts writes every definition as a SAX element.
 */
package quararix.chart;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import quararix.chart.define.ChartDefine;
import quararix.chart.repository.ChartDefineDAO;
import quararix.chart.repository.ChartThemes;
import quararix.framework.IModule;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.repository.DAOModule;
import quararix.state.IStateModule;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

/**
 * The chart module ("chart"): the charts the resources keep in the repository, and the charts open
 * in a session (ChartBO), each under its client id as a session attribute, like the open reports.
 */
public class ChartService implements IModule, IChartService {
	public static final String ELEMENT_CHART = "chart";

	private static final ChartService instance = new ChartService();

	private final ChartDefineDAO dao = new ChartDefineDAO();

	private IStateModule stateModule;

	protected ChartService() {
	}

	public static ChartService getInstance() {
		return instance;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	public void activate() {
		DAOModule.getInstance().addPOJOClass(ChartDefine.class);
		DAOModule.getInstance().addPOJOClass(ChartThemes.class);
	}

	public List<String> getChartIdList(String resId) {
		List<String> ids = new ArrayList<String>();
		for (ChartDefine define : dao.getByResId(resId))
			ids.add(define.getId());
		return ids;
	}

	public String createChartBO(String chartId) {
		ChartDefine stored = dao.load(chartId);
		if (stored == null)
			return null;
		// The copy keeps the same id and resource, so the open chart is detached from the loaded
		// entity while store can still match it by id.
		return open(stored.copy(stored.getId(), stored.getResId()));
	}

	public String createChartBO(ChartDefine define) {
		return open(define);
	}

	private String open(ChartDefine define) {
		// Each open gets a new client id, so opening one chart twice gives two independent session
		// entries.
		ChartBO chart = new ChartBO(UUIDGenerator.generate(), define, this);
		stateModule.setSessionAttribute(chart.getClientId(), chart);
		return chart.getClientId();
	}

	public IChartBO getChartBO(String chartClientId) {
		Object chart = stateModule.getSessionAttribute(chartClientId);
		// Another kind of object under that key gives null rather than a cast failure.
		return chart instanceof IChartBO ? (IChartBO) chart : null;
	}

	public void deleteChartBO(String chartClientId) {
		// Removes the attribute only when it holds a chart, leaving other session data under that
		// key untouched.
		if (getChartBO(chartClientId) != null)
			stateModule.removeSessionAttribute(chartClientId);
	}

	public void deleteCharts(String resId) {
		dao.deleteAll(dao.getByResId(resId));
	}

	/**
	 * Stores a definition: the stored chart of its id takes its resource, type and definition, or a
	 * new one is stored.
	 */
	void store(ChartDefine define) {
		ChartDefine stored = dao.load(define.getId());
		if (stored == null) {
			// A new row saves a copy, not the caller's object; an existing row keeps its entity
			// and takes three fields.
			dao.save(define.copy(define.getId(), define.getResId()));
		} else {
			stored.setResId(define.getResId());
			stored.setChartType(define.getChartType());
			stored.setChartDefine(define.getChartDefine());
			dao.update(stored);
		}
	}

	void remove(String chartId) {
		ChartDefine stored = dao.load(chartId);
		if (stored != null)
			dao.delete(stored);
	}

	/**
	 * "chartThemeId" of each chart's "chartex".
	 */
	public List<String> getChartThemesIdList(String resId) {
		List<String> ids = new ArrayList<String>();
		for (ChartDefine define : dao.getByResId(resId)) {
			// A definition with empty text parses as an empty object, so it adds no ids.
			JSONObject chartex = define.getChartDefineJSONObject().optJSONObject("chartex");
			if (chartex != null)
				addId(ids, chartex.optString("chartThemeId"));
		}
		return ids;
	}

	/**
	 * "systemValueRangeId" of the series options of each chart's fields.
	 */
	public List<String> getMapIntervalColorsIdList(String resId) {
		List<String> ids = new ArrayList<String>();
		for (ChartDefine define : dao.getByResId(resId)) {
			JSONObject chartDatas = define.getChartDefineJSONObject().optJSONObject("chartDatas");
			JSONArray fields = chartDatas == null ? null : chartDatas.optJSONArray("fieldList");
			for (int i = 0; fields != null && i < fields.length(); i++) {
				JSONObject seriesOptions = fields.getJSONObject(i).optJSONObject("seriesOptions");
				if (seriesOptions != null)
					addId(ids, seriesOptions.optString("systemValueRangeId"));
			}
		}
		return ids;
	}

	private static void addId(List<String> ids, String id) {
		// Skips empty and repeated ids, keeping the order in which they were first found.
		if (!StringUtil.isNullOrEmpty(id) && !ids.contains(id))
			ids.add(id);
	}

	/**
	 * Each chart as a "chart" element (id, resId, chartType; the definition as CDATA).
	 */
	public void exportCharts(String resId, TransformerHandler handler) throws SAXException {
		for (ChartDefine define : dao.getByResId(resId)) {
			AttributesImpl attrs = new AttributesImpl();
			attrs.addAttribute("", "", "id", "CDATA", define.getId());
			attrs.addAttribute("", "", "resId", "CDATA", StringUtil.nullToEmpty(define.getResId()));
			attrs.addAttribute("", "", "chartType", "CDATA", StringUtil.nullToEmpty(define.getChartType()));
			handler.startElement("", "", ELEMENT_CHART, attrs);
			// CDATA lets the JSON's quotes and angle brackets pass without escaping.
			handler.startCDATA();
			char[] content = StringUtil.nullToEmpty(define.getChartDefine()).toCharArray();
			handler.characters(content, 0, content.length);
			handler.endCDATA();
			handler.endElement("", "", ELEMENT_CHART);
		}
	}
}
