/*
 * Base for functions that pull one field out of a picker value of the form
 * yyyy-MM-dd#code#caption. Each subclass picks the field through getValueType. checkParams
 * requires a single string argument matching that shape. execute and getMDXValue both strip one
 * pair of surrounding quotes, extract the field with getInternalValue, and put the same quote
 * back. setFDPickerValue lets callers supply the value directly instead of through prepareParams.
 */
package quararix.freequery.expression.function;

import java.util.HashMap;
import java.util.regex.Pattern;

import quararix.freequery.expression.Expression;
import quararix.freequery.metadata.SQLPart;
import quararix.freequery.metadata.SQLPartList;
import quararix.freequery.util.SQLPartType;

public abstract class GetFDPickerValue extends Function {
	
	public static final String VALUE_DELIMITER = "#";
	public static final String DATE_DELIMITER = "-";
	
    /**
     * Selectors for getInternalValue: the first two pick the second and third #-separated fields,
     * DATE picks the first, and YEAR, MONTH and DAY pick the parts of the date.
     */
    public static class ValueTypeID {

        private ValueTypeID() {
			super();
		}

        public static final byte VALUE_TYPE_FREQUENCY_VALUE = 0;
        
        public static final byte VALUE_TYPE_FREQUENCY_CAPTION = 1;
        
        public static final byte VALUE_TYPE_DATE = 2;
        
        public static final byte VALUE_TYPE_YEAR = 3;
        
        public static final byte VALUE_TYPE_MONTH = 4;
        
        public static final byte VALUE_TYPE_DAY = 5;

    }
	
    public abstract byte getValueType();
    
	@Override
	public void execute() {
		String pickerValue = params[0].getSqlStr().trim();
		String quote = null;
		// The first and last characters are both removed when the value starts with a quote.
		// Example: '1111-22-33#Q#Label' becomes 1111-22-33#Q#Label.
		if (pickerValue.startsWith("'") || pickerValue.startsWith("\"")) {
			quote = pickerValue.charAt(0) + "";
			pickerValue = pickerValue.substring(1, pickerValue.length() - 1);
		}
		String sqlStr = getInternalValue(pickerValue);
		if (quote != null) {
			// The original quote character is put back, so with the month type the example above
			// gives '22'.
			sqlStr = quote + sqlStr + quote;
		}
		result.setType(SQLPartType.SQLSTR);
		result.add(new SQLPart(SQLPartType.SQLSTR, sqlStr));
	}

	@Override
	public boolean checkParams() {
		if (params.length == 1) {
			SQLPartType paramType = params[0].getType();
			if (SQLPartType.SQLSTR == paramType
					|| SQLPartType.SQLUnknown == paramType) {
				String value = params[0].getSqlStr();
				// find() looks for the pattern anywhere, so surrounding quotes or extra text still
				// pass.
				return value == null ? false : Pattern
						.compile(getRegex()).matcher(value).find();
			}
		}
		return false;
	}

	@Override
	public String getMDXValue() {
        String pickerValue = apParams[0].trim();
        String quote = null;
        if (pickerValue.startsWith("'") || pickerValue.startsWith("\"")) {
            quote = pickerValue.charAt(0) + "";
            pickerValue = pickerValue.substring(1, pickerValue.length() - 1);
        }
        String sqlStr = getInternalValue(pickerValue);
		if (quote != null) {
			
			sqlStr = quote + sqlStr + quote;
		}
		return sqlStr;
	}
	
	/**
	 * Sets the picker value as the single string parameter of the function.
	 * @param pickerValue
	 */
    public void setFDPickerValue(String pickerValue) {
		// Sets params and a fresh result without running prepareParams or checkParams, so execute
		// can be called right after.
		params = new SQLPart[1];
		result = new SQLPartList();
		params[0] = new SQLPart(SQLPartType.SQLSTR, pickerValue);
    }
    
    private String getRegex() {
		// 2011-12-12#5601#2011-12-12
		StringBuffer buf = new StringBuffer();
		buf.append("\\d{4}");
		buf.append(DATE_DELIMITER);
		buf.append("\\d{2}");
		buf.append(DATE_DELIMITER);
		buf.append("\\d{2}");
		buf.append(VALUE_DELIMITER);
		buf.append("\\w+");
		buf.append(VALUE_DELIMITER);
		buf.append("\\S+");
		
		return buf.toString();
    }
    
    private String getInternalValue(String pickerValue) {
		// Example: 1111-22-33#Q#Label splits into 1111-22-33, Q and Label, and the date part
		// splits into 1111, 22 and 33.
		String[] values = pickerValue.split(VALUE_DELIMITER);
		String[] dates = values[0].split(DATE_DELIMITER);
		
		switch (getValueType()) {
			case ValueTypeID.VALUE_TYPE_FREQUENCY_VALUE:
				return values[1];
			case ValueTypeID.VALUE_TYPE_FREQUENCY_CAPTION:
				return values[2];
			case ValueTypeID.VALUE_TYPE_DATE:
				return values[0];
			case ValueTypeID.VALUE_TYPE_YEAR:
				return dates[0];
			case ValueTypeID.VALUE_TYPE_MONTH:
				return dates[1];
			case ValueTypeID.VALUE_TYPE_DAY:
				return dates[2];
		}
		
		// Reached only for a type id outside the listed constants.
		return null;
    }
    
    @Override
    protected void setExprParametersValue(Expression expr)
    {
    	super.setExprParametersValue(expr);
        // After the shared parameter values are set, the expression's parameters are switched to
        // output parameters for this business view, with a new empty map.
        expr.changeParamToOutputParam(getBusinessViewId(), new HashMap<>());
    }

}
