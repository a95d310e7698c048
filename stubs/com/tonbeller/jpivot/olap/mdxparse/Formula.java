/*
 * Stand-in for the outside JPivot class com.tonbeller.jpivot.olap.mdxparse.Formula (a calculated member
 * or named set of an MDX query), which is not to be had. The project only names the type
 * (olap.query.IOlapQueryBO.getFormulasByHierarchyName) and calls none of its members, so it has none.
 */
package com.tonbeller.jpivot.olap.mdxparse;

public class Formula {
}
