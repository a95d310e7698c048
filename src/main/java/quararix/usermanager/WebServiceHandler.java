/*
 * Axis2 handler that checks, before a web service operation runs, that the caller is logged in and
 * may use the function mapped to that operation. It resolves the service name and the reflected
 * method of the operation, then skips the listed login and session methods. Otherwise it requires
 * a current user, looks up "service.method" in a properties file next to this class, and asserts
 * access to the function named there. Operations with no entry, or with no resolvable service or
 * method, pass through unchecked.
 */
package quararix.usermanager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Properties;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.handlers.AbstractHandler;

import quararix.QuararixException;
import quararix.user.IUser;
import quararix.util.StringUtil;

public class WebServiceHandler extends AbstractHandler {

	private static String propertiesName = "webservice_authority.properties";
	
	@Override
	public InvocationResponse invoke(MessageContext context) throws AxisFault {
		AxisService service = context.getAxisService();
		AxisOperation op = context.getAxisOperation();
		// The Java method bound to the operation is read from the "myMethod" parameter; its name
		// is what the exclusions and the property keys use.
		Method method = (Method) op.getParameterValue("myMethod");
		
		if (service == null || method == null) {
			return InvocationResponse.CONTINUE;
		}
		
		if (!needToCheck(service.getName(), method.getName())) {
			return InvocationResponse.CONTINUE;
		}
		
		//若没登录，则抛出
		IUser user = UserManagerModule.getInstance().getCurrentUser();
		if (user == null) {
			throw new QuararixException(UserManagerErrorCode.USER_NOT_LOGIN);
		}
		
		Properties prop = new Properties();
		try {
			prop.load(this.getClass().getResourceAsStream(propertiesName));
		} catch (IOException e) {
			throw new AxisFault(e.getMessage(), e);
		}
		
		// The key is the service name, a dot and the method name; a logged-in caller of an
		// operation without an entry proceeds with no function check.
		if (prop.getProperty(service.getName() + "." + method.getName()) == null) {
			return InvocationResponse.CONTINUE;
		}
		
		// 检查策略
		UserManagerModule.getInstance().assertCurFunctionAccessible(
				prop.getProperty(service.getName() + "." + method.getName()));
		
		return InvocationResponse.CONTINUE;
	}
	
	/**
	 * 判断webservice是否需要校验，UserManagerService的登录、注销等方法以及BusinessViewService的关闭BusinessView需要排除
	 * 
	 * @param className
	 *            Web Service 类名
	 * @param methodName
	 *            Web Service 方法名
	 * @return true, 需要检查，false, 不需要检查
	 */
	private boolean needToCheck(String className, String methodName) {
		if (className.equals("UserManagerService") && StringUtil.isInArray(methodName, new String[] { "login", "loginFor", "clickLogin",
					"loginFromDB", "logout", "isLogged", "isLoginAs", "checkVersion", "hasLicense" })) {
			// 这些方法不用权限校验
			return false;
		}
		if (className.equals("BusinessViewService") && StringUtil.isInArray(methodName, new String[] { "closeBusinessView" })) {
			// 这些方法不用权限校验
			return false;
		}
		// 其他方法一律校验
		return true;
	}

}
