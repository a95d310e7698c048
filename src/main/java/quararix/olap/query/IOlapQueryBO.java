package quararix.olap.query;

import com.tonbeller.jpivot.olap.mdxparse.Formula;

import java.util.List;

import quararix.olap.meta.Cube;
import quararix.olap.meta.MemberPropertySetting;
import quararix.olap.query.querydefine.OlapQueryDefine;

/**
 * One OLAP query analysis: its identity, its cube, its current query definition and its last
 * result.
 */
public interface IOlapQueryBO {
	/**
	 * 唯一ID
	 * @return 唯一ID
	 */
	String getId();
	
	/**
	 * Use in Client
	 * @return Use in Client
	 */
	String getClientId();
	
	/**
	 * 该查询分析的名称。
	 * @return 该查询分析的名称。
	 */
	String getName();
	
	/**
	 * cube别名
	 * @return cube别名
	 */	
	String getAlias();

	/**
	 * 获得当前查询IResult结果
	 * @return 查询IResult结果
	 */
	IResult getResult();
	
	/**
	 * 获取当前查询状态
	 * @return 查询状态
	 */
	OlapQueryDefine getCurrentQueryState();
	
	/**
	 * 获取当前cube的成员属性设置
	 * @return 按层次存放列表
	 */
	List<MemberPropertySetting> getMemPropSettings() ;
	
	/**
	 * 该查询对应的cube
	 * @return 该查询对应的cube
	 */
	Cube getCube();
	/**
	 * 获取指定名称层次上面的定义的公式列表
	 * @param hierName 层次名称
	 */
	List<Formula> getFormulasByHierarchyName(String hierName);
	
}
