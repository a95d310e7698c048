package quararix.management;

import java.util.List;

/**
 * One sample of the server's real-time figures, as the monitor shows and dumps it (JSON of its
 * properties).
 */
public class RealTimeData {
	private long trackTime;
	private float cpuUsage;
	private float gcUsage;
	private List<MemUsage> memUsages;
	private int sessionCount;
	private long startTime;
	/**
	 * The JSON keys come from the getters' names, so renaming a getter changes what the monitor
	 * and the dumps read.
	 */
	private long upTime;

	/**
	 * When the sample was taken, epoch milliseconds.
	 */
	public long getTrackTime() {
		return trackTime;
	}

	public void setTrackTime(long trackTime) {
		this.trackTime = trackTime;
	}

	/**
	 * Percent of the processors' time the server used since the previous sample.
	 */
	public float getCpuUsage() {
		return cpuUsage;
	}

	/**
	 * By that rule, 2 s of CPU time over a 1 s interval on 4 processors gives 50.
	 */
	public void setCpuUsage(float cpuUsage) {
		this.cpuUsage = cpuUsage;
	}

	/**
	 * Percent of the time spent in garbage collection since the previous sample.
	 */
	public float getGcUsage() {
		return gcUsage;
	}

	public void setGcUsage(float gcUsage) {
		this.gcUsage = gcUsage;
	}

	public List<MemUsage> getMemUsages() {
		return memUsages;
	}

	/**
	 * The list is kept as passed, not copied, so later changes by the caller show in the sample.
	 */
	public void setMemUsages(List<MemUsage> memUsages) {
		this.memUsages = memUsages;
	}

	public int getSessionCount() {
		return sessionCount;
	}

	public void setSessionCount(int sessionCount) {
		this.sessionCount = sessionCount;
	}

	/**
	 * When the JVM started, epoch milliseconds.
	 */
	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Milliseconds since the JVM started.
	 */
	public long getUpTime() {
		return upTime;
	}

	public void setUpTime(long upTime) {
		this.upTime = upTime;
	}
}
