/*
 * Lists the five kinds of parameter expression: SQL, constant list, function, object and MDX.
 */
package quararix.freequery.util;

public enum ParamExprType { SQL, CONSTLIST, FUNC, OBJECT, MDX }
