/*
 * Reads operation log entries from the remote OperationLogService and turns each JSON row into an
 * OperationLog. Both query methods use the same mapping: id, userName, userAlias, type and detail
 * are copied as strings, and time is taken either from a JSON object holding epoch milliseconds or
 * from text in "yyyy-MM-dd HH:mm". The constructor also builds, once, a proxy of
 * IOperationLogModule over the same connector and service name, for callers who want that
 * interface directly.
 */
package quararix.sdk.service.operationLog;

import java.lang.reflect.Proxy;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.repository.IOperationLogModule;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;
import quararix.sdk.RemoteInvocationHandler;

public class OperationLogService {

	private ClientConnector clientConnector;
	
	private IOperationLogModule operationLogHandler = null; 

	public OperationLogService(ClientConnector conn) {
		clientConnector = conn;
		// A RemoteInvocationHandler holding the connector and the name "OperationLogService"
		// handles every call on this proxy, so the stub and the query methods below address the
		// same service name.
		operationLogHandler = (IOperationLogModule)Proxy.newProxyInstance(IOperationLogModule.class.getClassLoader(),
				new Class[] { IOperationLogModule.class },
				new RemoteInvocationHandler(conn, "OperationLogService"));
	}
	
	public IOperationLogModule getOperationLogStub(){
		return operationLogHandler;
	}
	
	/**
	 * Returns a new list in the order of the result array, and an empty array gives an empty list.
	 */
	public List<OperationLog> getAllLogByType(String type) {
		InvokeResult result = clientConnector.remoteInvoke("OperationLogService","getAllLogByType", new Object[]{type});
		JSONArray resultArray = (JSONArray)result.getResult();
		List<OperationLog> logs = new ArrayList<OperationLog>();
		for(int i=0;i<resultArray.length();i++){
			JSONObject log = resultArray.getJSONObject(i);
			OperationLog operateLog = new OperationLog();
			operateLog.setId(log.getString("id"));
			operateLog.setUserName(log.getString("userName"));
			operateLog.setUserAlias(log.getString("userAlias"));
			operateLog.setType(log.getString("type"));
			operateLog.setDetail(log.getString("detail"));
			Object time = log.get("time");
			Date date = null;
			// A time given as text is read to the minute with pattern "yyyy-MM-dd HH:mm". A new formatter is
			// made for each row, so no formatter instance is shared.
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			try {
				// the server sends a date as an object whose "time" is its milliseconds
				date = time instanceof JSONObject ? new Date(((JSONObject) time).getLong("time")) : format.parse(time.toString());
			} catch (ParseException e) {
				// A parse failure is only logged, so the row is still added with a null time.
				Logger.getLogger(this.getClass()).error(e.getMessage(), e);
			}
			operateLog.setTime(date);
			logs.add(operateLog);
		}
		return logs;
	}

	/**
	 * Uses the same row mapping as getAllLogByType, and start and end go to the server unchanged
	 * as strings.
	 */
	public List<OperationLog> getByType(String type, String start, String end) {
		InvokeResult result = clientConnector.remoteInvoke("OperationLogService","getByType", new Object[]{type,start,end});
		JSONArray resultArray = (JSONArray)result.getResult();
		List<OperationLog> logs = new ArrayList<OperationLog>();
		for(int i=0;i<resultArray.length();i++){
			JSONObject log = resultArray.getJSONObject(i);
			OperationLog operateLog = new OperationLog();
			operateLog.setId(log.getString("id"));
			operateLog.setUserName(log.getString("userName"));
			operateLog.setUserAlias(log.getString("userAlias"));
			operateLog.setType(log.getString("type"));
			operateLog.setDetail(log.getString("detail"));
			Object time = log.get("time");
			Date date = null;
			// DateFormat.parse reads from the start of the text and ignores whatever follows the
			// minute, so text that also carries seconds still parses, truncated to the minute.
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			try {
				// the server sends a date as an object whose "time" is its milliseconds
				date = time instanceof JSONObject ? new Date(((JSONObject) time).getLong("time")) : format.parse(time.toString());
			} catch (ParseException e) {
				Logger.getLogger(this.getClass()).error(e.getMessage(), e);
			}
			operateLog.setTime(date);
			logs.add(operateLog);
		}
		return logs;
	}

}
