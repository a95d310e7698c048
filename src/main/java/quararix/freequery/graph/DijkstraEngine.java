package quararix.freequery.graph;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * 用例如下
		RoutesMap map = new RoutesMapImpl();
		map.addDirectRoute(city0, city1, minutes0_1);
		map.addDirectRoute(city0, city2, minutes0_2);
		map.addDirectRoute(city1, city2, minutes1_2);
		DijkstraEngine engine = new DijkstraEngine(map);
		engine.execute(city0, city1);
 *
 */
public class DijkstraEngine
{

	/** Infinite distance to represent infinity: */
	public static final int INFINITE_DISTANCE = Integer.MAX_VALUE;

	/**
	 * 实现了原始类型的Comparator接口, 因此需要实现compare(Object, Object)方法
	 */
	private final Comparator shortestDistanceComparator =
		new Comparator()
	{

		/**
		 * 按最短距离比较两个城市的大小，距离相同时按城市自身顺序比较，用在做unsettledNodes的Comparator上
		 * **/
		public int compare(Object o1, Object o2)
		{
			// Assertions are usually disabled at runtime, so a non-City argument reaches the cast
			// below and fails there with a ClassCastException.
			assert (o1 instanceof City && o2 instanceof City) : "invalid comparison";
			return compare((City)o1, (City)o2);
		}
		private int compare(City v1, City v2)
		{
			// Plain subtraction: an unreached city counts as INFINITE_DISTANCE, so comparing it
			// with a negative distance can overflow and flip the sign. Distances are expected to
			// be non-negative.
			int ret = getShortestDistance(v1) - getShortestDistance(v2);
			// The tie-break on the city's own order keeps two cities with equal distance as
			// separate entries in the TreeSet instead of treating them as duplicates.
			return ret == 0 ? v1.compareTo(v2) : ret;
		}
	};
	private final RoutesMap map;
	/**
	 * Set by init but never read in the code shown.
	 */
	private City startCity;
	/** 这个集合放着所有从源节点能到达的节点，但是还没有确定下最短路径. 开始时放入源节点，根据算法会逐步放入距离更近的节点，直到最终到达目标节点！**/
	private final SortedSet unsettledNodes = new TreeSet(shortestDistanceComparator);
	/** 已经找到最短路径的节点存放在这里**/
	private final Set settledNodes = new HashSet();
	/** distances map from the start city to any city. Maps a city to it's
	 * shortest distance to the start. If not found in this list, the shortest
	 * distance to the start is INFINITE_DISTANCE.
	 * 记录源城市到其它各个节点的最短路径！
	 * **/
	private final Map shortestDistances = new HashMap();
	/** maps a city to it's predecessor. If not contained, there is no
	 * predecessor which probably means it's the start.
	 * 记录后续节点的前一个节点！
	 * **/
	private final Map predecessors = new HashMap();
	public DijkstraEngine(RoutesMap map)
	{
			this.map = map;
	}
		
	/**
	 * Initializes the DijkstraEngine before the processing starts.
	 * init前的准备工作，在初始化方法init()中主要做了以下工作：
	 * 1、初始化。将settledCities，unsettledCities，shortestDistancs,
	 * predestors这几个设置全部清空。
	 * 2、因为刚开时从源点start开始，至今只有0个顶点被确定，那就把unsettledCities加入一个start顶点。
	 * 3、通过setShortestDistance()方法，将shortestDistance顶点到顶点start的顶点的最短距离设置为0。
	 * （shortestDistance是一个HashMap，这一步就是把start到start的最短距离0，加入到哈希表）
	 * 4、unsettledCities.add(start); 顶点start加入unsettledCities。
	 * @param start the city used as a start city in the processing.
	 */
	private void init(City start)
	{
		// Every run starts from empty state, so one engine can be reused for many start cities,
		// but only one run's results are available at a time.
		startCity = start;
			
		settledNodes.clear();
		unsettledNodes.clear();
		shortestDistances.clear();
		predecessors.clear();
			
		// This also adds start to unsettledNodes through setShortestDistance; the add on the next
		// line then finds it already present and changes nothing.
		setShortestDistance(start, 0);
		unsettledNodes.add(start);
	}
	
	 /**
     * Executes Dijkstra's shortest-paths algorithm. After this method has been
     * called, the predecessor and the shortest distance for any city can be
     * obtained by calling the corresponding methods. The start city and the
     * route map must not change until this method is called again.
     *
     * @param start the city to calculate the shortest paths from.
     * 
     * 
     * 因为是从源节点找起始，我们不用找到所有节点的最短路径，只要找到目标节点的最短路径即可。 
     * 
     */
    
    public void execute(City start,City destination)
    {
        // Stopping at the destination leaves distances and predecessors final only for settled
        // cities and the destination. Other cities may hold values that are larger than their true
        // shortest distance.
        init(start);
        City u;
        while (null != (u = extractMin()))
        {        	
            // Settled cities are never re-added to unsettledNodes, because relaxNeighbors skips
            // them before it calls setShortestDistance.
            assert !isSettled(u);

	    // Reference comparison: the destination has to be the same City instance the map holds,
	    // since an equal but separate object never matches. The destination is not marked settled.
	    if (u==destination) { //仅查找到目标节点的最短路径，不遍历所有节点！
		break;
	    }
            markSettled(u);//从第一个顶点开始，看从这一个顶点，能走到它后面哪一个顶点，以及走到的哪一个顶点的最短距离，可以缩短
            relaxNeighbors(u);
        }
    }
	
    
    /**
     * Finds an unsettled city with the smallest distance to the start city,
     * removes it from the unsettledNodes and returns it. Returns null if no
     * such city exists. This city is implemented as the first element in the
     * sorted set.
     * 从所有未确定的顶点中找，返回到源点距离最小的顶点！
     * 作用：用于更新其它顶点的最短距离
     * 
     */
    private City extractMin()
    {
        if (unsettledNodes.isEmpty())
        {
            // Null ends the loop in execute. It happens once every city reachable from start is
            // settled, or when the destination cannot be reached.
            return null;
        }
        /**
         * 这是一个Set类型，这个Set在加入新顶点的时候是根据加入新顶点的最短距离而排序的！
         * 因此，第一个元素到源点的最短距离shortestDistance最小。
         * ***/
        City min = (City) unsettledNodes.first();
        // first() and remove() both use the comparator, so the city's distance must not change
        // while it sits in the set.
        unsettledNodes.remove(min);
        return min;
    }
    
    
    /**
     * For each neighbor v of u: is the shortest distance from start to u plus the distance from u to v
     * shorter than the distance from start to v?
     * Comment on Dijkstra's terms:
     * This method implements the third for loop in Dijkstra's algorithm.
     * We are looking at all eges starting from an initial peak, I try to
     * find out if we can reach the city next to it even faster than before.
     * Parameters:
     * u initially determined from extractMin(), its shortest path has been determined,
     * Get all road sections emanating from this node! And relaxNeighbors() on these shortest-path edges,
     * The vertices are relaxation.
     * 
     */
    private void relaxNeighbors(City u)
    {
	/**
	 * 查询出所有与节点u存在连接的其他节点，如果这些节点的最短路径 > 节点u的最短路径 + u到该节点之间的距离，
	 * 那么需要修改该节点的最短路径，并修改该节点后面的节点之间的最短距离，维护好变量predecessor，shortestDistance，unsettledNodes等！
	 */
        for (Iterator i = map.getDestinations(u).iterator(); i.hasNext();)
        {
        	// A city the map returns here must also be one the map knows, so that getDistance
        	// gives a finite value.
        	City v = (City)i.next();

            /*
             * If shortest path from start to v is already calculated, skip!
             */
            if (isSettled(v))
                continue;
            /**
             * 判断u的最短路径 + u到v之间的距离，是否会比原来v节点的最短距离更小！
             */
            if (getShortestDistance(v) > getShortestDistance(u) + map.getDistance(u, v))
            {
            	// The sum can overflow if getDistance returns INFINITE_DISTANCE. The strict >
            	// check above relies on real edges having finite weights.
            	setShortestDistance(v, getShortestDistance(u) + map.getDistance(u, v));
            	setPredecessor(v, u);
            }
        }
    }
    
    private void markSettled(City v)
    {
    	settledNodes.add(v);
    }
    private boolean isSettled(City v)
    {
        return settledNodes.contains(v);
    }
    
    /**
     * Returns the shortest distance from the previously set start city to the
     * given city.
     *
     * @param city the city whose shortest distance to the start should be returned.
     * @return the shortest distance from the start city to the given city.
     */
    public int getShortestDistance(City city)
    {
        Integer d = (Integer)shortestDistances.get(city);
        // A city missing from the map reads as INFINITE_DISTANCE. The start reads as 0.
        return d == null ? INFINITE_DISTANCE: d.intValue();
    }
    
    /**
     * Sets the shortest distance from the start city of a city.
     * This method is called as the processing is going on.
     * @param city the city whose distance from the start should be set.
     * @param distance the distance to set.
     * distance:最短距离
     */
    private void setShortestDistance(City city, int distance)
    {
    	// The city is removed before its key changes. Removing it afterwards would search the
    	// TreeSet by the new distance, miss it, and leave a stale entry behind.
    	unsettledNodes.remove(city);
    	shortestDistances.put(city, new Integer(distance));
    	// Every city whose distance is set ends up unsettled. Only relaxNeighbors' settled check
    	// keeps settled cities out.
    	unsettledNodes.add(city);
    }
    
    /**
     * Returns the predecessor city of a city. Returns null if there is no
     * predecessor. This is the case if the city is the start city or has
     * not been reached by the algorithm yet.
     *
     * @param city the city whose predecessor should be returned.
     * @return the predecessor or null if there is none.
     * 
     */
    public City getPredecessor(City city)
    {
        return (City)predecessors.get(city);
    }
    
    /**
     * Sets the predecessor of a city. This method should be called as the
     * processing goes on.
     * @param city the city to set the predecessor of.
     * @param predecessor the predecessor to set.
     */
    private void setPredecessor(City city, City predecessor)
    {
        predecessors.put(city, predecessor);
    }
    
    /**
     * Returns a list of cities including the given city and all cities
     * preceding it in the path. In other words, starting with the start city,
     * this class will return the list of cities to visit so that the given
     * city can be reached.
     *
     * @param city the city whose path from the start city should be returned.
     * @return the list of cities from the start city to the given city.
     */
    public List<City> getRoute(City city)
    {
        // A city that was never reached, or the start itself, gives a one-element list. For route
        // start→A→B, getRoute(B) gives [start, A, B].
        ArrayList<City> ret = new ArrayList<City>();
        ret.add(city);
        City preCity = getPredecessor(city);
        while (preCity != null)
        {
            // Inserting at index 0 costs O(n) each time, so the whole route costs O(length²).
            ret.add(0, preCity);
            preCity = getPredecessor(preCity);
        }
        return ret;
    }
	
}
