/*
 * Empty class, returned in lists by IManageReportModule.getCalRule.
 */
package quararix.managereport;

public class RuleBean {
}
