package quararix.olap.query;

import java.util.List;

/**
* IResult 表示Olap的查询结果
* **/
public interface IResult {
	/**
	 * 返回所有的单元格
	 * @return 所有的单元格
	 */
	List<ICell> getCells();
	
	/**
	 * 取得当前的多维轴
	 * @return 多维轴
	 */
	IAxis[] getAxes();
	
	/**
	 * 设置当前结果的多维轴
	 * @param axes 多维轴
	 */
	void setAxes(IAxis[] axes);

	/**
	 * Adds cells for rows startRow to endRow and returns the cells added.
	 */
	List<ICell> insertData(int startRow, int endRow);
	
	int getRowSize();
	
	int getColumnSize();
	
	/**
	 * Row count of the result; see also getRowSize and getColumnSize.
	 */
	int getRowCount();
}
