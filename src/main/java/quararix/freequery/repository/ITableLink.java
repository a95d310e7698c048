/*
 * Describes a link between a source table field and a destination table field, each given as both
 * object and id, plus a link type and an expression.
 */
package quararix.freequery.repository;

import quararix.freequery.util.TableLinkType;

public interface ITableLink {

	String getId();

	ITable getSrcTable();

	String getSrcTableId();

	IField getSrcField();

	String getSrcFieldId();

	ITable getDestTable();

	String getDestTableId();

	IField getDestField();

	String getDestFieldId();

	TableLinkType getLinkType();

	String getExpression();

}
