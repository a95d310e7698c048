/*
 * Holds only the four constants, with no data or behaviour attached to them.
 */
package quararix.freequery.util;

/**
 * 筛选条件的应用场景（普通、影响交叉表行列值、隐藏、影响且隐藏）
 */
public enum FilterApplyType {

	 /**
	  * 普通筛选条件，不影响交叉表行列值
	  */
	 COMMON,
	 
	 /**
	  * 是否为影响交叉表行列值的筛选条件
	  */
	 EFFECT,
	 
	 HIDDEN,
	 
	 EFFECT_HIDDEN
}
