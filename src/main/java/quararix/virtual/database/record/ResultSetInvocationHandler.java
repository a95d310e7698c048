/*
 * Records the rows a caller reads through a proxied ResultSet and saves them when the result set
 * is closed. Each successful next appends a new row map, each typed getter stores its returned
 * value into the newest map, and getMetaData rebuilds the column list. On close the pool name,
 * SQL, parameters, type tag, columns and rows go to VirtualDatabaseUtil.saveData once, and only
 * when recording is on. Columns are saved only if getMetaData was called before close, and rows
 * hold only the values the caller actually read.
 */
package quararix.virtual.database.record;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.virtual.database.ColumnInfo;
import quararix.virtual.database.ParameterInfo;
import quararix.virtual.database.VirtualDatabaseUtil;

public class ResultSetInvocationHandler implements InvocationHandler {
	private String poolName;
	private String sql;
	private List<ParameterInfo> parameters;
	/**
	 * Passed through to saveData as given by the creating handler: "sql" for plain statements and
	 * "procedure" for the others.
	 */
	private String type;
	private List<Map<Object, Object>> datasList = new ArrayList<Map<Object, Object>>();
	private List<ColumnInfo> columnInfos = new ArrayList<ColumnInfo>();
	private ResultSet resultSet;
	/**
	 * Set after a successful save so a repeated close does not write the same data twice.
	 */
	private boolean hasRecordeData=false;

	public ResultSetInvocationHandler(String poolName, String sql,
			ResultSet rs,String type) {
		this(poolName,sql,new ArrayList<ParameterInfo>(),rs,type);
	}
	
	public ResultSetInvocationHandler(String poolName, String sql,
			List<ParameterInfo> parameters,ResultSet rs,String type) {
		this.poolName = poolName;
		this.sql = sql;
		this.parameters = parameters;
		this.resultSet = rs;
		this.type=type;
	}

	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		try {
		if (method.getName().equals("next")) {// 每次读取一行数据前先创建一个map对象，保存该行数据
			boolean hasNext = (Boolean) method.invoke(resultSet, args);
			// A false result adds no map, so datasList holds one map per true result of next.
			if (hasNext) {
				Map<Object, Object> datas = new HashMap<Object, Object>();
				datasList.add(datas);
			}
			return hasNext;
		} else if (method.getName().equals("getMetaData")){
			ResultSetMetaData metaData = (ResultSetMetaData) method.invoke(resultSet, args);
			// Clearing first means a repeated getMetaData call replaces the list instead of
			// duplicating columns.
			columnInfos.clear();
			int len = metaData.getColumnCount();
			for(int i=1;i<=len;i++){
				int type = metaData.getColumnType(i);
				ColumnInfo columnInfo =  new ColumnInfo(type,metaData.getColumnName(i));
				// Only NUMERIC and DECIMAL columns also record scale and precision; other types
				// keep just the type code and column name.
				switch(type){
				case Types.NUMERIC:
				case Types.DECIMAL:
					columnInfo.setScale(metaData.getScale(i));
					columnInfo.setPrecision(metaData.getPrecision(i));
					break;
				}
				columnInfos.add(columnInfo);
			}
			return metaData;
		} else if (method.getName().equals("getString")) {
			// The key is args[0] as passed, either a column index or a label, so reading one
			// column both ways stores two entries; calling a getter before any successful next
			// makes get(-1) throw IndexOutOfBoundsException.
			Map<Object, Object> datas = datasList.get(datasList.size()-1);// 获取最后一个map对象
			String data = (String) method.invoke(resultSet, args);
			datas.put(args[0], data);
			return data;
		} else if (method.getName().equals("getInt")) {
			Map<Object, Object> datas = datasList.get(datasList.size()-1);// 获取最后一个map对象
			// getInt returns a primitive, so a SQL NULL arrives here as 0 and the cast never sees
			// null.
			int data = (Integer) method.invoke(resultSet, args);
			datas.put(args[0], data);
			return data;
		} else if (method.getName().equals("getDouble")) {
			Map<Object, Object> datas = datasList.get(datasList.size()-1);// 获取最后一个map对象
			double data = (Double) method.invoke(resultSet, args);
			datas.put(args[0], data);
			return data;
		} else if (method.getName().equals("getFloat")) {
			Map<Object, Object> datas = datasList.get(datasList.size()-1);// 获取最后一个map对象
			float data = (Float) method.invoke(resultSet, args);
			datas.put(args[0], data);
			return data;
		} else if(method.getName().equals("getDate")){
			Map<Object, Object> datas = datasList.get(datasList.size()-1);// 获取最后一个map对象
			Date data = (Date) method.invoke(resultSet, args);
			// Dates, times and timestamps are stored as text in
			// VirtualDatabaseUtil.DEFAULT_DATE_FORMAT, with null kept as null, while the caller
			// still receives the original object.
			datas.put(args[0], data == null ? null : VirtualDatabaseUtil.DEFAULT_DATE_FORMAT.format(data));
			return data;
		} else if(method.getName().equals("getTime")){
			Map<Object, Object> datas = datasList.get(datasList.size()-1);// 获取最后一个map对象
			Time data = (Time) method.invoke(resultSet, args);
			datas.put(args[0], data == null ? null : VirtualDatabaseUtil.DEFAULT_DATE_FORMAT.format(data));
			return data;
		} else if(method.getName().equals("getTimestamp")){
			Map<Object, Object> datas = datasList.get(datasList.size()-1);// 获取最后一个map对象
			Timestamp data = (Timestamp) method.invoke(resultSet, args);
			datas.put(args[0], data == null ? null : VirtualDatabaseUtil.DEFAULT_DATE_FORMAT.format(data));
			return data;
		} else if (method.getName().equals("close")) {
			saveDataToFile();
			method.invoke(resultSet, args);
			return method.invoke(resultSet, args);
		} else if (method.getName().equals("wasNull")) {
			return (Boolean) method.invoke(resultSet, args);
		} else {
			return method.invoke(resultSet, args);// 其他方法直接调用原始方法
		}
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
	
	/**
	 * 保存读到的数据到文件中
	 */
	private void saveDataToFile() {
		// The flag is set only after saving, so if recording was off at the first close, a later
		// close tries again.
		if (hasRecordeData) {
			return;
		}
		if (VirtualDatabaseUtil.isRecordDatabase()) {
			VirtualDatabaseUtil.saveData(poolName, sql, parameters,type, columnInfos, datasList);
			hasRecordeData = true;
		}
	}

}
