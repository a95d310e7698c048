/*
 * Provides data access for MaskingRuleField rows, running that entity's named queries with one
 * positional parameter each: two bulk deletes and one lookup by field id.
 */
package quararix.freequery.repository.mask;

import java.util.List;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class MaskingRuleFieldDAO extends AbstractDAO<MaskingRuleField, String> {

    public MaskingRuleFieldDAO() {
        super(FreeQueryModule.getInstance().getDaoModule());
    }

    /**
     * MaskingRuleDAO.deleteById calls this before removing the rule itself; the int from
     * executeNamedQuery is discarded here.
     */
    public void deleteFieldByRuleId(String ruleId) {
        executeNamedQuery("MaskingRuleField.deleteFieldByRuleId", new Object[] { ruleId });
    }

    public List<MaskingRuleField> getMaskingRuleFieldByFieldId(String fieldId) {
        return findByNamedQuery("MaskingRuleField.getMaskingRuleFieldByFieldId", new Object[] { fieldId });
    }
    /**
     * Passes back the int from executeNamedQuery, unlike deleteFieldByRuleId.
     */
    public int deleteFieldBySourceId(String sourceId){
        return executeNamedQuery("MaskingRuleField.deleteFieldBySourceId", new Object[] { sourceId });
    }
}
