/*
 * Wraps one member name, and getValue returns it unchanged.
 */
package quararix.freequery.expression;

/**
 * 多维参数值：一个成员
 */
public class MemberValue extends ParamValue {
	private final String member;

	public MemberValue(String member) {
		this.member = member;
	}

	@Override
	public String getValue() {
		return member;
	}
}
