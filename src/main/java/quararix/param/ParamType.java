/*
 * Kinds of parameter; each kind is a key of the panel service's provider registry.
 */
package quararix.param;

/**
 * 参数的种类：关系型（业务视图的参数）或多维（OLAP）参数；参数面板按种类选择取值提供者
 */
public enum ParamType {
	OLTP, OLAP;
}
