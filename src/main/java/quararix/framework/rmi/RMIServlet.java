package quararix.framework.rmi;

import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.logs.SessionLogService;
import quararix.logs.rmi.RMILog;
import quararix.logs.rmi.RequestLog;
import quararix.logs.rmi.ResponseLog;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.CommonErrorCode;

/**
 * Remote calls over HTTP: a POST names a service ("className"), its method ("methodName") and the
 * arguments ("params", a JSON array), or carries the three encoded by RMICoder ("encode"). The
 * answer is JSON: {retCode: 0, result: ...} when the call succeeds, else the error code's name as
 * retCode, its message as result, and the detail and stack trace.
 */
public class RMIServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(RMIServlet.class);

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		long start = System.currentTimeMillis();
		// Must come before the first getParameter, or the body is already decoded in the
		// container's default charset.
		request.setCharacterEncoding("UTF-8");
		// encode is read as a parameter only, never as an attribute.
		String encode = request.getParameter("encode");
		// A filter that has read the request already leaves the values as request attributes.
		String className = getValue(request, "className");
		String methodName = getValue(request, "methodName");
		String params = getValue(request, "params");
		// The encoded form is used only when neither name came plainly; either way, encode makes
		// the answer encoded.
		if (className == null && methodName == null && encode != null) {
			String[] decode = RMICoder.decode(encode);
			className = decode[0];
			methodName = decode[1];
			params = decode[2];
		}
		// The attribute request_encoded asks for an encoded answer as well.
		boolean encoded = encode != null || request.getAttribute("request_encoded") != null;

		RMIModule rmi = RMIModule.getInstance();
		String answer;
		// The request state ends even when invoke throws, which only an Error other than
		// LinkageError does.
		rmi.doStartRequest(request);
		try {
			answer = invoke(rmi, className, methodName, params);
		} finally {
			rmi.doEndRequest(request);
		}

		// text/html whatever the body is, JSON or its Base64.
		response.setContentType("text/html; charset=UTF-8");
		if (encoded) {
			OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
			// Flushed, not closed: the container closes the stream.
			writer.write(RMICoder.encode(answer));
			writer.flush();
		} else {
			response.getOutputStream().write(answer.getBytes("UTF-8"));
		}
		// Traced after the answer is written, so the duration includes the writing.
		trace(request, response, start, answer);
	}

	/**
	 * Hands the call to the trace logs of its session (the user's log and the server monitor that
	 * follows that session).
	 */
	private static void trace(HttpServletRequest request, HttpServletResponse response, long start, String answer) throws IOException {
		// A call without a session is not traced, and no session is made for it.
		HttpSession session = request.getSession(false);
		if (session == null)
			return;
		ResponseLog responseLog = new ResponseLog();
		responseLog.setStatus(response.getStatus());
		responseLog.setResponseText(answer);
		responseLog.setContentType(response.getContentType());
		responseLog.setContentLength(answer.getBytes("UTF-8").length);
		responseLog.setCharacterEncoding(response.getCharacterEncoding());
		responseLog.setDuration(System.currentTimeMillis() - start);
		RMILog rmiLog = new RMILog();
		rmiLog.setRequest(new RequestLog(request, start));
		rmiLog.setResponse(responseLog);
		SessionLogService.getInstance().addRMILog(session.getId(), rmiLog);
	}

	private static String getValue(HttpServletRequest request, String name) {
		String value = request.getParameter(name);
		// A parameter wins over an attribute of the same name.
		return value != null ? value : (String) request.getAttribute(name);
	}

	/**
	 * Calls the service and commits, or rolls back when the call fails.
	 * 
	 * @return the answer's JSON text
	 */
	private String invoke(RMIModule rmi, String className, String methodName, String params) {
		try {
			ClientService service = rmi.getService(className);
			if (service == null)
				throw new QuararixException(CommonErrorCode.SERVICE_ERROR).setDetail(className);
			// Missing params mean no arguments.
			Object result = service.execute(methodName, params == null ? new JSONArray() : JSONArray.fromString(params));
			JSONObject json = new JSONObject();
			json.put("retCode", 0);
			json.put("result", result);
			// Made into text before the commit, so a result that fails to become JSON rolls back
			// too.
			String answer = json.toString();
			// A failing commit is caught below, rolled back and answered as an error.
			rmi.doCommit();
			return answer;
		} catch (Exception | LinkageError t) {
			log.error(className + "." + methodName + " error.", t);
			try {
				rmi.doRollback();
			} catch (RuntimeException e) {
				log.error(e.getMessage(), e);
			}
			QuararixException e = t instanceof QuararixException ? (QuararixException) t
					: new QuararixException(CommonErrorCode.UNKOWN_ERROR, t).setDetail(t.toString());
			JSONObject json = new JSONObject();
			json.put("retCode", e.getErrorCode().name());
			json.put("result", e.getMsg());
			json.put("detail", e.getDetail());
			json.put("stackTrace", e.getStackTraceInfo());
			return json.toString();
		}
	}
}
