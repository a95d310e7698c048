/*
 * A ClientConnector opened once in start is shared by both tests through call, which invokes a
 * remote service method and fails the test unless the result reports success. Each test first
 * creates a user property or a parameter on the server, then reads back what the server computes
 * from it. An unknown property must surface as a RemoteException whose message starts with its
 * error code.
 */
package quararix.freequery.expression;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.freequery.SampleData;
import quararix.net.sf.json.JSONObject;
import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;
import quararix.sdk.RemoteException;

/**
 * Functions of the expression language as the parameter service runs them for the logged-in user: a user
 * property (its SQL run on its data source), the parts of a frequency-date picker's value, a parameter whose
 * values a ParamFunction gives.
 */
public class ExpressionFunctionsTest {
	/**
	 * Set by start before any test runs and shared by both tests.
	 */
	private static ClientConnector conn;

	private static Object call(String service, String method, Object... args) {
		// The assertion message carries the raw reply, so a failed remote call shows what the
		// server answered.
		InvokeResult result = conn.remoteInvoke(service, method, args);
		assertTrue(service + "." + method + ": " + result.getOriginalResult(), result.isSucceed());
		return result.getResult();
	}

	@BeforeClass
	public static void start() throws Exception {
		conn = SampleData.connector();
	}

	@Test
	public void userPropertiesAndPickerValuesInAQuery() {
		// The property's own SQL calls ^F_CurrentUserName()^, so its value is computed for the
		// connected user: the user name, '@' and customer 1's city.
		call("UserPropertyService", "createUserProperty", "homecity", "Home city",
				"select concat(^F_CurrentUserName()^, '@', city) from customers where customer_id = 1", "", SampleData.DS,
				"STRING", "USER_PROPERTIES");
		// The picker value holds a date, a frequency value and its caption separated by '#'. Each
		// GetFDPicker function returns one part as a quoted literal, so '2011-12-05' yields
		// '2011', '12' and '05'.
		String picker = "'2011-12-05#5601#Q4'";
		// The user property's value is substituted in parentheses, while each picker part stands
		// as a bare literal.
		assertEquals("select ('admin@Oslo'), '2011', '12', '05', '5601', 'Q4' from dual", call("ParamService", "runTextQuery",
				"select ^F_GetUserProperty('homecity')^, ^F_GetFDPickerYear(" + picker + ")^, ^F_GetFDPickerMonth(" + picker
						+ ")^, ^F_GetFDPickerDay(" + picker + ")^, ^F_GetFDPickerFrequencyValue(" + picker
						+ ")^, ^F_GetFDPickerFrequencyCaption(" + picker + ")^ from dual"));
		try {
			call("ParamService", "runTextQuery", "select ^F_GetUserProperty('nosuch')^ from dual");
			fail();
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("USER_PROPERTY_NOT_EXIST"));
		}
	}

	@Test
	public void aParametersValuesFromAParamFunction() {
		// The parameter takes its values from the function CurrentResourceTypes (kind FUNC) and is
		// shown as a combobox; the call returns the new parameter's id.
		String paramId = (String) call("ParamService", "createParam", SampleData.DS, "PARAMS", "restype", "Resource type", "",
				"STRING", "FUNC", "CurrentResourceTypes", "FUNC", "CurrentResourceTypes", true, false, "COMBOBOX", "{}", null, null,
				null, null, false, null, null);
		// Standby values come back as JSON whose "data" is an array of rows; this reads the first
		// cell of the first row.
		JSONObject first = ((JSONObject) call("ParamService", "getParamStandbyValue", paramId)).getJSONArray("data")
				.getJSONArray(0).getJSONObject(0);
		assertEquals("COMBINED_QUERY", first.getString("stringValue"));
		assertEquals("Combined query", first.getString("displayValue"));
	}
}
