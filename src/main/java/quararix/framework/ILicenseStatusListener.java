package quararix.framework;

/**
 * Told how the licence server answers: status is whether it did, latest the time of the last answer
 * (epoch milliseconds, 0 when it never answered).
 */
public interface ILicenseStatusListener {
	public void setStatus(boolean status, long latest);

	/**
	 * Whether a reminder that the licence server is down is wanted.
	 */
	public boolean isLicenseServerDwonRemind();

	public String getRemindMessage();
}
