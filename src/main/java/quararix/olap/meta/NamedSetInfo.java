package quararix.olap.meta;

/**
 * Plain holder with package-private fields and no accessors.
 */
public class NamedSetInfo {
	/// <summary>
	/// 集合ID
	/// </summary>
	String id;
	/// <summary>
	/// 集合名称
	/// </summary>
	String name;
	/// <summary>
	///  集合别名
	/// </summary>
	String alias;
	/// <summary>
	/// 所属立方体ID
	/// </summary>
	String cubeId;
	/// <summary>
	///  所属维度或度量组名称
	/// </summary>
	String hierarchyName;
	/// <summary>
	/// 集合的MDX表达式
	/// </summary>
	String mdx;
}
