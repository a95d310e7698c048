/*
 * Servlet filter that rejects service calls from users who must change their password. It takes
 * the target class and method from request parameters, from an RMICoder-encoded 'encode'
 * parameter, or by parsing a non-multipart body as form data. Whatever it finds is copied into
 * request attributes. Calls not exempted are checked against the user manager module set up in
 * init. A rejected call gets a JSON error response and does not reach the chain.
 */
package quararix.freequery.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.framework.rmi.RMICoder;
import quararix.freequery.FreeQueryErrorCode;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.state.IState;
import quararix.usermanager.IUserManagerModule;
import quararix.util.StringUtil;

/**
 * WEB服务拦截器．拦截需要强制修改密码的用户的请求，并返回错误信息.
 */
@SuppressWarnings("unused")
public class ChangePasswordFilter implements javax.servlet.Filter {
	private static final Logger log = Logger.getLogger(CheckIsLoggedFilter.class);

	private IUserManagerModule userManagerHandler = null;

	public void destroy() {
	}

	@SuppressWarnings("deprecation")
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		// Set before any getParameter call so that parameters are read as UTF-8.
		request.setCharacterEncoding("UTF-8");
		String className = httpRequest.getParameter("className");
		String methodName = httpRequest.getParameter("methodName");
		String encode = httpRequest.getParameter("encode");
		if (encode != null) {
			// The decoded array holds class name, method name and params at indexes 0, 1 and 2.
			// These override the plain parameters and are stored as attributes.
			String[] decode = RMICoder.decode(encode);
			className = decode[0];
			methodName = decode[1];
			String params = decode[2];
			httpRequest.setAttribute("className", className);
			httpRequest.setAttribute("methodName", methodName);
			httpRequest.setAttribute("params", params);
			httpRequest.setAttribute("request_encoded", Boolean.TRUE);
		}
		// The body is read only when both names are missing; multipart uploads are left unread.
		if (className == null && methodName == null) {
			if (httpRequest.getContentType() == null || !httpRequest.getContentType().startsWith("multipart/form-data;")) {// 文件上传的contentType可能为multipart/form-data;
													// boundary=---------------------------7d625828520094
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buff = new byte[4096];
				ServletInputStream inputStream = httpRequest.getInputStream();
				int readed;
				while ((readed = inputStream.read(buff)) >= 0) {
					baos.write(buff, 0, readed);
				}
				String requestStr = baos.toString("UTF-8");
				// Example: body className=A&methodName=b%20c sets attribute className to A and
				// methodName to "b c". Pieces without '=' are dropped, and keys are not
				// URL-decoded.
				String[] requestParams = requestStr.split("\\&");
				for (String param : requestParams) {
					int index = param.indexOf('=');
					if (index != -1) {
						String key = param.substring(0, index);
						String value = param.substring(index + 1);
						value = URLDecoder.decode(value, "UTF-8");
						httpRequest.setAttribute(key, value);
					}
				}
				className = (String) httpRequest.getAttribute("className");
				methodName = (String) httpRequest.getAttribute("methodName");
				log.info("Get parameter 'className' return null. Parse request.getInputStream() result:" + className
						+ "." + methodName);
			}
		}
		// The check is skipped when either name is empty or the class is exempt; updateUserEx and
		// logout are exempt for every class.
		if (!StringUtil.isNullOrEmpty(className) && !StringUtil.isNullOrEmpty(methodName)
				&& !className.equals("UserService") && !className.equals("IPadPortalModule")
				&& !className.equals("BIConfigService")
				&& !StringUtil.isInArray(methodName, new String[] { "updateUserEx", "logout" })) {
			// 对用户服务类相关功能不检查是否用户修改密码
			JSONObject json = new JSONObject();

			try {
				IState state = (IState) httpRequest.getSession().getAttribute("state");
				// Defaults to true, so a request whose session has no state or no user is also
				// rejected.
				boolean isNeedChange=true;
				String username=null;
				
				if (state != null && state.getUser()!=null) {
					username = state.getUser().getName();
				}
				if(username!=null)
				{
					isNeedChange=userManagerHandler.isNeedEnforceChangePassword(username);
				}
				if (isNeedChange) {
					throw new QuararixException(FreeQueryErrorCode.USER_ENFORCE_CHANGEPASSWORD);
				}
			} catch (QuararixException ce) {
				log.error(className + "." + methodName + " error.", ce);
				json.put("retCode", ce.getErrorCode().name());
				json.put("result", ce.getMsg());
				json.put("detail", ce.getDetail());
				json.put("stackTrace", ce.getStackTraceInfo());
				String jsonStr = json.toString();
				//输出到响应
				httpResponse.setContentType("text/html; charset=UTF-8");
				// Encoded requests get an RMICoder-encoded reply written as characters; plain
				// requests get the UTF-8 JSON bytes.
				if (encode != null) {
					char[] encodeResponse = RMICoder.encode(jsonStr);
					OutputStreamWriter osw = new OutputStreamWriter(httpResponse.getOutputStream(), "UTF-8");
					osw.write(encodeResponse);
					osw.flush();
				} else {
					httpResponse.getOutputStream().write(jsonStr.getBytes("UTF-8"));
				}
				return;
			}

		}
		chain.doFilter(httpRequest, httpResponse);
	}

	/**
	 * Must run before doFilter, which calls userManagerHandler whenever a logged-in user is
	 * checked.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		userManagerHandler = FreeQueryModule.getInstance().getUserManagerModule();
	}
}
