/*
 * Calculator function that returns the calculator's current row and ignores its arguments.
 */
package quararix.freequery.querydata.calc.func;

import java.util.List;

import quararix.freequery.querydata.Calculator;

public class ROWINDEX extends CalcFunction
{

	@Override
	public Object execute(Calculator c, List<Object> args)
	{
		return c.getRow();
	}

}
