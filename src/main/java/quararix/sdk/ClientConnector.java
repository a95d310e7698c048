/*
 * An HTTP client for the server's RMIServlet. A call goes from remoteInvoke to internalInvoke to
 * post: the class name, method name and a JSON array of the arguments are form-encoded and posted,
 * and the JSON reply becomes an InvokeResult. An HTTP status of 400 or more, an I/O error, or an
 * unsuccessful result becomes a RemoteException. Every post sends the stored cookie and merges the
 * reply's Set-Cookie headers into it. That is how a session from a successful open carries over to
 * later calls, and close clears it.
 */
package quararix.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;

/**
 * 客户端连接器：通过HTTP调用服务端的服务（RMIServlet），并在调用之间保持会话的Cookie
 */
public class ClientConnector {
	private static final Logger log = Logger.getLogger(ClientConnector.class);

	/**
	 * Appended to the base URL, which first has any /vision/ suffix of quararixUrl cut off.
	 */
	private static final String RMI_SERVLET = "/vision/RMIServlet";

	/**
	 * 服务端地址，如 http://localhost:8080/quararix 或 http://localhost:8080/quararix/vision/openController.jsp
	 */
	protected String quararixUrl;

	/**
	 * 服务端设置的Cookie（"name=value;"），每次请求都发回
	 */
	protected String cookie;

	/**
	 * @param quararixUrl 服务端地址
	 */
	public ClientConnector(String quararixUrl) {
		this.quararixUrl = quararixUrl;
	}

	/**
	 * 以用户名和密码登录服务端（用户服务的login）
	 * @return 登录成功则返回true；登录失败或无法调用服务端时返回false
	 */
	public boolean open(String user, String password) {
		try {
			// Only a result equal to Boolean.TRUE counts as a login. A false or non-boolean result
			// gives false, and so does a RemoteException from an HTTP or server failure.
			return Boolean.TRUE.equals(remoteInvoke("UserService", "login", new Object[] { user, password }).getResult());
		} catch (RemoteException e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * 注销登录，结束会话
	 */
	public void close() {
		// No cookie means no session was kept, so no logout call is made.
		if (cookie == null)
			return;
		try {
			remoteInvoke("UserService", "logout", new Object[0]);
		} finally {
			// Clearing in finally drops the session even when the logout call throws, so later
			// calls start without a cookie.
			cookie = null;
		}
	}

	/**
	 * 调用服务端的服务
	 * @param className 服务名
	 * @param methodName 方法名
	 * @param args 参数，转换为JSON数组
	 * @return 调用结果
	 * @throws RemoteException 服务端调用失败时
	 */
	public InvokeResult remoteInvoke(String className, String methodName, Object[] args) {
		// The arguments travel as JSON array text; for example, { "u", "p" } becomes ["u","p"].
		return internalInvoke(className, methodName, JSONArray.fromArray(args).toString());
	}

	/**
	 * @param params 参数的JSON数组文本
	 */
	protected InvokeResult internalInvoke(String className, String methodName, String params) {
		// Each value is form-encoded as UTF-8; for example, params ["a b"] becomes
		// %5B%22a+b%22%5D.
		String postData = "className=" + encode(className) + "&methodName=" + encode(methodName) + "&params=" + encode(params);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		JSONObject original;
		try {
			int status = post(getBaseUrl() + RMI_SERVLET, postData, os);
			// post writes no body to os for a status of 400 or more, so the check comes before
			// parsing.
			if (status >= HttpURLConnection.HTTP_BAD_REQUEST)
				throw new RemoteException(className + "." + methodName + ": HTTP " + status);
			original = JSONObject.fromString(new String(os.toByteArray(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RemoteException(className + "." + methodName + ": " + e);
		}
		InvokeResult ret = new InvokeResult(original);
		if (!ret.isSucceed()) {
			// detail is preferred over result. A missing retCode prints as null in the message.
			String msg = original.has("detail") ? original.getString("detail") : original.optString("result");
			throw new RemoteException(original.opt("retCode") + ": " + msg);
		}
		return ret;
	}

	/**
	 * 把postData提交给服务端的url（相对于服务端地址；不以"/"开始的url在"/vision/"下），返回的内容写入os
	 * @return 成功则返回true
	 */
	public boolean download(String url, String postData, OutputStream os) {
		return download(url, postData, os, false);
	}

	/**
	 * @param throwExceptionIfError 失败时抛出RemoteException，而不是返回false
	 */
	public boolean download(String url, String postData, OutputStream os, boolean throwExceptionIfError) {
		// A url starting with "/" goes straight after the base, while any other goes under
		// /vision/. For example, "/x" becomes base + "/x" and "a.jsp" becomes base +
		// "/vision/a.jsp".
		String target = getBaseUrl() + (url.startsWith("/") ? url : "/vision/" + url);
		String error;
		try {
			int status = post(target, postData == null ? "" : postData, os);
			if (status < HttpURLConnection.HTTP_BAD_REQUEST)
				return true;
			error = url + ": HTTP " + status;
		} catch (IOException e) {
			error = url + ": " + e;
		}
		// Both HTTP failures and I/O failures reach this point; by default they are logged and
		// reported as false.
		if (throwExceptionIfError)
			throw new RemoteException(error);
		log.error(error);
		return false;
	}

	/**
	 * 服务端的根地址（Web应用的地址）
	 */
	private String getBaseUrl() {
		// Cuts at the first /vision/ and then strips trailing slashes. For example,
		// ".../app/vision/openController.jsp" becomes ".../app", and ".../app//" also becomes
		// ".../app".
		String url = quararixUrl;
		int index = url.indexOf("/vision/");
		if (index >= 0)
			url = url.substring(0, index);
		while (url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		return url;
	}

	/**
	 * 以表单方式提交，带上并记下Cookie；成功时返回的内容写入os
	 * @return HTTP状态
	 */
	private int post(String url, String postData, OutputStream os) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			if (cookie != null)
				conn.setRequestProperty("Cookie", cookie);
			OutputStream out = conn.getOutputStream();
			out.write(postData.getBytes(StandardCharsets.UTF_8));
			// The request body must be fully sent before getResponseCode, which reads the reply.
			out.close();
			int status = conn.getResponseCode();
			// Cookies are kept before the status is checked, so error replies can still update the
			// session.
			keepCookies(conn);
			// For error statuses the error stream is read instead, and it can be null when the
			// reply has no body, hence the check.
			InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
			if (in != null) {
				byte[] buff = new byte[4096];
				int readed;
				// An error body is read to its end but not copied, so os only ever receives bodies
				// of replies below 400.
				while ((readed = in.read(buff)) >= 0) {
					if (status < HttpURLConnection.HTTP_BAD_REQUEST)
						os.write(buff, 0, readed);
				}
				in.close();
			}
			return status;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Starts from the stored pairs, then lets each Set-Cookie name replace a same-named value,
	 * keeping the order in which names first appeared. Attributes after the first ";" are dropped.
	 * For example, stored "A=1; B=2;" plus "B=3; Path=/" becomes "A=1; B=3;" after the final trim.
	 */
	private void keepCookies(HttpURLConnection conn) {
		Map<String, String> cookies = new LinkedHashMap<String, String>();
		if (cookie != null) {
			for (String pair : cookie.split(";"))
				putCookie(cookies, pair);
		}
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			// equalsIgnoreCase handles the status line's null header key by returning false, so no
			// null check is needed.
			if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
				for (String value : header.getValue())
					putCookie(cookies, value.split(";", 2)[0]);
			}
		}
		// With no pairs at all, cookie stays as it was, which is null here.
		if (cookies.isEmpty())
			return;
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : cookies.entrySet())
			sb.append(entry.getKey()).append('=').append(entry.getValue()).append("; ");
		cookie = sb.toString().trim();
	}

	private static void putCookie(Map<String, String> cookies, String pair) {
		int index = pair.indexOf('=');
		// Pieces without "=" or with an empty name, such as the empty piece after a trailing ";",
		// are skipped; empty values are kept.
		if (index > 0)
			cookies.put(pair.substring(0, index).trim(), pair.substring(index + 1).trim());
	}

	private static String encode(String value) {
		// Encodes as UTF-8 form data, turning spaces into "+".
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
