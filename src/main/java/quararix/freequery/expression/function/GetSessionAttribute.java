/*
 * Reads a named attribute of the current session and returns its value as a string, or an empty
 * string when the attribute is absent. setPropName fills params and a fresh result directly, so
 * execute can run without parsed parameters. execute takes the name from params and adds an
 * unquoted SQL string part, while getMDXValue takes the name from apParams and returns the raw
 * value.
 */
package quararix.freequery.expression.function;

import quararix.freequery.metadata.SQLPart;
import quararix.freequery.metadata.SQLPartList;
import quararix.freequery.util.SQLPartType;
import quararix.oltp.FreeQueryModule;

public class GetSessionAttribute extends Function{
	public void setPropName(String attributeName){
		// Replaces any earlier params and result, so it must be called before execute.
		params = new SQLPart[1];
		result = new SQLPartList();
		params[0] = new SQLPart(SQLPartType.SQLSTR, attributeName);
	}

	@Override
	public void execute() {
		String attributeName = params[0].getSqlStr().trim();
        if (attributeName.startsWith("'") || attributeName.startsWith("\"")) {
        	// Strips the outer quote characters of the name, so "region" becomes region.
        	attributeName = attributeName.substring(1, attributeName.length() - 1);
        }
		// The attribute is cast to String, so a value of another type throws ClassCastException.
		String value = (String)FreeQueryModule.getInstance().getStateModule().getSessionAttribute(attributeName);
		if (value == null) {
			value = "";
		}
		result.setType(SQLPartType.SQLSTR);
		// The value is added as is, without quotes.
		result.add(new SQLPart(SQLPartType.SQLSTR,value));
	}
	
	public boolean checkParams() {
        if (params.length == 1 && 
        	(params[0].getType() == SQLPartType.SQLSTR || params[0].getType() == SQLPartType.SQLUnknown) ) {
            return true;
        }
        return false;
	}

	public String getMDXValue(){
		// Reads the name from apParams, not params.
		String attributeName = apParams[0].trim();
        if (attributeName.startsWith("'") || attributeName.startsWith("\"")) {
        	attributeName = attributeName.substring(1, attributeName.length() - 1);
        }
		String value = (String)FreeQueryModule.getInstance().getStateModule().getSessionAttribute(attributeName);
		if (value == null) {
			value = "";
		}
		return value;
	}

}
