/*
 * Holds one extra template cell: its row, column, kind and text.
 */
package quararix.freequery.export;

class AdditionalData {

	int row;
	short col;
	CellDataType cellDataType;
	String value;
}
