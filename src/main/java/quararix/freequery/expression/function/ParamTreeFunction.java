/*
 * Adds a getGridData overload that also takes a route UUID, and a getSelectOptions accessor; both
 * return null unless a subclass overrides them.
 */
package quararix.freequery.expression.function;

import java.util.List;

import quararix.freequery.querydata.GridData;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;

public abstract class ParamTreeFunction extends ParamFunction{
	public GridData getGridData(IParameter param, IParameterPanel parameterPanel,String currentRouteUuid) {
		return null;
	}
	public List<List<String>> getSelectOptions(){
		return null;
	}

}
