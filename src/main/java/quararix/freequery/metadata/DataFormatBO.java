/*
 * Formats numbers, dates and strings for display using named DataFormat records, wrapping each
 * result in the format's prefix and suffix. The public format methods replace a blank name with a
 * language default, then call formatNumber or formatDateTime. Those two cache, per name, the
 * resolved DataFormat and a built DecimalFormat or SimpleDateFormat in instance maps. After
 * initDbFormatMap has run, formats are looked up in its "name:TYPE" map. Before that, they come
 * from the DAO, falling back to the first stored format of the type. The class also builds number
 * patterns for Java and Excel and reports a field's scale and pattern.
 */
package quararix.freequery.metadata;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import quararix.freequery.report.ReportField;
import quararix.freequery.repository.DataFormat;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class DataFormatBO implements Serializable{
	
	private static final Logger log = Logger.getLogger(DataFormatBO.class);
	/**
	 * Cache keyed by format name alone, not by type. It is filled by formatNumber, formatDateTime
	 * and makeExcelFormat, and read first by getDataFormat.
	 */
	private Map<String, DataFormat> loadedDataFormat = new HashMap<String, DataFormat>();

	/**
	 * Per-name DecimalFormat built from makeNumberPatternString. formatNumber rebuilds it together
	 * with loadedDataFormat whenever either entry is missing.
	 */
	private Map<String, DecimalFormat> loadedDecimalFormat = new HashMap<String, DecimalFormat>();

	/**
	 * Per-name SimpleDateFormat, rebuilt together with loadedDataFormat in formatDateTime.
	 */
	private Map<String, SimpleDateFormat> loadedDateFormat = new HashMap<String, SimpleDateFormat>();

	public String formatInteger(int value, String formatName) {
		String defaultFName = StringUtil.getLanguageValue("DefaultFormatNameInteger");
		// The int is widened to double for formatNumber. INTEGER decides which dbFormatMap key or
		// DB fallback type is used.
		return formatNumber(value, StringUtil.isNullOrEmpty(formatName) ? defaultFName : formatName, ValueType.INTEGER);
	}

	public String formatLong(long value, String formatName) {
		String defaultFName = StringUtil.getLanguageValue("DefaultFormatNameInteger");
		// Uses INTEGER rather than LONG, matching initDbFormatMap, which stores LONG entries under
		// INTEGER keys.
		return formatNumber(value, StringUtil.isNullOrEmpty(formatName) ? defaultFName : formatName, ValueType.INTEGER);
	}

	public String formatDouble(double value, String formatName) {
		String defaultFName = StringUtil.getLanguageValue("DefaultFormatNameDouble");
		return formatNumber(value, StringUtil.isNullOrEmpty(formatName) ? defaultFName : formatName, ValueType.DOUBLE);
	}

	public String formatDate(Date value, String formatName) {
		String defaultFName = StringUtil.getLanguageValue("DefaultFormatNameDate");
		return formatDateTime(value, StringUtil.isNullOrEmpty(formatName) ? defaultFName : formatName, ValueType.DATE);
	}

	public String formatTime(Date value, String formatName) {
		String defaultFName = StringUtil.getLanguageValue("DefaultFormatNameTime");
		// Date, time and timestamp differ only in the default name and in the ValueType used for
		// the lookup key or DB fallback.
		return formatDateTime(value, StringUtil.isNullOrEmpty(formatName) ? defaultFName : formatName, ValueType.TIME);
	}

	public String formatTimestamp(Date value, String formatName) {
		String defaultFName = StringUtil.getLanguageValue("DefaultFormatNameDatetime");
		return formatDateTime(value, StringUtil.isNullOrEmpty(formatName) ? defaultFName : formatName, ValueType.DATETIME);
	}
	
	/**
	 * Null until initDbFormatMap runs; while null, every lookup goes to the DAO. Once set, lookups
	 * read only this map, so a name and type pair that was not registered resolves to null.
	 */
	private ConcurrentHashMap<String, DataFormat> dbFormatMap = null;
	
	/**
	 * Each entry is "name:TYPE"; a blank or "null" name is replaced by the language default for
	 * that type, and an unknown name falls back to the first stored format of the type. Entries
	 * are re-keyed with the resolved name, and entries that resolve to no format are left out. A
	 * LONG entry is kept as INTEGER, the type whose formats formatLong uses.
	 */
	public void initDbFormatMap (List<String> formatExp) {
		// Each call replaces the whole map, so entries from an earlier call are lost.
		dbFormatMap = new ConcurrentHashMap<String, DataFormat>();
		for (String exp : formatExp) {
			String formatName = exp.split(":")[0];
			// Example: ":DOUBLE" splits into "" and "DOUBLE", so the name is blank and the double
			// default is used. An entry without a colon throws ArrayIndexOutOfBoundsException, and
			// an unknown type name makes valueOf throw IllegalArgumentException.
			ValueType valueType = ValueType.valueOf(exp.split(":")[1]);
			if (valueType == ValueType.LONG)
				valueType = ValueType.INTEGER;
			if(StringUtil.isNullOrEmpty(formatName) || "null".equals(formatName) ) {
				switch(valueType) {
				case INTEGER:
				case LONG:
					formatName = StringUtil.getLanguageValue("DefaultFormatNameInteger");
					break;
				case DOUBLE:
					formatName = StringUtil.getLanguageValue("DefaultFormatNameDouble");
					break;
				case DATE:
					formatName = StringUtil.getLanguageValue("DefaultFormatNameDate");
					break;	
				case DATETIME:
					formatName = StringUtil.getLanguageValue("DefaultFormatNameDatetime");
					break;	
				case TIME:
					formatName = StringUtil.getLanguageValue("DefaultFormatNameTime");
					break;	
				case STRING:
					formatName = StringUtil.getLanguageValue("DefaultFormatNameString");
					break;	
				default:
					break;
				}
			}
			
			// The DAO is not asked for a blank name, which happens when the language default is
			// empty or the type has no default.
			DataFormat dataFormat = StringUtil.isNullOrEmpty(formatName) ? null : FreeQueryDAOFactory.getDataFormatDAO().load(formatName);
			if(dataFormat == null ) {
				List<DataFormat> dataFormats = FreeQueryDAOFactory.getDataFormatDAO().getByType(valueType);
				if(dataFormats.size() > 0) {
					dataFormat = dataFormats.get(0);
				}
			}
			// The key is rebuilt from the resolved name, so ":DOUBLE" is stored as "<double
			// default>:DOUBLE". This matches the key formatDouble builds after substituting the
			// same default for a blank name.
			exp = formatName + ":" + valueType.toString();
			if(dataFormat != null) dbFormatMap.put(exp, dataFormat);

		}
	}
	
	// 设置前缀和后缀
	private String makeDisplayValueString(String value, DataFormat dataFormat) {
		// Null or empty prefix and suffix are skipped. Example: prefix "$" around "1,234.50" gives
		// "$1,234.50".
		StringBuilder buff = new StringBuilder();
		if (!StringUtil.isNullOrEmpty(dataFormat.getPrefix()))
			buff.append(dataFormat.getPrefix());
		buff.append(value);
		if (!StringUtil.isNullOrEmpty(dataFormat.getSuffix()))
			buff.append(dataFormat.getSuffix());
		return buff.toString();
	}
	
	/**
	 * Loads by name; if absent, logs a warning and takes the first format the DAO lists for the
	 * type. Returns null when the type has none.
	 */
	private DataFormat getDataFormatFromDB(String formatName, ValueType valueType) {
		DataFormat dataFormat = FreeQueryDAOFactory.getDataFormatDAO().load(formatName);
		if (dataFormat == null) {
			log.warn("data format:" + formatName + " can not found, use default data format!");
			List<DataFormat> dataFormats = FreeQueryDAOFactory.getDataFormatDAO().getByType(valueType);
			if(dataFormats.size() > 0) {
				dataFormat = dataFormats.get(0);
			}
		}
		return dataFormat;
	}
	
	private String formatNumber(double value, String formatName, ValueType valueType) {
		DataFormat dataFormat = loadedDataFormat.get(formatName);
		DecimalFormat decimalFormat = loadedDecimalFormat.get(formatName);
		// A miss in either cache reloads the format and rebuilds the pattern, overwriting both
		// entries under this name.
		if (dataFormat == null || decimalFormat == null) {
			// The format must resolve to non-null here, since building the pattern and every later
			// step read from it.
			dataFormat = dbFormatMap == null ? getDataFormatFromDB(formatName, valueType) : dbFormatMap.get(formatName + ":" + valueType.toString());
			loadedDataFormat.put(formatName, dataFormat);

			StringBuilder buff = new StringBuilder();
			makeNumberPatternString(dataFormat, buff, false);
			decimalFormat = new DecimalFormat(buff.toString());
			loadedDecimalFormat.put(formatName, decimalFormat);
			try {
				// Sets HALF_UP through reflection; any exception is ignored, leaving
				// DecimalFormat's default rounding. The value is already rounded HALF_UP to the
				// decimal count below.
				Method method = decimalFormat.getClass().getMethod("setRoundingMode", RoundingMode.class);
				method.invoke(decimalFormat, RoundingMode.HALF_UP);
			} catch (Exception e1) {
			}
		}

		// If the cached format is not numeric, for example a date format cached under the same
		// name, the language default integer or double format supplies prefix, suffix, scale and
		// decimals. decimalFormat keeps the pattern built earlier.
		if (dataFormat.getType() != ValueType.INTEGER 
				&& dataFormat.getType() != ValueType.DOUBLE) {
			dataFormat = getDataFormatFromDB(valueType == ValueType.INTEGER ? StringUtil.getLanguageValue("DefaultFormatNameInteger"):StringUtil.getLanguageValue("DefaultFormatNameDouble"), valueType);
		}
		// A negative decimal count is treated as 0 and written back onto the format object, so
		// later calls also see 0.
		if (dataFormat.getDecimal() < 0)
			dataFormat.setDecimal(0);
		
		double formatValue = value;
		if(!Double.isInfinite(value)) {
			BigDecimal multiplyValue = BigDecimal.valueOf(dataFormat.getScale());
			// NaN is formatted as 0. BigDecimal.valueOf uses the double's decimal string, so
			// 0.12345 stays exact. Example: 0.12345 times scale 100 is 12.345, and HALF_UP at 2
			// decimals gives 12.35. With pattern "#,##0.00" and suffix "%", the result is
			// "12.35%".
			BigDecimal result = BigDecimal.valueOf(!Double.isNaN(value) ? value : 0).multiply(multiplyValue);
			formatValue = result.setScale(dataFormat.getDecimal(), RoundingMode.HALF_UP).doubleValue();
		} 
		else 
		{
			// Both positive and negative infinity return this symbol, without prefix or suffix.
			return "∞";
		}
		return makeDisplayValueString(decimalFormat.format(formatValue), dataFormat);
	}

	private String formatDateTime(Date value, String formatName, ValueType valueType) {
		// A null date gives an empty string, without prefix or suffix.
		if (value == null)
			return "";

		DataFormat dataFormat = loadedDataFormat.get(formatName);
		SimpleDateFormat dateFormat = null;
		// The date pattern is cached together with the format, and both are rebuilt when either
		// the format or its SimpleDateFormat is not cached under the name.
		if (dataFormat == null || loadedDateFormat.get(formatName) == null) {
			dataFormat = dbFormatMap == null ? getDataFormatFromDB(formatName, valueType) : dbFormatMap.get(formatName + ":" + valueType.toString());
			loadedDataFormat.put(formatName, dataFormat);
			String date = dataFormat.getDate();
			String time = dataFormat.getTime();

			String pattern = null;
			// Example: date "yyyy-MM-dd" and time "HH:mm" give "yyyy-MM-dd HH:mm". If only one is
			// set, that one is the whole pattern.
			if (!StringUtil.isNullOrEmpty(date) && !StringUtil.isNullOrEmpty(time))
				pattern = date + " " + time;
			else
				pattern = StringUtil.isNullOrEmpty(date) ? time : date;

			dateFormat = new SimpleDateFormat(pattern);
			loadedDateFormat.put(formatName, dateFormat);
		} else {
			dateFormat = loadedDateFormat.get(formatName);
		}

		return makeDisplayValueString(dateFormat.format(value), dataFormat);
	}

	public String formatString(String value, String formatName) {
		// Strings have no default format, and the resolved format is not cached. A blank name or
		// an unresolved format returns the value unchanged.
		if (formatName == null || formatName.length() == 0)
			return value;

		DataFormat dataFormat = dbFormatMap == null ? getDataFormatFromDB(formatName, ValueType.STRING) : dbFormatMap.get(formatName + ":" + ValueType.STRING.toString());
		if (dataFormat == null)
			return value;
		return makeDisplayValueString(value, dataFormat);
	}
	
	public double getFieldScale(ReportField field)
	{
		// Uses the field's own format if it loads, else the default for its data type.
		String formatName = field.getDataFormat();
		DataFormat dataFormat = getDataFormat(formatName);
		if (dataFormat == null)
		{
			dataFormat = getDefaultFormat(field.getDataType());
		}

		return dataFormat.getScale();
	}

	/**
	 * Returns the DecimalFormat pattern, not a decimal count. Example: a TNUMBER format with 2
	 * decimals gives "#,##0.00". Returns "" when neither the field's format nor the type default
	 * resolves.
	 */
	public String getFieldDecimal(ReportField field)
	{
		DataFormat dataFormat = getDataFormat(field.getDataFormat());
		if (dataFormat == null)
		{
			dataFormat = getDefaultFormat(field.getDataType());
		}

		if (dataFormat == null) return "";

		StringBuilder buff = new StringBuilder();
		makeNumberPatternString(dataFormat, buff, false);

		return buff.toString();
	}
    
    /**
     * Same pattern as above, taken from the type's default format only.
     */
    public String getFieldDecimal(ValueType field){
    	DataFormat dataFormat = getDefaultFormat(field);
    	StringBuilder buff = new StringBuilder();
		makeNumberPatternString(dataFormat, buff, false);
    	return buff.toString();
    }
    
    public double getFieldScale(ValueType field){
    	DataFormat dataFormat = getDefaultFormat(field);
    	return dataFormat.getScale();
    }
	/**
	 * Checks the name cache, then the DAO. A DAO hit is not added to the cache, and a blank name
	 * returns null.
	 */
	public DataFormat getDataFormat(String formatName)
	{
		if (StringUtil.isNullOrEmpty(formatName)) return null;
		DataFormat dataFormat = loadedDataFormat.get(formatName);
		if (dataFormat == null)
		{
			dataFormat = FreeQueryDAOFactory.getDataFormatDAO().load(formatName);
		}
		
		return dataFormat;
	}
	
	/**
	 * Returns null when the field names no format, and caches the resolved format under that name.
	 * Prefix and suffix are quoted as Excel literal text. Example: prefix "$" with TNUMBER and 2
	 * decimals gives "\"$\"#,##0.00".
	 */
	public String makeExcelFormat(ReportField field)
	{
		String formatName = field.getDataFormat();
		if (StringUtil.isNullOrEmpty(formatName)) return null;
		DataFormat dataFormat = getDataFormat(field.getDataFormat());
		if (dataFormat == null)
		{
			dataFormat = getDefaultFormat(field.getDataType());
		}
		loadedDataFormat.put(formatName, dataFormat);
		
		StringBuilder rowbuff = new StringBuilder();
		makeNumberPatternString(dataFormat, rowbuff, true);
		StringBuilder buff = new StringBuilder();
		if (!StringUtil.isNullOrEmpty(dataFormat.getPrefix()))
			buff.append("\"" + dataFormat.getPrefix() + "\"");
		buff.append(rowbuff);
		if (!StringUtil.isNullOrEmpty(dataFormat.getSuffix()))
			buff.append("\"" + dataFormat.getSuffix() + "\"");
		
		return buff.toString();
	}
	

	/**
	 * Example with 3 decimals: TNUMBER gives "#,##0.000", NONE gives "0.000", and ENUMBER gives
	 * "0.000E0" for Java or "0.000E-0" for Excel. Other view types append nothing. A decimal count
	 * of 0 or less adds no point.
	 */
	private void makeNumberPatternString(DataFormat dataFormat, StringBuilder rowbuff, boolean forExcel) {
		switch (dataFormat.getViewType()) {
		case TNUMBER:
			rowbuff.append("#,##0");
			if (dataFormat.getDecimal() > 0)
				rowbuff.append('.');
			for (int i = 0; i < dataFormat.getDecimal(); i++) {
				rowbuff.append('0');
			}
			break;
		case ENUMBER:
			rowbuff.append('0');
			if (dataFormat.getDecimal() > 0)
				rowbuff.append('.');
			for (int i = 0; i < dataFormat.getDecimal(); i++) {
				rowbuff.append('0');
			}
			if (forExcel) {
				rowbuff.append("E-0");
			} else {
				rowbuff.append("E0");
			}
			break;
		case NONE:
			rowbuff.append('0');
			if (dataFormat.getDecimal() > 0)
				rowbuff.append('.');
			for (int i = 0; i < dataFormat.getDecimal(); i++) {
				rowbuff.append('0');
			}
			break;
		default:
			break;
		}

	}
	
	/**
	 * Tries the language default name for the type. If it does not load, getDataFormatFromDB is
	 * called with the enum name, for example "DOUBLE". That falls back to the first stored format
	 * of the type, so the result is null only when none exists.
	 */
	public DataFormat getDefaultFormat(ValueType dataType){
		DataFormat dataFormat = null;
		String defaultFName = "";
		switch (dataType) {
		case INTEGER:
		case LONG:
			defaultFName = StringUtil.getLanguageValue("DefaultFormatNameInteger");
			dataFormat = getDataFormat(defaultFName);
			break;
		case DOUBLE:
			defaultFName = StringUtil.getLanguageValue("DefaultFormatNameDouble");
			dataFormat = getDataFormat(defaultFName);
			break;
		case DATE:
			defaultFName = StringUtil.getLanguageValue("DefaultFormatNameDate");
			dataFormat = getDataFormat(defaultFName);
			break;
		case DATETIME:
			defaultFName = StringUtil.getLanguageValue("DefaultFormatNameDatetime");
			dataFormat = getDataFormat(defaultFName);
			break;
		case TIME:
			defaultFName = StringUtil.getLanguageValue("DefaultFormatNameTime");
			dataFormat = getDataFormat(defaultFName);
			break;
		case STRING:
			defaultFName = StringUtil.getLanguageValue("DefaultFormatNameString");
			dataFormat = getDataFormat(defaultFName);
			break;
		default:
			break;
		}
		
		if(dataFormat == null){
			dataFormat = getDataFormatFromDB(dataType.name(), dataType);
		}
		return dataFormat;
	}
	
	/**
	 * Returns true when the type has no default format at all. Otherwise the match is a
	 * case-sensitive name comparison, and a null formatName gives false.
	 */
	public boolean isDefaultFormat(String formatName, ValueType dataType){
		DataFormat defaultFormat = getDefaultFormat(dataType);
		if(null== defaultFormat) {
			return true;
		}
		String defaultFormatName = defaultFormat.getName();
		if(defaultFormatName == null || !defaultFormatName.equals(formatName)){
			return false;
		}
		return true;
	}
}
