/*
 * Acts as a thin client for the remote ClientReportService: each method sends a method name and
 * positional Object arguments through ClientConnector.remoteInvoke, then casts or parses the
 * reply. openQuery returns the client id that keys every later call for that report session until
 * removeFromSession ends it. Replies that carry report structure or cells arrive as JSON and are
 * turned into Parameter, Field, NameValuePair and cell objects, while replies to the setters are
 * Boolean flags.
 */
package quararix.freequery.sdk.simplereport;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;

public class _ClientReportService {

    private ClientConnector connector;

    public _ClientReportService(ClientConnector connector) {
        this.connector = connector;
    }

    public ClientReportView openQuery(String queryId) {
        // The reply is a JSON object with a clientId and a reportBean holding params and fields
        // arrays.
        InvokeResult result = connector.remoteInvoke("ClientReportService", "openQuery", new Object[]{queryId});
        JSONObject jsonObject = (JSONObject) result.getResult();

        JSONObject jsonReportBean = jsonObject.getJSONObject("reportBean");
        JSONArray jsonParams = jsonReportBean.getJSONArray("params");
        List params = new ArrayList();
        for (int i = 0; i < jsonParams.length(); i++) {
            JSONObject jsonParam = jsonParams.getJSONObject(i);
            Parameter param = new Parameter();
            // Every parameter key is read with getString, so each parameter entry in the reply
            // must carry all seven keys.
            param.setAlias(jsonParam.getString("alias"));
            param.setDefaultValue(jsonParam.getString("defaultValue"));
            param.setDesc(jsonParam.getString("desc"));
            param.setId(jsonParam.getString("id"));
            param.setName(jsonParam.getString("name"));
            param.setType(jsonParam.getString("type"));
            param.setComponentType(jsonParam.getString("componentType"));
            params.add(param);
        }

        ReportBean reportBean = new ReportBean();
        reportBean.setParams(params);

        JSONArray jsonFields = jsonReportBean.getJSONArray("fields");
        List fields = new ArrayList();
        for (int i = 0; i < jsonFields.length(); i++) {
            JSONObject jsonField = jsonFields.getJSONObject(i);
            Field field = new Field();
            // aggregateMethod, format and tempId use optString and may be absent from a field
            // entry; alias, dataFormat, dataType and id use getString and are required.
            field.setAggregateMethod(jsonField.optString("aggregateMethod"));
            field.setAlias(jsonField.getString("alias"));
            field.setDataFormat(jsonField.getString("dataFormat"));
            field.setDataType(jsonField.getString("dataType"));
            field.setFormat(jsonField.optString("format"));
            field.setId(jsonField.getString("id"));
            field.setTempId(jsonField.optString("tempId"));

            fields.add(field);
        }
        reportBean.setFields(fields);


        ClientReportView view = new ClientReportView();
        view.setClientId(jsonObject.getString("clientId"));
        view.setReportBean(reportBean);
        return view;
    }

    public String getFunctionValue(String clientId, String func) {
        InvokeResult result = connector.remoteInvoke("ClientReportService", "getFunctionValue", new Object[]{clientId, func});
        // Report asks this for "CurrentReportName" after opening; the reply is cast straight to
        // String.
        return (String) result.getResult();
    }

    public void setRowsPerPage(String clientId, int rowsPerPage) {
        // The int is boxed because remote arguments travel as an Object array.
        connector.remoteInvoke("ClientReportService", "setRowsPerPage", new Object[]{clientId, new Integer(rowsPerPage)});
    }

    public int executeQuery(String clientId) {
        // The remote method invoked is getTotalRows; its Integer reply is the row count that
        // Report.execute returns.
        InvokeResult result = connector.remoteInvoke("ClientReportService", "getTotalRows", new Object[]{clientId});
        return ((Integer) result.getResult()).intValue();
    }

    public ReportData getReportData(String clientId, int pageNum) {
        InvokeResult result = connector.remoteInvoke("ClientReportService", "getReportData", new Object[]{clientId, new Integer(pageNum)});
        // The reply is an array whose first element is the cell matrix; later elements are not
        // read.
        JSONArray jsonArray = (JSONArray) result.getResult();

        JSONArray jsonMatrix = jsonArray.getJSONArray(0);
        List matrix = new ArrayList();
        for (int i = 0; i < jsonMatrix.length(); i++) {
            JSONArray jsonRow = jsonMatrix.getJSONArray(i);
            List row = new ArrayList();
            for (int j = 0; j < jsonRow.length(); j++) {
                // Cells are kept as plain strings, so [["a","1"]] becomes one row holding "a" and
                // "1"; ReportData.getCellData later wraps such strings as STRING cells.
                String cellValue = jsonRow.getString(j);
                row.add(cellValue);
            }
            matrix.add(row);
        }

        ReportData data = new ReportData();
        data.setMatrix(matrix);
        return data;
    }

    public void removeFromSession(String clientId) {
        // Ends the server-side session for this client id; Report.close calls it.
        connector.remoteInvoke("ClientReportService", "removeFromSession", new Object[]{clientId});
    }

    public boolean setParamValue(String clientId, String paramId, String paramValue, String paramDisplayValue) {
        InvokeResult result = connector.remoteInvoke("ClientReportService", "setParamValue", new Object[]{clientId, paramId, paramValue, paramDisplayValue});
        // As with the other setters, the Boolean reply is unboxed and returned; Report does not
        // use it.
        return ((Boolean) result.getResult()).booleanValue();
    }

    public boolean setParamValueByName(String clientId, String paramId, String paramValue, String paramDisplayValue) {
        // Takes the same arguments as setParamValue but sends them to the remote
        // setParamValueByName method.
        InvokeResult result = connector.remoteInvoke("ClientReportService", "setParamValueByName", new Object[]{clientId, paramId, paramValue, paramDisplayValue});
        return ((Boolean) result.getResult()).booleanValue();
    }

    public boolean setOrderByType(String clientId, String fieldId, String orderType) {
        InvokeResult result = connector.remoteInvoke("ClientReportService", "setOrderByType", new Object[]{clientId, fieldId, orderType});
        return ((Boolean) result.getResult()).booleanValue();
    }

    public boolean setFieldAggregate(String clientId, String fieldId, String aggregate) {
        InvokeResult result = connector.remoteInvoke("ClientReportService", "setFieldAggregate", new Object[]{clientId, fieldId, aggregate});
        return ((Boolean) result.getResult()).booleanValue();
    }

    public List getFieldDistinctValues(String clientId, String fieldId) {
        InvokeResult result = connector.remoteInvoke("ClientReportService", "getFieldDistinctValues", new Object[]{clientId, fieldId});

        // Each entry is a two-element array: index 0 becomes the pair's value and index 1 its
        // name, so ["01","North"] gives value 01 and name North.
        JSONArray jsonArray = (JSONArray) result.getResult();
        List ret = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONArray jsonValue = (JSONArray) jsonArray.get(i);
            String id = jsonValue.getString(0);
            String name = jsonValue.getString(1);

            NameValuePair pair = new NameValuePair();
            pair.setValue(id);
            pair.setName(name);
            ret.add(pair);
        }
        return ret;
    }

    public boolean setAutoCondition(String clientId, String fieldId, String operator, String value) {
        InvokeResult result = connector.remoteInvoke("ClientReportService", "setAutoCondition", new Object[]{clientId, fieldId, operator, value});
        return ((Boolean) result.getResult()).booleanValue();
    }

    public ReportData getRawReportData(String clientId, int pageNum) {
        InvokeResult result = connector.remoteInvoke("ClientReportService", "getRawReportData", new Object[]{clientId, new Integer(pageNum)});
        // Unlike getReportData, the reply is the row array itself, and each cell is a JSON object
        // with type and displayValue plus one value key chosen by type.
        JSONArray jsonArray = (JSONArray) result.getResult();
        List list = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONArray jsonRow = jsonArray.getJSONArray(i);
            List row = new ArrayList();
            for (int j = 0; j < jsonRow.length(); j++) {
                JSONObject jsonCell = jsonRow.getJSONObject(j);
                quararix.sdk.service.simplereport.CellData cell = new quararix.sdk.service.simplereport.CellData();
                String type = jsonCell.getString("type");
                cell.setType(type);
                cell.setDisplayValue(jsonCell.getString("displayValue"));
                // Only the value slot that matches the type is filled, so
                // {"type":"INTEGER","displayValue":"1,000","intValue":1000} sets intValue 1000; a
                // type outside these cases keeps just its type and display text.
                if ("DOUBLE".equals(type))
                    cell.setDoubleValue(jsonCell.getDouble("doubleValue"));
                else if ("INTEGER".equals(type))
                    cell.setIntValue(jsonCell.getInt("intValue"));
                else if ("STRING".equals(type))
                    cell.setStringValue(jsonCell.getString("stringValue"));
                else if ("DATE".equals(type) || "TIME".equals(type) || "DATETIME".equals(type)) {
                    // DATE, TIME and DATETIME all carry a nested dateValue object whose time key
                    // holds the milliseconds passed to new Date.
                    JSONObject dateValue = jsonCell.getJSONObject("dateValue");
                    cell.setDateValue(new Date(dateValue.getLong("time")));
                }
                row.add(cell);
            }
            list.add(row);
        }
        ReportData reportData = new ReportData();
        reportData.setMatrix(list);
        return reportData;
    }

    public List getParamStandbyValue(String clientId, String paramId) {
        InvokeResult result = connector.remoteInvoke("ClientReportService", "getParamStandbyValue", new Object[]{clientId, paramId});

        // Standby values arrive as [value, name] pairs in the same layout as
        // getFieldDistinctValues.
        JSONArray jsonArray = (JSONArray) result.getResult();
        List ret = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONArray jsonPair = jsonArray.getJSONArray(i);
            NameValuePair pair = new NameValuePair();
            pair.setValue(jsonPair.getString(0));
            pair.setName(jsonPair.getString(1));
            ret.add(pair);
        }
        return ret;
    }

    public String cloneQuery(String clientId, String parentNodeId, String name, String alias, String desc) {
        // The reply is cast to String and returned unchanged to Report.cloneQuery.
        InvokeResult result = connector.remoteInvoke("ClientReportService", "cloneQuery",
                new Object[]{clientId, parentNodeId, name, alias, desc});
        return (String) result.getResult();
    }

    public void dump(String clientId, String reportId) {
        // No reply is read; Report.dump passes the current client id and a report id.
        connector.remoteInvoke("ClientReportService", "dump", new Object[]{clientId, reportId});
    }

    public boolean overwriteQuery(String clientId, String replacedReportId, String desc) {
        // Report.updateQuery calls this with its own report id and an empty description.
        InvokeResult result = connector.remoteInvoke("ClientReportService", "overwriteQuery",
                new Object[]{clientId, replacedReportId, desc});
        return ((Boolean) result.getResult()).booleanValue();
    }
}
