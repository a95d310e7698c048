/*
 * Test function authorizer singleton: grants every function code to any non-null user id and
 * denies a null one.
 */
package quararix.usermanager;

public class TestFunctionAuth implements IFunctionAuth {
	
	private static TestFunctionAuth auth = new TestFunctionAuth();

	public static TestFunctionAuth getInstance(){
		return auth;
	}

	private TestFunctionAuth(){
		
	}
	
	@Override
	public boolean isFuncTypeAccessible(String userId,String functionCode) {
		if(userId!=null)
			return true;
		return false;
	}

}
