package quararix.util;

/**
 * The product editions the framework tells apart (IFramework.getProductEdition and its is...Edition
 * flags).
 */
public enum ProductEdition {
	/**
	 * Reordering these constants changes their ordinal() and compareTo order.
	 */
	INSIGHT, EAGLE, SPREADSHEET, MINING
}
