package quararix.olap.query.querydefine;

/**
 * How a Selection's MDX is to be read.
 */
public enum SelectionType {
	/**
	 * XMLA表示的单个成员
	 */
	XMLA_Member,
	/**
	 * Function表示的成员集合，比如Children(Member)，Descendants(Member,Level)等
	 */
	FunCall,
	/**
	 * 是自定义的成员
	 */
	CUSTOM_XMLA_MEMBER,
	
	/**
	 * 用户定义的命名集
	 */
	FUNCALL_NAMEDSET, //选择集
	
	/**
	 * 指标度量
	 */
	MEASURE_MEMBER
}
