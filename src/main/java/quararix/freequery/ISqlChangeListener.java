/*
 * Reports whether a listener is active and supplies named parameter values.
 */
package quararix.freequery;

import java.util.Map;

public interface ISqlChangeListener {

	boolean isActive();
	Map<String, Object> getParamMap();

}
