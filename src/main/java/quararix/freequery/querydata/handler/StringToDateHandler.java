/*
 * Parses date-time strings by trying a fixed list of patterns in order and returning the first
 * successful result, or null. The formatters are built once in a static block and shared.
 * SimpleDateFormat is not thread-safe, so each one is locked while it parses. The two-argument
 * parse builds a fresh formatter for a caller-supplied pattern.
 */
package quararix.freequery.querydata.handler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.util.StringUtil;

// 根据日期字符串，返回 java.util.Date 
public class StringToDateHandler {

	private static final Logger LOG = Logger
			.getLogger(StringToDateHandler.class);

	/**
	 * LinkedHashMap keeps array order, which is the order patterns are tried. Seconds patterns
	 * come first because DateFormat.parse need not consume the whole text, so a minutes pattern
	 * would accept a seconds string and drop the seconds.
	 */
	private static Map<String,SimpleDateFormat> dateFormats = new LinkedHashMap<String,SimpleDateFormat>();
	
	private static String[] patterns=new String[]{
		"yyyy/MM/dd HH:mm:ss",
		"yyyy/MM/dd HH:mm",
		"yyyy-MM-dd HH:mm:ss",
		"yyyy-MM-dd HH:mm",
	};
	
	static {
		try {
			SimpleDateFormat sdf;
			
			for(String pattern :patterns){
				sdf = new SimpleDateFormat(pattern);
				dateFormats.put(pattern,sdf);
			}
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}
	}
	public static Date parse(String date) {
		if(StringUtil.isNullOrEmpty(date))
			return null;
		
		SimpleDateFormat sdf;
		// Counts attempts so that only the last pattern's failure is logged; earlier failures just
		// move on to the next pattern.
		int currentIndex = 1;
		for(Map.Entry<String,SimpleDateFormat> entry : dateFormats.entrySet()){
			try {
				sdf = entry.getValue();
				synchronized (sdf) {
					return sdf.parse(date);
				}
			} catch (ParseException e) {
				if (currentIndex < dateFormats.size()) {
					currentIndex++;
					continue;
				}
				Logger.getLogger(StringToDateHandler.class).error(e.getMessage(), e);
			}
		}
		return null;
	}
	
	/**
	 * Has no empty check; a parse failure is logged and returns null.
	 */
	public static Date parse(String date,String pattern) {
		try {
			SimpleDateFormat sdf;
			sdf = new SimpleDateFormat(pattern);
			return sdf.parse(date);
		} catch (ParseException e) {
			Logger.getLogger(StringToDateHandler.class).error(e.getMessage(), e);
		}
		return null;
	}

}
