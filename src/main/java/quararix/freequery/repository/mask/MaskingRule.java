/*
 * Maps one row of t_mask_rule to a Hibernate entity holding a masking rule's name, content, scope,
 * disabled and apply flags, and its list of MaskingRuleField rows. The field list is loaded
 * eagerly through the maskingRule property on MaskingRuleField. Both the rule and that collection
 * use read-write caching in the POJO region. The named queries filter rules on disabled, apply and
 * field source, and MaskingRuleDAO runs each of them by name.
 */
package quararix.freequery.repository.mask;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import quararix.repository.IEditableResource;
import quararix.util.JSONFields;

/**
 * The JPA annotations sit on the getters, so Hibernate uses property access and reads and writes
 * values through these getter and setter pairs rather than through the fields directly.
 */
@Entity
@Table(name = "t_mask_rule")
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
        // The subquery form returns each matching rule once, even though the filter joins the
        // one-to-many field collection: a rule is kept when one of its fields has a source other
        // than 3; the IncludeDataSet variants keep every rule.
        @NamedQuery(name = "MaskingRule.maskListNoDisabled", query = "from MaskingRule r where r.id in (select f.id from MaskingRule f join f.maskingRuleField mf where f.disabled = 0 and mf.source <> 3)"),
        @NamedQuery(name = "MaskingRule.maskListNoDisabledAndExportIncludeDataSet", query = "from MaskingRule f where f.disabled = 0 and (f.apply = 2 or f.apply = 3)"),
        @NamedQuery(name = "MaskingRule.maskListNoDisabledAndExport", query = "from MaskingRule r where r.id in (select f.id from MaskingRule f join f.maskingRuleField mf where f.disabled = 0 and (f.apply = 2 or f.apply = 3)  and mf.source <> 3)"),
        @NamedQuery(name = "MaskingRule.maskListNoDisabledAndLookIncludeDataSet", query = "from MaskingRule f where  f.disabled = 0 and (f.apply = 1 or f.apply = 3)"),
        @NamedQuery(name = "MaskingRule.maskListNoDisabledAndLook", query = "from MaskingRule r where r.id in (select f.id from MaskingRule f join f.maskingRuleField mf where  f.disabled = 0 and (f.apply = 1 or f.apply = 3)  and mf.source <> 3)"),
        @NamedQuery(name = "MaskingRule.getByName", query = "from MaskingRule f where f.name = ?"), @NamedQuery(name = "MaskingRule.maskList", query = "from MaskingRule f") })
@JSONFields(fields = { "id", "name","content","scope","disabled","apply","extended", "maskingRuleField","alias" })
public class MaskingRule implements IEditableResource, Serializable {

    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String content;
    private String scope;
    // Every named query except maskList and getByName keeps only rules whose value here is 0, so
    // any other value hides the rule from those lists.
    private int disabled;
    // The export queries keep rules with apply 2 or 3, and the look queries keep 1 or 3, so a rule
    // with 3 appears in both lists; a value of 0 matches neither.
    private int apply;
    private String extended;
    private String alias;
    private String desc;
    // This is the inverse side (mappedBy), so c_rule_id is written from
    // MaskingRuleField.maskingRule; adding an element to this list alone does not link it to the
    // rule in the database.
    private List<MaskingRuleField> maskingRuleField;

    @Override
    @Id
    @Column(name = "c_rule_id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Column(name = "c_name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Column(name = "c_content")
    @Type(type = "quararix.repository.StringClobType")
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
    @Column(name = "c_scope")
    @Type(type = "quararix.repository.StringClobType")
    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    @Column(name = "c_disabled")
    public int getDisabled() {
        return disabled;
    }

    public void setDisabled(int disabled) {
        this.disabled = disabled;
    }

    @Column(name = "c_apply")
    public int getApply() {
        return apply;
    }

    public void setApply(int apply) {
        this.apply = apply;
    }
    @Column(name = "c_extended")
    @Type(type = "quararix.repository.StringClobType")
    public String getExtended() {
        return extended;
    }
    public void setExtended(String extended) {
        this.extended = extended;
    }

    // With EAGER fetch, every loaded rule brings its whole field list, including rules returned by
    // maskList; the collection has its own cache entry in the POJO region.
    @OneToMany(fetch = FetchType.EAGER , mappedBy="maskingRule")
    @org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
    public List<MaskingRuleField> getMaskingRuleField() {
        return maskingRuleField;
    }
    public void setMaskingRuleField(List<MaskingRuleField> maskingRuleField) {
        this.maskingRuleField = maskingRuleField;
    }

    @Override
    @Column(name = "c_alias")
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    // desc has a column and getters but is absent from the JSONFields list, unlike alias.
    @Override
    @Column(name = "c_desc")
    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    // Built only from id, content, scope, disabled and apply, so name, alias, extended, desc and
    // the field list do not change it; for example, id r1, content c, scope s, disabled 0 and
    // apply 3 give "MaskingRule [id=r1, content=c, scope=s, disabled=0, apply=3]".
    public String aggregateDataKey() {
        return "MaskingRule [id=" + id + ", content=" + content + ", scope=" + scope + ", disabled=" + disabled + ", apply=" + apply + "]";
    }
}
