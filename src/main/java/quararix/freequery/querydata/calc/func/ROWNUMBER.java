/*
 * Computes an absolute row number, row + page × rows per page, so row 3 on page 2 with 20 rows
 * gives 43; arguments are ignored.
 */
package quararix.freequery.querydata.calc.func;

import java.util.List;

import quararix.freequery.querydata.Calculator;

public class ROWNUMBER extends CalcFunction
{

	@Override
	public Object execute(Calculator c, List<Object> args)
	{
		return c.getRow()+c.getPageNum()*c.getResultStore().getBusinessViewState().getRowsPerPage();
	}

}
