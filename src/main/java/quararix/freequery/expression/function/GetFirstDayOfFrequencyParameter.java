/*
 * Turns a period code into the first date of that period, as a yyyy-MM-dd string. checkParams
 * accepts one string or untyped parameter that still has at least four characters after one layer
 * of quotes is removed. getDate reads the year from the first four characters and picks the period
 * by the code's length: year, half, quarter, single-digit week, month, two-digit week or ten-day
 * part. execute puts that date into the result as a quoted SQL literal, and getMDXValue returns it
 * bare.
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
 * A function that get the first day of the date
 */
public class GetFirstDayOfFrequencyParameter extends Function {
    /**
     * Constructor
     */
    public GetFirstDayOfFrequencyParameter() {
        super();
    }

    public boolean checkParams() {
        if (params.length == 1) {
            String pickerValue = params[0].getSqlStr().trim();
            if (pickerValue.startsWith("'") || pickerValue.startsWith("\"")) {
                // Drops the first and last character whenever the value starts with a quote, so
                // '2024Q2' becomes 2024Q2.
                pickerValue = pickerValue.substring(1, pickerValue.length() - 1);
            }
            int len = pickerValue.length();
            // getDate always reads substring(0,4) as the year, so a shorter value has to be
            // rejected here.
            if (len < 4) {
                return false;
            }
            SQLPartType paramType = params[0].getType();
            if ((SQLPartType.SQLSTR == paramType) ||
                (SQLPartType.SQLUnknown == paramType)) {
                return true;
            }
        }
        return false;
    }

    public void execute() {
        String date = this.getDate();
        // Single quotes are doubled before wrapping, so the date 2024-04-01 becomes the literal
        // '2024-04-01'.
        result.add(new SQLPart(SQLPartType.SQLSTR,"'" + date.replace("'", "''") + "'"));
    }

    public String getMDXValue(){
    	return getDate();
    }

    public String getDate(){
    	String pickerValue = params[0].getSqlStr().trim();
        if (pickerValue.startsWith("'") || pickerValue.startsWith("\"")) {
            pickerValue = pickerValue.substring(1, pickerValue.length() - 1);
        }
        String date = "";
        int len = pickerValue.length();
        String year = pickerValue.substring(0,4);
        String num;
        switch(len){
            case 4:
                date =  pickerValue + "-" + "01-01";
                break;
            case 6:
                String type = pickerValue.substring(4, 5);
                num = pickerValue.substring(5,6);
                // For H, the digit 1 gives January 1, and any other digit gives July 1.
                if(type.equals("H")){
                    if(num.equals("1")){
                        date = year + "-" + "01-01";
                    }else {
                        date = year + "-" + "07-01";
                    }
                }else if(type.equals("Q")){
                    if(num.equals("1")){
                        date = year + "-" + "01-01";
                    }else if(num.equals("2")){
                        date = year + "-" + "04-01";
                    }else if(num.equals("3")){
                        date = year + "-" + "07-01";
                    }else if(num.equals("4")){
                        date = year + "-" + "10-01";
                    }
                }else if(type.equals("W")){
                	String week = pickerValue.substring(5,6);
                	date = getFirstDayOfTheWeek(year,week);
                }else {
                	// Any other letter or digit at index 4 is read as a two-digit month, so 202403
                	// gives 2024-03-01.
                	String month = pickerValue.substring(4,6);
                	date = year + "-" + month + "-" + "01";
                }
                break;
            case 7:
            	// A seven-character code such as 2024W12 skips index 4 and reads the week from
            	// indexes 5 and 6, here 12.
            	String week = pickerValue.substring(5,7);
            	date = getFirstDayOfTheWeek(year,week);
            	break;
            case 8:
                // An eight-character code gives a year and month plus a ten-day part at index 7,
                // and index 6 is ignored: 1, 2 and 3 give days 01, 11 and 21, while other digits
                // give an empty date.
                String ym = pickerValue.substring(0,4) + "-" + pickerValue.substring(4,6);
                num = pickerValue.substring(7,8);
                if (num.equals("1")){
                    date = ym + "-" + "01";
                }else if(num.equals("2")){
                    date = ym + "-" + "11";
                }else if(num.equals("3")){
                    date = ym + "-" + "21";
                }
                break;
            default:
                // Codes of any other length, such as a full 2024-04-15, are returned unchanged.
                date = pickerValue;
                break;
        }
        return date;
    }
    
    @Override
	protected void setExprParametersValue(Expression expr) {
		super.setExprParametersValue(expr);
		expr.changeParamToOutputParam(getBusinessViewId(), new HashMap<>());
	}
    
    /**
     * Moves 7*(w-1) days forward from January 1 and then back to Sunday, since
     * getActualMinimum(DAY_OF_WEEK) is 1. For 2024 week 2, Monday January 1 plus 7 days is January
     * 8 (day 2), and 1-2 = -1 gives 2024-01-07.
     */
    public String getFirstDayOfTheWeek(String year,String week){
        int w = Integer.parseInt(week);
        int y = Integer.parseInt(year);
		Calendar calFirstDayOfTheYear = new GregorianCalendar(y, 0, 1);
        calFirstDayOfTheYear.add(Calendar.DATE, 7*(w - 1));
       int dayOfWeek=calFirstDayOfTheYear.get(Calendar.DAY_OF_WEEK);

       Calendar calFirstDayInWeek= (Calendar)calFirstDayOfTheYear.clone();
       // Week 1 can therefore land in the previous year: 2024 week 1 gives 2023-12-31.
       calFirstDayInWeek.add(Calendar.DATE, calFirstDayOfTheYear.getActualMinimum(Calendar.DAY_OF_WEEK)-dayOfWeek);
       Date firstDayInWeek=calFirstDayInWeek.getTime();

       SimpleDateFormat format =new SimpleDateFormat("yyyy-MM-dd");
       return format.format(firstDayInWeek);
    	
    }
}
