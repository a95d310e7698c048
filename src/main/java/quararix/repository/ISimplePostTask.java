/*
 * Versioned post-task; its modules set is an interface constant, one shared instance for all
 * implementers.
 */
package quararix.repository;

import java.util.LinkedHashSet;
import java.util.Set;

public interface ISimplePostTask {
    Set<String> modules = new LinkedHashSet<String>();
	/**
	 *所属的新的版本
	 */
	public String getNewVersion();

	public String getDate();
}
