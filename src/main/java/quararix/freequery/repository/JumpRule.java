/*
 * Persistent jump rule stored in table t_jumprule and cached read-write in region POJO. Its named
 * query JumpRule.getAll returns every rule sorted by alias. Display, action and matcher definition
 * are long text columns mapped through StringClobType. The matcher definition text is the stored
 * form; the JumpRuleMatcher object is not persisted and is built from that text on demand.
 */
package quararix.freequery.repository;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import quararix.freequery.jump.JumpRuleMatcher;
import quararix.repository.IEditableResource;
import quararix.util.JSONFields;
import quararix.util.StringUtil;

@Entity
@Table(name = "t_jumprule")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	@NamedQuery(name="JumpRule.getAll", query="from JumpRule jr order by jr.alias")
})
@JSONFields(fields = { "id", "name", "alias", "desc", "matcherDefine", "display", "action" })
public class JumpRule implements IEditableResource, Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	// Transient cache of the parsed matcher. It is not a column and not among the JSON fields,
	// which carry matcherDefine instead.
	private JumpRuleMatcher matcher;
	private String matcherDefine;
	private String display;
	private String action;

	@Override
	@Id
	@Column(name = "c_id")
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

	@Override
	@Column(name = "c_alias")
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	@Column(name = "c_desc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Transient
	public JumpRuleMatcher getMatcher() {
		// Builds the matcher only when none is cached and the definition is non-empty. With a null
		// or empty definition and no matcher set, this returns null.
		if(matcher == null && !StringUtil.isNullOrEmpty(getMatcherDefine())) {
			this.matcher = new JumpRuleMatcher(getMatcherDefine());
		}
		// Once built, the matcher is kept and reused on later calls. setMatcherDefine leaves it in
		// place; only setMatcher replaces it.
		return matcher;
	}

	public void setMatcher(JumpRuleMatcher matcher) {
		this.matcher = matcher;
	}

	@Type(type="quararix.repository.StringClobType")
	@Column(name = "c_display")
	public String getDisplay() {
		return display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	@Type(type="quararix.repository.StringClobType")
	@Column(name = "c_action")
	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	@Type(type="quararix.repository.StringClobType")
	@Column(name = "c_matcher")
	public String getMatcherDefine() {
		return matcherDefine;
	}

	public void setMatcherDefine(String matcherDefine) {
		this.matcherDefine = matcherDefine;
	}

}
