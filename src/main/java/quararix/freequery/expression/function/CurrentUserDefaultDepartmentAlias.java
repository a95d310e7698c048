/*
 * Returns the current user's default department alias, quoted for SQL and bare for MDX; it takes
 * no arguments.
 */
package quararix.freequery.expression.function;

import quararix.freequery.metadata.SQLPart;
import quararix.freequery.util.SQLPartType;
import quararix.oltp.FreeQueryModule;
import quararix.user.IDepartment;
import quararix.user.IUser;

/**
 * 获得当前用户默认部门别名的函数
 */
public class CurrentUserDefaultDepartmentAlias extends Function {
    public CurrentUserDefaultDepartmentAlias() {
    }

    @Override
    public boolean checkParams() {
        if (params.length == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void execute() {
    	IUser currentUser = FreeQueryModule.getInstance().
        		getStateModule().getCurrentUser();
        IDepartment department = FreeQueryModule.getInstance().
        		getUserManagerModule().getDefaultDepartment(currentUser.getId());

        // Without a default department the alias is empty, so the SQL value is the empty literal
        // ''.
        String depAlias = department!=null?department.getAlias():"";

        // Quotes are doubled and a null alias becomes the text null, so R'D gives 'R''D'.
        result.add(new SQLPart(SQLPartType.SQLSTR,
                "'" + String.valueOf(depAlias).replace("'", "''") + "'"));
    }

	@Override
	public String getMDXValue() {
		IUser currentUser = FreeQueryModule.getInstance().
			getStateModule().getCurrentUser();
		IDepartment department = FreeQueryModule.getInstance().
			  getUserManagerModule().getDefaultDepartment(currentUser.getId());
		
		return department!=null?department.getAlias():"";
	}

}
