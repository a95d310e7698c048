/*
 * One position on a result axis, given as an array of members.
 */
package quararix.olap.query;

/**
* 表示表示Olap的单个轴上的一个位置
* **/
public interface IPosition {
	
	IMember[] getMembers();
}
