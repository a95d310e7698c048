/*
 * Lists the join kinds available when linking two tables.
 */
package quararix.freequery.util;

/**
 * 连接方式
 *
 */
public enum TableLinkType
{
	LeftJoin, RightJoin, InnerJoin, FullJoin, DefaultJoin;
}
