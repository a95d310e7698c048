/*
 * Provides data access for MaskingRule through the free-query DAO module. Deleting a rule first
 * removes its field rows through MaskingRuleFieldDAO. Each list method runs one parameterless
 * named query declared on MaskingRule, and getByName binds the name to the single positional
 * parameter.
 */
package quararix.freequery.repository.mask;

import java.util.List;

import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class MaskingRuleDAO extends AbstractDAO<MaskingRule, String> {

    public MaskingRuleDAO() {
        super(FreeQueryModule.getInstance().getDaoModule());
    }

    @Override
    public void deleteById(String id){
        // Field rows go first so that no MaskingRuleField row is left holding this rule's id in
        // c_rule_id once the rule row is gone.
        FreeQueryDAOFactory.getMaskingRuleFieldDAO().deleteFieldByRuleId(id);
        super.deleteById(id);
    }

    public MaskingRule getByName(String name) {
        return findByNamedQueryUnique("MaskingRule.getByName",new Object[] { name });
    }

    /**
     * A rule is returned only if it is enabled and has at least one field whose source is not 3,
     * so an enabled rule with no fields is left out.
     */
    public List<MaskingRule> maskListNoDisabled() {
        return findByNamedQuery("MaskingRule.maskListNoDisabled",new Object[] {});
    }
    public List<MaskingRule> maskListNoDisabledAndExport() {
        return findByNamedQuery("MaskingRule.maskListNoDisabledAndExport",new Object[] {});
    }
    /**
     * Unlike maskListNoDisabledAndExport, this also returns enabled export rules that have no
     * fields or only fields with source 3.
     */
    public List<MaskingRule> maskListNoDisabledAndExportIncludeDataSet() {
        return findByNamedQuery("MaskingRule.maskListNoDisabledAndExportIncludeDataSet",new Object[] {});
    }
    public List<MaskingRule> maskListNoDisabledAndLook() {
        return findByNamedQuery("MaskingRule.maskListNoDisabledAndLook",new Object[] {});
    }
    /**
     * Same as maskListNoDisabledAndLook but without the field-source check, so a look rule with an
     * empty field list is included.
     */
    public List<MaskingRule> maskListNoDisabledAndLookIncludeDataSet() {
        return findByNamedQuery("MaskingRule.maskListNoDisabledAndLookIncludeDataSet",new Object[] {});
    }

    /**
     * Also returns disabled rules and rules of every apply value.
     */
    public List<MaskingRule> maskList() {
        return findByNamedQuery("MaskingRule.maskList",new Object[] {});
    }
}
