package quararix.chart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.batik.transcoder.TranscoderException;

import quararix.QuararixException;
import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.define.ChartDefine;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.CommonErrorCode;
import quararix.util.SVGToImage;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

/**
 * A chart open in a session: its definition, and its options and images for the data of the report
 * it belongs to. The options are the page theme's chart options overlaid by the definition, with the
 * data: "categories" (the values of the category fields of each row) and "series" (for each field on
 * a y axis: name, type, y axis 0 or 1 and its values), the rows sorted and cut as the definition's
 * dataProcessing.sort says.
 */
public class ChartBO implements IChartBO {

	private final String clientId;
	private ChartDefine chartDefine;
	private JSONObject pageThemeChartOptions;
	private final ChartService service;

	ChartBO(String clientId, ChartDefine chartDefine, ChartService service) {
		this.clientId = clientId;
		this.chartDefine = chartDefine;
		this.service = service;
	}

	public String getClientId() {
		return clientId;
	}

	public ChartDefine getChartDefine() {
		return chartDefine;
	}

	public void setChartDefine(ChartDefine chartDefine) {
		this.chartDefine = chartDefine;
	}

	public void setPageThemeChartOptions(JSONObject pageThemeChartOptions) {
		this.pageThemeChartOptions = pageThemeChartOptions;
	}

	/**
	 * "chartDataRows" of the definition's "chartex" when it is above 0: the chart reads that many
	 * rows of its own; else -1, the rows of the report's current page.
	 */
	public int getChartDataRows(boolean b1, boolean b2) {
		JSONObject chartex = chartDefine.getChartDefineJSONObject().optJSONObject("chartex");
		// A value of 0 or below, or no value, gives -1. For example 50 gives 50 and 0 gives -1.
		int rows = chartex == null ? -1 : chartex.optInt("chartDataRows", -1);
		return rows > 0 ? rows : -1;
	}

	public String getChartOptionsFromView(BaseChartData chartData, int width, int height) {
		return getOptions(chartData, width, height).toString();
	}

	public String getSvg(BaseChartData chartData) {
		return ChartSVG.render(getOptions(chartData, -1, -1));
	}

	public ByteArrayOutputStream getPng(BaseChartData chartData) {
		return getPng(chartData, -1, -1);
	}

	public ByteArrayOutputStream getPng(BaseChartData chartData, int width, int height) {
		// No background is set, so transparent parts of the PNG stay transparent.
		return write(toImage(chartData, width, height, null), "png");
	}

	public ByteArrayOutputStream getJpg(BaseChartData chartData, int width, int height) {
		BufferedImage argb = toImage(chartData, width, height, Color.WHITE);
		// JPEG has no alpha
		BufferedImage rgb = new BufferedImage(argb.getWidth(), argb.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		// Drawn over white so the transparent pixels become white in an image without alpha.
		g.drawImage(argb, 0, 0, Color.WHITE, null);
		g.dispose();
		return write(rgb, "jpg");
	}

	private BufferedImage toImage(BaseChartData chartData, int width, int height, Color background) {
		SVGToImage transcoder = new SVGToImage(new StringReader(ChartSVG.render(getOptions(chartData, width, height))));
		if (background != null)
			transcoder.setBackgroundColor(background);
		try {
			return transcoder.createBufferedImage();
		} catch (TranscoderException e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	private static ByteArrayOutputStream write(BufferedImage image, String format) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, format, out);
		} catch (IOException e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
		return out;
	}

	public void save() {
		service.store(chartDefine);
	}

	public void delete() {
		service.remove(chartDefine.getId());
	}

	/**
	 * The chart is stored as a new chart of that report, and stands for the new one from then on.
	 */
	public void saveAs(String reportId) {
		// The copy gets a new id, and the stored original is left as it is. From here on, save and
		// delete act on the copy.
		chartDefine = chartDefine.copy(UUIDGenerator.generate(), reportId);
		service.store(chartDefine);
	}

	/**
	 * A copy of the chart is stored under that report: under its own id when overwrite (replacing
	 * the stored chart of that id), else under a new id.
	 */
	public void saveAsInner(String reportId, boolean overwrite) {
		// chartDefine itself is not replaced, so this chart still stands for the original.
		service.store(chartDefine.copy(overwrite ? chartDefine.getId() : UUIDGenerator.generate(), reportId));
	}

	/**
	 * The options of the chart for that data; a width or height above 0 replaces the definition's.
	 */
	JSONObject getOptions(BaseChartData chartData, int width, int height) {
		JSONObject options = new JSONObject();
		// The theme goes in first and the definition second, so the definition's values win.
		// extend copies nested objects into fresh ones, so setting the width and height below
		// leaves the definition's own "chart" object unchanged.
		if (pageThemeChartOptions != null)
			extend(options, pageThemeChartOptions);
		extend(options, chartDefine.getChartDefineJSONObject());
		JSONObject chart = options.optJSONObject("chart");
		if (chart == null) {
			chart = new JSONObject();
			options.put("chart", chart);
		}
		if (width > 0)
			chart.put("width", width);
		if (height > 0)
			chart.put("height", height);

		JSONObject chartDatas = options.optJSONObject("chartDatas");
		JSONArray fieldList = chartDatas == null ? null : chartDatas.optJSONArray("fieldList");
		List<Integer> categoryColumns = new ArrayList<Integer>();
		List<JSONObject> valueFields = new ArrayList<JSONObject>();
		List<Integer> valueColumns = new ArrayList<Integer>();
		for (int i = 0; fieldList != null && i < fieldList.length(); i++) {
			JSONObject field = fieldList.getJSONObject(i);
			// A field the data lacks, or every field when there is no data, is left out of both
			// the categories and the series.
			int column = chartData == null ? -1 : chartData.getFieldIndex(field.optString("id"));
			if (column < 0)
				continue;
			// Any axisType but "categories" makes the field a series; "syAxis" puts it on y axis
			// 1.
			if ("categories".equals(field.optString("axisType")))
				categoryColumns.add(column);
			else {
				valueFields.add(field);
				valueColumns.add(column);
			}
		}

		// A copy of the row list, so sorting and cutting it never changes the order or length of
		// chartData's rows.
		List<List<ChartCellData>> rows = chartData == null ? new ArrayList<List<ChartCellData>>()
				: new ArrayList<List<ChartCellData>>(chartData.getData());
		JSONObject dataProcessing = options.optJSONObject("dataProcessing");
		JSONObject sort = dataProcessing == null ? null : dataProcessing.optJSONObject("sort");
		// An unknown sortField gives column -1: the rows are not sorted, but topN still cuts them.
		if (sort != null && sort.optBoolean("enableSort") && chartData != null)
			sortRows(rows, chartData.getFieldIndex(sort.optString("sortField")), sort.optString("sortType"), sort.optInt("topN", 0));

		JSONArray categories = new JSONArray();
		for (List<ChartCellData> row : rows) {
			StringBuilder name = new StringBuilder();
			for (int column : categoryColumns) {
				if (name.length() > 0)
					name.append(' ');
				// The display values of the category columns are joined by a space, with null
				// taken as empty. For example "East" and "Q1" give "East Q1".
				name.append(StringUtil.nullToEmpty(row.get(column).getDisplayValue()));
			}
			categories.put(name.toString());
		}
		JSONArray series = new JSONArray();
		for (int i = 0; i < valueFields.size(); i++) {
			JSONObject field = valueFields.get(i);
			int column = valueColumns.get(i);
			// chartData is not null here, because valueFields is only filled when there is data.
			ChartDataField dataField = chartData.getFields().get(column);
			JSONObject serie = new JSONObject();
			serie.put("id", field.optString("id"));
			// The data field's alias wins; the definition's alias is used only when that one is
			// empty.
			serie.put("name", StringUtil.isNullOrEmpty(dataField.getAlias()) ? field.optString("alias") : dataField.getAlias());
			// The field's chartType, else the options' chartType, else "column".
			serie.put("type", field.optString("chartType", options.optString("chartType", "column")));
			serie.put("yAxis", "syAxis".equals(field.optString("axisType")) ? 1 : 0);
			JSONArray values = new JSONArray();
			for (List<ChartCellData> row : rows)
				values.put(toNumber(row.get(column)));
			serie.put("data", values);
			series.put(serie);
		}
		options.put("categories", categories);
		options.put("series", series);
		return options;
	}

	/**
	 * Sorts the rows by the values of that column (DESC: largest first, else smallest first; no
	 * value last), then keeps the first topN rows when topN is above 0.
	 */
	private static void sortRows(List<List<ChartCellData>> rows, final int column, String sortType, int topN) {
		if (column >= 0) {
			final boolean desc = "DESC".equalsIgnoreCase(sortType);
			Collections.sort(rows, new Comparator<List<ChartCellData>>() {
				public int compare(List<ChartCellData> r1, List<ChartCellData> r2) {
					Double v1 = toNumber(r1.get(column)), v2 = toNumber(r2.get(column));
					// Cells with no number sort after numbers in both directions. For example,
					// DESC over 3, none, 7 gives 7, 3, none.
					if (v1 == null || v2 == null)
						return v1 == null ? (v2 == null ? 0 : 1) : -1;
					return desc ? v2.compareTo(v1) : v1.compareTo(v2);
				}
			});
		}
		// The cut comes after the sort, so topN 3 over 10 rows keeps the first 3 in sorted order.
		if (topN > 0 && rows.size() > topN)
			rows.subList(topN, rows.size()).clear();
	}

	/**
	 * The cell's value as a number; null when it is null or no number.
	 */
	static Double toNumber(ChartCellData cell) {
		return cell == null ? null : ChartSVG.number(cell.getValue());
	}

	/**
	 * Copies the values of from into to; objects in both are merged the same way.
	 */
	@SuppressWarnings("unchecked")
	private static void extend(JSONObject to, JSONObject from) {
		for (Iterator<String> it = from.keys(); it.hasNext();) {
			String key = it.next();
			Object value = from.opt(key);
			// Only objects are merged. Any other value in from, an array included, replaces what
			// to holds under that key, even an object.
			if (value instanceof JSONObject) {
				JSONObject target = to.optJSONObject(key);
				if (target == null) {
					target = new JSONObject();
					to.put(key, target);
				}
				extend(target, (JSONObject) value);
			} else {
				to.put(key, value);
			}
		}
	}
}
