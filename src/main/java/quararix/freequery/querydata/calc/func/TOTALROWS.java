/*
 * Returns the result store's total data row count, ignoring arguments.
 */
package quararix.freequery.querydata.calc.func;

import java.util.List;

import quararix.freequery.querydata.Calculator;
import quararix.util.StringUtil;

public class TOTALROWS extends CalcFunction
{

	@Override
	public Object execute(Calculator c, List<Object> args)
	{
		int rows=c.getResultStore().getAllDataRowCount();
		// Integer.MAX_VALUE means the count is unknown, so localized "Unknown" text is returned
		// instead of a number.
		if(rows==Integer.MAX_VALUE) return StringUtil.getLanguageValue("Unknown");
		// A negative count falls back to getDataRows(true).
		if(rows<0) return c.getResultStore().getDataRows(true);
		else return rows;
	}

}
