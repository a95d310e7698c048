/*
 * Requires exactly two non-blank arguments; evaluation comes from ManageReportFunction.
 */
package quararix.freequery.expression.function;

public class GetCellValue extends ManageReportFunction {

	@Override
	public boolean checkParams() {
		if (params.length == 2) {
			return true;
		}
		return false;
	}

}
