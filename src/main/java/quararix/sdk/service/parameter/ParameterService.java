/*
 * Fetches parameter SQL text from the remote ParamService. Each method sends the parameter id in
 * one remote call and casts the result to String, so a result of any other type raises
 * ClassCastException.
 */
package quararix.sdk.service.parameter;

import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;

public class ParameterService {

	private ClientConnector connector;

	public ParameterService(ClientConnector connector) {
		this.connector = connector;
	}
	public String getParameterDefaultSQLById(String paramId){
	      InvokeResult result = connector.remoteInvoke("ParamService", "getParameterDefaultSQLById", new Object[] { paramId });
	      return (String)result.getResult();
	}
	public String getParameterStandbySQLById(String paramId){
	      InvokeResult result = connector.remoteInvoke("ParamService", "getParameterStandbySQLById", new Object[] { paramId });
	      return (String)result.getResult();
	}

}
