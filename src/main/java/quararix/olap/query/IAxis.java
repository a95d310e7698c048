/*
 * One result axis: its list of positions, plus inserting a position by hierarchy number.
 */
package quararix.olap.query;

import java.util.List;

/**
* 表示表示Olap的单个轴定义
* **/
public interface IAxis {
	
	List<IPosition> getPositions();
	
	IPosition insertPosition(int hierNo);
}
