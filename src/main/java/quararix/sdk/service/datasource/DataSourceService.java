/*
 * Client-side access to a remote data source service: each public method packs its arguments into
 * an Object array and sends them through the shared ClientConnector under the service name
 * "DataSourceService" plus an operation name, then converts the reply. Create and update first
 * build a DataSource bean and resolve the driver type text to a DBType, stopping before any remote
 * call if that fails. Table and field lists are sent as lists of JSON strings, one per item. Every
 * query method hands its JSONObject reply to convertJSONObjectToSDKGridData, which rebuilds
 * headers, column names, labels and typed cells into an SDKGridData.
 */
package quararix.sdk.service.datasource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;
import quararix.sdk.service.oltpmetadata.DataSource;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * 该类为数据源管理方法集合类。
 */

public class DataSourceService {

    /**
     * The one connector that every method below sends its remote call through; it is set once by
     * the constructor and never replaced.
     */
    private ClientConnector clientConnector;

    public DataSourceService(ClientConnector conn) {
        this.clientConnector = conn;
    }

    /**
     * @param name
     *            数据源名称
     * @param connectUserName
     *            登录时使用的用户名
     * @param connectPassword
     *            登录时使用的口令
     * @param driverType
     *            数据库类型
     * @param driverClassName
     *            驱动类名
     * @param url
     *            数据库连接URL
     * @param maxConnection
     *            最大并发连接数
     * @return 新创建的数据源的Id
     */
    public String createDataSource(String name, String connectUserName, String connectPassword, int maxConnection,
            String driverType, String driverClassName, String url) {

        // The bean is filled on the client and sent whole; the id is not set here because the call
        // returns the id of the new data source.
        DataSource dataSource = new DataSource();
        dataSource.setName(name);
        dataSource.setUser(connectUserName);
        dataSource.setPassword(connectPassword);
        dataSource.setMaxConnection(maxConnection);
        DBType dbType = null;
        try {
            // The driver type is upper-cased before the enum lookup, so it must equal a DBType
            // constant name apart from case; a null driverType also fails here, since toUpperCase
            // is called on it.
            dbType = DBType.valueOf(driverType.toUpperCase());
        } catch (Exception e) {
            // Any lookup failure, unknown name or null alike, returns null before anything is
            // sent, so a null result can mean the remote call never happened.
            return null;
        }

        dataSource.setDriverType(dbType);
        dataSource.setUrl(url);
        dataSource.setDriver(driverClassName);

        // The constant "DATASOURCES" goes ahead of the bean as the first remote argument.
        InvokeResult result = clientConnector.remoteInvoke("DataSourceService", "createDataSource", new Object[] { "DATASOURCES", dataSource });

        // The remote result is cast straight to String, so a reply of any other type throws
        // ClassCastException here.
        return (String) result.getResult();
    }

    /**
     * @param id
     *            数据源ID
     * @param connectUserName
     *            登录时使用的用户名
     * @param connectPassword
     *            登录时使用的口令
     * @param driverType
     *            数据库类型
     * @param driverClassName
     *            驱动类名
     * @param url
     *            数据库连接URL
     * @param maxConnection
     *            最大并发连接数
     */
    public void updateDataSource(String id, String connectUserName, String connectPassword, int maxConnection,
            String driverType, String driverClassName, String url) {

        // The record is identified only by id, and name is never set, so this call sends no name.
        DataSource dataSource = new DataSource();
        dataSource.setId(id);
        dataSource.setUser(connectUserName);
        dataSource.setPassword(connectPassword);
        dataSource.setMaxConnection(maxConnection);
        DBType dbType = null;
        try {
            dbType = DBType.valueOf(driverType.toUpperCase());
        } catch (Exception e) {
            // An unrecognised or null driver type makes the method return with no remote call and
            // no signal to the caller.
            return;
        }

        dataSource.setDriverType(dbType);
        dataSource.setUrl(url);
        dataSource.setDriver(driverClassName);

        // The reply of the update call is ignored.
        clientConnector.remoteInvoke("DataSourceService", "updateDataSource", new Object[] { dataSource });
    }

    /**
     * 删除一个数据源。
     *
     * @param dataSourceID
     *            数据源ID
     */
    public void deleteDataSource(String dataSourceID) {
        clientConnector.remoteInvoke("DataSourceService", "deleteDataSource", new Object[] { dataSourceID });
    }
    
    /**
     * 同步指定schema下的表到数据源。
     *
     * @param dataSourceID
     *            数据源ID
     * @param schema
     * 			                                schema名
     */
    public void synchTablesToDataSource(String dataSourceID, String schema){
        clientConnector.remoteInvoke("DataSourceService", "synchTablesToDataSource", new Object[] { dataSourceID,schema });
    }

    /**
     * 同步表。
     *
     * @param tableId
     * 			                                 需要同步的表的Id。
     */
    public void syncTable(String tableId) {
        clientConnector.remoteInvoke("DataSourceService", "syncTable", new Object[]{tableId});
    }

    /**
     * 获取一个数据源。
     *
     * @param dataSourceID
     *            数据源ID
     * @return 返回的数据源信息
     */
    public DataSource getDataSource(String dataSourceID) {
        // The reply must be a JSONObject; JSONObject.toBean maps its keys onto DataSource
        // properties.
        InvokeResult result = clientConnector.remoteInvoke("DataSourceService", "getDataSource", new Object[] { dataSourceID });
        JSONObject jsonObject = (JSONObject) result.getResult();
        return (DataSource) JSONObject.toBean(jsonObject, DataSource.class);
    }

    /**
     * 添加多张表到数据源。
     *
     * @param dataSourceId
     *            添加到的数据源目录ID
     * @param tableList
     *            数据库表的列表。
     */
    public void addTablesToDataSource(String dataSourceId, List<JDBCTable> tableList) {
        List<String> result = new ArrayList<String>();
        // Each table becomes its own JSON string with the keys catalog, schema, name, type and
        // desc, and the list keeps the input order.
        for (JDBCTable table: tableList) {
            JSONObject tableObj = new JSONObject();
            tableObj.put("catalog", table.getCatalog());
    		tableObj.put("schema", table.getSchema());
    		tableObj.put("name", table.getName());
    		// The type goes as its enum constant name, such as "VIEW", and getType() must not be
    		// null because name() is called on it.
    		tableObj.put("type", table.getType().name());
    		tableObj.put("desc", table.getDesc());
    		result.add(tableObj.toString());
        }
        clientConnector.remoteInvoke("DataSourceService", "addTablesToDataSource", new Object[] { dataSourceId, result});
    }

    /**
     * 从数据源中删除所选择的数据库表
     *
     * @param dataSourceId
     *            数据源目录ID
     * @param schemaName
     *            schema名
     * @param tableNameList
     *            需要删除的表名列表
     */
    public void removeTablesFromDataSource(String dataSourceId, String schemaName, List<String> tableNameList){
    	// Sends the same "removeTables" operation with the same three arguments as removeTables
    	// below.
    	clientConnector.remoteInvoke("DataSourceService", "removeTables", new Object[] {dataSourceId, schemaName, tableNameList});
    }

    /**
     * 从数据源中删除所选择的数据库表
     *
     * @param dsId
     *            数据源目录ID
     * @param schemaName
     *            schema名
     * @param tableNameList
     *            需要删除的表名列表
     */
    public void removeTables(String dsId, String schemaName, List<String> tableNameList){
        clientConnector.remoteInvoke("DataSourceService", "removeTables", new Object[] {dsId, schemaName, tableNameList});
    }

    /**
     * 返回数据库表的字段信息。
     *
     * @param tabelId
     *            表Id。
     * @return 字段列表
     */
    public List<BasicField> getFields(String tabelId) {
        List<BasicField> fieldList = new ArrayList<BasicField>();
        // The reply must be a JSONArray of field objects; each one is bean-mapped to BasicField
        // and added in array order.
        InvokeResult result = clientConnector.remoteInvoke("DataSourceService", "getFields", new Object[] { tabelId});
        JSONArray fields =  (JSONArray) result.getResult();
        for(int i = 0;i<fields.length();i++) {
            JSONObject fieldObj = fields.optJSONObject(i);
            BasicField field =  (BasicField) JSONObject.toBean(fieldObj,BasicField.class);
            fieldList.add(field);
        }
        return fieldList;
    }

    /**
     * 更新表的字段属性信息。
     *
     * @param tableId
     *            表Id。
     * @param tableAlias
     *            别名。
     * @param fieldList
     *            需要更新属性的字段
     */
    public void updateTablePropertys(String tableId, String tableAlias, List<BasicField> fieldList) {
        List<String> result = new ArrayList<String>();
        // Each BasicField becomes one JSON string with the keys id, name, alias, desc, dataType
        // and dataFormat; other BasicField properties are not sent.
        for (BasicField table: fieldList) {
            JSONObject tableObj = new JSONObject();
            tableObj.put("id", table.getId());
    		tableObj.put("name", table.getName());
    		tableObj.put("alias", table.getAlias());
    		tableObj.put("desc", table.getDesc());
    		tableObj.put("dataType", table.getDataType());
    		tableObj.put("dataFormat", table.getDataFormat());
    		result.add(tableObj.toString());
        }
        // The remote operation name is "updateTableProperty", in the singular, unlike this
        // method's name.
        clientConnector.remoteInvoke("DataSourceService", "updateTableProperty", new Object[] { tableId, tableAlias, result });
    }

    /**
     * Rebuilds the grid reply from a JSONObject: the total row count, three lists of header text
     * and a row-major list of typed cells.
     */
    private SDKGridData convertJSONObjectToSDKGridData(JSONObject gridData) {
        // A null reply yields a null grid instead of an empty one, so callers of the query methods
        // can receive null.
        if (null == gridData) {
            return null;
        }
        SDKGridData retVal = new SDKGridData();
        // The total row count is read as its own key, so it can differ from the number of rows
        // actually carried in "data".
        retVal.setTotalRowsCount(gridData.getInt("totalRowsCount"));

        {
            List<String> stringHeaders = new ArrayList<String>();
            // Each of the three string lists is left empty, not null, when its array is absent.
            JSONArray stringHeadersArray = gridData.getJSONArray("stringHeaders");
            if (null != stringHeadersArray) {
                for (int i = 0; i < stringHeadersArray.length(); i++) {
                    stringHeaders.add(stringHeadersArray.getString(i));
                }
            }
            retVal.setStringHeaders(stringHeaders);
        }

        {
            List<String> columnNames = new ArrayList<String>();
            JSONArray columnNamesArray = gridData.getJSONArray("columnNames");
            if (null != columnNamesArray) {
                for (int i = 0; i < columnNamesArray.length(); i++) {
                    columnNames.add(columnNamesArray.getString(i));
                }
            }
            retVal.setColumnNames(columnNames);
        }
        
        {
            List<String> columnLabels = new ArrayList<String>();
            JSONArray columnLabelsArray = gridData.getJSONArray("columnLabels");
            if (null != columnLabelsArray) {
                for (int i = 0; i < columnLabelsArray.length(); i++) {
                    columnLabels.add(columnLabelsArray.getString(i));
                }
            }
            retVal.setColumnLabels(columnLabels);
        }

        {
            // Outer array entries are rows and inner entries are cells, so data.get(i).get(j) is
            // row i, column j.
            List<List<SDKCellData>> data = new ArrayList<List<SDKCellData>>();
            JSONArray dataArray = gridData.getJSONArray("data");
            if (null != dataArray) {
                for (int i = 0; i < dataArray.length(); i++) {
                    List<SDKCellData> cellData = new ArrayList<SDKCellData>();
                    JSONArray cellDataArray = dataArray.getJSONArray(i);
                    for (int j = 0; j < cellDataArray.length(); j++) {
                        SDKCellData cell = new SDKCellData();
                        JSONObject cellJsonObj = cellDataArray.getJSONObject(j);
                        // The "type" text must equal a ValueType constant name exactly, since it
                        // is passed to valueOf without case change.
                        cell.setType(ValueType.valueOf(cellJsonObj.getString("type")));
                        cell.setNull(cellJsonObj.getBoolean("null"));
                        cell.setDisplayValue(cellJsonObj.getString("displayValue"));
                        cell.setExtendValue(cellJsonObj.getString("extendValue"));
                        cell.setUseTransformRule(cellJsonObj.getBoolean("useTransformRule"));

                        // Only the value field that matches the cell type is read; a type with no
                        // case here keeps just its display and extend values.
                        switch (cell.getType())
                        {
                        case INTEGER:
                        	cell.setIntValue(cellJsonObj.getInt("intValue"));
                        	break;
                        case DOUBLE:
                        	cell.setDoubleValue(cellJsonObj.getDouble("doubleValue"));
                        	break;
                        case LONG:
                        	cell.setLongValue(cellJsonObj.getLong("longValue"));
                        	break;
                        case STRING:
                        	cell.setStringValue(cellJsonObj.getString("stringValue"));
                        	break;
                        case DATE:
                        case TIME:
                        case DATETIME:
                        	{
                        		// A date sent as text uses this one full pattern for date, time and
                        		// datetime cells, so a time-only string such as "12:30:00" fails to parse.
                        		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            	try{
                        			// Null date cells keep no date value, so "dateValue" is never
                        			// read for them.
                        			if(!cell.isNull()){
                        				// the server sends a date as an object whose "time" is its milliseconds
                        				Object dateValue = cellJsonObj.get("dateValue");
                        				Date date = dateValue instanceof JSONObject ? new Date(((JSONObject) dateValue).getLong("time")) : format.parse(dateValue.toString());
                        				// The cell type is passed along so the cell can tell a
                        				// date, a time and a datetime apart.
                        				cell.setDateValue(cell.getType(), date );
                        			}
                        		}catch(Exception e){
                        			// A bad date is logged and then skipped, so the cell is still
                        			// added below without a date value and the rest of the grid
                        			// goes on converting.
                        			Logger.getLogger(this.getClass()).error(e.getMessage(), e);
                        		}
                        	}
                        	break;
                        }
                        

                        // Each cell is added even when its typed value could not be set, so every
                        // row keeps its full column count.
                        cellData.add(cell);
                    }
                    data.add(cellData);
                }
            }
            retVal.setData(data);
        }

        return retVal;
    }

    /**
     * 返回表的前maxRows行数据。
     *
     * @param tableId
     *            表Id。
     * @param maxRows
     *            表的前maxRows行数据。
     * @return 返回表的前maxRows行数据
     */
    public SDKGridData getSampleTableData(String tableId, int maxRows) {
        // maxRows is sent as is, so any limit on rows is applied by the remote side.
        InvokeResult ret = clientConnector.remoteInvoke("DataSourceService", "getSampleTableData", new Object[] {tableId, maxRows});
        JSONObject jsonObj = (JSONObject) ret.getResult();
        return convertJSONObjectToSDKGridData(jsonObj);
    }

    /**
     * 分页执行查询sql，返回数据。
     *
     * @param dsId
     *            数据源Id。
     * @param sql
     *           sql语句。
     * @param pageNum
     *          页码。
     * @param rowPerPage
     * 			        每页行数 。
     * @return 返回查询结果
     */
    public SDKGridData getDataByQuerySql(String dsId, String sql,int pageNum,int rowPerPage){
        // pageNum and rowPerPage are sent as they are; the meaning of the page number is decided
        // by the remote side.
        InvokeResult ret = clientConnector.remoteInvoke("DataSourceService", "getDataByQuerySql", new Object[] {dsId, sql, pageNum, rowPerPage});
        JSONObject jsonObj = (JSONObject) ret.getResult();
        return convertJSONObjectToSDKGridData(jsonObj);
    }

    /**
     * 执行查询
     *
     * @param dataSourceID
     *       数据源ID
     * @param sql
     * 		             SQL语句
     * @param maxRows
     * 			       最大返回的数据行数
     * @param format
     * 			       是否格式化
     * @param cacheable
     * 			       是否缓存
     * @return 返回数据
     */
    public SDKGridData execute(String dataSourceID, String sql, int maxRows, boolean format, boolean cacheable) {
        // format and cacheable are sent alongside maxRows as plain flags.
        InvokeResult ret = clientConnector.remoteInvoke("DataSourceService", "execute", new Object[] {dataSourceID, sql, maxRows, format, cacheable});
        JSONObject jsonObj = (JSONObject) ret.getResult();
        return convertJSONObjectToSDKGridData(jsonObj);
    }

    /**
     * 执行查询sql，不缓存结果。
     *
     * @param dataSourceID
     *       数据源ID
     * @param sql
     * 		          SQL语句
     * @return 返回数据
     */
    public SDKGridData executeNoCacheable(String dataSourceID, String sql) {
        InvokeResult ret = clientConnector.remoteInvoke("DataSourceService", "executeNoCacheable", new Object[] {dataSourceID, sql});
        JSONObject jsonObj = (JSONObject) ret.getResult();
        return convertJSONObjectToSDKGridData(jsonObj);
    }

    /**
     * 执行删除更新操作
     *
     * @param dataSourceID
     *       数据源ID
     * @param sql
     * 		          SQL语句
     * @return 返回数据
     */
    public int executeUpdate(String dataSourceID, String sql) {
        InvokeResult ret = clientConnector.remoteInvoke("DataSourceService", "executeUpdate", new Object[] {dataSourceID, sql});
        // The reply is cast to Integer and unboxed, so a null reply throws NullPointerException.
        return (Integer) ret.getResult();
    }

}
