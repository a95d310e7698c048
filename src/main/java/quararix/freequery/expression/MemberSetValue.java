/*
 * Holds member names as one parameter value and writes them back in brace form.
 */
package quararix.freequery.expression;

import java.util.List;

/**
 * 多维参数值：成员集合，写作 {成员,成员...}
 */
public class MemberSetValue extends ParamValue {
	private final List<String> members;

	public MemberSetValue(List<String> members) {
		this.members = members;
	}

	@Override
	public String getValue() {
		StringBuilder buff = new StringBuilder("{");
		for (int i = 0; i < members.size(); i++) {
			// A comma goes only before entries after the first, so [a,b] gives {a,b} and an empty
			// list gives {}.
			if (i > 0)
				buff.append(',');
			buff.append(members.get(i));
		}
		return buff.append('}').toString();
	}
}
