/*
 * Empty class, returned in lists by the user-defined summary lookups.
 */
package quararix.managereport;

public class UserDefinedSummaryBean {
}
