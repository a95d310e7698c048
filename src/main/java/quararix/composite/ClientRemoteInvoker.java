package quararix.composite;

/**
 * One remote call that the client runs: the service by the name RMIServlet knows it, the method and its
 * arguments.
 */
public class ClientRemoteInvoker {
	private final String className;
	private final String methodName;
	private final Object[] params;

	public ClientRemoteInvoker(String className, String methodName, Object... params) {
		this.className = className;
		this.methodName = methodName;
		// The argument array is kept as given, not copied, so getParams returns that same array.
		this.params = params;
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public Object[] getParams() {
		return params;
	}
}
