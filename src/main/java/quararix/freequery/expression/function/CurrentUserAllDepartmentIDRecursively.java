/*
 * Produces a comma-separated list of quoted codes for the current user's departments and every
 * department below them, for SQL use such as an IN list. The SQL result is cached in a session
 * attribute, so it is computed once per session, while the MDX path recomputes the list on each
 * call. Both paths get their departments from collectDepartments, a depth-first walk of the
 * department tree.
 */
package quararix.freequery.expression.function;

import java.util.ArrayList;
import java.util.List;

import quararix.freequery.metadata.SQLPart;
import quararix.freequery.util.SQLPartType;
import quararix.oltp.FreeQueryModule;
import quararix.user.IDepartment;

/**
 * 获得当前用户所属部门及其所有下级部门编码的函数，结果缓存在会话中
 */
public class CurrentUserAllDepartmentIDRecursively extends Function {
    public CurrentUserAllDepartmentIDRecursively() {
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
    	String key = "CurrentUserAllDepartmentIDRecursively_function_vlue";
    	String funcValue = (String)FreeQueryModule.getInstance().getStateModule().
        		getSessionAttribute(key);
    	// Any cached value is returned as is, including the empty string stored for a user without
    	// departments. Department changes made during the session are therefore not seen.
    	if(funcValue!=null){
    		result.add(new SQLPart(SQLPartType.SQLSTR, funcValue));
    		return;
    	}
    	List<IDepartment> resultDepList = new ArrayList<IDepartment>();
    	List<? extends IDepartment> depList = FreeQueryModule.getInstance()
                  					   .getUserManagerModule()
                  					   .getDepartmentsOfCurrentUser();
    	collectDepartments(resultDepList,depList);
        String deps = "";

        for (int i=0;i<resultDepList.size();i++) {
            // Quotes in a code are doubled, so codes A and O'K give 'A','O''K'.
            String code = String.valueOf(resultDepList.get(i).getDepartmentCode()).replace("'", "''");
            deps = "".equals(deps)?"'"+code+"'"
            		:deps + ",'"+code+"'";
        }

        FreeQueryModule.getInstance().getStateModule().
        		setSessionAttribute(key, deps);
        result.add(new SQLPart(SQLPartType.SQLSTR, deps));
    }

    private void collectDepartments(List<IDepartment> resultList,List<? extends IDepartment> depList){
    	// Each department is added before its sub-departments, so the list is in depth-first
    	// pre-order, and a department reached twice is listed twice.
    	for(IDepartment dep:depList){
    		resultList.add(dep);
    		collectDepartments(resultList, FreeQueryModule.getInstance().getUserManagerModule().getSubDepartments(dep.getId()));
    	}
    }

	@Override
	public String getMDXValue() {
		List<IDepartment> resultDepList = new ArrayList<IDepartment>();
    	List<? extends IDepartment> depList = FreeQueryModule.getInstance()
                  					   .getUserManagerModule()
                  					   .getDepartmentsOfCurrentUser();
    	// Runs the same walk as execute but neither reads nor writes the session cache.
    	collectDepartments(resultDepList,depList);
        String deps = "";

        for (int i=0;i<resultDepList.size();i++) {
            deps = "".equals(deps)?"'"+resultDepList.get(i).getDepartmentCode()+"'"
            		:deps + ",'"+resultDepList.get(i).getDepartmentCode()+"'";
        }

		return deps;
	}

}
