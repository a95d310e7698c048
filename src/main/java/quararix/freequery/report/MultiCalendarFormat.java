/*
 * Turns a stored calendar value into display text, using the parameter's component-definition
 * JSON. The value can be a year, half-year, quarter, month, ten-day period, week or date. format
 * chooses one formatter from getType, which is either set explicitly or derived from the
 * "multiCalendarType" bitmask in that JSON. Each formatter builds a whole-string regex from the
 * "dateValueStyle" pattern, or from a loose default when none is set. It then copies the captured
 * numbers into the "datestyle" display pattern, or into the type's default display pattern. A
 * value that does not match yields an empty string.
 */
package quararix.freequery.report;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import quararix.net.sf.json.JSONObject;
import quararix.param.IParameter;
import quararix.util.StringUtil;

public class MultiCalendarFormat {
	private static final Logger log = Logger.getLogger(MultiCalendarFormat.class);

	/** 默认日期显示值 */
	private static final String DEFAULT_DATE_DISPLAYVALUE_PATTERN = "yyyy 年 MM 月 dd 日";
	/** 默认日期值 */
	private static final String DEFAULT_DATE_VALUE_PATTERN = "yyyy-MM-dd";
	/** 默认周显示值 */
	private static final String DEFAULT_WEEK_DISPLAYVALUE_PATTERN = "yyyy 年 ww 周";
	/** 默认周值 */
	private static final String DEFAULT_WEEK_VALUE_PATTERN = "yyyyWww";
	/** 默认旬显示值 */
	private static final String DEFAULT_TENDAY_DISPLAYVALUE_PATTERN = "yyyy 年 MM 月 t旬";
	/** 默认旬值 */
	private static final String DEFAULT_TENDAY_VALUE_PATTERN = "yyyyMMTt";
	/** 默认月显示值 */
	private static final String DEFAULT_MONTH_DISPLAYVALUE_PATTERN = "yyyy 年 MM 月";
	/** 默认月值 */
	private static final String DEFAULT_MONTH_VALUE_PATTERN = "yyyyMM";
	/** 默认季度显示值 */
	private static final String DEFAULT_QUARTER_DISPLAYVALUE_PATTERN = "yyyy 年 q 季度";
	/** 默认季度值 */
	private static final String DEFAULT_QUARTER_VALUE_PATTERN = "yyyyQq";
	/** 默认半年显示值 */
	private static final String DEFAULT_HALFYEAR_DISPLAYVALUE_PATTERN = "yyyy 年 h半年";
	/** 默认半年值 */
	private static final String DEFAULT_HALFYEAR_VALUE_PATTERN = "yyyyHh";
	/** 默认年显示值 */
	private static final String DEFAULT_YEAR_DISPLAYVALUE_PATTERN = "yyyy 年";
	/** 默认年值 */
	private static final String DEFAULT_YEAR_VALUE_PATTERN = "yyyy";

	/** 日历类型 Year,HalfYear,Quarter,Month,TenDay,Week,Date */
	public static enum CalendarTypeEnum {
		/**
		 * Each constant's string is what getType returns and what format compares against, so a
		 * type passed to setType must match one of these strings exactly, case included.
		 */
		YEAR("Year"), HALFYEAR("HalfYear"), QUARTER("Quarter"), MONTH("Month"), TENDAY("TenDay"), WEEK(
				"Week"), DATE("Date");

		private final String value;

		private CalendarTypeEnum(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return this.value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Matching is exact and case-sensitive; an unknown value returns null, and so does null,
		 * because equals(null) is false.
		 */
		public static CalendarTypeEnum parseValue(String value) {
			for (CalendarTypeEnum type : CalendarTypeEnum.values()) {
				if (type.value.equals(value)) {
					return type;
				}
			}
			return null;
		}
	};

	private IParameter param;

	private String type;

	/**
	 * Parsed once in the constructor. Every formatter reads the same two keys from it, "datestyle"
	 * for display and "dateValueStyle" for parsing, so one configured datestyle applies to
	 * whichever type is being formatted.
	 */
	private JSONObject paramComponentDefine;

	public MultiCalendarFormat(IParameter param) {
		this.paramComponentDefine = new JSONObject(param.getComponentDefine());
		this.param = param;
	}

	/**
	 * The type is resolved again on every call. A type string that matches no constant returns the
	 * input unchanged, whereas the per-type formatters return "" when the value does not match.
	 */
	public String format(String value) {
		String type = this.getType();
		if (CalendarTypeEnum.DATE.toString().equals(type)) {
			return this.formatDate(value);
		} else if (CalendarTypeEnum.WEEK.toString().equals(type)) {
			return this.formatWeek(value);
		} else if (CalendarTypeEnum.TENDAY.toString().equals(type)) {
			return this.formatTenDay(value);
		} else if (CalendarTypeEnum.MONTH.toString().equals(type)) {
			return this.formatMonth(value);
		} else if (CalendarTypeEnum.QUARTER.toString().equals(type)) {
			return this.formatQuarter(value);
		} else if (CalendarTypeEnum.HALFYEAR.toString().equals(type)) {
			return this.formatHalfYear(value);
		} else if (CalendarTypeEnum.YEAR.toString().equals(type)) {
			return this.formatYear(value);
		}
		return value;
	}

	private String getTypeByValue(String value) {
		String defaultType = this.getType();
		if (!StringUtil.isNullOrEmpty(value)) {
			int len = value.length();
			if (len == 4) {
				defaultType = CalendarTypeEnum.YEAR.toString();
			} else if (len == 6) {
				String flag = value.substring(4, 5);
				if ("H".equals(flag)) {
					defaultType = CalendarTypeEnum.HALFYEAR.toString();
				} else if ("Q".equals(flag)) {
					defaultType = CalendarTypeEnum.QUARTER.toString();
				} else if ("W".equals(flag)) {
					defaultType = CalendarTypeEnum.WEEK.toString();
				} else {
					defaultType = CalendarTypeEnum.MONTH.toString();
				}
			} else if (len == 7) {
				defaultType = CalendarTypeEnum.WEEK.toString();
			} else if (len == 8) {
				defaultType = CalendarTypeEnum.TENDAY.toString();
			} else {
				defaultType = CalendarTypeEnum.DATE.toString();
			}
		}
		return defaultType;
	}

	/** 取得标准的日期值，yyyy-MM-dd */
	public String getStandardDateValue(String value) {
		// The yyyy-MM-dd pattern is only the fallback inside formatDateIntern; a configured
		// "datestyle" takes precedence here as well.
		return this.formatDateIntern(value, DEFAULT_DATE_VALUE_PATTERN);
	}

	/** 格式化日期值 */
	public String formatDate(String value) {
		return this.formatDateIntern(value, DEFAULT_DATE_DISPLAYVALUE_PATTERN);
	}

	/**
	 * The capture groups are read by position as year, month and day, so a custom dateValueStyle
	 * must list yyyy, M and d in that order. For example, "yyyy/MM/dd" becomes
	 * ^(\d{4})/(\d{1,2})/(\d{1,2})$, and any other characters in the pattern act as regex syntax.
	 */
	protected String formatDateIntern(String value, String format) {
		String displayValuePattern = paramComponentDefine.optString(
				"datestyle", format);
		String valuePattern = paramComponentDefine
				.optString("dateValueStyle");
		String any = "[\\D]*";
		String regStr = "";

		if (!StringUtil.isNullOrEmpty(valuePattern)) {
			// yyyy is replaced before the M and d passes; the d pass skips a "d" preceded by a
			// backslash, so it leaves the "\d" already inserted untouched.
			regStr = "^"
					+ valuePattern.replace("yyyy", "(\\d{4})")
							.replaceAll("M{1,2}", "(\\\\d{1,2})")
							.replaceAll("(?<!\\\\)d{1,2}", "(\\\\d{1,2})") + "$";
		}
		// This default needs exactly two digits each for month and day, with any run of non-digits
		// between the parts, so both "12340506" and "1234-05-06" match.
		if (StringUtil.isNullOrEmpty(regStr)) {
			regStr = "^(\\d{4})" + any + "(\\d{2})" + any + "(\\d{2})$";
		}

		Pattern pattern = Pattern.compile(regStr);
		Matcher matcher = pattern.matcher(value);
		// 若第一次没匹配上，说明有可能时间格式为yyyy-M-d或者yyyy-MM-d等类型
		if (!matcher.matches() && StringUtil.isNullOrEmpty(valuePattern)) {
			// The looser retry applies only when no value pattern is configured. For example,
			// "1234-5-6" fails the two-digit form and matches here with groups 1234, 5 and 6.
			regStr = "^(\\d{4})" + any + "(\\d{1,2})" + any + "(\\d{1,2})$";
			pattern = Pattern.compile(regStr);
			matcher = pattern.matcher(value);
		}

		if (matcher.matches()) {
			// The year is substituted first, then the month, then the day. Each plain replace hits
			// every occurrence of its letters, so "MM" becomes a zero-padded month (5 gives "05")
			// and a lone "M" becomes the bare number. Traced through, "1234-5-6" with the default
			// display gives "1234 年 05 月 06 日".
			String displayValue = displayValuePattern.replace("yyyy",
					matcher.group(1));
			int month = Integer.valueOf(matcher.group(2));
			int day = Integer.valueOf(matcher.group(3));
			if (displayValue.contains("MM")) {
				String smonth = (month < 10 ? "0" : "")
						+ String.valueOf(month);
				displayValue = displayValue.replace("MM", smonth);
			} else
				displayValue = displayValue.replace("M", String.valueOf(month));
			if (displayValue.contains("dd")) {
				String sday = (day < 10 ? "0" : "") + String.valueOf(day);
				displayValue = displayValue.replace("dd", sday);
			} else
				displayValue = displayValue.replace("d", String.valueOf(day));
			return displayValue;
		}
		// Any value that matches neither regex, including an empty string, returns "".
		return "";
	}

	/** 格式化周值 */
	public String formatWeek(String value) {
		String displayValuePattern = paramComponentDefine.optString(
				"datestyle", DEFAULT_WEEK_DISPLAYVALUE_PATTERN);
		String valuePattern = paramComponentDefine
				.optString("dateValueStyle");
		String any = "[\\D]*";
		// The default takes a four-digit year, optional non-digits, then one or two week digits;
		// "1234W5" displays as "1234 年 05 周".
		String regStr = "^(\\d{4})" + any + "(\\d{1,2})" + "$";
		if (!StringUtil.isNullOrEmpty(valuePattern)) {
			// Only lowercase w is replaced, so the uppercase W in a pattern like "yyyyWww" stays
			// literal, giving ^(\d{4})W(\d{1,2})$.
			regStr = "^"
					+ valuePattern.replace("yyyy", "(\\d{4})").replaceAll(
							"w{1,2}", "(\\\\d{1,2})") + "$";
		}

		Pattern pattern = Pattern.compile(regStr);
		Matcher matcher = pattern.matcher(value);

		if (matcher.matches()) {
			String displayValue = displayValuePattern.replace("yyyy",
					matcher.group(1));
			int week = Integer.valueOf(matcher.group(2));
			if (displayValue.contains("ww")) {
				String sweek = (week < 10 ? "0" : "") + String.valueOf(week);
				displayValue = displayValue.replace("ww", sweek);
			} else
				displayValue = displayValue.replace("w", String.valueOf(week));
			return displayValue;
		}
		return "";
	}

	/** 格式化旬值 */
	public String formatTenDay(String value) {
		String displayValuePattern = paramComponentDefine.optString(
				"datestyle", DEFAULT_TENDAY_DISPLAYVALUE_PATTERN);
		String valuePattern = paramComponentDefine
				.optString("dateValueStyle");
		String any = "[\\D]*";
		// With the default, "123452" backtracks: the greedy month first takes "52", then gives up
		// the 2, so the month is 5 and the period is 2.
		String regStr = "^(\\d{4})" + any + "(\\d{1,2})" + any + "(\\d{1})$";
		if (!StringUtil.isNullOrEmpty(valuePattern)) {
			// Only lowercase t is a placeholder; the uppercase T stays literal, so "yyyyMMTt"
			// becomes ^(\d{4})(\d{1,2})T(\d{1})$.
			regStr = "^"
					+ valuePattern.replace("t", "(\\d{1})")
							.replace("yyyy", "(\\d{4})")
							.replaceAll("M{1,2}", "(\\\\d{1,2})") + "$";
		}
		Pattern pattern = Pattern.compile(regStr);
		Matcher matcher = pattern.matcher(value);

		if (matcher.matches()) {
			String displayValue = displayValuePattern.replace("yyyy",
					matcher.group(1));
			int month = Integer.valueOf(matcher.group(2));
			if (displayValue.contains("MM")) {
				String smonth = (month < 10 ? "0" : "")
						+ String.valueOf(month);
				displayValue = displayValue.replace("MM", smonth);
			} else
				displayValue = displayValue.replace("M", String.valueOf(month));
			int tenDay = Integer.valueOf(matcher.group(3));
			// A 2 selects the middle period and a 3 the last; 1 and any other digit fall through
			// to the first. For example, "123405T2" displays as "1234 年 05 月 中旬".
			String tempValue = "上";
			if (tenDay == 2) {
				tempValue = "中";
			} else if (tenDay == 3) {
				tempValue = "下";
			}
			return displayValue.replace("t", tempValue);
		}
		return "";
	}

	/** 格式化月值 */
	public String formatMonth(String value) {
		String displayValuePattern = paramComponentDefine.optString(
				"datestyle", DEFAULT_MONTH_DISPLAYVALUE_PATTERN);
		String valuePattern = paramComponentDefine
				.optString("dateValueStyle");
		String any = "[\\D]*";
		String regStr = "^(\\d{4})" + any + "(\\d{1,2})" + "$";
		if (!StringUtil.isNullOrEmpty(valuePattern)) {
			regStr = "^"
					+ valuePattern.replace("yyyy", "(\\d{4})").replaceAll(
							"M{1,2}", "(\\\\d{1,2})") + "$";
		}
		Pattern pattern = Pattern.compile(regStr);
		Matcher matcher = pattern.matcher(value);

		if (matcher.matches()) {
			String displayValue = displayValuePattern.replace("yyyy",
					matcher.group(1));
			int month = Integer.valueOf(matcher.group(2));
			if (displayValue.contains("MM")) {
				String smonth = (month < 10 ? "0" : "")
						+ String.valueOf(month);
				displayValue = displayValue.replace("MM", smonth);
			} else
				displayValue = displayValue.replace("M", String.valueOf(month));
			return displayValue;
		}
		return "";
	}

	/** 格式化季度值 */
	public String formatQuarter(String value) {
		String displayValuePattern = paramComponentDefine.optString(
				"datestyle", DEFAULT_QUARTER_DISPLAYVALUE_PATTERN);
		String valuePattern = paramComponentDefine.optString("dateValueStyle");
		String any = "[\\D]*";
		String regStr = "^(\\d{4})" + any + "(\\d{1})" + "$";
		if (!StringUtil.isNullOrEmpty(valuePattern)) {
			// With this replacement, "yyyyQq" gives ^(\d{4})Q(\d{1})$. The digit is copied into
			// the display unchanged, with no range check, so "1234Q3" gives "1234 年 3 季度".
			regStr = "^" + valuePattern.replace("yyyy", "(\\d{4})").replace("q",
					"(\\d{1})")
					+ "$";
		}
		Pattern pattern = Pattern.compile(regStr);
		Matcher matcher = pattern.matcher(value);
		if (matcher.matches()) {
			return displayValuePattern.replace("yyyy",
					matcher.group(1)).replace("q", matcher.group(2));
		}
		return "";
	}

	/** 格式化半年值 */
	public String formatHalfYear(String value) {
		String displayValuePattern = paramComponentDefine.optString(
				"datestyle", DEFAULT_HALFYEAR_DISPLAYVALUE_PATTERN);
		String valuePattern = paramComponentDefine.optString("dateValueStyle");
		String any = "[\\D]*";
		String regStr = "^(\\d{4})" + any + "(\\d{1})" + "$";
		if (!StringUtil.isNullOrEmpty(valuePattern)) {
			regStr = "^" + valuePattern.replace("yyyy", "(\\d{4})").replace("h",
					"(\\d{1})")
					+ "$";
		}
		Pattern pattern = Pattern.compile(regStr);
		Matcher matcher = pattern.matcher(value);

		if (matcher.matches()) {
			// Only 1 maps to the first half; any other digit, 0 or 2 included, shows the second
			// half, so "1234H1" gives "1234 年 上半年".
			int h = Integer.valueOf(matcher.group(2));
			return displayValuePattern.replace("yyyy",
					matcher.group(1)).replace("h", h == 1 ? "上" : "下");
		}
		return "";
	}

	/** 格式化年值 */
	public String formatYear(String value) {
		String displayValuePattern = paramComponentDefine.optString(
				"datestyle", DEFAULT_YEAR_DISPLAYVALUE_PATTERN);
		String valuePattern = paramComponentDefine
				.optString("dateValueStyle");
		String regStr = "^(\\d{4})$";
		if (!StringUtil.isNullOrEmpty(valuePattern)) {
			regStr = "^" + valuePattern.replace("yyyy", "(\\d{4})") + "$";
		}
		Pattern pattern = Pattern.compile(regStr);
		Matcher matcher = pattern.matcher(value);

		if (matcher.matches()) {
			return displayValuePattern.replace("yyyy",
					matcher.group(1));
		}
		return "";
	}

	/**
	 * A non-empty type set here overrides the bitmask in getType; null or empty falls back to the
	 * bitmask.
	 */
	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		if (!StringUtil.isNullOrEmpty(type)) {
			return type;
		}

		// Bit i enables items[i]: 1 Year, 2 HalfYear, 4 Quarter, 8 Month, 16 TenDay, 32 Week, 64
		// Date. Values outside 1 to 127 become 255, which enables all seven.
		int multiCalendarType = paramComponentDefine.optInt("multiCalendarType",
				255);
		if (multiCalendarType < 1 || multiCalendarType > 127) {
			multiCalendarType = 255;
		}

		CalendarTypeEnum[] items = { CalendarTypeEnum.YEAR,
				CalendarTypeEnum.HALFYEAR, CalendarTypeEnum.QUARTER,
				CalendarTypeEnum.MONTH, CalendarTypeEnum.TENDAY,
				CalendarTypeEnum.WEEK, CalendarTypeEnum.DATE };
		List<String> types = new ArrayList<String>();
		// 每一位对应一种日历类型，取已启用类型中最细的一种
		for (int i = 0; i < items.length; i++) {
			// This is 2 to the power i as an int, the same as 1 << i for i from 0 to 6.
			int k = Double.valueOf(Math.pow(2, i)).intValue()
					& multiCalendarType;
			if (k != 0) {
				types.add(items[i].toString());
			}
		}

		if (types.size() > 0) {
			// The last enabled entry is the finest granularity. For example, 12 (4 + 8) enables
			// Quarter and Month and returns "Month", while 255 returns "Date".
			return types.get(types.size() - 1);
		}
		return CalendarTypeEnum.DATE.toString();
	}

}
