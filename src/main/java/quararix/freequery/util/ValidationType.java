/*
 * Enumerates three validation kinds as constants: MD5, DES and CLASS.
 */
package quararix.freequery.util;

public enum ValidationType
{
	MD5, DES, CLASS;
}
