/*
 * Turns a chart options object into one SVG text. The constructor reads the size, categories,
 * series and colours once. render then calls draw, which writes the background, caption and legend
 * into the shared builder. draw then hands the remaining vertical band to the pie, bar or
 * cartesian drawer. The bar and cartesian drawers map values to pixels through range, which picks
 * a rounded scale that always includes zero, and through y or the inline x formulas. num, label,
 * paint and escape write every number with English decimals and turn markup characters in text
 * into entities.
 */
package quararix.chart;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;

/**
 * Draws a chart's options (ChartBO.getOptions) as an SVG document: the caption, the legend and the
 * series over the categories. Pie and donut charts draw their first series as slices; bar charts
 * draw horizontal bars; the other types draw on a category axis with one or two value axes, each
 * series as columns, a line, an area or points by its type (types with no own drawing as columns).
 */
final class ChartSVG {
	/**
	 * Used when chart.width is missing, zero or negative; DEFAULT_HEIGHT works the same way for
	 * the height.
	 */
	static final int DEFAULT_WIDTH = 600;
	static final int DEFAULT_HEIGHT = 400;

	/**
	 * Cycled by index through color() only when the options carry no colors array, or an empty
	 * one.
	 */
	private static final String[] DEFAULT_COLORS = { "#7cb5ec", "#434348", "#90ed7d", "#f7a35c", "#8085e9", "#f15c80",
			"#e4d354", "#2b908f", "#f45b5b", "#91e8e1" };

	/**
	 * The single output buffer every drawing method appends to, in document order, so later
	 * elements paint over earlier ones; it is never cleared, so an instance draws once.
	 */
	private final StringBuilder svg = new StringBuilder();
	private final List<String> colors = new ArrayList<String>();
	private final JSONArray categories;
	private final JSONArray series;
	private final int width;
	private final int height;

	private ChartSVG(JSONObject options) {
		JSONObject chart = options.optJSONObject("chart");
		// A default of 0 makes a missing size and a non-positive size take the same fallback
		// below.
		int w = chart == null ? 0 : chart.optInt("width", 0);
		int h = chart == null ? 0 : chart.optInt("height", 0);
		width = w > 0 ? w : DEFAULT_WIDTH;
		height = h > 0 ? h : DEFAULT_HEIGHT;
		// Empty arrays replace missing ones so the drawers can call length() without null checks.
		categories = options.optJSONArray("categories") == null ? new JSONArray() : options.optJSONArray("categories");
		series = options.optJSONArray("series") == null ? new JSONArray() : options.optJSONArray("series");
		JSONArray optionColors = options.optJSONArray("colors");
		for (int i = 0; optionColors != null && i < optionColors.length(); i++)
			colors.add(optionColors.optString(i));
		// Falling back to the defaults keeps colors non-empty, which color() needs for its modulo.
		if (colors.isEmpty()) {
			for (String color : DEFAULT_COLORS)
				colors.add(color);
		}
	}

	static String render(JSONObject options) {
		// A fresh instance per call, because the builder accumulates output.
		return new ChartSVG(options).draw(options);
	}

	private String draw(JSONObject options) {
		JSONObject chart = options.optJSONObject("chart");
		// Lower-cased with a fixed locale so "PIE" or "Bar" match the comparisons below; with no
		// type the chart draws as columns.
		String type = options.optString("chartType", "column").toLowerCase(Locale.ENGLISH);
		boolean pie = "pie".equals(type) || "donut".equals(type);
		svg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		svg.append("<svg xmlns=\"http://www.w3.org/2000/svg\" version=\"1.1\" width=\"").append(width).append("\" height=\"")
				.append(height).append("\" viewBox=\"0 0 ").append(width).append(' ').append(height).append("\">\n");
		svg.append("<rect x=\"0\" y=\"0\" width=\"").append(width).append("\" height=\"").append(height).append("\" fill=\"#ffffff\"/>\n");
		// top is the y where plotting starts; a caption at baseline 26 moves it down to 40.
		double top = 10;
		String caption = chart == null ? "" : chart.optString("caption");
		if (caption.length() > 0) {
			text(width / 2.0, 26, caption, 16, "middle");
			top = 40;
		}
		// Pie legends name the categories, one slice each, while other charts name the series,
		// matching the colour index each drawer uses.
		List<String> legend = new ArrayList<String>();
		if (pie) {
			for (int i = 0; i < categories.length(); i++)
				legend.add(categories.optString(i));
		} else {
			for (int i = 0; i < series.length(); i++)
				legend.add(series.getJSONObject(i).optString("name"));
		}
		double bottom = height - 10;
		// The legend is hidden only when showLegend reads as "0"; it takes the lowest 22 pixels of
		// the band.
		if ((chart == null || !"0".equals(chart.optString("showLegend"))) && !legend.isEmpty()) {
			bottom -= 22;
			drawLegend(legend, height - 18);
		}
		// Bar and cartesian plots print axis labels 14 px below the bottom they get, so they get
		// less height; e.g. height 400 with a legend gives bottom 368, and the cartesian plot ends
		// at 348.
		if (pie)
			drawPie("donut".equals(type), top, bottom);
		else if ("bar".equals(type))
			drawBars(top, bottom - 4);
		else
			drawCartesian(type, top, bottom - 20);
		svg.append("</svg>\n");
		return svg.toString();
	}

	private void drawLegend(List<String> names, double y) {
		double x = 10;
		for (int i = 0; i < names.size(); i++) {
			svg.append("<rect x=\"").append(num(x)).append("\" y=\"").append(num(y - 9)).append("\" width=\"10\" height=\"10\" ")
					.append(fill(color(i))).append("/>\n");
			text(x + 14, y, names.get(i), 11, "start");
			// Entries run left to right with about 6.5 px per character plus 24 for the swatch and
			// gap; no wrapping is done.
			x += 24 + 6.5 * names.get(i).length();
		}
	}

	private void drawPie(boolean donut, double top, double bottom) {
		// Only the first series is drawn; its data may still be null, which the loops below guard.
		JSONArray data = series.length() == 0 ? new JSONArray() : series.getJSONObject(0).optJSONArray("data");
		double total = 0;
		for (int i = 0; data != null && i < data.length(); i++)
			total += Math.max(0, value(data, i));
		double cx = width / 2.0, cy = (top + bottom) / 2;
		// The radius fits the smaller of width minus 20 and band height, less 4, and is at least
		// 1; e.g. band 40..368 at width 600 gives min(580, 328) / 2 - 4 = 160.
		double r = Math.max(1, Math.min(width - 20, bottom - top) / 2 - 4);
		double inner = donut ? r / 2 : 0;
		// With nothing positive only a grey outline is drawn, which also keeps total out of a
		// division.
		if (total <= 0) {
			svg.append("<circle cx=\"").append(num(cx)).append("\" cy=\"").append(num(cy)).append("\" r=\"").append(num(r))
					.append("\" fill=\"none\" stroke=\"#cccccc\"/>\n");
			return;
		}
		// Starts at twelve o'clock; SVG y grows downward, so increasing angles run clockwise.
		double angle = -Math.PI / 2;
		for (int i = 0; i < data.length(); i++) {
			double v = Math.max(0, value(data, i));
			if (v <= 0)
				continue;
			double sweep = 2 * Math.PI * v / total;
			// An arc whose end equals its start draws nothing in SVG, so a slice holding the whole
			// total is shortened by 1e-4 radians.
			if (sweep >= 2 * Math.PI - 1e-9)
				sweep = 2 * Math.PI - 1e-4;
			double end = angle + sweep;
			// Without the large-arc flag the renderer takes the short way round; e.g. values 1 and
			// 3 give sweeps of π/2 (flag 0) and 3π/2 (flag 1).
			int large = sweep > Math.PI ? 1 : 0;
			svg.append("<path d=\"M").append(num(cx + r * Math.cos(angle))).append(',').append(num(cy + r * Math.sin(angle)))
					.append(" A").append(num(r)).append(',').append(num(r)).append(" 0 ").append(large).append(",1 ")
					.append(num(cx + r * Math.cos(end))).append(',').append(num(cy + r * Math.sin(end)));
			// A donut slice returns along the inner circle with the sweep flag reversed, closing a
			// ring segment; a pie slice closes through the centre.
			if (inner > 0) {
				svg.append(" L").append(num(cx + inner * Math.cos(end))).append(',').append(num(cy + inner * Math.sin(end)))
						.append(" A").append(num(inner)).append(',').append(num(inner)).append(" 0 ").append(large).append(",0 ")
						.append(num(cx + inner * Math.cos(angle))).append(',').append(num(cy + inner * Math.sin(angle)));
			} else {
				svg.append(" L").append(num(cx)).append(',').append(num(cy));
			}
			// Colour index i follows the data index, so skipped values do not shift the colours
			// against the legend.
			svg.append(" Z\" ").append(fill(color(i))).append(" stroke=\"#ffffff\"/>\n");
			angle = end;
		}
	}

	private void drawBars(double top, double bottom) {
		// n is the longest of the categories and every data array, so extra values still get a
		// slot with an empty label.
		int n = count();
		// -1 scales over every series, since all bars share one value axis.
		double[] range = range(-1);
		// 90 px on the left hold the category labels, which end at left - 4.
		double left = 90, right = width - 20;
		axisLines(left, top, right, bottom);
		for (int t = 0; t <= 5; t++) {
			double v = range[0] + (range[1] - range[0]) * t / 5;
			double x = left + (right - left) * t / 5;
			svg.append("<line x1=\"").append(num(x)).append("\" y1=\"").append(num(top)).append("\" x2=\"").append(num(x))
					.append("\" y2=\"").append(num(bottom)).append("\" stroke=\"#e6e6e6\"/>\n");
			text(x, bottom + 14, label(v), 10, "middle");
		}
		if (n == 0)
			return;
		// Each category gets an equal band: bars fill 70% of it, after a 15% gap at the top.
		double slot = (bottom - top) / n;
		// At least 1 keeps the division defined when categories exist but no series do.
		int k = Math.max(1, series.length());
		double barHeight = slot * 0.7 / k;
		// The x of value 0; range always includes zero, so bars grow left or right from a point
		// inside the plot.
		double zero = left + (right - left) * (0 - range[0]) / (range[1] - range[0]);
		for (int c = 0; c < n; c++) {
			text(left - 4, top + slot * (c + 0.5) + 4, categories.optString(c), 10, "end");
			for (int s = 0; s < series.length(); s++) {
				JSONArray data = series.getJSONObject(s).optJSONArray("data");
				// Missing or non-numeric values are skipped; the other series keep their bar
				// position within the band.
				Double v = data == null || c >= data.length() ? null : number(data.opt(c));
				if (v == null)
					continue;
				double x = left + (right - left) * (v - range[0]) / (range[1] - range[0]);
				// min and abs give negative values a bar reaching left from zero with a positive
				// width.
				svg.append("<rect x=\"").append(num(Math.min(x, zero))).append("\" y=\"")
						.append(num(top + slot * c + slot * 0.15 + barHeight * s)).append("\" width=\"").append(num(Math.abs(x - zero)))
						.append("\" height=\"").append(num(barHeight)).append("\" ").append(fill(color(s))).append("/>\n");
			}
		}
	}

	private void drawCartesian(String chartType, double top, double bottom) {
		int n = count();
		// The right-hand axis is used only when some series has yAxis 1.
		boolean dual = false;
		for (int s = 0; s < series.length(); s++)
			dual |= series.getJSONObject(s).optInt("yAxis", 0) == 1;
		// A dual chart widens the right margin to 55 px for the second axis labels.
		double left = 55, right = width - (dual ? 55 : 20);
		// ranges[1] stays null unless dual, and the lookup below reads index 1 only when dual.
		double[][] ranges = { range(0), dual ? range(1) : null };
		axisLines(left, top, right, bottom);
		for (int t = 0; t <= 5; t++) {
			double y = bottom - (bottom - top) * t / 5;
			svg.append("<line x1=\"").append(num(left)).append("\" y1=\"").append(num(y)).append("\" x2=\"").append(num(right))
					.append("\" y2=\"").append(num(y)).append("\" stroke=\"#e6e6e6\"/>\n");
			text(left - 4, y + 4, label(ranges[0][0] + (ranges[0][1] - ranges[0][0]) * t / 5), 10, "end");
			if (dual)
				text(right + 4, y + 4, label(ranges[1][0] + (ranges[1][1] - ranges[1][0]) * t / 5), 10, "start");
		}
		if (n == 0)
			return;
		double slot = (right - left) / n;
		// Thins the category labels to about one per 50 px; e.g. a 525 px plot with 30 categories
		// gives ceil(30 / 10.5) = 3, so every third is labelled.
		int every = (int) Math.ceil(n / Math.max(1.0, (right - left) / 50));
		for (int c = 0; c < n; c += every)
			text(left + slot * (c + 0.5), bottom + 14, categories.optString(c), 10, "middle");
		// Every type other than line, area and scatter draws as columns; those series share each
		// slot side by side.
		List<Integer> columnSeries = new ArrayList<Integer>();
		for (int s = 0; s < series.length(); s++) {
			String type = series.getJSONObject(s).optString("type", chartType).toLowerCase(Locale.ENGLISH);
			if (!"line".equals(type) && !"area".equals(type) && !"scatter".equals(type))
				columnSeries.add(s);
		}
		// 70% of a slot is split among the column series; at least 1 avoids dividing by zero when
		// there are none.
		double columnWidth = slot * 0.7 / Math.max(1, columnSeries.size());
		for (int s = 0; s < series.length(); s++) {
			JSONObject serie = series.getJSONObject(s);
			String type = serie.optString("type", chartType).toLowerCase(Locale.ENGLISH);
			double[] range = ranges[dual && serie.optInt("yAxis", 0) == 1 ? 1 : 0];
			JSONArray data = serie.optJSONArray("data");
			// Baseline for columns and for the bottom of an area; it lies inside the plot because
			// every range includes zero.
			double zero = y(0, range, top, bottom);
			StringBuilder points = new StringBuilder();
			for (int c = 0; data != null && c < Math.min(n, data.length()); c++) {
				Double v = number(data.opt(c));
				// A skipped value leaves no point, so a line joins its neighbours across the gap.
				if (v == null)
					continue;
				double x = left + slot * (c + 0.5), y = y(v, range, top, bottom);
				if (columnSeries.contains(s)) {
					// Offset by the series' position among the column series, not by s, so line
					// series leave no empty lane.
					double x0 = left + slot * c + slot * 0.15 + columnWidth * columnSeries.indexOf(s);
					svg.append("<rect x=\"").append(num(x0)).append("\" y=\"").append(num(Math.min(y, zero))).append("\" width=\"")
							.append(num(columnWidth)).append("\" height=\"").append(num(Math.abs(zero - y))).append("\" ")
							.append(fill(color(s))).append("/>\n");
				} else if ("scatter".equals(type)) {
					svg.append("<circle cx=\"").append(num(x)).append("\" cy=\"").append(num(y)).append("\" r=\"4\" ")
							.append(fill(color(s))).append("/>\n");
				} else {
					// Points collect as space-separated "x,y" pairs, read by the area and line
					// drawing below.
					points.append(points.length() == 0 ? "" : " ").append(num(x)).append(',').append(num(y));
				}
			}
			if (points.length() > 0) {
				if ("area".equals(type)) {
					// The area closes down to the baseline at the first and last x read back from
					// the points text; e.g. "80,100 130,60" yields 80,zero 80,100 130,60 130,zero.
					String first = points.substring(0, points.indexOf(",")), last = points.substring(points.lastIndexOf(" ") + 1);
					last = last.substring(0, last.indexOf(','));
					svg.append("<polygon points=\"").append(first).append(',').append(num(zero)).append(' ').append(points).append(' ')
							.append(last).append(',').append(num(zero)).append("\" ").append(fill(color(s))).append(" fill-opacity=\"0.5\"/>\n");
				}
				// Area and line series both get this outline; an area's polygon sits beneath it at
				// half opacity.
				svg.append("<polyline points=\"").append(points).append("\" fill=\"none\" ").append(stroke(color(s)))
						.append(" stroke-width=\"2\"/>\n");
			}
		}
	}

	private void axisLines(double left, double top, double right, double bottom) {
		// Only the bottom and left axes are drawn, also for dual charts.
		svg.append("<line x1=\"").append(num(left)).append("\" y1=\"").append(num(bottom)).append("\" x2=\"").append(num(right))
				.append("\" y2=\"").append(num(bottom)).append("\" stroke=\"#999999\"/>\n");
		svg.append("<line x1=\"").append(num(left)).append("\" y1=\"").append(num(top)).append("\" x2=\"").append(num(left))
				.append("\" y2=\"").append(num(bottom)).append("\" stroke=\"#999999\"/>\n");
	}

	private static double y(double v, double[] range, double top, double bottom) {
		// Linear map with range[0] at bottom and range[1] at top; e.g. range {0,100}, top 40,
		// bottom 348, v 25 gives 348 - 308 × 0.25 = 271. range keeps the width above zero.
		return bottom - (bottom - top) * (v - range[0]) / (range[1] - range[0]);
	}

	private int count() {
		int n = categories.length();
		for (int s = 0; s < series.length(); s++) {
			JSONArray data = series.getJSONObject(s).optJSONArray("data");
			n = Math.max(n, data == null ? 0 : data.length());
		}
		return n;
	}

	/**
	 * The scale of the series on that y axis (-1: all series), from 0 or below and with round
	 * steps: { lowest, highest }.
	 */
	private double[] range(int axis) {
		// Starting at 0 makes every scale include zero, so bars and columns have a baseline on the
		// axis.
		double min = 0, max = 0;
		for (int s = 0; s < series.length(); s++) {
			JSONObject serie = series.getJSONObject(s);
			if (axis >= 0 && serie.optInt("yAxis", 0) != axis)
				continue;
			JSONArray data = serie.optJSONArray("data");
			for (int i = 0; data != null && i < data.length(); i++) {
				Double v = number(data.opt(i));
				if (v != null) {
					min = Math.min(min, v);
					max = Math.max(max, v);
				}
			}
		}
		// All-zero or empty data would give a zero-width scale; it becomes 0..1.
		if (max == min)
			max = min + 1;
		// E.g. values up to 137: raw step 27.4 becomes 50, giving {0, 150}.
		double step = niceStep((max - min) / 5);
		return new double[] { Math.floor(min / step) * step, Math.ceil(max / step) * step };
	}

	private static double niceStep(double raw) {
		// Rounds the step up to 1, 2 or 5 times a power of ten; raw is positive here because max
		// exceeds min.
		double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
		double fraction = raw / magnitude;
		double nice = fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10;
		return nice * magnitude;
	}

	private static double value(JSONArray data, int i) {
		Double v = number(data.opt(i));
		// Non-numbers count as 0, which the pie uses for totals and slices.
		return v == null ? 0 : v;
	}

	static Double number(Object value) {
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value == null)
			return null;
		try {
			// Strings are trimmed and parsed, so " 12.5" counts as 12.5; text that is not a number
			// gives null.
			return Double.valueOf(value.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private String color(int i) {
		// Wraps around, so with 10 colours series 10 and 11 reuse the first two.
		return colors.get(i % colors.size());
	}

	/**
	 * The fill of that colour ("#rrggbb", "rgb(r,g,b)" or "rgba(r,g,b,a)", which SVG 1.1 takes as
	 * rgb and an opacity).
	 */
	private static String fill(String color) {
		return paint("fill", color);
	}

	private static String stroke(String color) {
		return paint("stroke", color);
	}

	private static String paint(String attribute, String color) {
		// Spaces are removed first so "rgba(255, 0, 0, 0.5)" splits into four parts:
		// fill="rgb(255,0,0)" fill-opacity="0.5"; any other text, including a malformed rgba,
		// becomes one escaped value.
		String c = color.replace(" ", "");
		if (c.startsWith("rgba(") && c.endsWith(")")) {
			String[] parts = c.substring(5, c.length() - 1).split(",");
			if (parts.length == 4)
				return attribute + "=\"rgb(" + escape(parts[0]) + "," + escape(parts[1]) + "," + escape(parts[2]) + ")\" " + attribute + "-opacity=\"" + escape(parts[3]) + "\"";
		}
		return attribute + "=\"" + escape(c) + "\"";
	}

	private void text(double x, double y, String text, int size, String anchor) {
		svg.append("<text x=\"").append(num(x)).append("\" y=\"").append(num(y)).append("\" font-family=\"sans-serif\" font-size=\"")
				.append(size).append("\" text-anchor=\"").append(anchor).append("\" fill=\"#333333\">").append(escape(text)).append("</text>\n");
	}

	private static String label(double v) {
		// Grouping commas and at most two decimals with English symbols: 1234.5 becomes "1,234.5".
		return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(v);
	}

	private static String num(double v) {
		// Coordinates keep up to two decimals with a dot whatever the default locale; 3.14159
		// becomes "3.14" and 5.0 becomes "5".
		return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(v);
	}

	private static String escape(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			default:
				// Control characters other than tab and newline are dropped, since XML 1.0 does
				// not allow them.
				if (c >= 0x20 || c == '\t' || c == '\n')
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
