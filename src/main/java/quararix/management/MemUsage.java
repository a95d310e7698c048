package quararix.management;

/**
 * The use of one memory area (the heap, or the class metadata) in bytes.
 */
public class MemUsage {
	private final String name;
	private final long used;
	private final long committed;
	private final long max;

	/**
	 * The values are kept as given and not checked against each other. In
	 * java.lang.management.MemoryUsage, used never exceeds committed.
	 */
	public MemUsage(String name, long used, long committed, long max) {
		this.name = name;
		this.used = used;
		this.committed = committed;
		this.max = max;
	}

	public String getName() {
		return name;
	}

	public long getUsed() {
		return used;
	}

	public long getCommitted() {
		return committed;
	}

	/**
	 * -1 when the area has no limit.
	 */
	public long getMax() {
		return max;
	}
}
