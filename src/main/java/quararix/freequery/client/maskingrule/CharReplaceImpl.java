/*
 * Masking rule that replaces each non-null string with the replaceChar text from the rule's JSON
 * content.
 */
package quararix.freequery.client.maskingrule;

import java.sql.ResultSet;

import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.repository.mask.MaskingRule;
import quararix.freequery.repository.mask.MaskingRuleBO;
import quararix.net.sf.json.JSONObject;
import quararix.util.StringUtil;

public class CharReplaceImpl extends AbstractMaskingRule {

	public CharReplaceImpl(MaskingRuleBO maskingRuleBO, BusinessViewState state, BusinessViewBO view, ResultSet rs) {
		super(maskingRuleBO, state, view, rs);
	}
	
	/** Every value gets the same text: the values are not told apart (AbstractMaskingRule's cache). */
	@Override
	public String executeString(int index, String value) {
		// Skipping the base cache also skips the NUL-suffix step, so all values stay identical.
		return executeStringInternal(index, value);
	}

	@Override
	protected String executeStringInternal(int index, String value) {
		String result = value;
		if(value != null)
		{
			MaskingRule maskingRule = maskingRuleBO.getMaskingRule();
			String content = maskingRule.getContent();
			// Empty content leaves the value unchanged. The JSON is parsed again on every call.
			if(!StringUtil.isNullOrEmpty(content))
			{
				JSONObject obj = new JSONObject(content);
				// The whole value is replaced, not char by char; a missing key gives the empty
				// string.
				result = obj.optString("replaceChar");
			}
		}
		return result;
	}
}
