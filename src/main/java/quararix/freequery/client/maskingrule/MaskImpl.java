/*
 * Masking rule that keeps the first maskBefore and last maskAfter characters of a string and
 * writes maskChar once for each character between them. Results go through the base class cache,
 * so equal inputs give equal output and different inputs stay distinct.
 */
package quararix.freequery.client.maskingrule;

import java.sql.ResultSet;

import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.repository.mask.MaskingRule;
import quararix.freequery.repository.mask.MaskingRuleBO;
import quararix.net.sf.json.JSONObject;
import quararix.util.StringUtil;

public class MaskImpl extends AbstractMaskingRule {

	public MaskImpl(MaskingRuleBO maskingRuleBO, BusinessViewState state, BusinessViewBO view, ResultSet rs) {
		super(maskingRuleBO, state, view, rs);
	}
	
	@Override
	protected String executeStringInternal(int index, String value) {
		String result = value;
		if(value != null)
		{
			MaskingRule maskingRule = maskingRuleBO.getMaskingRule();
			String content = maskingRule.getContent();
			if(!StringUtil.isNullOrEmpty(content))
			{
				JSONObject obj = new JSONObject(content);
				// optInt gives 0 when a key is missing, so nothing is kept on that side.
				int maskBefore = obj.optInt("maskBefore");
				int maskAfter = obj.optInt("maskAfter");
				String maskChar = obj.optString("maskChar");
				StringBuilder buf = new StringBuilder();
				// Values no longer than the kept total stay unchanged; e.g. "abcdef" with 3 and 3
				// is kept as it is. Otherwise "12345678" with 2, 2 and "*" gives "12" + "****" +
				// "78".
				if(value.length() <= maskBefore + maskAfter)
				{
					buf.append(value);
				}
				else
				{
					buf.append(value.substring(0, maskBefore));
					int size = value.length() - maskAfter;
					for(int i = maskBefore; i < size; i++)
					{
						// maskChar is appended whole, so a longer text lengthens the result and an
						// empty one drops the middle.
						buf.append(maskChar);
					}
					buf.append(value.substring(value.length() - maskAfter));
				}
				result = buf.toString();
			}
		}
		return result;
	}
}
