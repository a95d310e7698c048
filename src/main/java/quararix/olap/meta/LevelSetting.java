/*
 * Holds one alias for a level name within a cube, and refers to that cube by its id string rather
 * than by a Cube object.
 */
package quararix.olap.meta;

/**
 * The alias a cube gives one of its levels.
 */
public class LevelSetting {
	private String id;
	private String cubeId;
	private String name;
	private String alias;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCubeId() {
		return cubeId;
	}

	public void setCubeId(String cubeId) {
		this.cubeId = cubeId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
