package quararix.freequery.expression;

import quararix.freequery.metadata.SQLPart;

/**
 * 查询设计局部计算结果用的表达式项
 */
public interface IExpressionItem {
	/*
	 * 获取SQL语句语句段
	 */
	public SQLPart getSQLPart();
	/*
	 * 获取表达式表示字符串
	 */
	public String toString();
	
	/*
	 * 返回所处的查询对应的视图Id
	 */
	public String getBusinessViewId();
}
