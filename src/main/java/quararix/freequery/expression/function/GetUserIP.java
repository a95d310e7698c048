/*
 * Returns the remote address of the current request, taking no parameters. For SQL the address is
 * wrapped in single quotes. getMDXValue returns the same address without quotes.
 */
package quararix.freequery.expression.function;

import quararix.freequery.metadata.SQLPart;
import quararix.freequery.util.SQLPartType;
import quararix.oltp.FreeQueryModule;

public class GetUserIP extends Function {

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
		String ip = FreeQueryModule.getInstance().getStateModule().getRemoteAddr();
		result.add(new SQLPart(SQLPartType.SQLSTR, "'" + ip + "'"));
	}

	public String getMDXValue(){
		return FreeQueryModule.getInstance().getStateModule().getRemoteAddr();
	}
}
