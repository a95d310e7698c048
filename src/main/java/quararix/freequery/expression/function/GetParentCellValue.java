/*
 * Passes the parameter check only when given exactly two parameters.
 */
package quararix.freequery.expression.function;

public class GetParentCellValue extends ManageReportFunction {

	@Override
	public boolean checkParams(){
		if (params.length == 2) {
			return true;
	}
	return false;
	}
}
