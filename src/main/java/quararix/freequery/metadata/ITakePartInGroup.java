/*
 * Single-method contract exposing an item's TakePartInGroup value.
 */
package quararix.freequery.metadata;

import quararix.freequery.util.TakePartInGroup;

public interface ITakePartInGroup {
	public TakePartInGroup getIsInGroup();
}
