/*
 * Expression function taking no arguments that returns every department code of the current user
 * as one comma-separated string. The SQL form quotes each code and doubles inner quotes; the MDX
 * form joins the bare codes. Both rebuild the list from the user manager on each call.
 */
package quararix.freequery.expression.function;

import java.util.List;

import quararix.freequery.metadata.SQLPart;
import quararix.freequery.util.SQLPartType;
import quararix.oltp.FreeQueryModule;
import quararix.user.IDepartment;
import quararix.user.IUser;

public class CurrentUserDepartments extends Function {

    @Override
    public boolean checkParams() {
        if (params.length == 0) {
            return true;
        }
        return false;
    }

    @SuppressWarnings({"rawtypes"})
    @Override
    public void execute() {
        IUser currentUser = FreeQueryModule.getInstance().getStateModule().getCurrentUser();
        List<? extends IDepartment> departmentList = FreeQueryModule.getInstance().getUserManagerModule().getDepartmentsOfUser(currentUser.getId());
        // An empty department list leaves this empty, so an empty SQL string part is added.
        String deps = "";
        for (int i = 0; i < departmentList.size(); i++) {
            // quotes are doubled so each code stays inside its SQL literal
            String code = String.valueOf(departmentList.get(i).getDepartmentCode()).replace("'", "''");
            // Example: codes A and B'C give 'A','B''C'. After the first code, deps is never empty
            // because each quoted code has at least two characters.
            deps = "".equals(deps) ? "'" + code + "'" : deps + ",'" + code + "'";
        }
        result.add(new SQLPart(SQLPartType.SQLSTR, deps));
    }

    @SuppressWarnings({"rawtypes"})
    @Override
    public String getMDXValue() {
        IUser currentUser = FreeQueryModule.getInstance().getStateModule().getCurrentUser();
        List<? extends IDepartment> departmentList = FreeQueryModule.getInstance().getUserManagerModule().getDepartmentsOfUser(currentUser.getId());
        String deps = "";
        for (int i = 0; i < departmentList.size(); i++) {
            // Same join without quotes or escaping: codes A and B'C give A,B'C.
            deps = "".equals(deps) ? departmentList.get(i).getDepartmentCode() : deps + "," + departmentList.get(i).getDepartmentCode();
        }
        return deps;
    }

}
