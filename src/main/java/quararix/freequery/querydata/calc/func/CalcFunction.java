package quararix.freequery.querydata.calc.func;

import java.util.List;

import quararix.freequery.querydata.Calculator;

/**
 * <p>计算列中使用到的函数
 */
public abstract class CalcFunction
{

	/**
	 * 执行
	 * @param c Calculator
	 * @param args
	 * @return result
	 */
	public abstract Object execute(Calculator c,List<Object> args);

}
