package quararix.scheduletask.routine.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import quararix.scheduletask.routine.IResourceHandle;

/**
 * 资源类型到处理类的登记表
 */
public class ResourceHandleFactory {
	/**
	 * Registrations from several threads need no lock. ConcurrentHashMap rejects null keys and
	 * values, so a null type or handler throws NullPointerException.
	 */
	private static final Map<String, Class<? extends IResourceHandle>> handlers = new ConcurrentHashMap<String, Class<? extends IResourceHandle>>();

	private ResourceHandleFactory() {
	}

	/**
	 * Makes the class the handler of the resource type, in the place of an earlier one.
	 */
	public static void registerResource(String resourceType, Class<? extends IResourceHandle> handler) {
		handlers.put(resourceType, handler);
	}
}
