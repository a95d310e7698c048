/*
 * Empty class, returned in lists by IManageReportModule.getComplexReportFields.
 */
package quararix.managereport;

public class DataSetFieldInfo {

}
