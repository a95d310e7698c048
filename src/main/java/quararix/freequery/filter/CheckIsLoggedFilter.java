/*
 * Guards requests before they reach servlets. A request that is not an RMI call passes only when
 * the session's "state" attribute holds a user. For a POST to the RMI servlet, it first recovers
 * the target class and method name from request parameters, from an RMICoder-encoded parameter, or
 * by parsing the raw body, and copies what it finds into request attributes. needToCheck exempts
 * login-related calls. Every other call needs a logged-in user and must then pass authenticate,
 * which checks an optional static custom checker, fixed per-method rules and, when a config switch
 * is on, the function IDs that init loads into authorityMap. A refusal is written back as a JSON
 * error, and the filter chain is not continued.
 */
package quararix.freequery.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.config.SystemConfigService;
import quararix.framework.rmi.RMICoder;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.OperationType;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.state.IState;
import quararix.util.StringUtil;

/**
 * 通过判断用户是否登录过滤RMI接口的访问。
 */
public class CheckIsLoggedFilter implements javax.servlet.Filter {
	private static final Logger log = Logger.getLogger(CheckIsLoggedFilter.class);
	/**
	 * Static, so every filter instance shares it; it is set through setCustomFilterChecker, and
	 * while it is null authenticate skips the custom step.
	 */
	private static IExtendCustomFilter customFilterChecker = null;

	@Override
	public void destroy() {

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		// Set before any getParameter call so form values are decoded as UTF-8; the servlet spec
		// ignores this once parameters have been read.
		request.setCharacterEncoding("UTF-8");

		String className = null;
		String methodName = null;
		String encode = null;

		// Only a POST to exactly this servlet path counts as an RMI call; every other request
		// takes the plain login check further down.
		boolean isRmi = ("POST".contentEquals(httpRequest.getMethod()) && "/vision/RMIServlet".equals(httpRequest
				.getServletPath()));

		if (isRmi) {
			// Parameters are read only when a content type is present and is not multipart,
			// because getParameter does not expose multipart fields.
			if (httpRequest.getContentType() != null && !httpRequest.getContentType().startsWith("multipart/form-data;")) {
				className = httpRequest.getParameter("className");
				methodName = httpRequest.getParameter("methodName");
				encode = httpRequest.getParameter("encode");
			}

			if (encode != null) {
				// decode yields the class name, method name and parameter string in slots 0, 1 and
				// 2; they are stored as attributes so later code such as authenticate can read
				// them, and the request_encoded flag is set.
				String[] decode = RMICoder.decode(encode);
				className = decode[0];
				methodName = decode[1];
				String params = decode[2];
				httpRequest.setAttribute("className", className);
				httpRequest.setAttribute("methodName", methodName);
				httpRequest.setAttribute("params", params);
				httpRequest.setAttribute("request_encoded", Boolean.TRUE);
			}

			// 当无法通过httpRequest.getParameter()获取参数时，从getInputStream读取post的数据并解析
			if (className == null && methodName == null
					&& (httpRequest.getContentType() == null || !httpRequest.getContentType().startsWith("multipart/form-data;"))) {
				// Reached when neither name came from parameters; the whole body is read into
				// memory in 4096-byte chunks until read returns -1.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buff = new byte[4096];

				ServletInputStream inputStream = httpRequest.getInputStream();
				int readed = 0;
				while ((readed = inputStream.read(buff)) >= 0) {
					baos.write(buff, 0, readed);
				}
				String requestStr = baos.toString("UTF-8");

				// Parses the body as form data: for 'className=A&methodName=b' it sets the
				// attributes className=A and methodName=b; pieces without '=' are skipped, and
				// only values, not keys, are URL-decoded.
				String[] requestParams = requestStr.split("\\&");
				String encodeValue = null;
				for (String param : requestParams) {
					int index = param.indexOf('=');
					if (index != -1) {
						String key = param.substring(0, index);
						String value = param.substring(index + 1);
						value = URLDecoder.decode(value, "UTF-8");

						// Only the first 'encode' pair is kept if the body repeats the key.
						if (encodeValue == null && "encode".equals(key))
							encodeValue = value;
						httpRequest.setAttribute(key, value);
					}
				}
				// These come from the attributes just set, so they are non-null only when the body
				// carried those keys.
				className = (String) httpRequest.getAttribute("className");
				methodName = (String) httpRequest.getAttribute("methodName");
				// 解析encode
				if (className == null && methodName == null && encodeValue != null) {
					// Used only when the body held neither plain name; it sets the same four
					// attributes as the parameter path, but the local encode stays null here, so
					// error replies below go out as plain JSON.
					String[] decode = RMICoder.decode(encodeValue);
					className = decode[0];
					methodName = decode[1];
					String params = decode[2];
					httpRequest.setAttribute("className", className);
					httpRequest.setAttribute("methodName", methodName);
					httpRequest.setAttribute("params", params);
					httpRequest.setAttribute("request_encoded", Boolean.TRUE);
				}
				if (log.isTraceEnabled()) {
					log.trace("Get parameter 'className' return null. Parse request.getInputStream() result:" + className + "." + methodName);
				}
			}
		}

		if (!isRmi) {
			// getSession creates a session when none exists, so a first-time visitor has no state
			// and gets CLIENT_USER_NOT_LOGIN.
			IState state = (IState) httpRequest.getSession().getAttribute("state");
			boolean isLogged = (state != null && state.getUser() != null);
			if (!isLogged)
				throw new QuararixException(FreeQueryErrorCode.CLIENT_USER_NOT_LOGIN);
		} else if (needToCheck(className, methodName)) {
			{
				JSONObject json = new JSONObject();
				IState state = (IState) httpRequest.getSession().getAttribute("state");
				// The exception is thrown and caught locally so that the not-logged-in case writes
				// the same JSON error body that authenticate writes.
				try {
					boolean isLogged = (state != null && state.getUser() != null);
					// 需要对removeSessionInfo方法进行特殊处理,此方法需要在用户在未登录时,从客户端发送
					if (!isLogged && !"removeSessionInfo".equalsIgnoreCase(methodName))
						throw new QuararixException(FreeQueryErrorCode.CLIENT_USER_NOT_LOGIN);
				} catch (QuararixException ce) {
					log.error(className + "." + methodName + " error.", ce);
					json.put("retCode", ce.getErrorCode().name());
					json.put("result", ce.getMsg());
					json.put("detail", ce.getDetail());
					json.put("stackTrace", ce.getStackTraceInfo());
					String jsonStr = json.toString();
					httpResponse.setContentType("text/html; charset=UTF-8");
					// With an encode parameter the JSON is encoded by RMICoder and written through
					// a UTF-8 writer; otherwise the raw JSON is sent as UTF-8 bytes.
					if (encode != null) {
						char[] encodeResponse = RMICoder.encode(jsonStr);
						OutputStreamWriter osw = new OutputStreamWriter(httpResponse.getOutputStream(), "UTF-8");
						osw.write(encodeResponse);
						osw.flush();
					} else {
						httpResponse.getOutputStream().write(jsonStr.getBytes("UTF-8"));
					}
					// Returning without chain.doFilter makes the error JSON the whole response.
					return;
				}
				// The current request and session are handed to the state module before
				// authenticate runs its permission checks.
				CatalogTreeModule.getInstance().getStateModule().setRequest(httpRequest);
				CatalogTreeModule.getInstance().getStateModule().setSession(httpRequest.getSession());
				// authenticate returns false only after it has written the error response, so the
				// filter just stops.
				if (authenticate(className, methodName, state, httpRequest, httpResponse, encode)) {
				} else {
					return;
				}
			}
		}
		chain.doFilter(httpRequest, httpResponse);
	}

	/**
	 * Replaces the checker for all filter instances; passing null turns the custom step off.
	 */
	public static void setCustomFilterChecker(IExtendCustomFilter customFilterChecker) {
		CheckIsLoggedFilter.customFilterChecker = customFilterChecker;
	}

	/**
	 * Returns true to let the call through, or false after writing a JSON error. Checks run in
	 * order: the custom checker, then the data-source and system-monitor rules, then the function
	 * map. The first one that allows or refuses the call ends the check.
	 */
	private boolean authenticate(String className, String methodName, IState state, HttpServletRequest httpRequest,
			HttpServletResponse httpResponse, String encode) throws IOException {
		try {			
			// Built only for the operation log, e.g.
			// '{User:null;AccessedServiceName:DataSourceService;AccessedMethodName:getDataSource;IPAddress:...;}',
			// with labels localized by getLanguageValue and a null user name when nobody is logged
			// in.
			StringBuffer description = new StringBuffer();
			description.append("{");
			description.append(StringUtil.getLanguageValue("User") + ":"
					+ (state != null && state.getUser() != null ? state.getUser().getName() : null) + ";");
			description.append(StringUtil.getLanguageValue("AccessedServiceName") + ":" + className + ";");
			description.append(StringUtil.getLanguageValue("AccessedMethodName") + ":" + methodName + ";");
			String remoteAddr = FreeQueryModule.getInstance().getStateModule().getRemoteAddr();
			
			description.append("IP" + StringUtil.getLanguageValue("Address") + ":" + remoteAddr + ";");
			description.append("}");

			if (customFilterChecker != null) {
				// HAS_PERMISSION allows the call at once and HASNOT_PERMISSION logs it and refuses
				// it; any other value, such as UNKNOW, falls through to the built-in checks.
				int filterState = customFilterChecker.authorityFiltering(className, methodName, httpRequest, httpResponse);
				if (filterState == CustomFilterState.HAS_PERMISSION.getState()) {
					return true;
				} else if(filterState == CustomFilterState.HASNOT_PERMISSION.getState()){
					OperationLog.getInstance().addOperationLog(OperationType.EXCEEDS_AUTHORIZED_ACCESS, description.toString());
					throw new QuararixException(FreeQueryErrorCode.NO_PERMISSION).setDetail(className + "." + methodName);
				}
			}
			
			// 读取数据源时校验当前用户对该数据源的读权限
			if("DataSourceService".equals(className)&&"getDataSource".equals(methodName)){
				// the params the RMIServlet calls with: the request parameter, else the attribute a filter left
				String params = httpRequest.getParameter("params");
				if(params==null){
					params = (String) httpRequest.getAttribute("params");
				}
				if(params!=null){
					// params is a JSON array whose first element is the data source ID; an ID with
					// no catalog node is not refused here, only an existing node the user cannot
					// READ.
					JSONArray dataSourceID = new JSONArray(params);
					CatalogElement node = CatalogTreeModule.getInstance().getCatalogElementByIdIgnorePurview(dataSourceID.getString(0));
					if(node!=null&&!CatalogTreeModule.getInstance().isAccessible(dataSourceID.getString(0), PurviewType.READ)){
						OperationLog.getInstance().addOperationLog(OperationType.EXCEEDS_AUTHORIZED_ACCESS, description.toString());
						throw new QuararixException(FreeQueryErrorCode.NO_PERMISSION);
					}
				}
			}else if("ManagementService".equals(className)&&"getSystemMonitorSummary".equals(methodName)){
				// Only administrators get the system monitor summary, whatever the authority
				// switch says.
				if(!CatalogTreeModule.getInstance().getUserManagerModule().isCurrentUserAdmin()){
					throw new QuararixException(FreeQueryErrorCode.NO_PERMISSION);
				}
			}
			String configValue = SystemConfigService.getInstance().getValue("AUTHORITY_CONTROL_SWITCH");
			FreeQueryModule.getInstance().getDaoModule().doCommit();
			// The function map is consulted only when the switch value is exactly "true"; null or
			// any other value lets the call through.
			if (!"true".equals(configValue)) {
				return true;
			}

			// Keys are 'Class.method' and values are comma-separated function IDs; access to any
			// single ID is enough, e.g. 'a,b' passes when the user can access b. Methods missing
			// from the map are allowed.
			String authorities = (String) authorityMap.get(className + "." + methodName);
			if (authorities != null) {
				String[] funcIDs = authorities.split(",");
				boolean hasPermission = false;
				for (String funcID : funcIDs) {
					if (CatalogTreeModule.getInstance().getUserManagerModule().isCurUserFuncTypeAccessible(funcID)) {
						hasPermission = true;
						break;
					}
				}
				if (!hasPermission) {
					OperationLog.getInstance().addOperationLog(OperationType.EXCEEDS_AUTHORIZED_ACCESS, description.toString());
					throw new QuararixException(FreeQueryErrorCode.NO_PERMISSION).setDetail(className + "." + methodName);
				} else {
					return true;
				}
			} else {
				return true;
			}
		} catch (QuararixException e) {
			// Every QuararixException from the checks lands here; the error JSON is written the
			// same way as the not-logged-in reply in doFilter, and the false return tells doFilter
			// to stop.
			log.error(className + "." + methodName + " error.", e);
			JSONObject json = new JSONObject();
			json.put("retCode", e.getErrorCode().name());
			json.put("result", e.getMsg());
			json.put("detail", e.getDetail());
			json.put("stackTrace", e.getStackTraceInfo());
			String jsonStr = json.toString();
			httpResponse.setContentType("text/html; charset=UTF-8");
			if (encode != null) {
				char[] encodeResponse = RMICoder.encode(jsonStr);
				OutputStreamWriter osw = new OutputStreamWriter(httpResponse.getOutputStream(), "UTF-8");
				osw.write(encodeResponse);
				osw.flush();
			} else {
				httpResponse.getOutputStream().write(jsonStr.getBytes("UTF-8"));
			}
		}
		return false;
	}

	/**
	 * Returns true when both names are empty or for most named calls. Returns false for the listed
	 * login, logout and housekeeping methods, any method named login, CommonService.log,
	 * FingerTipsDataModule, BIConfigService, and an empty class name with a non-empty method.
	 */
	private boolean needToCheck(String className, String methodName) {
		// 类名和方法名都为空时需要检查
		if (StringUtil.isNullOrEmpty(className) && StringUtil.isNullOrEmpty(methodName))
			return true;
		if (!StringUtil.isNullOrEmpty(className) && !className.equals("BIConfigService")) {
			// 用户服务中登录相关的方法不检查
			if (className.equals("UserService")
					&& StringUtil.isInArray(methodName, new String[] { "login", "loginFor", "clickLogin", "loginFromDB", "logout",
							"isLogged", "isLoginAs", "checkVersion", "hasLicense" }))
				return false;
			// 复合登录接口不检查
			if (className.equals("CompositeService") && StringUtil.isInArray(methodName, new String[] { "compositeLogin" }))
				return false;
			// 联机分析关闭不检查
			if (className.equals("BusinessViewService") && StringUtil.isInArray(methodName, new String[] { "closeBusinessView" }))
				return false;
			// 清除客户端数据不检查
			if (className.equals("DataSourceService") && StringUtil.isInArray(methodName, new String[] { "clearClientData" }))
				return false;
			// 获取默认加密方式不检查
			if (className.equals("MDSService") && StringUtil.isInArray(methodName, new String[] { "getDefaultEncryptType" }))
				return false;
			// 获取OA MS url地址不检查
			if (className.equals("MDSService") && StringUtil.isInArray(methodName, new String[] { "getOAMSURL" }))
				return false;
			// 删除动态页面不检查
			if (className.equals("DPPortalService") && StringUtil.isInArray(methodName, new String[] { "removePageBO" }))
				return false;
			// 方法名称是login时不检查
			if (methodName.equals("login")) {
				return false;
			}
		} else {
			return false;
		}
		// Reached only with a non-empty class name other than BIConfigService.
		if (className.equals("CommonService") && StringUtil.isInArray(methodName, new String[] { "log" }))
			return false;
		if(className.equals("FingerTipsDataModule")){
			return false;
		}
		return true;
	}
	
	/**
	 * Filled by init and afterwards only read; being static, it is shared by all instances, and a
	 * second init adds or overwrites entries.
	 */
	private static final HashMap<Object,Object> authorityMap = new HashMap<Object,Object>();
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		Properties pros = null;
		InputStream inputStream = null;
		try {
			pros = new Properties();
			// A relative name resolves in this class's package on the classpath; if the file is
			// absent the stream is null, load throws, the error is logged, and the map stays
			// empty, so no method is limited by function IDs.
			inputStream = this.getClass().getResourceAsStream("quararix_authentication.properties");
			pros.load(inputStream);
			for(Map.Entry<Object, Object> item:pros.entrySet()){
				authorityMap.put(item.getKey(), item.getValue());
			}
		} catch (final Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}
	
	/**
	 * Set through setCustomFilterChecker; its int result is compared with the CustomFilterState
	 * codes.
	 */
	public interface IExtendCustomFilter {
		int authorityFiltering(final String className,final String methodName,HttpServletRequest request,HttpServletResponse response);
	}

}
