/*
 * Callbacks for a pooled object being updated or deleted; IDAOModule registers them.
 */
package quararix.repository;

public interface IObjectPoolChangeListener {
	
	void update(Object resource);
	
	void delete(Object resource);

}
