/*
 * Reads this JVM's management beans through one MBean server connection, held by a single shared
 * instance. The typed getters return a proxy made anew on each call, so each attribute read goes
 * to the server at that moment. Failures of the server's JMX calls become IOException, except for
 * the CPU time, which falls back to -1.
 */
package quararix.management;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.AttributeList;
import javax.management.JMException;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * The management beans of this JVM as the monitor reads them, through the platform MBean server.
 */
public class MXBeanProxyClient {
	/**
	 * Built when the class loads, on the platform MBean server of this JVM.
	 */
	private static final MXBeanProxyClient instance = new MXBeanProxyClient(ManagementFactory.getPlatformMBeanServer());

	private final MBeanServerConnection server;

	/**
	 * Protected, so a subclass can pass another connection.
	 */
	protected MXBeanProxyClient(MBeanServerConnection server) {
		this.server = server;
	}

	public static MXBeanProxyClient getInstance() {
		return instance;
	}

	public RuntimeMXBean getRuntimeMXBean() throws IOException {
		return ManagementFactory.newPlatformMXBeanProxy(server, ManagementFactory.RUNTIME_MXBEAN_NAME, RuntimeMXBean.class);
	}

	public OperatingSystemMXBean getOperatingSystemMXBean() throws IOException {
		return ManagementFactory.newPlatformMXBeanProxy(server, ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME, OperatingSystemMXBean.class);
	}

	public MemoryMXBean getMemoryMXBean() throws IOException {
		return ManagementFactory.newPlatformMXBeanProxy(server, ManagementFactory.MEMORY_MXBEAN_NAME, MemoryMXBean.class);
	}

	/**
	 * The CPU time the process used, in nanoseconds; -1 when the JVM does not tell it.
	 */
	public long getProcessCPUTime() {
		try {
			// A missing attribute throws AttributeNotFoundException, a JMException, so it also
			// ends in -1.
			Object time = server.getAttribute(new ObjectName(ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME), "ProcessCpuTime");
			return time instanceof Long ? ((Long) time).longValue() : -1L;
		} catch (JMException | IOException e) {
			return -1L;
		}
	}

	/**
	 * The time all garbage collectors have taken, in milliseconds.
	 */
	public long getCollectionTime() {
		long total = 0;
		// Reads the local collectors directly, not through the server connection.
		for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
			long time = bean.getCollectionTime();
			// A collector that cannot tell its time reports -1; collectors reporting 120 and -1
			// give 120.
			if (time > 0)
				total += time;
		}
		return total;
	}

	/**
	 * The beans of a domain ("java.lang", for example) by name.
	 */
	public Map<ObjectName, MBeanInfo> getMBeans(String domain) throws IOException {
		Map<ObjectName, MBeanInfo> result = new LinkedHashMap<ObjectName, MBeanInfo>();
		try {
			// A malformed domain raises MalformedObjectNameException, a JMException, so it
			// surfaces as IOException.
			for (ObjectName name : server.queryNames(new ObjectName(domain + ":*"), null)) {
				result.put(name, server.getMBeanInfo(name));
			}
		} catch (JMException e) {
			throw new IOException(e);
		}
		return result;
	}

	public AttributeList getAttributes(ObjectName name, String[] attributes) throws IOException {
		try {
			return server.getAttributes(name, attributes);
		} catch (JMException e) {
			throw new IOException(e);
		}
	}
}
