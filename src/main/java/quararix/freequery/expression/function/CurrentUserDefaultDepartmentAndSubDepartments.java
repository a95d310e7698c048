/*
 * Parameter function returning the current user's default department followed by its direct
 * sub-departments, one department object per row in a FuncParamValue. Departments below those
 * direct sub-departments are not included.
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

/**
 * 当前用户默认部门及其直接下级部门信息
 */
public class CurrentUserDefaultDepartmentAndSubDepartments extends ParamFunction {

    public CurrentUserDefaultDepartmentAndSubDepartments() {
    }

    /**
     * 取得缺省部门和下级部门
     * 
     * @see quararix.freequery.expression.function.ParamFunction#getGridData(quararix.param.IParameter,
     *      quararix.param.IParameterPanel)
     */
    @Override
    public GridData getGridData(IParameter param, IParameterPanel panel) {
        ArrayList<List<Object>> result = new ArrayList<List<Object>>();
        IUser currentUser = FreeQueryModule.getInstance()
        		.getUserManagerModule()
        		.getCurrentUser();
        // Returns null instead of an empty grid when there is no current user, and again below
        // when that user has no default department.
        if (currentUser == null) {
            return null;
        }
        //首先添加当前用户默认部门
        IDepartment defaultDepartment = FreeQueryModule.getInstance()
                .getUserManagerModule()
                .getDefaultDepartment(currentUser.getId());
       
        if (defaultDepartment == null) {
        	return null;
        }
        List<Object> defaultDepList=new ArrayList<Object>();
        defaultDepList.add(defaultDepartment);
        // The default department is always the first row, so with three sub-departments the grid
        // has four rows.
        result.add(defaultDepList);
        //然后添加下级部门
        List<? extends IDepartment> subList = FreeQueryModule.getInstance()
				.getUserManagerModule()
				.getSubDepartments(defaultDepartment.getId());
        // A null or empty sub-department list leaves only the default department row.
        if (subList != null && subList.size() > 0) {
			for (int i = 0; i < subList.size(); i++) {
				IDepartment dp = subList.get(i);
				List<Object> depList = new ArrayList<Object>();
				depList.add(dp);
				result.add(depList);
			}
		}
        
        return new FuncParamValue(result);
    }
}
