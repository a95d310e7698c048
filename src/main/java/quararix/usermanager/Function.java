/*
 * Maps a tree of functions stored in t_funclist, where each row may point to a parent through
 * c_pfuncid and lazily loads its children and the roles linked through t_role_func. Rows and both
 * collections are cached in the POJO region. Siblings are ordered by order descending in the named
 * queries, the child collection's @OrderBy and compareTo; ties go to alias and name, or, in
 * compareTo, to the alias with the name as fallback.
 */
package quararix.usermanager;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import quararix.user.IFunction;
import quararix.util.JSONFields;
import quararix.util.StringUtil;

@Entity
@Table(name = "t_funclist")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
        // Root functions are those without a parent, and the single positional parameter is bound
        // to the system id.
        @NamedQuery(name = "Function.getRootFunctions",
                query = "from Function f where (f.parentFunction is null or f.parentFunction='') and f.systemId=? order by f.order desc,f.alias,f.name"),
        @NamedQuery(name = "Function.getAllFunctions",
                query = "from Function f order by f.order desc,f.alias,f.name") })
@JSONFields(fields = { "id", "name", "alias", "desc", "systemId", "order" })
public class Function implements IFunction, Serializable, Comparable
{
	private static final long serialVersionUID = -2762475134304870888L;

	private String id;
	private String name;
	private String alias;
	private String desc;
	private String systemId;
	private String isbuiltIn;
	private int order; // 同级层级下的顺序调整
	private Function parentFunction;
	private List<Function> subFunctions;
	private List<Role> rolesToFunction;

    public Function(){
    }

    // Any argument that is not a Function yields -1, so this object counts as smaller than it.
    @Override
	public int compareTo(Object obj) {
		if (!(obj instanceof Function)) {
			return -1;
		}

		Function node = (Function) obj;
		// Subtracting this order from the other's puts larger order values first: with this.order
		// 5 and node.order 2 the result is -3, so this sorts ahead.
		int result = node.order - this.order;
		if (result != 0) {
			return result;
		}

		// On equal order, the alias is compared, or the name when the alias is null or empty,
		// using StringUtil.compareTo.
		String alias = StringUtil.isNullOrEmpty(this.getAlias()) ? this.getName() : this.getAlias();
		String anotherAlias = StringUtil.isNullOrEmpty(node.getAlias()) ? node.getName() : node.getAlias();

		return StringUtil.compareTo(alias, anotherAlias);
	}

	@Override
	@Id
	@Column(name = "c_funcid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	@Column(name = "c_funcname", nullable = false)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	@Column(name = "c_funcdesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Override
	@Column(name = "c_funcalias")
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	@Column(name = "c_sysid")
	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {

		this.systemId = systemId;
	}

	@Override
	@Column(name = "c_isbuiltin")
	public String isBuiltIn() {
		return isbuiltIn;
	}

	public void setBuiltIn(String isbuiltIn) {
		this.isbuiltIn = isbuiltIn;
	}

	@Column(name = "c_order")
	public int getOrder() {
		return order;
	}
	
	public void setOrder(int order) {
		this.order = order;
	}
	
	// This lazy many-to-one on c_pfuncid owns the parent link and is null for a root function.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "c_pfuncid")
	public Function getParentFunction() {
		return parentFunction;
	}

	// Marked transient so the parent is not mapped a second time; it returns the same field under
	// the interface type.
	@Override
	@Transient
	public IFunction getParentIFunction() {
		return parentFunction;
	}

	public void setParentFunction(Function parentFunction) {
		this.parentFunction = parentFunction;
	}

	// This is the inverse side of parentFunction, so adding a child here alone does not write its
	// c_pfuncid; the child's parent must be set.
	@Override
	@OneToMany(mappedBy = "parentFunction", fetch = FetchType.LAZY)
	@OrderBy(value = "order desc, alias, name")
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
	public List<Function> getSubFunctions() {
		return subFunctions;
	}

	public void setSubFunctions(List<Function> subFunctions) {
		this.subFunctions = subFunctions;
	}

	// This is the owning side of the role link, so changes to this list become t_role_func rows
	// pairing c_funcid with c_roleid.
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "t_role_func", joinColumns = @JoinColumn(name = "c_funcid"), inverseJoinColumns = @JoinColumn(name = "c_roleid"))
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
	public List<Role> getRolesToFunction() {
		return rolesToFunction;
	}

	public void setRolesToFunction(List<Role> rolesToFunction) {
		this.rolesToFunction = rolesToFunction;
	}
}
