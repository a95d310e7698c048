/*
 * Logs in as admin, creates a sample data source, and adds the USER_PROPERTIES folder when it is
 * missing. Each test creates a user property whose SQL runs on that source, then renders an
 * expression through ParamService.runTextQuery and checks the property's values substituted as SQL
 * literals. Changes, a duplicate name, a user without rights and deletions are checked through
 * error-code prefixes on RemoteException.
 */
package quararix.freequery.client.userproperty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.TestServer;
import quararix.freequery.client.datasource.DataSourceServiceTest;
import quararix.sdk.ClientConnector;
import quararix.sdk.RemoteException;

/**
 * User properties through RMI (UserPropertyService): a property's SQL runs on its data source and its
 * values stand where an expression names it (^A_name^), kept in the session until the property changes;
 * the refusals.
 */
public class UserPropertyServiceTest {
	private static ClientConnector admin;
	private static String dsId;

	@BeforeClass
	public static void start() throws Exception {
		admin = DataSourceServiceTest.admin();
		dsId = (String) call(admin, "DataSourceService", "createDataSource", "DATASOURCES", DataSourceServiceTest.sampledb("propdb", "quararix"));
		// The folder is created only when the catalog lacks it, so repeated runs against one
		// repository don't fail here.
		if (call(admin, "CatalogService", "getCatalogElementById", "USER_PROPERTIES") == null)
			call(admin, "CatalogService", "createFolderById", null, "USER_PROPERTIES", "USER_PROPERTIES", "User properties", "",
					"USER_PROPERTIES", false);
	}

	/**
	 * Returns the raw result without checking for success; refusals surface as RemoteException,
	 * which assertRefused catches.
	 */
	private static Object call(ClientConnector cc, String service, String method, Object... args) {
		return cc.remoteInvoke(service, method, args).getResult();
	}

	/**
	 * Passes only when the call throws a RemoteException whose message starts with the code and a
	 * colon; a call that succeeds reaches fail, whose AssertionError passes this catch.
	 */
	private static void assertRefused(String errorCode, ClientConnector cc, String method, Object... args) {
		try {
			call(cc, "UserPropertyService", method, args);
			fail("no " + errorCode);
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(errorCode + ":"));
		}
	}

	/**
	 * Returns the expression's text after substitution instead of running it, so the tests compare
	 * SQL strings.
	 */
	private static Object query(String sql) {
		return call(admin, "ParamService", "runTextQuery", sql);
	}

	@Test
	public void aPropertysValuesInAnExpression() {
		String id = (String) call(admin, "UserPropertyService", "createUserProperty", "regions", "Regions",
				"select region from customers where customer_id in (1, 2) order by region", "", dsId, "STRING", "USER_PROPERTIES");
		// Customers 1 and 2 give East and North, ordered by the property's SQL, rendered as quoted
		// values joined by commas inside parentheses.
		assertEquals("select name from customers where region in ('East','North')",
				query("select name from customers where region in ^A_regions^"));
		// Unlike create, update takes the empty description before the SQL; the new SQL yields
		// only customer 3's region.
		call(admin, "UserPropertyService", "updateUserProperty", id, "Regions", "", "select region from customers where customer_id = 3",
				dsId, "STRING");
		// Gives South rather than the earlier East and North, so the value kept in the session was
		// replaced when the property changed.
		assertEquals("select 1 where 'x' in ('South')", query("select 1 where 'x' in ^A_regions^"));
		assertRefused("USER_PROPERTY_NAME_EXIST", admin, "createUserProperty", "regions", "", "select 1", "", dsId, "STRING",
				"USER_PROPERTIES");

		ClientConnector user = new ClientConnector(TestServer.url());
		// A second login as the ordinary user, used only to check that deleting is refused to it.
		assertTrue(user.open("user", "user"));
		assertRefused("NO_PERMISSION", user, "deleteUserProperty", id);
		user.close();
		call(admin, "UserPropertyService", "deleteUserProperty", id);
		// After the delete, looking the property up by name gives null, and a second delete is
		// refused as not existing.
		assertNull(call(admin, "UserPropertyService", "getUserPropertyByName", "regions"));
		assertRefused("USER_PROPERTY_NOT_EXIST", admin, "deleteUserProperty", id);
	}

	@Test
	public void aDatePropertysValuesAreDateLiterals() {
		String id = (String) call(admin, "UserPropertyService", "createUserProperty", "joinedDates", "Joined dates",
				"select joined from customers where customer_id = 1", "", dsId, "DATE", "USER_PROPERTIES");
		// A DATE property's value is rendered as a quoted yyyy-MM-dd literal.
		assertEquals("select name from customers where joined in ('2021-01-15')",
				query("select name from customers where joined in ^A_joinedDates^"));
		call(admin, "UserPropertyService", "deleteUserProperty", id);
	}
}
