/*
 * Declares operations on reports that are opened by id and then addressed by query id. openQuery
 * returns a ClientReportView. The remaining calls page through data, set parameters, ordering,
 * aggregates and auto conditions, read jump rules and distinct field values, and drop the query
 * from the session. getReportData returns a raw List, while the two getRaw methods return rows of
 * CellData.
 */
package quararix.freequery.client.simplereport;

import java.util.ArrayList;
import java.util.List;

import quararix.freequery.querydata.CellData;
import quararix.freequery.repository.JumpRule;

public abstract interface ISDKClientReportService
{
  public abstract ClientReportView openQuery(String id);

  public abstract String getFunctionValue(String queryId, String functionDefinition);

  public abstract boolean setRowsPerPage(String queryId, int rowsPerPage);

  public abstract List getReportData(String queryId, int page);

  public abstract List<JumpRule> getJumpRules(String queryId);

  public abstract void removeFromSession(String queryId);

  public abstract boolean setParamValue(String queryId, String paramId, String realValue, String displayValue);

  public abstract boolean setOrderByType(String queryId, String fieldIdAlias, String type);

  public abstract boolean setFieldAggregate(String queryId, String fieldIdAlias, String aggregateType);

  public abstract ArrayList<ArrayList<String>> getFieldDistinctValues(String queryId, String fieldId);

  public abstract boolean setAutoCondition(String queryId, String fieldIdAlias, String value, String type);

  /**
   * Two ways to read rows as CellData lists: the most recent data, or one given page.
   */
  public abstract List<List<CellData>> getRawLastReportData(String queryId);

  public abstract List<List<CellData>> getRawReportData(String queryId, int page);

  /**
   * Takes the old and new query ids plus a string named paramsPublic.
   */
  public abstract boolean overwriteQuery(String oldQueryId, String newQueryId, String paramsPublic);
}
