package quararix.olap.query.querydefine;

/**
 * A level of a hierarchy in a query's definition.
 */
public class LevelDefine {
	private String name;
	private String caption;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}
}
