package quararix.util;

/**
 * Error codes shared by all modules. The message of each comes from the message bundle, keyed by the
 * constant's name.
 */
public enum CommonErrorCode {
	/**
	 * Each name is the message key, so renaming a constant, even to fix its spelling, loses its
	 * message.
	 */
	UNKOWN_ERROR, XML_ERROR, SQL_ERROR, PARAM_TYPE_ERROR, SESSION_INVALID, OBJECT_POOL_ERROR, LICENSE_ERROR,
	DECLARE_METHOD_ERROR, DATABASE_NOT_SUPPORT, CLICK_HOUSE_CLUSTER_NOT_FOUND, SFTP_ERROR, SERVICE_ERROR,
	SERVER_STARTUP_FAIL, JDBC_DRIVER_ERROR, HDFS_FILE_COPY_ERROR, HDFS_CREATE_ERROR, FILE_DELETE_FAILD,
	DUPLICATE_NAME;

	private static final MessageHelper helper = MessageHelper.getInstance(CommonErrorCode.class);

	/**
	 * Returns the localized message, not the name; use name() for the key.
	 */
	@Override
	public String toString() {
		return helper.getMessage(name());
	}
}
