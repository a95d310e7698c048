package quararix.management;

/**
 * The invocation figures of one counted method: how often it ran, how often it failed, and the time it
 * took. Its index is the one the enhanced code hands to CodeEnhancer.triggerInvoke.
 */
public class InvokeCount {
	private final int index;
	private final String name;
	private long count;
	private long errorCount;
	private long totalTime;
	private long maxTime;

	public InvokeCount(int index, String name) {
		this.index = index;
		this.name = name;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * The class and method, as "class.method(parameter types)".
	 */
	public String getName() {
		return name;
	}

	public synchronized long getCount() {
		return count;
	}

	public synchronized long getErrorCount() {
		return errorCount;
	}

	/**
	 * Milliseconds spent in all finished calls.
	 */
	public synchronized long getTotalTime() {
		return totalTime;
	}

	public synchronized long getMaxTime() {
		return maxTime;
	}

	/**
	 * Counted when a call begins, so count includes calls still running, while errorCount and the
	 * times cover only finished calls.
	 */
	synchronized void start() {
		count++;
	}

	synchronized void end(long time, boolean error) {
		if (error)
			errorCount++;
		totalTime += time;
		// maxTime starts at 0, so calls measured at 0 ms leave it at 0.
		maxTime = Math.max(maxTime, time);
	}

	synchronized void reset() {
		// All four go to 0 under the same lock, so no reader sees a half reset.
		count = errorCount = totalTime = maxTime = 0;
	}
}
