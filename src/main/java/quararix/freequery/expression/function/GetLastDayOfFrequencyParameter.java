/*
 * Turns a period code into the last date of that period, as a yyyy-MM-dd string, using the same
 * code layouts as the first-day function. checkParams requires one string or untyped parameter of
 * at least four characters after one layer of quotes is removed. getDate takes the year from the
 * first four characters and picks the period by the code's length. Month ends come from
 * getLastDayOfTheMonth and week ends from getLastDayOfTheWeek. execute emits the date as a quoted
 * SQL literal, and getMDXValue returns it bare.
 */
package quararix.freequery.expression.function;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import quararix.freequery.expression.Expression;
import quararix.freequery.metadata.SQLPart;
import quararix.freequery.util.SQLPartType;

/**
 * A function that gets the last day of the period given by a frequency
 * parameter value.
 * 
 */
public class GetLastDayOfFrequencyParameter extends Function {
    public GetLastDayOfFrequencyParameter() {
        super();
    }

    public boolean checkParams() {
        if (params.length == 1) {
            String pickerValue = params[0].getSqlStr().trim();
            if (pickerValue.startsWith("'") || pickerValue.startsWith("\"")) {
                // Removes the first and last character when the value starts with a quote.
                pickerValue = pickerValue.substring(1,
                        pickerValue.length() - 1);
            }
            int len = pickerValue.length();
            // getDate reads the year with substring(0, 4), so fewer than four characters fails
            // here.
            if (len < 4) {
                return false;
            }
            SQLPartType paramType = params[0].getType();
            if ((SQLPartType.SQLSTR == paramType)
                    || (SQLPartType.SQLUnknown == paramType)) {
                return true;
            }
        }
        return false;
    }

    public void execute() {
        String date = this.getDate();
        // Single quotes are doubled and the date is wrapped, giving for example '2024-06-30'.
        result.add(new SQLPart(SQLPartType.SQLSTR, "'" + date.replace("'", "''") + "'"));
    }

    protected void setExprParametersValue(Expression expr) {
        super.setExprParametersValue(expr);
        expr.changeParamToOutputParam(getBusinessViewId(),
                new HashMap<>());
    }

    public String getMDXValue() {
        return getDate();
    }

    public String getDate() {
        String pickerValue = params[0].getSqlStr().trim();
        if (pickerValue.startsWith("'") || pickerValue.startsWith("\"")) {
            pickerValue = pickerValue
                    .substring(1, pickerValue.length() - 1);
        }
        String date = "";
        int len = pickerValue.length();
        String year = pickerValue.substring(0, 4);
        String num;
        switch (len) {
        case 4:
            date = pickerValue + "-" + "12-31";
            break;
        case 6:
            String type = pickerValue.substring(4, 5);
            num = pickerValue.substring(5, 6);
            // For H, the digit 1 ends on June 30, and any other digit ends on December 31.
            if (type.equals("H")) {
                if (num.equals("1")) {
                    date = year + "-" + "06-30";
                } else {
                    date = year + "-"
                            + "12-31";
                }
            } else if (type.equals("Q")) {
                if (num.equals("1")) {
                    date = year + "-" + "03-31";
                } else if (num.equals("2")) {
                    date = year + "-"
                            + "06-30";
                } else if (num.equals("3")) {
                    date = year + "-"
                            + "09-30";
                } else if (num.equals("4")) {
                    date = year + "-"
                            + "12-31";
                }
            } else if (type.equals("W")) {
                // parseInt throws NumberFormatException if the character after W is not a digit.
                int week = Integer.parseInt(pickerValue.substring(5, 6));
                date = getLastDayOfTheWeek(year, week);
            } else {
            	String month = pickerValue.substring(4, 6);
            	// Otherwise the value is read as YYYYMM, so 202402 gives 2024-02-29 because 2024
            	// is a leap year.
            	date = year + "-" + month + "-" + getLastDayOfTheMonth(year,month);
            }
            break;
        case 7:
            // Seven characters: index 4 is skipped and the week is read from indexes 5 and 6.
            int week = Integer.parseInt(pickerValue.substring(5, 7));
            date = getLastDayOfTheWeek(year, week);
            break;
        case 8:
            // Eight characters: the ten-day part at index 7 ends on day 10, day 20 or the month's
            // last day, and other digits leave date empty.
            String month = pickerValue.substring(4, 6);
            String ym = year + "-" + month;
            num = pickerValue.substring(7, 8);
            if (num.equals("1")) {
                date = ym + "-" + "10";
            } else if (num.equals("2")) {
                date = ym + "-" + "20";
            } else if (num.equals("3")) {
            	date = ym + "-" + getLastDayOfTheMonth(year,month);
            }
            break;
        default:
            // Codes of other lengths pass through unchanged.
            date = pickerValue;
            break;
        }
        return date;
    }
    
    /**
     * Returns the number of days in the month, where month is 1-based text such as "02".
     */
    public String getLastDayOfTheMonth(String year,String month) {
    	int y = Integer.parseInt(year);
    	int m = Integer.parseInt(month) - 1;
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, y);
		c.set(Calendar.MONTH, m);
		// Sets the day to 1 before asking for the maximum. Otherwise the current day of the month
		// stays in the calendar, and on the 31st a February value would roll over into March and
		// give 31.
		c.set(Calendar.DATE, 1);
		return String.valueOf(c.getActualMaximum(Calendar.DAY_OF_MONTH));
	}
    
    /**
     * Goes 7*(week-1) days past January 1 and then forward to Saturday, since
     * getActualMaximum(DAY_OF_WEEK) is 7. For 2024 week 2, Monday January 8 (day 2) plus 7-2 = 5
     * days gives 2024-01-13.
     */
    public String getLastDayOfTheWeek(String year,int week){
		Calendar calFirstDayOfTheYear = new GregorianCalendar(Integer.parseInt(year), 0, 1);
		calFirstDayOfTheYear.add(Calendar.DATE, 7*(week-1));
		       int dayOfWeek=calFirstDayOfTheYear.get(Calendar.DAY_OF_WEEK);
		
		       Calendar calLastDayInWeek= (Calendar)calFirstDayOfTheYear.clone();
		       calLastDayInWeek.add(Calendar.DATE, calFirstDayOfTheYear.getActualMaximum(Calendar.DAY_OF_WEEK)-dayOfWeek);
		       Date lastDayInWeek=calLastDayInWeek.getTime();
		
		       SimpleDateFormat format =new SimpleDateFormat("yyyy-MM-dd");
		       return format.format(lastDayInWeek);
    }
}
