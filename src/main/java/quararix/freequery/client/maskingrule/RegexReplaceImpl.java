/*
 * Masks a value by regular expression replacement, with the pattern and replacement read from the
 * rule's JSON content.
 */
package quararix.freequery.client.maskingrule;

import java.sql.ResultSet;

import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.repository.mask.MaskingRule;
import quararix.freequery.repository.mask.MaskingRuleBO;
import quararix.net.sf.json.JSONObject;
import quararix.util.StringUtil;

/**
 * 用于实现正则表达式替换数据的脱敏功能
 * @see AbstractMaskingRule
 * 
 *
 */
public class RegexReplaceImpl extends AbstractMaskingRule {
	/**
	 * 构造方法
	 * @param maskingRuleBO the MaskingRuleBO
	 * @param state the BusinessViewState
	 * @param view the BusinessViewBO
	 * @param rs the ResultSet
	 */
	public RegexReplaceImpl(MaskingRuleBO maskingRuleBO,
			BusinessViewState state, BusinessViewBO view,ResultSet rs) {
		super(maskingRuleBO, state, view,rs);
	}
	
	
	@Override
	protected String executeStringInternal(int i,String value) {
		// A null value is returned unchanged.
		if(value!=null){
			MaskingRule maskingRule = this.maskingRuleBO.getMaskingRule();
			String content = maskingRule.getContent();
			if(StringUtil.isNullOrEmpty(content))
				return value;
			// The content is parsed again on every value.
			JSONObject json = new JSONObject(content);
			String regex = json.optString("regex");
			String regexChar = json.optString("regexChar");
			// A missing or empty regex or replacement leaves the value unchanged.
			if(regex==null||regex.length()<=0)
				return value;
			if(regexChar==null||regexChar.length()<=0)
				return value;
			// Uses Java regex rules: regex "\d" with regexChar "*" turns "a1b2" into "a*b*", and
			// "$" or "\" in regexChar follow replacement syntax.
			value = value.replaceAll(regex,regexChar);
		}
		return value;
	}
}
