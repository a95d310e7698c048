package quararix.freequery.graph;

import java.util.List;

/**
 * getDistance must return a finite value for every pair that getDestinations lists. DijkstraEngine
 * adds it without checking for overflow.
 */
public interface RoutesMap
{	
	/**
	 * Adds route information for a city. Destinating cities are all cities
	 * that can be reached directly from the given city; passed as the third
	 * parameter is the the direct distance between the two cities.
	 *
	 * @param city     a city.
	 * @param destCity destination city of a direct route from city.
	 * @param distance the direct distance between the given cities.
	 */
	void addDirectRoute(City city, City destCity, int distance);

	/**
	 * Returns the distance of a route from one city to another one.
	 *
	 * @param from the city to get the distance from.
	 * @param to   the city to get the distance to.
	 * @return the distance of the route from <i>from</i> to <i>to</i> or
	 *         <code>DijkstraEngine.INFINITE_DISTANCE</code> if there is no
	 *         direct route from <i>from</i> to <i>to</i>
	 */
	int getDistance(City from, City to);

	/**
	 * Returns a list of all cities directly reachable from a given city.
	 *
	 * @param city the city whose neighbors should be returned.
	 * @return a list of all cities that can be reached directly from the given
	 *         city.
	 */
	List getDestinations(City city);

	/**
	 * Returns all cities that have a direct route to a given city.
	 *
	 * @param city the city whose predecessors should be returned.
	 * @return a list of all cities that have a direct route to the given city.
	 */
	List getPredecessors(City city);

	/**
	 * Gets the inverse of this map. The returned map has a direct route from
	 * city X to city Y if and only if this map has a direct route from Y to X.
	 * The distances of the single routes are the same in the inverse map as
	 * they are in this map.
	 *
	 * @return the inverse map of this map.
	 */
	RoutesMap getInverse();
}
