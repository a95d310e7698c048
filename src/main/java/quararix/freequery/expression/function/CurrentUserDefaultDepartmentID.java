package quararix.freequery.expression.function;

import quararix.freequery.metadata.SQLPart;
import quararix.freequery.util.SQLPartType;
import quararix.oltp.FreeQueryModule;
import quararix.user.IDepartment;
import quararix.user.IUser;
import quararix.util.StringUtil;

public class CurrentUserDefaultDepartmentID extends Function {

    @Override
    public boolean checkParams() {
        // Only an empty argument list is accepted, and blank arguments are dropped before this
        // check.
        if (params.length == 0) {
            return true;
        }
        return false;
    }

    @Override
    public void execute() {
        IUser currentUser = FreeQueryModule.getInstance().getStateModule().getCurrentUser();
        IDepartment department = FreeQueryModule.getInstance().getUserManagerModule().getDefaultDepartment(currentUser.getId());
        // When the user has no default department, the code is the empty string, so execute emits
        // ''.
        String depID = StringUtil.nullToEmpty(department!=null ? department.getDepartmentCode() : "");
        // quotes are doubled so the value stays inside the SQL literal
        result.add(new SQLPart(SQLPartType.SQLSTR, "'" + depID.replace("'", "''") + "'"));
    }

    @Override
    public String getMDXValue() {
        IUser currentUser = FreeQueryModule.getInstance().getStateModule().getCurrentUser();
        IDepartment department = FreeQueryModule.getInstance().getUserManagerModule().getDefaultDepartment(currentUser.getId());
        return StringUtil.nullToEmpty(department!=null ? department.getDepartmentCode() : "");
    }

}
