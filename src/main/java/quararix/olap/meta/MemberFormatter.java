package quararix.olap.meta;

/**
 * The format of one member's cells in a cube's formatter (CubeFormatter).
 */
public class MemberFormatter {
	/**
	 * Both values are plain strings; the format string is kept as given and not checked here.
	 */
	private String member;
	private String formatString;

	public String getMember() {
		return member;
	}

	public void setMember(String member) {
		this.member = member;
	}

	public String getFormatString() {
		return formatString;
	}

	public void setFormatString(String formatString) {
		this.formatString = formatString;
	}
}
