/*
 * Parameter function that lists the departments of the current user as grid rows for a parameter
 * panel.
 */
package quararix.freequery.expression.function;

import java.util.ArrayList;
import java.util.List;

import quararix.freequery.querydata.FuncParamValue;
import quararix.freequery.querydata.GridData;
import quararix.oltp.FreeQueryModule;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.user.IDepartment;
import quararix.user.IUser;

public class CurrentUserDepartment extends ParamFunction {

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public GridData getGridData(IParameter param, IParameterPanel panel) {

        // The arguments are not read: the rows depend only on the current user.
        IUser currentUser = FreeQueryModule.getInstance().getStateModule().getCurrentUser();
        List<? extends IDepartment> departmentList = FreeQueryModule.getInstance().getUserManagerModule().getDepartmentsOfUser(currentUser.getId());
        ArrayList<List<Object>> dataList = new ArrayList();
        // Each department becomes a one-column row holding the department object itself, in list
        // order. An empty list gives a grid with no rows.
        for (int i = 0; i < departmentList.size(); i++) {
            List<Object> oList = new ArrayList();
            oList.add(departmentList.get(i));
            dataList.add(oList);
        }
        return new FuncParamValue(dataList);
    }

}
