/*
 * Opens a combined query on the server and turns the JSON reply into a ClientCombinedReportView
 * that holds the query, report, parameter panel and condition panel ids plus a ReportBean of
 * parameters and fields. openQuery makes one remote call to open the query. Only when the reply
 * has no earlier condition list at index 12 does it make a second call to set up a condition
 * panel, whose parameters go after the report's own. The returned ids are the handles later calls
 * need: updateConditionPanel takes the query and condition panel ids, and removeFromSession closes
 * by query client id.
 */
package quararix.sdk.service.combinedquery;

import java.util.ArrayList;
import java.util.List;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;
import quararix.sdk.service.simplereport.Field;
import quararix.sdk.service.simplereport.Parameter;
import quararix.sdk.service.simplereport.ReportBean;
import quararix.sdk.service.simplereport._ClientReportService;

/**
 * SDK组合查询服务，用于通过Java代码远程调用服务器端组合查询方法。
 *
 */
public class ClientCombinedReportService extends _ClientReportService {

    /**
     * The connector is kept by the superclass; every remote call in this class goes through that
     * inherited field.
     */
    public ClientCombinedReportService(ClientConnector connector) {
        super(connector);
    }

    /**
     * 新打开一个定义好的报表，打开后仍需调用executeQuery方法执行，客户端才能获得执行的结果。<br>
     * 返回的视图中包含clientId，用于识别客户端对象id,
     * 在调用该方法获取报表后可以通过clientId进行设置报表参数、查询条件等操作。
     *
     * @param queryId 报表的唯一标识ID
     * @return 查询客户端视图
     */
    @Override
    public ClientCombinedReportView openQuery(String queryId) {
        // The reply is read as a JSON array: element 0 is an object describing the report, and
        // element 1 is an array whose first string is the query client id.
        InvokeResult result = connector.remoteInvoke("CombinedQueryService", "openSdkQuery", new Object[]{queryId});
        JSONArray ret = (JSONArray) result.getResult();
        JSONObject jsonObject = ret.getJSONObject(0);

        JSONArray ret1 = ret.getJSONArray(1);
        String queryClientId = ret1.getString(0);

        boolean hasOldCondition = false;
        String condPanelClientId = null;
        // A non-empty array at index 12 marks a query that already carries conditions; a reply of
        // 12 or fewer elements, or an empty entry there, leaves hasOldCondition false.
        if (ret.length() > 12 && ret.getJSONArray(12) != null && ret.getJSONArray(12).length() > 0) {
            hasOldCondition = true;
        }
        // ret2 starts empty so that, when the condition panel is not set up, the length check
        // further down fails, no condition parameters are read and condPanelClientId stays null.
        JSONArray ret2 = new JSONArray();
        if (!hasOldCondition) {
            // Element 0 of this reply is the condition panel client id, read with optString so a
            // missing entry does not throw.
            InvokeResult result2 = connector.remoteInvoke("CombinedQueryService", "initConditionPanel", new Object[]{queryClientId});
            ret2 = (JSONArray) result2.getResult();
            condPanelClientId = ret2.optString(0);
        }

        ReportBean reportBean = new ReportBean();
        JSONObject jsonReportBean = jsonObject.getJSONObject("reportBean");
        String paramPanelId = jsonObject.optString("parameterPanelId");
        List params = new ArrayList();
        // Report parameters come first in the list; every key read with getString must be present,
        // while displayValue and currentDisplayValue are optional.
        JSONArray jsonParams = jsonReportBean.optJSONArray("params");
        if (null != jsonParams) {
            for (int i = 0; i < jsonParams.length(); i++) {
                JSONObject jsonParam = jsonParams.getJSONObject(i);
                Parameter param = new Parameter();
                param.setAlias(jsonParam.getString("alias"));
                param.setDefaultValue(jsonParam.getString("defaultValue"));
                param.setDesc(jsonParam.getString("desc"));
                param.setId(jsonParam.getString("id"));
                param.setName(jsonParam.getString("name"));
                param.setType(jsonParam.getString("type"));
                param.setComponentType(jsonParam.getString("componentType"));
                param.setValue(jsonParam.getString("value"));
                // displayValue wins over currentDisplayValue; with neither key the display value
                // is left unset.
                if (jsonParam.has("displayValue"))
                    param.setDisplayValue(jsonParam.getString("displayValue"));
                else if (jsonParam.has("currentDisplayValue"))
                    param.setDisplayValue(jsonParam.getString("currentDisplayValue"));
                params.add(param);
            }
        }
        // Condition panel parameters sit at index 3 of the initConditionPanel reply and are
        // appended after the report parameters, so 2 report parameters and 3 condition parameters
        // give a list of 5 in that order.
        if (ret2.length() > 3 && !hasOldCondition) {
            JSONArray conditionParams = ret2.optJSONArray(3);
            if (null != conditionParams) {
                for (int i = 0; i < conditionParams.length(); i++) {
                    JSONObject jsonParam = conditionParams.getJSONObject(i);
                    Parameter param = new Parameter();
                    param.setAlias(jsonParam.getString("alias"));
                    param.setDefaultValue(jsonParam.getString("defaultValue"));
                    param.setDesc(jsonParam.getString("desc"));
                    param.setId(jsonParam.getString("id"));
                    param.setName(jsonParam.getString("name"));
                    param.setType(jsonParam.getString("type"));
                    param.setComponentType(jsonParam.getString("componentType"));
                    param.setValue(jsonParam.getString("value"));
                    if (jsonParam.has("displayValue"))
                        param.setDisplayValue(jsonParam.getString("displayValue"));
                    else if (jsonParam.has("currentDisplayValue"))
                        param.setDisplayValue(jsonParam.getString("currentDisplayValue"));
                    params.add(param);
                }
            }
        }
        reportBean.setParams(params);

        // Unlike params, fields is read with getJSONArray and must be present in the reply.
        JSONArray jsonFields = jsonReportBean.getJSONArray("fields");
        List fields = new ArrayList();
        for (int i = 0; i < jsonFields.length(); i++) {
            JSONObject jsonField = jsonFields.getJSONObject(i);
            Field field = new Field();
            field.setAggregateMethod(jsonField.getString("aggregateMethod"));
            field.setAlias(jsonField.getString("alias"));
            field.setDataFormat(jsonField.getString("dataFormat"));
            field.setDataType(jsonField.getString("dataType"));
            field.setFormat(jsonField.getString("format"));
            field.setId(jsonField.getString("id"));
            field.setTempId(jsonField.getString("tempId"));
            fields.add(field);
        }
        reportBean.setFields(fields);

        // A missing clientConfig is stored as the empty JSON object text {}, so callers get an
        // object rather than nothing.
        if (jsonReportBean.has("clientConfig"))
            reportBean.setClientConfig(jsonReportBean.getString("clientConfig"));
        else
            reportBean.setClientConfig("{}");

        ClientCombinedReportView view = new ClientCombinedReportView();
        view.setQueryClientId(queryClientId);
        // The report client id from element 0 differs from the query client id from element 1:
        // parameter, execution and export calls use the report id, while closing and condition
        // panel refresh use the query id.
        view.setReportClientId(jsonObject.getString("clientId"));
        view.setParamPanelId(paramPanelId);
        view.setCondPanelClientId(condPanelClientId);
        view.setReportBean(reportBean);

        return view;
    }

    /**
     * Asks the server to refresh a combined query's condition panel; CombinedReport calls this
     * after each parameter change when a condition panel id exists.
     */
    public void updateConditionPanel(String combinedClientId, String condPanelClientId) {
        connector.remoteInvoke("CombinedQueryService", "updateConditionPanel", new Object[]{combinedClientId, condPanelClientId});
    }

    /**
     * 删除该视图，相当于关闭报表。
     *
     * @param combinedClientId 打开查询时返回的组合查询clientId
     */
    @Override
    public void removeFromSession(String combinedClientId) {
        // Closes the whole combined query, so the argument must be the query client id and not the
        // report client id.
        connector.remoteInvoke("CombinedQueryService", "closeCombinedQuery", new Object[]{combinedClientId});
    }


    /**
     * This override and the three that follow are not available for combined queries and always
     * throw UnsupportedOperationException.
     */
    @Override
    public ClientCombinedReportView openQueryWithoutInit(String queryId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String cloneQuery(String clientId, String parentNodeId, String name, String alias, String desc) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dump(String clientId, String reportId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean overwriteQuery(String clientId, String replacedReportId, String desc) {
        throw new UnsupportedOperationException();
    }


}
