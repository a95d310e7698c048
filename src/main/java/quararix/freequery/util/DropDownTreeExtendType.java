package quararix.freequery.util;

/**
 * 树形下拉框的扩展数据来源（自关联、标准定义）
 */
public enum DropDownTreeExtendType {

	/**
	 * 是否为自关联类型的扩展树数据，对应{@link quararix.freequery.metadata.ExtendedEntityRelation}
	 */
	 PARENT_CHILD,
	
	 /**
	  * 是否为用户自定义标准类型的扩展树数据，对应{@link quararix.freequery.metadata.CustomExtendTree}
	  */
	 EXT_STANDARD
}
