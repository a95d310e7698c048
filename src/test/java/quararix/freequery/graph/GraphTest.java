/*
 * Builds a Graph from directed Link pairs and checks its breadth-first spanning tree from a start
 * node, the routes along that tree, and its connectedness once an unlinked node is added.
 * Separately, it runs DijkstraEngine over a RoutesMap whose distances sit in a nested HashMap.
 */
package quararix.freequery.graph;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The table-link graph: its spanning tree from a table (breadth first, as the visual query joins the
 * tables) and its connectedness; the shortest routes of DijkstraEngine.
 */
public class GraphTest {

	/**
	 * A Link joins two nodes in one direction only, so the test adds both directions for each pair
	 * of tables.
	 */
	private static Link link(GraphNode from, GraphNode to) {
		Link link = new Link();
		link.setSrcNode(from);
		link.setDestNode(to);
		return link;
	}

	@Test
	public void spanningTreeReachesEveryLinkedTableOnce() {
		GraphNode a = new GraphNode("A", null), b = new GraphNode("B", null), c = new GraphNode("C", null);
		// Three tables, all linked both ways, form a triangle.
		List<Link> links = new ArrayList<Link>(Arrays.asList(link(a, b), link(b, a), link(b, c), link(c, b), link(a, c), link(c, a)));
		Graph graph = new Graph(links);
		assertTrue(graph.isConnected(a));
		MiniSpanTree tree = graph.getMiniSpanTree(a);
		assertEquals(3, tree.getAllNodes().size());
		// each table is reached from the start directly, not through another
		assertSame(a, tree.getParent(b));
		assertSame(a, tree.getParent(c));
		// The route follows tree parents from the start: a then c, not a, b, c.
		assertEquals(Arrays.asList(a, c), graph.getRoute(c));

		GraphNode d = new GraphNode("D", null);
		// d has no links, so the graph is no longer connected from a. getUnConnected names the
		// start and the unreached node as "A:D".
		graph.addAdditionalNode(new java.util.HashSet<GraphNode>(Arrays.asList(d)));
		assertFalse(graph.isConnected(a));
		assertEquals("A:D", graph.getUnConnected(a));
	}

	@Test
	public void dijkstraFindsTheShortestRoute() {
		final City x = new City("x"), y = new City("y"), z = new City("z");
		final Map<City, Map<City, Integer>> routes = new HashMap<City, Map<City, Integer>>();
		// Only addDirectRoute, getDistance and getDestinations use the map; getPredecessors and
		// getInverse return null.
		RoutesMap map = new RoutesMap() {
			public void addDirectRoute(City city, City destCity, int distance) {
				if (!routes.containsKey(city))
					routes.put(city, new HashMap<City, Integer>());
				routes.get(city).put(destCity, distance);
			}

			public int getDistance(City from, City to) {
				return routes.get(from).get(to);
			}

			public List getDestinations(City city) {
				// A city without outgoing routes gets an empty list, so the engine can ask about
				// any city.
				return routes.containsKey(city) ? new ArrayList<City>(routes.get(city).keySet()) : new ArrayList<City>();
			}

			public List getPredecessors(City city) {
				return null;
			}

			public RoutesMap getInverse() {
				return null;
			}
		};
		map.addDirectRoute(x, y, 10);
		map.addDirectRoute(x, z, 3);
		// x to y directly costs 10, while x to z to y costs 3 + 4 = 7, so the shortest route goes
		// through z.
		map.addDirectRoute(z, y, 4);
		DijkstraEngine engine = new DijkstraEngine(map);
		engine.execute(x, y);
		assertEquals(7, engine.getShortestDistance(y));
		assertEquals(Arrays.asList(x, z, y), engine.getRoute(y));
	}
}
