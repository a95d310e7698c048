/*
 * Abstract base for functions that build a GridData from a parameter and its parameter panel.
 */
package quararix.freequery.expression.function;

import quararix.freequery.querydata.GridData;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;

public abstract class ParamFunction {
	public abstract GridData getGridData(IParameter param, IParameterPanel parameterPanel);
}
