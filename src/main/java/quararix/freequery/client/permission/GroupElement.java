package quararix.freequery.client.permission;

/**
 * A group (department) in the apply range of a row permission: its id, the name shown for it, and
 * whether the range takes in the users of its subgroups too.
 */
public class GroupElement {
	private String id;
	private String name;
	/**
	 * true: the range covers the users of all subgroups as well. false: it covers only the group's
	 * own users.
	 */
	private boolean descend;

	public GroupElement() {
	}

	public GroupElement(String id, String name, boolean descend) {
		this.id = id;
		this.name = name;
		this.descend = descend;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDescend() {
		return descend;
	}

	public void setDescend(boolean descend) {
		this.descend = descend;
	}
}
