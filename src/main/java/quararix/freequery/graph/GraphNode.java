/*
 * Graph node identified by its key string, holding outgoing links with a parallel list of their
 * destinations, which Graph's breadth-first walk reads, and a visited flag that the walk sets.
 */
package quararix.freequery.graph;

import java.util.ArrayList;

/**
 * 图的节点。
 *
 */
public class GraphNode
{
	/** 节点的唯一标识。 **/
	private String key;
	/** 节点对象 **/
	private Object obj;
	/** 是否已经访问过 **/
	private boolean visited;
	/** 到各个节点的连接线 **/
	private ArrayList<Link> links = new ArrayList<Link>();
	private ArrayList<GraphNode> destinations = new ArrayList<GraphNode>();
	
	public String toString()
	{
		return key+":"+links;
	}

	public GraphNode(String key, Object obj)
	{
		this.key = key;
		this.obj = obj;
		visited = false;
	}
	
    /**
     * 得到指向指定节点的连接线。
     *
     * @param dest 【指定节点】。
     * @return 连接线，没有为null。
     */
	public Link findLinkByDestination( GraphNode dest)
	{
		for( Link tmpLink:links)
		{
			if(tmpLink.getDestNode().equals(dest))
				return tmpLink;
		}
		return null;
	}
	
	public boolean equals(Object o)
	{
		if( !(o instanceof GraphNode))
			return false;
		if( o==this)
			return true;
		// Equality is by key alone, so findLinkByDestination matches any node with the same key.
		if( ((GraphNode)o).getKey().equals(getKey()))
			return true;
		return false;
	}
	
	/**
	 * 得到所有连接到的目标节点。
	 */
	public ArrayList<GraphNode> getDestinations()
	{
		return destinations;
	}
	
	public void addLink( Link link )
	{
		// 检查是否存在此关联
		if(!links.contains(link))
		{
			// Link keeps Object.equals, so contains only rejects the same Link object;
			// destinations stays aligned index by index with links.
			links.add( link );
			destinations.add(link.getDestNode());
		}
	}

	public String getKey()
	{
		return key;
	}

	public boolean isVisited()
	{
		return visited;
	}

	public void setVisited(boolean visited) 
	{
		this.visited = visited;
	}

}
