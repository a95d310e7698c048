/*
 * Empty interface with no methods, so implementing it requires nothing.
 */
package quararix.managereport;

public interface ISaveMetricReportProcessor {
}
