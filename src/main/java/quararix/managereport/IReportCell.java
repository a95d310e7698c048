/*
 * Empty marker type for the cells returned by IManageReportModule.getData.
 */
package quararix.managereport;

public interface IReportCell {
}
