/*
 * Tells whether a template cell's value is a formula or plain data.
 */
package quararix.freequery.export;

/**
 * excel单元格数据类型
 *
 */
enum CellDataType {

	FQ_FORMULA,
	FQ_NORMAL
}
