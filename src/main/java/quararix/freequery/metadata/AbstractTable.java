/*
 * Tables usable inside query expressions. Each exposes an id, a table type, and a per-user
 * row-permission filter given both as an SQL part and as an Expression.
 */
package quararix.freequery.metadata;

import quararix.freequery.expression.Expression;
import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.repository.ITable;
import quararix.freequery.util.TableType;

/**
 * 抽象的Table类，类中主要保存与表相关的内容，如ID，表查询条件等
 *
 */
public interface AbstractTable extends IExpressionItem,ITable{
	public SQLPart getRowPermissionSQLPart(String userID);
	public Expression getRowPermissionExp(String userID);
	public TableType getType();
	
	public String getId();
}
