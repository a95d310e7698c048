package quararix.framework.rmi;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Brackets a web-service call (AxisServlet) as RMIServlet brackets a remote call: the call runs with
 * the state of its request and session (the logged-in user), then commits, or rolls back when it
 * answers a fault.
 */
public class WebServiceFilter implements Filter {

	public void init(FilterConfig config) {
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		RMIModule rmi = RMIModule.getInstance();
		// Stays false when the chain throws, so an exception rolls back too.
		boolean done = false;
		rmi.doStartRequest(request);
		try {
			chain.doFilter(request, response);
			// A status of 400 or above, as a fault answers, rolls back.
			done = ((HttpServletResponse) response).getStatus() < 400;
		} finally {
			try {
				if (done)
					rmi.doCommit();
				else
					rmi.doRollback();
			} finally {
				// The request state ends even when commit or rollback throws.
				rmi.doEndRequest(request);
			}
		}
	}
}
