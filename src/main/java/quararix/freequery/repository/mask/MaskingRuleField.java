/*
 * Maps one row of t_mask_rule_field, which is a single field entry inside a masking rule, carrying
 * the field id, alias, source, content and source id. Each row points to its rule through
 * c_rule_id. Its three named queries delete rows by rule id or by source id, or list rows by field
 * id, for MaskingRuleFieldDAO.
 */
package quararix.freequery.repository.mask;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import quararix.util.JSONFields;

@Entity
@Table(name = "t_mask_rule_field")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
        // These are bulk HQL deletes, so entities already loaded in a session are not removed from
        // it, and the owning rule's loaded field list is not updated either.
        @NamedQuery(name = "MaskingRuleField.deleteFieldByRuleId", query = "delete from MaskingRuleField f where f.maskingRule.id = ?"),
        @NamedQuery(name = "MaskingRuleField.deleteFieldBySourceId", query = "delete from MaskingRuleField f where f.sourceId = ?"),
        @NamedQuery(name = "MaskingRuleField.getMaskingRuleFieldByFieldId", query = " from MaskingRuleField f where f.fieldId = ?")
})
@JSONFields(fields = { "id", "fieldId","fieldAlias","source","content","sourceId" })
public class MaskingRuleField implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    // This is the owning side of the relation, so c_rule_id is written from this reference;
    // maskingRule is not in the JSONFields list while the other properties are.
    private MaskingRule maskingRule;
    private String fieldId;
    private String fieldAlias;
    // Fields with source 3 do not count toward the field check in MaskingRule's non-IncludeDataSet
    // queries.
    private int source;
    private String content;
    // deleteFieldBySourceId matches on this value, removing every field row that carries it
    // regardless of which rule the row belongs to.
    private String sourceId;

    @Id
    @Column(name = "c_id")
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    // JPA fetches ManyToOne eagerly by default, so loading a field also loads its rule, and that
    // rule's field list is eager too.
    @ManyToOne
    @JoinColumn(name = "c_rule_id")
    public MaskingRule getMaskingRule() {
        return maskingRule;
    }

    public void setMaskingRule(MaskingRule maskingRule) {
        this.maskingRule = maskingRule;
    }

    @Column(name = "c_field_id")
    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    @Column(name = "c_source")
    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    @Column(name = "c_content")
    @Type(type = "quararix.repository.StringClobType")
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Column(name = "c_field_alias")
    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    @Column(name = "c_source_id")
    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }
}
