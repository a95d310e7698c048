package quararix.jdbc;

/**
 * A column that a script data source reports for a table: its name and its java.sql.Types code.
 */
public class ScriptColumn {
	private String name;
	private int type;

	public ScriptColumn(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
}
