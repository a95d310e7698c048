/*
 * Parameter function that yields the current user's default department as grid data of one row
 * with one cell, or null when the user has no default department.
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

public class CurrentUserDefaultDepartment extends ParamFunction {

    public CurrentUserDefaultDepartment() {
    }

    @Override
    public GridData getGridData(IParameter param, IParameterPanel panel) {
        IUser currentUser = FreeQueryModule.getInstance()
            .getStateModule()
            .getCurrentUser();
        IDepartment department = FreeQueryModule.getInstance()
            .getUserManagerModule()
            .getDefaultDepartment(currentUser.getId());
        if (department == null) {
            return null;
        }
        ArrayList<List<Object>> dataList = new ArrayList<List<Object>>();
        List<Object> oList = new ArrayList<Object>();
        oList.add(department);
        dataList.add(oList);
        // FuncParamValue wraps the rows, and the single cell holds the IDepartment object itself
        // rather than its code or alias.
        return new FuncParamValue(dataList);
    }
}
