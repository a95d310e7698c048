/*
 * Pairs a MaskingRule with a RowPermissionApplyRange that is built from the rule's scope text the
 * first time it is requested.
 */
package quararix.freequery.repository.mask;

import quararix.freequery.client.permission.RowPermissionApplyRange;
import quararix.util.JSONFields;

@JSONFields(fields = { "maskingRule", "applyRange" })
public class MaskingRuleBO {
    private MaskingRule maskingRule;
    private RowPermissionApplyRange applyRange;

    public MaskingRuleBO(){

    }

    public MaskingRuleBO(MaskingRule maskingRule){
        this.maskingRule = maskingRule;
    }

    public MaskingRule setMaskingRule(MaskingRule maskingRule) {
        this.maskingRule = maskingRule;
        return maskingRule;
    }

    public MaskingRule getMaskingRule() {
        return maskingRule;
    }

    // Requires maskingRule to be set, because the no-argument constructor leaves it null.
    public String getApplyRangeDefine() {
        return maskingRule.getScope();
    }

    // Built once and then reused, so replacing the rule through setMaskingRule afterwards still
    // returns the range built from the earlier scope.
    public RowPermissionApplyRange getApplyRange() {
        if (applyRange == null)
            applyRange = new RowPermissionApplyRange(getApplyRangeDefine());
        return applyRange;
    }
}
