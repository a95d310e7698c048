package quararix.chart.data;

/**
 * How a chart shows a number: plain, with thousands separators (TNUMBER) or in scientific notation
 * (ENUMBER). The names are those of quararix.freequery.util.DataFormatViewType, which converts by name.
 */
public enum DataFormatViewType {
	/**
	 * Renaming a constant breaks the by-name conversion with the freequery type.
	 */
	NONE, TNUMBER, ENUMBER;
}
