/*
 * Signals a failed in-process call; the local connector throws it carrying the RMI error text.
 */
package quararix.usermanager.local;

import quararix.sdk.RemoteException;

/**
 * @brief 本地网络异常
 * @see Exception
 */
public class LocalException extends RemoteException{
	private static final long serialVersionUID = -891624275529253301L;

	public LocalException(String msg) {
		super(msg);
	}
}
