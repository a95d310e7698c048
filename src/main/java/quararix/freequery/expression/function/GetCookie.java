/*
 * Expression function that reads a cookie from the current HTTP request, using its one string
 * argument as the cookie name. SQL gets the value as a quoted literal, and MDX gets it bare. A
 * fixed default is used when the cookie is absent.
 */
package quararix.freequery.expression.function;

import javax.servlet.http.Cookie;

import org.apache.log4j.Logger;

import quararix.freequery.metadata.SQLPart;
import quararix.freequery.util.SQLPartType;
import quararix.oltp.FreeQueryModule;

public class GetCookie extends Function {

	@Override
	public boolean checkParams() {
		if (params.length == 1) {
			SQLPartType paramType = params[0].getType();
			if (SQLPartType.SQLSTR == paramType
					|| SQLPartType.SQLUnknown == paramType) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void execute() {
		String cookieValue = getValueIntern();
		// quotes are doubled so the value stays inside the SQL literal
		result.add(new SQLPart(SQLPartType.SQLSTR, "'" + String.valueOf(cookieValue).replace("'", "''") + "'"));
	}

	@Override
	public String getMDXValue() {
		return getValueIntern();
	}

	private String getValueIntern() {
		// The argument's SQL text is used as the name and may still carry its quotes.
		String cookieName = params[0].getSqlStr().trim();
		Logger.getLogger(getClass()).debug("cookieName = " + cookieName);
		// Returned when the request has no cookies or none matches.
		String cookieValue = "DEFAULT_TREENODE";
		Cookie[] cookies = FreeQueryModule.getInstance().getStateModule().getRequest()
				.getCookies();
		if (cookies == null) {
			return cookieValue;
		}
		for (Cookie cookie : cookies) {
			// The name matches bare, in double quotes or in single quotes, so the argument
			// 'region' finds the cookie region. The first match wins.
			if ((cookie.getName()).equals(cookieName)
					|| (("\"" + cookie.getName()) + "\"").equals(cookieName)
					|| (("'" + cookie.getName()) + "'").equals(cookieName)) {
				Logger.getLogger(getClass()).debug("cookieValue = " + cookie.getValue());
				cookieValue = cookie.getValue();
				break;
			}
		}
		return cookieValue;
	}
}
