/*
 * Converts between dates and week numbers for weeks that end on a configured weekday, and maps a
 * date to the last day of the period that contains it. getWeekIntervalLastDAY reads that weekday
 * from system config on each call. Both week methods shift Calendar's own week numbering by 7 days
 * so that week 1 starts in January and the last week ends on December 31. The WEEK interval chains
 * dateToWeek and getDateByYearAndWeekcount.
 */
package quararix.freequery.managereport;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import quararix.config.ISystemConfig;
import quararix.freequery.util.SysParams;
import quararix.oltp.FreeQueryModule;

/**
 * 该类的作用是提供周并且是的一年的第一周从1月1的开始的格式的转化等功能
 *
 */
public class WeekUtils {

	/**
	 * 该方法根据年份和周份返回对应的这个 日期
	 * @param year
	 * @param week
	 * @return
	 */
	public static Date getDateByYearAndWeekcount(int year, int week) {
		// Calendar resolves the date from the week and weekday fields set last. Week numbering
		// follows the default locale's first day of week.
		int day_of_week = getWeekIntervalLastDAY();
		Calendar cal = Calendar.getInstance();
		//重置日期为每个月的1号
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.WEEK_OF_YEAR, week);
		cal.set(Calendar.DAY_OF_WEEK, day_of_week);
		
		//校正
		if(year>cal.get(Calendar.YEAR))
			cal.add(Calendar.DAY_OF_MONTH, 7);
		else{
			Calendar cal2 = Calendar.getInstance();
			cal2.set(Calendar.YEAR,year);
			cal2.set(Calendar.MONTH,0);
			cal2.set(Calendar.DAY_OF_MONTH,1);
			
			// A configured weekday whose number is smaller than January 1's lies earlier in that
			// Calendar week, so the week end is moved 7 days later.
			if(cal2.get(Calendar.DAY_OF_WEEK)>day_of_week)
				cal.add(Calendar.DAY_OF_MONTH, 7);
		}
		// A week end pushed into the first days of the next January is clipped to December 31 of
		// the requested year, by going back one month and taking its last day.
		if(year<cal.get(Calendar.YEAR) && cal.get(Calendar.MONTH)==0 
				&& cal.get(Calendar.DAY_OF_MONTH)<7)
		{
			cal.add(Calendar.MONTH, -1);
			//获取最后一天
			cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		}		
		return cal.getTime();
	}
	/**
	 *  返回一个日期是对应这一年的 第几周
	 *  
	 * @param date
	 * @return
	 */
	public static int dateToWeek(Date date)
	{
		int day_of_week = getWeekIntervalLastDAY();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		int year=cal.get(Calendar.YEAR);
		Calendar cal2 = Calendar.getInstance();
		cal2.set(Calendar.YEAR,year);
		cal2.set(Calendar.MONTH,0);
		cal2.set(Calendar.DAY_OF_MONTH,1);
		
		// When January 1 falls after the week-end weekday, a date on or before that weekday is
		// shifted back 7 days before its week number is read.
		if(cal2.get(Calendar.DAY_OF_WEEK)>day_of_week && cal.get(Calendar.DAY_OF_WEEK)<=day_of_week)
			cal.add(Calendar.DAY_OF_MONTH, -7);
		// the last day of the year's first week goes back into the year before: it is week 1
		if(cal.get(Calendar.YEAR)<year)
			return 1;
		
		//当等于周日的时候，会自动计算到明年的第一周，所以需要追加一周
		if(cal.get(Calendar.MONTH)==11 && cal.get(Calendar.WEEK_OF_YEAR)==1){
			// The date 7 days earlier is still in this year's numbering, so its week plus one is
			// the last week.
			cal.add(Calendar.DAY_OF_MONTH, -7);
			return cal.get(Calendar.WEEK_OF_YEAR)+1;
		}
		else
			return cal.get(Calendar.WEEK_OF_YEAR);
	}
	/**
	 * 获取周间隔的最后一天 
	 * 
	 * @return
	 */
	public static int getWeekIntervalLastDAY()
	{
		// Missing config yields 1, which is Calendar.SUNDAY. A value that is not a WeekEnum name
		// makes valueOf throw IllegalArgumentException.
		ISystemConfig config = FreeQueryModule.getInstance().getSystemConfigService().getSystemConfig(SysParams.WEEK_INTERVAL_LAST_DAY.name());
		
		int day_of_week ;
		if (config == null) {
			day_of_week = 1;
		} else {
			WeekEnum weekEnum = WeekEnum.valueOf(config.getValue());
			day_of_week = weekEnum.getDayOfWeek();
		}
		return day_of_week;
	}
	
	/**
	 * 该方法的作用是根据传入的时间间隔和原始数据转化后返回的格式字符串
	 * 
	 * @param interval
	 * @param poldDate
	 * @return  formatDate
	 */
	public static String getDateByIntervalAndOldDate(String interval, String poldDate){
		IntervalEnum intervalEnum = null;
		Date oldDate = null;
		try {
			oldDate = new SimpleDateFormat("yyyy-MM-dd").parse(poldDate);
			// interval must be an IntervalEnum constant name such as FIVEDAYS, not its msg text. A
			// null or unparsable date, or an unknown interval, returns the string error.
			intervalEnum = IntervalEnum.valueOf(interval);
		} catch (Exception e) {
			return "error";
		}
		String newDate = poldDate;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(oldDate.getTime());
		switch (intervalEnum) {
		case DAY:								// 日
			return newDate;
		case FIVEDAYS:							// 五天
			int date5 = cal.get(Calendar.DAY_OF_MONTH);
			// ed is the day divided by 5, rounded up. Day 23 gives 4 + 1 = 5 and ends on the 25th,
			// while day 26 gives 6 and ends on the month's last day.
			int ed = date5/5 + (date5%5>0 ? 1 : 0);
			switch (ed) {	
			case 1:
				cal.set(Calendar.DAY_OF_MONTH, 5);
				break;
			case 2:
				cal.set(Calendar.DAY_OF_MONTH, 10);
				break;
			case 3:
				cal.set(Calendar.DAY_OF_MONTH,15);	
				break;
			case 4:
				cal.set(Calendar.DAY_OF_MONTH,20);			
				break;
			case 5:
				cal.set(Calendar.DAY_OF_MONTH, 25);				
				break;
			default:
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				
			}
			break;
		case TENDAYS:
			int date = cal.get(Calendar.DAY_OF_MONTH);
			int et = date/10 + (date%10>0 ? 1 : 0);
			switch (et) {	
			case 1:
				cal.set(Calendar.DAY_OF_MONTH, 10);
				break;
			case 2:
				cal.set(Calendar.DAY_OF_MONTH, 20);
				break;
			default:
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				
			}
			break;
			
		case MONTH:								// 月
			cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
			break;
		case QUARTER:								//季度
			
			int month = cal.get(Calendar.MONTH)+1;
			// eq is the quarter number, so May (5) gives 1 + 1 = 2 and ends June 30. Day 1 is set
			// before the month so that a 31st moved into a 30-day month cannot roll over before
			// getActualMaximum reads it.
			int eq = month/3 +(month%3 >0 ? 1 : 0);
			switch (eq) {
			case 1:
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.MONTH, Calendar.MARCH);
				break;
			case 2:
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.MONTH, Calendar.JUNE);
				break;
			case 3:
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.MONTH, Calendar.SEPTEMBER);
					
				break;
			default:
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.MONTH, Calendar.DECEMBER);
				
				break;
			}
			cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
			break;
		case HALFYEAR:
			if (cal.get(Calendar.MONTH)<Calendar.JULY){
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.MONTH, Calendar.JUNE);
				
			}else{
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.MONTH, Calendar.DECEMBER);
				
			}
			cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
			break;
		case YEAR:							// 年
			cal.set(Calendar.MONTH, Calendar.DECEMBER);
			cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
			break;
		case WEEK:
			int week = WeekUtils.dateToWeek(cal.getTime());
			cal.setTime(WeekUtils.getDateByYearAndWeekcount(cal.get(Calendar.YEAR), week));
			break;
		default:
			break;
		}
			return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
	}

}
