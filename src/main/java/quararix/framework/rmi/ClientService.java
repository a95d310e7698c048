package quararix.framework.rmi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import quararix.QuararixException;
import quararix.net.sf.json.JSONArray;
import quararix.util.CommonErrorCode;
import quararix.util.JSONUtil;

/**
 * A service that remote calls reach by its name: an object whose public methods are called with
 * arguments given as JSON.
 */
public class ClientService {

	private final String name;

	private final Object service;

	public ClientService(String name, Object service) {
		this.name = name;
		this.service = service;
	}

	/**
	 * Calls the public method of that name and with as many parameters as params holds, each JSON
	 * value turned into its parameter's type. Of overloaded methods, the first whose parameters
	 * take the values is called.
	 * 
	 * @return what the method returns
	 */
	public Object execute(String methodName, JSONArray params) {
		// Null params count as no arguments, so only methods without parameters match and
		// params.get is never reached.
		int count = params == null ? 0 : params.length();
		// Kept so that, when no overload takes the values, the last conversion failure is thrown
		// rather than the missing-method error.
		QuararixException conversionError = null;
		// getMethods gives public methods only, inherited ones included, in no fixed order, so
		// which of two fitting overloads is tried first isn't set.
		for (Method method : service.getClass().getMethods()) {
			if (!method.getName().equals(methodName) || method.getParameterTypes().length != count)
				continue;
			Object[] args = new Object[count];
			try {
				for (int i = 0; i < count; i++) {
					Class<?> type = method.getParameterTypes()[i];
					// A null value passes for any non-primitive type. For a primitive type the
					// boxed value is left to invoke, whose IllegalArgumentException becomes
					// PARAM_TYPE_ERROR.
					args[i] = JSONUtil.jsonToObject(params.get(i), type, method.getGenericParameterTypes()[i]);
					// e.g. a JSON array becomes a List, which a bean parameter of another overload doesn't take
					if (args[i] != null && !type.isPrimitive() && !type.isInstance(args[i]))
						throw new QuararixException(CommonErrorCode.PARAM_TYPE_ERROR);
				}
			} catch (QuararixException e) {
				conversionError = e;
				continue;
			} catch (IllegalAccessException e) {
				throw new QuararixException(CommonErrorCode.PARAM_TYPE_ERROR, e);
			}
			// Only the first method whose values all convert is called; a failure inside it is not
			// tried again with another overload.
			return invoke(method, args);
		}
		if (conversionError != null)
			throw conversionError;
		throw new QuararixException(CommonErrorCode.DECLARE_METHOD_ERROR).setDetail(name + "." + methodName);
	}

	private Object invoke(Method method, Object[] args) {
		try {
			// Lets a public method of a non-public class be called.
			method.setAccessible(true);
			return method.invoke(service, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			// Unchecked exceptions pass through unchanged, so a QuararixException keeps its own
			// code; checked ones are wrapped as UNKOWN_ERROR.
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, cause).setDetail(cause.getMessage());
		} catch (IllegalAccessException e) {
			throw new QuararixException(CommonErrorCode.DECLARE_METHOD_ERROR, e).setDetail(name + "." + method.getName());
		} catch (IllegalArgumentException e) {
			throw new QuararixException(CommonErrorCode.PARAM_TYPE_ERROR, e).setDetail(name + "." + method.getName());
		}
	}
}
