/*
 * Keeps masking-rule data consistent with catalog tree changes. Before a masking rule element is
 * deleted, it loads the rule and, for each of the rule's fields, calls
 * MetaDataServiceImpl.updateViewFieldMask with false. After a dataset, insight or business view
 * element of a listed type is deleted, it removes the masking rule fields whose source id equals
 * that element's id. The remaining callbacks are empty.
 */
package quararix.freequery.catalogtree;

import java.util.List;

import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeListener;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.mask.MaskingRule;
import quararix.freequery.repository.mask.MaskingRuleField;
import quararix.util.CatalogElementType;

/**
 * 脱密规则catalogTree监听
 */
public class MaskingRuleCatalogTreeListener implements ICatalogTreeListener {

    @Override
    public void onCatalogElementCreated(ICatalogElement element) {
    }

    @Override
    public void onCatalogElementDeleting(ICatalogElement element) {
        // This work happens in the deleting phase, while the rule can still be loaded, because its
        // field list is needed to reset each field's mask.
        if (CatalogElementType.MASKINGRULE.name().equals(element.getType())) {
            MaskingRule maskingRule = FreeQueryDAOFactory.getMaskingRuleDAO().load(element.getId());
            // Nothing is reset when the DAO returns no rule.
            if (maskingRule != null) {
                List<MaskingRuleField> maskingRuleFields = maskingRule.getMaskingRuleField();
                for (MaskingRuleField maskingRuleField : maskingRuleFields) {
                    MetaDataServiceImpl.getInstance().updateViewFieldMask(maskingRule, maskingRuleField, false);
                }
            }
        }
    }

    @Override
    public void onCatalogElementDeleted(ICatalogElement element) {
        // Two literal type strings and five CatalogElementType names are matched. Deleting an
        // element of any other type leaves masking rule fields untouched.
        if ("SMARTBIX_DATASET".equals(element.getType()) ||
                "INSIGHT".equals(element.getType()) ||
                CatalogElementType.JAVA_BUSINESS_VIEW.name().equals(element.getType()) ||
                CatalogElementType.RAWSQL_BUSINESS_VIEW.name().equals(element.getType()) ||
                CatalogElementType.TEXT_BUSINESS_VIEW.name().equals(element.getType()) ||
                CatalogElementType.PROC_BUSINESS_VIEW.name().equals(element.getType()) ||
                CatalogElementType.BUSINESS_VIEW.name().equals(element.getType())) {
            /**
             * 删除datasetField、业务视图Field、Insight时，应将相关MaskingRuleField信息连同删除
             */
            FreeQueryDAOFactory.getMaskingRuleFieldDAO().deleteFieldBySourceId(element.getId());
        }
    }

    @Override
    public void onCatalogElementDeleteWithTable(ICatalogElement node, boolean containTable) {

    }

    @Override
    public void onCatalogElementUpdated(ICatalogElement element) {
    }

    @Override
    public void onCatalogElementMoved(String nodeId, String originalParentId,
                                      String destParentId) {
    }

}
