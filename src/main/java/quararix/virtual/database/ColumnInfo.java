package quararix.virtual.database;

/**
 * A column of a recorded result set: its name, its java.sql.Types code and, for DECIMAL and
 * NUMERIC, its scale and precision.
 */
public class ColumnInfo {
	private int type;
	private String name;
	/**
	 * Scale and precision stay 0 unless set; type and name are fixed at construction.
	 */
	private int scale;
	private int precision;

	public ColumnInfo(int type, String name) {
		this.type = type;
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}
}
