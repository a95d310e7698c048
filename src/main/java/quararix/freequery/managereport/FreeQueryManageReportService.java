/*
 * Exposes the week and period-end date calculations of WeekUtils as a module, with dates passed
 * and returned as yyyy-MM-dd strings. Callers reach it through getInstance, which creates the
 * single instance on its first call. getLastDateByYear starts from the end date of week 1 and
 * steps forward seven days at a time to list each week end that falls within the year.
 */
package quararix.freequery.managereport;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import quararix.framework.IModule;
import quararix.freequery.metadata.DataFormatBO;

/**
 * 该类为免费查询提供与管理报表有关的功能包括周的开始于结束时间的的计算等。
 *
 */
public class FreeQueryManageReportService implements IModule {
	private static final Logger log = Logger
    .getLogger(FreeQueryManageReportService.class);
	
	private static FreeQueryManageReportService _instance = null;
	
	private static DataFormatBO bo = new DataFormatBO();
	public static FreeQueryManageReportService getInstance(){
		if (null == _instance) {
			_instance = new FreeQueryManageReportService();
		}
		return _instance;
	}
	protected FreeQueryManageReportService() {
		
	}

	@Override
	public void activate() {
		
	}
	
	public String getDateByIntervalAndOldDate(String interval, String poldDate){
		return WeekUtils.getDateByIntervalAndOldDate(interval, poldDate);
	}
	
	public String getLastDateByYearWeek(int year,int week){
		Date date=WeekUtils.getDateByYearAndWeekcount(year,week);
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
	
	public List<String> getLastDateByYear(int year){
		List<String> list=new ArrayList<String>();
		Date date=WeekUtils.getDateByYearAndWeekcount(year, 1);
		
		list.add(new SimpleDateFormat("yyyy-MM-dd").format(date));
		Calendar cal = Calendar.getInstance();
		
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, 7);
		while(cal.get(Calendar.YEAR)==year){
			list.add(new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()));
			cal.add(Calendar.DAY_OF_MONTH, 7);
		}
		// The loop stops once the calendar has left the year, so stepping back 7 days returns to
		// the last week end inside it. If that date is in December but is not the 31st, the 31st
		// is added as the end of a final partial week. For example, a last week end of Dec 27 adds
		// Dec 31.
		cal.add(Calendar.DAY_OF_MONTH, -7);
		if(cal.get(Calendar.MONTH)==Calendar.DECEMBER){
			if(cal.get(Calendar.DAY_OF_MONTH)!=cal.getActualMaximum(Calendar.DAY_OF_MONTH)){
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				list.add(new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()));
			}
		}
		return list;
	}
	
	public int dateToWeek(String dateStr){
		Date da;
		try {
			da = new SimpleDateFormat("yyyy-MM-dd").parse(dateStr);
			return WeekUtils.dateToWeek(da);
		} catch (ParseException e) {
			// An unparsable date string is logged and treated as week 1.
			Logger.getLogger(getClass()).error(e.getMessage(), e);
			return 1;
		}
	}
	
	
}
