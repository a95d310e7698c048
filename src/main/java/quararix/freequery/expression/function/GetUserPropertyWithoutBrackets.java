package quararix.freequery.expression.function;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.metadata.SQLPart;
import quararix.freequery.metadata.SQLPartList;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.UserProperty;
import quararix.freequery.util.SQLPartType;

/**
 * Looks up a user property by name like the plain property function, and in execute also removes
 * one enclosing pair of parentheses from the value. A missing property throws
 * USER_PROPERTY_NOT_EXIST in both execute and getMDXValue. The value is read through
 * getPropertyByName once getByName has confirmed the property exists. setPropName fills params and
 * a fresh result so execute can run on its own.
 */
public class GetUserPropertyWithoutBrackets extends Function{
	public void setPropName(String propName){
		params = new SQLPart[1];
		result = new SQLPartList();
		// Replaces any earlier params and result, so it must be called before execute.
		params[0] = new SQLPart(SQLPartType.SQLSTR, propName);
	}

	@Override
	public void execute() {
		String propName = params[0].getSqlStr().trim();
        if (propName.startsWith("'") || propName.startsWith("\"")) {
        	propName = propName.substring(1, propName.length() - 1);
        }
        
        // Used only for the existence check; the value is read separately below.
        UserProperty prop = FreeQueryDAOFactory.getUserPropertyDAO().getByName(propName);
        	
        if (prop == null) {
        	throw new QuararixException(FreeQueryErrorCode.USER_PROPERTY_NOT_EXIST).setDetail(propName);
        }
        
		String sqlPart = FreeQueryDAOFactory.getUserPropertyDAO().getPropertyByName(propName).getValue();
		// Removes only the first and last character, so (1,2,3) becomes 1,2,3, while (a)(b)
		// becomes a)(b.
		if (sqlPart.startsWith("(") && sqlPart.endsWith(")")) {
			sqlPart  = sqlPart.substring(1, sqlPart.length() - 1);
		}
		
		result.setType(SQLPartType.SQLSTR);
		result.add(new SQLPart(SQLPartType.SQLSTR,sqlPart));
	}
	
	public boolean checkParams() {
        if (params.length == 1 && 
        	(params[0].getType() == SQLPartType.SQLSTR || params[0].getType() == SQLPartType.SQLUnknown) ) {
            return true;
        }
        return false;
	}

	public String getMDXValue(){
		String propName = apParams[0].trim();
        if (propName.startsWith("'") || propName.startsWith("\"")) {
        	propName = propName.substring(1, propName.length() - 1);
        }
        UserProperty prop = FreeQueryDAOFactory.getUserPropertyDAO().getByName(propName);
        if (prop == null) {
        	throw new QuararixException(FreeQueryErrorCode.USER_PROPERTY_NOT_EXIST).setDetail(propName);
        }
		// Unlike execute, this returns the value with any parentheses kept.
		return FreeQueryDAOFactory.getUserPropertyDAO().getPropertyByName(propName).getValue();
	}
}
