/*
 * Holds one resource's id, name, alias, description and catalog type in mutable fields, and serves
 * the first four through the IResource getters.
 */
package quararix.metadata.assist;

import quararix.repository.IResource;
import quararix.util.StringUtil;

/**
 * A resource as the metadata index knows it: its id, names and catalog type. Two of them are the
 * same resource when id and type are equal.
 */
public class CategoryResource implements IResource {
	private String id;
	private String name;
	private String alias;
	private String desc;
	private String type;

	public CategoryResource() {
	}

	public CategoryResource(String id, String name, String alias, String desc, String type) {
		this.id = id;
		this.name = name;
		this.alias = alias;
		this.desc = desc;
		this.type = type;
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Only id and type take part, compared with StringUtil.equals, so two instances that differ
	 * only in name, alias or desc are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CategoryResource))
			return false;
		CategoryResource other = (CategoryResource) obj;
		return StringUtil.equals(id, other.id) && StringUtil.equals(type, other.type);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal objects hash alike; a null field adds 0,
		// e.g. id "a" (97) and type "b" (98) give 97 * 31 + 98 = 3105.
		return (id == null ? 0 : id.hashCode()) * 31 + (type == null ? 0 : type.hashCode());
	}
}
