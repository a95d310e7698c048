/*
 * Servlet configuration backed by a map of init parameters filled through setInitParameter;
 * parameter names and servlet name come back as null, and each getServletContext call builds a new
 * FakeServletContext for the stored web app value.
 */
package quararix.fake;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class FakeServletConfig implements ServletConfig {
	String webApp = null;
	Map<String, String> initParameter = new HashMap<String, String>();
	public FakeServletConfig(String webApp){
		this.webApp = webApp;
	}
	public String getInitParameter(String name) {
		return initParameter.get(name);
	}

	public void setInitParameter(String key, String value) {
		initParameter.put(key, value);
	}
	
	
	public Enumeration getInitParameterNames() {
		return null;
	}

	public ServletContext getServletContext() {
		return new FakeServletContext(webApp);
	}
	public String getServletName() {
		return null;
	}
}
