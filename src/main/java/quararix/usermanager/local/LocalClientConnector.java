/*
 * Runs client calls inside the same process instead of over the network, using fake HTTP sessions,
 * requests and responses and wrapping each call in the state module's doStartRequest/doEndRequest.
 * open and openFromDB create a fresh fake session, log in under it and remember the user who was
 * current before; close logs out, deletes session-held download files and restores that user.
 * download turns a URL plus form-style post data into a fake request and hands it to
 * processDownload. processDownload sends it to a known export servlet chosen by URL suffix, to a
 * servlet mapped in web.xml, to the JSP servlet, or to a static resource. internalInvoke posts
 * straight to an RMIServlet and parses its JSON reply.
 */
package quararix.usermanager.local;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.GbkJsp;
import quararix.fake.FakeHttpRequest;
import quararix.fake.FakeHttpResponse;
import quararix.fake.FakeHttpServletRequestWrapper;
import quararix.fake.FakeHttpSession;
import quararix.fake.FakeServletConfig;
import quararix.framework.Framework;
import quararix.framework.FrameworkConfiguration;
import quararix.framework.rmi.RMIServlet;
import quararix.net.sf.json.JSONObject;
import quararix.repository.DAOModule;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;
import quararix.state.IStateModule;
import quararix.user.IUser;
import quararix.usermanager.UserManagerModule;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

public class LocalClientConnector extends ClientConnector {
	private static final Logger log = Logger.getLogger(LocalClientConnector.class);
	
	/**
	 * Handles .jsp paths in processDownload when no web.xml mapping matches; it is used there
	 * without a null check, so it must be assigned before such a download runs.
	 */
	public static HttpServlet jspServlet;
	
	/**
	 * User that was current in the state module just before the last open or openFromDB login;
	 * close puts it back, so an in-process login does not leave the caller's user replaced.
	 */
	private IUser oldUser;
	/**
	 * Fake session made by open or openFromDB, or the state module's live session after
	 * openWithCurrentUser; every fake request built here is bound to it, and close sets it to
	 * null.
	 */
	protected HttpSession session;
	
	public HttpSession getSession() {
		return session;
	}
	
	/**
	 * Starts a request on the connector's session so that logout acts on it, removes temporary
	 * download files, then restores the earlier user before ending the request.
	 */
	public void close() {
		IStateModule stateModule = UserManagerModule.getInstance().getStateModule();
		FakeHttpRequest request = new FakeHttpRequest(session);
		stateModule.doStartRequest(request);
		
		UserManagerModule.getInstance().logout();
		
		if (session != null) {
			Enumeration<String> en = session.getAttributeNames();
			while (en.hasMoreElements()) {
				String name = en.nextElement();
				// Only attributes with this name prefix whose value is a File are deleted from
				// disk; other attributes are left alone.
				if (name.startsWith("FILE_DOWNLOAD_")) {
					Object o = session.getAttribute(name);
					if (o instanceof File) {
						File sf = (File)o;
						sf.delete();
					}
				}
			}
			session = null;
		}
		
		// If no open call ran, oldUser is null and the current user stays as logout left it.
		if (oldUser != null)
			stateModule.setCurrentUser(oldUser);
		
		stateModule.doEndRequest(request);
	}

	/**
	 * Logs in under a brand-new fake session tied to the framework servlet context. Returns the
	 * login result, or false if login throws; the request scope is ended in both cases.
	 */
	public boolean open(String user, String password) {
		IStateModule stateModule = UserManagerModule.getInstance().getStateModule();
		
		session = new FakeHttpSession();
		FakeHttpSession session = (FakeHttpSession)this.session;
		session.setServletContext((ServletContext) Framework.getInstance().getServletContext());
		boolean result = false;
		FakeHttpRequest request = new FakeHttpRequest(session);
		stateModule.doStartRequest(request);
		
		// A missing system id is filled with DEFAULT_SYS before login.
		if (stateModule.getSystemId() == null) {
			stateModule.setSystemId("DEFAULT_SYS");
		}
		
		// Captured inside the new request scope but before login changes the current user.
		oldUser = stateModule.getCurrentUser();
		try {
			result = UserManagerModule.getInstance().login(user, password);
		} catch (Exception e) {
			Logger.getLogger(getClass()).error(e.getMessage(), e);
			return false;
		} finally {
			stateModule.doEndRequest(request);
		}
		
		return result;
	}
	
	/**
	 * Reuses the state module's existing session instead of creating a fake one; succeeds only
	 * when a user is already logged in, and leaves session unchanged otherwise.
	 */
	public boolean openWithCurrentUser() {
		IStateModule stateModule = UserManagerModule.getInstance().getStateModule();
		IUser user = stateModule.getCurrentUser();
		
		if (user != null) {
			session = stateModule.getSession();
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Same flow as open but authenticates through loginFromDB; on an exception result is still
	 * false, so false is returned.
	 */
	public boolean openFromDB(String user, String password) {
		IStateModule stateModule = UserManagerModule.getInstance().getStateModule();
		
		session = new FakeHttpSession();
		FakeHttpSession session = (FakeHttpSession)this.session;
		session.setServletContext((ServletContext) Framework.getInstance().getServletContext());
		boolean result = false;
		FakeHttpRequest request = new FakeHttpRequest(session);
		stateModule.doStartRequest(request);
		
		if (stateModule.getSystemId() == null) {
			stateModule.setSystemId("DEFAULT_SYS");
		}
		
		oldUser = stateModule.getCurrentUser();
		try {
			result = UserManagerModule.getInstance().loginFromDB(user, password);
		} catch (Exception e) {
			Logger.getLogger(getClass()).error(e.getMessage(), e);
			return result;
		} finally {
			stateModule.doEndRequest(request);
		}
		
		return result;
	}
	
	/**
	 * Runs the user switch in a request scope on the connector's current session; an exception is
	 * logged and yields false.
	 */
	public boolean switchUser(String user) {
		IStateModule stateModule = UserManagerModule.getInstance().getStateModule();
		FakeHttpRequest request = new FakeHttpRequest(session);
		stateModule.doStartRequest(request);
		boolean result = false;
		try {
			result = UserManagerModule.getInstance().switchUser(user);
		} catch (Exception e) {
			Logger.getLogger(getClass()).error(e.getMessage(), e);
			return result;
		} finally {
			stateModule.doEndRequest(request);
		}
		
		return result;
	}
	
	public boolean test() {
		return true;
	}

	public LocalClientConnector() {
		super("");
	}
	
	@Override
	public boolean download(String url, String postData, OutputStream os) {
		// Errors are logged and reported as false rather than thrown.
		return download(url, postData, os, false);
	}
	
	@SuppressWarnings("deprecation")
	public boolean download(final String url, String postData, final OutputStream os, final boolean throwExceptionIfError) {
		IStateModule stateModule = UserManagerModule.getInstance().getStateModule();
		
		// The subclass makes forwards and includes issued by the target servlet run in-process
		// through processDownload instead of a container dispatcher.
		final FakeHttpRequest request = new FakeHttpRequest(session){
			@SuppressWarnings("deprecation")
			public RequestDispatcher getRequestDispatcher(final String url) {
				return new RequestDispatcher() {
					
					@Override
					public void forward(ServletRequest arg0,
							ServletResponse arg1) throws ServletException,
							IOException {
						IStateModule stateModule = UserManagerModule.getInstance().getStateModule();
						HttpServletRequest originalRequest = stateModule.getRequest();
						HttpSession originalSession = stateModule.getSession();
						try {
							HttpServletRequest httpRequest = (HttpServletRequest)arg0;
							FakeHttpServletRequestWrapper fakeRequest = new FakeHttpServletRequestWrapper(httpRequest);
							// Relative dispatch targets go under /vision/, e.g. 'a.jsp' becomes
							// '/vision/a.jsp', while '/x' stays as is.
							fakeRequest.setUrl(url.startsWith("/") ? url : "/vision/" + url);
							processDownload(url, fakeRequest, (HttpServletResponse)arg1, throwExceptionIfError);
						}
						finally {
							stateModule.setRequest(originalRequest);
							stateModule.setSession(originalSession);
						}
					}
					
					@Override
					public void include(ServletRequest arg0,
							ServletResponse arg1) throws ServletException,
							IOException {
						// include behaves exactly like forward, so included output goes to the
						// same response.
						forward(arg0, arg1);						
					}
				};
			}
			
			@Override
			public String getParameter(String arg0) {
				String paramValue = super.getParameter(arg0);
				
				// Only paramsInfo values beginning with '%' are URL-decoded as UTF-8, e.g. '%7B'
				// becomes '{'. If decoding fails, the raw value is kept.
				if(!StringUtil.isNullOrEmpty(paramValue) && StringUtil.equals("paramsInfo",arg0) && paramValue.startsWith("%")){
					try {
						paramValue = URLDecoder.decode(paramValue,"UTF-8");
					} catch (UnsupportedEncodingException e) {						
						
					}										
				}				
				
				return paramValue;
			}
		};
		request.setUrl(url);
		
		FakeHttpResponse response = new FakeHttpResponse(os);
		
		if (postData != null) {
			// Post data is split like a query string without decoding, except for delimiter.
			// Example: 'a=1&b&c=x=y' sets a=1 and b='', and skips c because splitting on '=' gives
			// three parts.
			String[] params = postData.split("&");
			for (String param : params) {
				String[] nameAndValue = param.split("=");
				if (nameAndValue.length == 2){
					if(nameAndValue[0].equals("delimiter"))
						request.setParameter(nameAndValue[0], URLDecoder.decode(nameAndValue[1]));
					else
						request.setParameter(nameAndValue[0], nameAndValue[1]);
				}else if (nameAndValue.length == 1) {
					request.setParameter(nameAndValue[0],"");
				}
			}
		}
		
		//add valueType=displayValue if this parameter is not set by user
		if(request.getParameter("valueType") ==  null)
			request.setParameter("valueType", "displayValue");
		
		// processDownload starts its own request scope, so these are saved here and put back in
		// finally.
		HttpServletRequest originalRequest = stateModule.getRequest();
		HttpSession originalSession = stateModule.getSession();
		try {
			return processDownload(url, request, response, throwExceptionIfError);
		}
		finally {
			stateModule.setRequest(originalRequest);
			stateModule.setSession(originalSession);
		}
	}

	@SuppressWarnings("deprecation")
	boolean processDownload(String url, HttpServletRequest request, HttpServletResponse response, boolean throwExceptionIfError)
	{
		IStateModule stateModule = UserManagerModule.getInstance().getStateModule();
		boolean result = false;
		stateModule.doStartRequest(request);
		HttpServletRequest internalRequest = request;
		// Unwraps to the innermost request so parameters land on the FakeHttpRequest beneath any
		// wrappers.
		while (internalRequest instanceof HttpServletRequestWrapper){
			internalRequest = (HttpServletRequest)((HttpServletRequestWrapper)internalRequest).getRequest();
		}
		if(internalRequest instanceof FakeHttpRequest){
			FakeHttpRequest fakeHttpRequest = (FakeHttpRequest)internalRequest;
			//设置loaclCall标志
			fakeHttpRequest.setParameter("loaclCall", "true");
			//解析url对request进行参数设置
			int index = url.indexOf('?');
			if(index > 0){
				int endIndex;
				int vIndex;
				// Parses name=value pairs after '?' without decoding. For 'x.jsp?a=1&b=2', index
				// starts at 6 and gives a='1', then 10 gives b='2'; the loop stops when no '='
				// follows.
				for(++index;(endIndex = url.indexOf('=',index)) > 0;index = vIndex + 1){
					String pn = url.substring(index,endIndex);
					endIndex++;
					vIndex = url.indexOf('&',endIndex);
					if(vIndex < 0){
						vIndex = url.length();
					}						
					fakeHttpRequest.setParameter(pn, url.substring(endIndex,vIndex));		
				}
			}
		}
		// Repeats the parsing on the outer wrapper, which is what forward passes in, so parameters
		// are visible through the wrapper too.
		if(request instanceof FakeHttpServletRequestWrapper){
			FakeHttpServletRequestWrapper fakeHttpRequest = (FakeHttpServletRequestWrapper)request;
			fakeHttpRequest.setParameter("loaclCall", "true");
			int index = url.indexOf('?');
			if(index > 0){
				int endIndex;
				int vIndex;
				for(++index;(endIndex = url.indexOf('=',index)) > 0;index = vIndex + 1){
					String pn = url.substring(index,endIndex);
					endIndex++;
					vIndex = url.indexOf('&',endIndex);
					if(vIndex < 0){
						vIndex = url.length();
					}						
					fakeHttpRequest.setParameter(pn, url.substring(endIndex,vIndex));		
				}
			}
		}		
		try {
			// Suffix checks run in this order, so specific names come before shorter names they
			// end with: 'PortalExportServlet' also ends with 'ExportServlet' and would otherwise
			// reach the generic export branch.
			if (url.endsWith("PortalExportServlet")) {
				FakeServletConfig fakeServletConfig = new FakeServletConfig("");
				// Each export servlet is created fresh for the call and given From-Encoding and
				// To-Encoding init parameters of GBK.
				fakeServletConfig.setInitParameter("From-Encoding", "GBK");
				fakeServletConfig.setInitParameter("To-Encoding", "GBK");
				HttpServlet exportServlet = (HttpServlet) Class.forName("quararix.decisionpanel.export.PortalExportServlet").newInstance();
				exportServlet.init(fakeServletConfig);
				exportServlet.service(request, response);
				result =  true;
			} else if (url.endsWith("OlapExportServlet")) {
				FakeServletConfig fakeServletConfig = new FakeServletConfig("");
				fakeServletConfig.setInitParameter("From-Encoding", "GBK");
				fakeServletConfig.setInitParameter("To-Encoding", "GBK");
				HttpServlet exportServlet = (HttpServlet) Class.forName("quararix.olap.export.OlapExportServlet").newInstance();
				exportServlet.init(fakeServletConfig);
				exportServlet.service(request, response);
				result =  true;
			} else if(url.endsWith("DpExportServlet")){
				FakeServletConfig fakeServletConfig = new FakeServletConfig("");
				fakeServletConfig.setInitParameter("From-Encoding", "GBK");
				fakeServletConfig.setInitParameter("To-Encoding", "GBK");
				HttpServlet exportServlet = (HttpServlet) Class.forName("quararix.decisionpanel.export.DpExportServlet").newInstance();
				exportServlet.init(fakeServletConfig);
				exportServlet.service(request, response);	
				result =  true;
			} else if(url.endsWith("InsightExportServlet")){
				FakeServletConfig fakeServletConfig = new FakeServletConfig("");
				fakeServletConfig.setInitParameter("From-Encoding", "GBK");
				fakeServletConfig.setInitParameter("To-Encoding", "GBK");
				// This class is loaded through the DAO module's loadClass rather than
				// Class.forName.
				HttpServlet exportServlet = (HttpServlet) UserManagerModule.getInstance().getDaoModule().loadClass("quararix.insight.export.InsightExportServlet").newInstance();
				exportServlet.init(fakeServletConfig);
				exportServlet.service(request, response);
				result =  true;
			} else if(url.endsWith("SpreadSheetReportServlet")){
				FakeServletConfig fakeServletConfig = new FakeServletConfig("");
				fakeServletConfig.setInitParameter("From-Encoding", "GBK");
				fakeServletConfig.setInitParameter("To-Encoding", "GBK");
				HttpServlet exportServlet = (HttpServlet) Class.forName("quararix.spreadsheetreport.core.SpreadSheetReportServlet").newInstance();
				exportServlet.init(fakeServletConfig);
				exportServlet.service(request, response);
				String contentType=response.getContentType();
				// The produced content type is stored as a thread attribute so callers can learn
				// which format the report export wrote.
				stateModule.setThreadAttribute("ssreportExportContentType", contentType);
				result =  true;
			} else if(url.endsWith("ExportServlet")){
				FakeServletConfig fakeServletConfig = new FakeServletConfig("");
				fakeServletConfig.setInitParameter("From-Encoding", "GBK");
				fakeServletConfig.setInitParameter("To-Encoding", "GBK");
				HttpServlet exportServlet = (HttpServlet) Class.forName("quararix.freequery.export.ExportServlet").newInstance();
				exportServlet.init(fakeServletConfig);
				exportServlet.service(request, response);
				result =  true;
			} else if(url.endsWith("ExportExcel2007Servlet")){
				FakeServletConfig fakeServletConfig = new FakeServletConfig("");
				fakeServletConfig.setInitParameter("From-Encoding", "GBK");
				fakeServletConfig.setInitParameter("To-Encoding", "GBK");
				HttpServlet exportServlet = null;
				// If loadClass returns null, nothing runs and result stays false.
				Class sclass = DAOModule.getInstance().loadClass("quararix.export.ExportExcel2007Servlet");
				if (null != sclass){
					exportServlet =  (HttpServlet) sclass.newInstance();
					exportServlet.init(fakeServletConfig);
					exportServlet.service(request, response);
					result =  true;
				}
			} else if(url.endsWith("ManageReportExport")){
				FakeServletConfig fakeServletConfig = new FakeServletConfig("");
				fakeServletConfig.setInitParameter("From-Encoding", "GBK");
				fakeServletConfig.setInitParameter("To-Encoding", "GBK");
				HttpServlet exportServlet = (HttpServlet) Class.forName("quararix.freequery.managereport.ManageReportExportServlet").newInstance();
				exportServlet.init(fakeServletConfig);
				exportServlet.service(request, response);
				result =  true;
			} else {
				// Generic path: strip the query string and prefix relative paths with /vision/,
				// e.g. 'page.jsp?a=1' becomes '/vision/page.jsp'.
				int index = url.indexOf('?');
				String servletPath = url;
				if (index > 0) {
					servletPath = url.substring(0, index);
				}
				if (!servletPath.startsWith("/")) {
					servletPath = "/vision/" + servletPath;
				}
				// web.xml is read and parsed again on every call that reaches this branch.
				InputStream in = FrameworkConfiguration.getInstance().getContext().getResourceAsStream("/WEB-INF/web.xml");
				Document doc = XmlUtility.parse(in);
				in.close();
				
				NodeList list = doc.getDocumentElement().getElementsByTagName("servlet-mapping");
				String servletName = null;
				String servletPathInWebXml = null;
				for (int i = 0; i < list.getLength(); i++) {
					Element mapping = (Element)list.item(i);
					String pattern = XmlUtility.getTextContent(mapping.getElementsByTagName("url-pattern").item(0));
					if (pattern.indexOf('*') >= 0) {
						if (pattern.startsWith("*.")) {
							if (servletPath.endsWith(pattern.substring("*.".length()))) {
								servletName = XmlUtility.getTextContent(mapping.getElementsByTagName("servlet-name").item(0));
								break;
							}
						}
						else if (pattern.endsWith("/*")) {
							if (servletPath.startsWith(pattern.substring(0, pattern.length() - "*".length()))) {
								servletPathInWebXml = pattern.substring(0, pattern.length() - 2);
								servletName = XmlUtility.getTextContent(mapping.getElementsByTagName("servlet-name").item(0));
								break;
							}
						}
					}
					else {
						if (servletPath.equals(pattern)) {
							servletName = XmlUtility.getTextContent(mapping.getElementsByTagName("servlet-name").item(0));
							break;
						}
					}
				}
				// The result is set to true on this branch once the mapped servlet has run.
				if (servletName != null) {
					FakeServletConfig fakeServletConfig = new FakeServletConfig("");
					fakeServletConfig.setInitParameter("From-Encoding", "GBK");
					fakeServletConfig.setInitParameter("To-Encoding", "GBK");
					
					list = doc.getDocumentElement().getElementsByTagName("servlet");
					String servletClass = null;
					// There is no break, so if several servlet entries share the name, the class
					// of the last one is used.
					for (int i = 0; i < list.getLength(); i++) {
						Element servlet = (Element)list.item(i);
						String name = XmlUtility.getTextContent(servlet.getElementsByTagName("servlet-name").item(0));
						if (name.equals(servletName)) {
							servletClass = XmlUtility.getTextContent(servlet.getElementsByTagName("servlet-class").item(0));
						}
					}
					if (servletClass != null) {
						HttpServlet servletInstance = (HttpServlet) Class.forName(servletClass).newInstance();
						servletInstance.init(fakeServletConfig);
						if (request instanceof FakeHttpRequest) {
							((FakeHttpRequest)request).setServletPath(servletPathInWebXml);
						}
						servletInstance.service(request, response);
						// The instance serves this single call and is then destroyed.
						servletInstance.destroy();
						result = true;
					}
					else {
						log.error("local download Error servletClass is null ,url = " + url);
						result = false;
					}
				}
				else {
					if (servletPath.endsWith(".jsp")) {
						jspServlet.service(request, response);
						result =  true;
					}
					else {
						// The session's servlet context supplies the MIME type from the file name.
						ServletContext context = request.getSession().getServletContext();
						InputStream input = GbkJsp.resourceLocator.getResourceAsStream(servletPath);
						if (input != null) {
							// Copies the resource to the response in 4 KB chunks, then closes both
							// streams.
							byte[] buff = new byte[1024 * 4];
							int readed;
							ServletOutputStream outputStream = response.getOutputStream();
							response.setContentType(context.getMimeType(servletPath));
							while ((readed = input.read(buff)) >= 0) {
								outputStream.write(buff, 0, readed);
							}
							outputStream.close();
							input.close();
							result = true;
						}
						else {
							log.error("local download Error ,url = " + url);
							result = false;
						}
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			if (throwExceptionIfError) {
				throw new RuntimeException(e);
			}
			result = false;
		}
		finally{
			stateModule.doEndRequest(request);
			stateModule.doStartRequest(request);
		}
		return result;
	}
	
	@Override
	protected InvokeResult internalInvoke(String className, String methodName, String params) {
		FakeHttpRequest request = new FakeHttpRequest(session);
		request.setParameter("className", className);
		request.setParameter("methodName", methodName);
		request.setParameter("params", params);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		HttpServletResponse response = new FakeHttpResponse(os);
		RMIServlet servlet = new RMIServlet();
		IStateModule stateModule = UserManagerModule.getInstance().getStateModule();
		stateModule.doStartRequest(request);
		try {
			servlet.doPost(request, response);
			String result = new String(os.toByteArray(), "utf-8");
			JSONObject original = JSONObject.fromString(result);
			InvokeResult ret = new InvokeResult(original);
			if (!ret.isSucceed()) {
				String msg;
				if (original.has("detail"))
					msg = original.getString("detail");
				else
					msg = original.getString("result");

				throw new LocalException(
						StringUtil.getLanguageValue("Calllocalmethoderror")+":" + msg);
			}
			return ret;
		} catch (ServletException e) {
			Logger.getLogger(getClass()).error(e.getMessage(), e);
			return null;
		} catch (IOException e) {
			Logger.getLogger(getClass()).error(e.getMessage(), e);
			return null;
		}
		finally {
			stateModule.doEndRequest(request);
		}
	}
}
