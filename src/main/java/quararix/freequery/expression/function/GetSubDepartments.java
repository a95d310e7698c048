/*
 * Builds the parameter grid for the sub-departments of one department. That department is looked
 * up by the code stored in parentDepartmentId. Each returned row is a one-element list holding the
 * department object itself.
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
import quararix.util.StringUtil;

/**
 * 通过父节点部门获取其下属部门
 * 
 */
public class GetSubDepartments extends ParamFunction
{
	/**
	 * Holds a value passed to getDepartmentByCode, so it is a department code; it stays null until
	 * setParentDepartmentId is called.
	 */
	private String parentDepartmentId = null;
	
	@Override
	public GridData getGridData(IParameter param, IParameterPanel panel)
	{
		//父节点
		if(StringUtil.isNullOrEmpty(parentDepartmentId))
		{
			// Returns no grid at all when no parent code is set, rather than an empty one.
			return null;
		}
		
		ArrayList<List<Object>> dataList = new ArrayList<List<Object>>();
		// The department found by code supplies the id used to list its children.
		IDepartment dp = FreeQueryModule.getInstance().getUserManagerModule().getDepartmentByCode(parentDepartmentId);
		List<? extends IDepartment> subList = FreeQueryModule.getInstance().getUserManagerModule().getSubDepartments(dp.getId());

		
		// A null or empty child list yields a FuncParamValue with no rows.
		if(subList!=null && subList.size()>0)
		{
			for(int i=0;i<subList.size();i++)
			{
				dp = subList.get(i);
				List<Object> oList2 = new ArrayList<Object>();
				oList2.add(dp);
				dataList.add(oList2);
			}
		}
		
		return new FuncParamValue(dataList);
	}

	public void setParentDepartmentId(String parentDepartmentId) {
		this.parentDepartmentId = parentDepartmentId;
	}
}
