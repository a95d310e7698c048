/*
 * Declares the report operations published through the javax.jws WebService annotation. A report
 * is opened by id, and every later call uses the returned query id. The calls cover row counts,
 * paging, setting parameter values, reading data and closing the query. The remaining calls
 * inspect parameters: the list, standby values, default, root and child values, and related output
 * parameters.
 */
package quararix.freequery.client.simplereport;

import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import quararix.freequery.querydata.CellData;
import quararix.freequery.repository.Parameter;
import quararix.sdk.service.simplereport.ParamBean;

@WebService
public abstract interface ISimpleReportWebService
{
  public abstract ClientReportView openQuery(String reportId);

  public abstract int getTotalRows(String queryId);

  public abstract boolean setRowsPerPage(String queryId, int rowsPerPage);

  public abstract boolean setParamValue(String queryId, String paramId, String realValue, String displayValue);

  public abstract List<List<CellData>> getReportDataWS(String queryId, int page);

  /**
   * Unlike getReportDataWS, takes a list of ParamBean values instead of a page number.
   */
  public abstract List<List<CellData>> getReportDataWS2(String queryId, List<ParamBean> params);

  public abstract void closeQuery(String queryId);

  public abstract ArrayList<Parameter> getParameterListWS(String queryId);

  public abstract ArrayList<ArrayList<String>> getParamStandbyValueWS(String queryId, String parameterId);

  public abstract ArrayList<String> getParamDefaultValueWS(String queryId, String parameterId);

  public abstract ArrayList<ArrayList<String>> getParamRootValueWS(String queryId, String parameterId);

  /**
   * Child values are looked up for a parent given by both its real value and its display value.
   */
  public abstract ArrayList<ArrayList<String>> getParamChildValueWS(String queryId, String parameterId, String parentValue, String parentDisplayValue);

  public abstract List<String> getRelatedOutputParameterIdList(String queryId, String parameterId);
}
