package quararix.scheduletask;

import quararix.util.MessageHelper;

/**
 * Errors of the mail the server sends. The message of each comes from the message bundle, keyed by
 * the constant's name.
 */
public enum ScheduleTaskErrorCode {
	EMAIL_SETTING_ERROR, EMAIL_AUTH_ERROR, EMAIL_ERROR;

	private static final MessageHelper helper = MessageHelper.getInstance(ScheduleTaskErrorCode.class);

	/**
	 * Gives the bundle message, not the constant name, so renaming a constant needs the bundle key
	 * renamed too.
	 */
	@Override
	public String toString() {
		return helper.getMessage(name());
	}
}
