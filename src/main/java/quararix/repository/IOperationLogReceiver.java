/*
 * Accepts operation log entries as JSON objects, with a separate config step given the servlet
 * context.
 */
package quararix.repository;

import java.io.IOException;

import javax.servlet.ServletContext;

import quararix.net.sf.json.JSONObject;

public interface IOperationLogReceiver {
	public void config(ServletContext servletContext) throws IOException;
	public void addOperationLog(JSONObject logJSON);
}
