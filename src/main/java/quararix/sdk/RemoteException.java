/*
 * Unchecked exception that carries just a message string.
 */
package quararix.sdk;

/**
 * 远程异常
 */
public class RemoteException extends RuntimeException{

	private static final long serialVersionUID = 1L;

	public RemoteException(String msg) {
		super(msg);
	}
}
