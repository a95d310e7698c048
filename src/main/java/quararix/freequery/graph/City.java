/*
 * Names a graph vertex. Equality, hashing and ordering all go by the name alone, so two instances
 * with the same name act as one key.
 */
package quararix.freequery.graph;

/**
 * 最短路径计算（DijkstraEngine）中的一个节点，按名称区分和排序。
 */
public class City implements Comparable<City>
{
	private final String name;

	public City(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public int compareTo(City city)
	{
		return name.compareTo(city.getName());
	}

	public boolean equals(Object o)
	{
		return o instanceof City && name.equals(((City) o).getName());
	}

	public int hashCode()
	{
		return name.hashCode();
	}

	public String toString()
	{
		return name;
	}
}
