/*
 * Holds a regex that splits SQL at semicolons ending a line.
 */
package quararix.freequery.metadata;

public class SQLSplitRegex
{
    public static String SPLIT_REGEX_STRING = ";(( )*(\\n|\\r))+";
}
