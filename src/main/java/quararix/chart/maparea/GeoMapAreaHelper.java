package quararix.chart.maparea;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The map areas the map charts have read, kept by map id until the server's caches are cleared.
 */
public final class GeoMapAreaHelper {

	/**
	 * A concurrent map, so update can drop entries while other threads read the areas.
	 */
	private static final Map<String, Object> areas = new ConcurrentHashMap<String, Object>();

	private GeoMapAreaHelper() {
	}

	/**
	 * "CLEAR" drops every map's areas; another action drops the areas of the map of that id, which
	 * the map charts read again.
	 */
	public static void update(String action, String mapId) {
		// Any action other than CLEAR with a null map id changes nothing.
		if ("CLEAR".equals(action))
			areas.clear();
		else if (mapId != null)
			areas.remove(mapId);
	}
}
