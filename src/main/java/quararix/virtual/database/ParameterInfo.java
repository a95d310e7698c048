package quararix.virtual.database;

/**
 * A parameter bound to a recorded statement: its 1-based index and its value.
 */
public class ParameterInfo {
	/**
	 * Kept as given; nothing here checks that it is 1 or more.
	 */
	private int index;
	private Object value;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
