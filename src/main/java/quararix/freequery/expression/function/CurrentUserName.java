/*
 * Expression function taking no arguments that returns the current user's name. SQL gets a quoted
 * literal with quotes doubled; MDX gets the bare name.
 */
package quararix.freequery.expression.function;

import quararix.freequery.metadata.SQLPart;
import quararix.freequery.util.SQLPartType;
import quararix.oltp.FreeQueryModule;
import quararix.user.IUser;

public class CurrentUserName extends Function {

    @Override
    public boolean checkParams() {
    	if(params.length==0){
    		return true;
    	}
        return false;
    }

    @Override
    public void execute() {
    	IUser currentUser = FreeQueryModule.getInstance().getStateModule().getCurrentUser();
    	// quotes are doubled so the value stays inside the SQL literal
    	result.add(new SQLPart( SQLPartType.SQLSTR ,"'" + String.valueOf(currentUser.getName()).replace("'", "''") + "'"));
    }

    @Override
	public String getMDXValue() {
    	IUser currentUser = FreeQueryModule.getInstance().getStateModule().getCurrentUser();
		// Returns the name unquoted and unescaped, unlike execute.
		return currentUser.getName();
	}
}
