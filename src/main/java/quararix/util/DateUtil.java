package quararix.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * The date, time and date-time formats the server reads and writes values in, one instance per thread
 * (SimpleDateFormat is not thread-safe).
 */
public class DateUtil {

	/**
	 * Call get() on each use and keep the format on this thread. HH is the 24-hour clock.
	 */
	public static final ThreadLocal<DateFormat> dateTimeFormatLocal = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
	};

	public static final ThreadLocal<DateFormat> dateFormatLocal = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd");
		}
	};

	public static final ThreadLocal<DateFormat> timeFormatLocal = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("HH:mm:ss");
		}
	};

	private DateUtil() {
	}
}
