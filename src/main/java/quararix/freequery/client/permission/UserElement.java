package quararix.freequery.client.permission;

/**
 * A user in the apply range of a row permission: its id and the name shown for it.
 */
public class UserElement {
	private String id;
	private String name;

	/**
	 * No-argument constructor, so the element can be filled through its setters.
	 */
	public UserElement() {
	}

	public UserElement(String id, String name) {
		this.id = id;
		this.name = name;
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
}
