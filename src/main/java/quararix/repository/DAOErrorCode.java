package quararix.repository;

import quararix.util.MessageHelper;

/**
 * Error codes of the repository. The message of each comes from the message bundle, keyed by the
 * constant's name.
 */
public enum DAOErrorCode {
	CONNECT_TO_REPOSITORY_FAIL, CONNECTION_POOL_NOT_INITIAL, CONNECTION_AUTO_COMMIT_MUST_CLOSE, DAO_ID_IS_NULL,
	HIBERNATE_EXCEPTION, OPERATION_LOG_PRESERVER_CLASS_INIT_FAIL, POJO_CLASS_ERROR, PRESTO_HTTP_REQUEST_FAIL,
	PRESTO_NOT_FIND_FAIL, REPOSITORY_UNSUPPORT_TYPE, UPGRADE_FAIL;

	private static final MessageHelper helper = MessageHelper.getInstance(DAOErrorCode.class);

	/**
	 * Gives the bundle message, not the constant name. Renaming a constant therefore needs the
	 * bundle key renamed too, and name() gives the key itself.
	 */
	@Override
	public String toString() {
		return helper.getMessage(name());
	}
}
