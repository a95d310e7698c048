/*
 * Single-method contract mapping one SQL string to another.
 */
package quararix.freequery.metadata;

public interface ISelectPartBuilder {
	//根据数据集的sql语句转换成select段的sql语句
	public String getSQL(String sql);
}
