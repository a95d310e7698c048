/*
 * Mutable holder of one role's filter of a hierarchy: the role's id and alias, the filter's kind
 * and its expression, each read and written through its own getter and setter.
 */
package quararix.olap.meta;

import quararix.olap.util.HierarchyPuviewFilterType;

/**
 * One role's filter of a hierarchy as the client edits it (HierarchyPurviewFilter stores it).
 */
public class PurviewFilterClientInfo {
	private String roleId;
	private String roleAlias;
	/**
	 * With INCLUDE, expr names the members the role sees; with EXCLUDE, it names those the role
	 * doesn't see.
	 */
	private HierarchyPuviewFilterType type;
	private String expr;

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getRoleAlias() {
		return roleAlias;
	}

	public void setRoleAlias(String roleAlias) {
		this.roleAlias = roleAlias;
	}

	public HierarchyPuviewFilterType getType() {
		return type;
	}

	public void setType(HierarchyPuviewFilterType type) {
		this.type = type;
	}

	public String getExpr() {
		return expr;
	}

	public void setExpr(String expr) {
		this.expr = expr;
	}
}
