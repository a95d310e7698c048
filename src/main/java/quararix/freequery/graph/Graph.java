/*
 * Holds nodes keyed by their key string and walks them breadth first from a start node, recording
 * in predecessors which node each reached node came from. execute must run before getPredecessor,
 * getRoute or the print methods reflect a start; isConnected and getUnConnected run it themselves,
 * replacing any earlier walk. Visited flags live on the nodes, so graphs that share node objects
 * share those flags.
 */
package quararix.freequery.graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 图。
 *
 */
public class Graph implements Cloneable 
{
	/**
	 * 排队。
	 *
	 */
	class Queue
	{
		/**
		 * Nodes waiting to be expanded: push inserts at index 0 and pop takes the last element, so
		 * nodes leave in the order they came in.
		 */
		ArrayList<GraphNode> nodes = new ArrayList<GraphNode>();
		ArrayList<GraphNode> queueorder = new ArrayList<GraphNode>();
		
		void push( GraphNode node)
		{
			queueorder.add(node);
			nodes.add(0,node);
			// Marking on push rather than on pop keeps a node from being queued twice when several
			// expanded nodes link to it.
			node.setVisited(true);
		}
		
		GraphNode pop()
		{
			if(isEmpty())
				return null;
			GraphNode ret = nodes.get(nodes.size()-1);
			nodes.remove(nodes.size()-1);
			return ret;
		}
		
		boolean isEmpty()
		{
			return nodes.size()==0;
		}
	}
	
	HashMap<String,GraphNode> nodes = new HashMap<String,GraphNode>();
	/**
	 * Filled by execute with each reached node mapped to the node it was first reached from; the
	 * start maps to null and unreached nodes are absent, so both give null from get.
	 */
	Map<GraphNode,GraphNode> predecessors = new HashMap<GraphNode,GraphNode>();
	/** 开始点 **/
	GraphNode start;	
	/** 排队，存放节点的广度优先访问顺序 **/
	Queue queue;	
	
	public HashMap<String,GraphNode> getNodes()
	{
		return nodes;
	}
	
	/**
	 * 克隆出一个图。
	 */
	public Object clone()
	{
		Graph ret = new Graph();
		// Only references are copied, so the clone shares the same GraphNode objects, their links
		// and visited flags; its start and queue stay null.
		ret.nodes.putAll(nodes);
		ret.predecessors.putAll(predecessors);
		return ret;
	}
	
	/** 打印排队的广度优先访问顺序的结果 **/
	public void printQueue()
	{
		Logger.getLogger(getClass()).debug("print queue begin:");
		for( GraphNode node:queue.queueorder )
		{
			Logger.getLogger(getClass()).debug(node.getKey());
		}
		Logger.getLogger(getClass()).debug("print queue end.");
	}
	
	/** 打印当前连接关系 **/
	public void printExecutedTree()
	{
		Logger.getLogger(getClass()).debug("printTree begin:");
		for( GraphNode toNode:predecessors.keySet())
		{
			GraphNode fromNode = getPredecessor(toNode);
			if(fromNode!=null)
				Logger.getLogger(getClass()).debug(fromNode.getKey()+" --> "+toNode.getKey());
		}
		Logger.getLogger(getClass()).debug("printTree end:");
	}
	
	/** 得到当前连接关系的输出字符串 **/
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		for( GraphNode toNode:predecessors.keySet())
		{
			GraphNode fromNode = getPredecessor(toNode);
			if(fromNode!=null)
				buf.append(fromNode.getKey()+" --> "+toNode.getKey());
		}
		return buf.toString();
	}
	
	/** 打印图的关系 **/
	public void printOriginGraph()
	{
		Logger.getLogger(getClass()).debug("printOriginGraph begin:");
		for( GraphNode fromNode:nodes.values())
		{
			for( GraphNode toNode:fromNode.getDestinations())
				Logger.getLogger(getClass()).debug(fromNode.getKey()+" --> "+toNode.getKey());
		}
		Logger.getLogger(getClass()).debug("printOriginGraph end:");
	}
	
	public Graph() {}
	
	public Graph(List<Link> links)
	{
		for( Link link:links )
		{
			// Both endpoints are registered by key, and a later node with the same key replaces
			// the earlier map entry; only the source node records the link.
			nodes.put(link.getSrcNode().getKey(), link.getSrcNode());
			nodes.put(link.getDestNode().getKey(), link.getDestNode());
			link.getSrcNode().addLink(link);
		}
	}
	
	/** 添加一些孤立节点到图中 **/
	public void addAdditionalNode( Set<GraphNode> newnodes )
	{
		for( GraphNode tmpNode: newnodes )
		{
			if(!nodes.containsKey(tmpNode.getKey()))
				nodes.put(tmpNode.getKey(), tmpNode);
		}
	}
	
	public void execute(GraphNode startNode)
	{
		start = startNode;
		queue = new Queue();
		predecessors.clear();
		for( GraphNode node:nodes.values())
			node.setVisited(false);
		queue.push(start);
		predecessors.put(start, null);
		visit();
	}
	
	public MiniSpanTree getMiniSpanTree( GraphNode startNode )
	{
		return new MiniSpanTree((Graph) clone(), startNode);
	}
	
	/**
	 * 广度优先访问图过程。
	 */
	private void visit()
	{
		// Each call expands one popped node and then recurses, so the recursion depth grows with
		// the number of nodes reached.
		if(queue.isEmpty())
			return;
		GraphNode node = queue.pop();
		for( GraphNode tmpNode: node.getDestinations())
		{
			// 检查连接点是否包括在该图中
			if(!nodes.containsKey( tmpNode.getKey() ))
				continue;
			// 检查连接点是否已经访问过
			if(tmpNode.isVisited())
				continue;
			queue.push(tmpNode);
			// First discovery wins, since later nodes linking here find it visited, so each node
			// keeps a predecessor on a path with the fewest hops.
			predecessors.put(tmpNode, node);
		}
		visit();
	}
	
    /**
     * 计算出了连接关系后，得到指定节点的合法前一个节点。
     *
     * @param node 【指定节点】。
     * @return 前一个节点。
     */
	public GraphNode getPredecessor(GraphNode node)
	{
		return predecessors.get(node);
	}
	
    /**
     * 得到指定节点的合法连接路径，返回按照连接路径的节点列表。
     *
     * @param node 【终结点】.
     * @return 路径列表。
     */
	public List<GraphNode> getRoute( GraphNode node )
	{
		// Walks predecessors back, prepending each one; with A->B and B->C walked from A,
		// getRoute(C) gives [A, B, C], while the start or an unreached node gives a one-element
		// list.
		ArrayList<GraphNode> ret = new ArrayList<GraphNode>();
		ret.add( node );
		GraphNode preNode = getPredecessor(node);
		while(preNode!=null)
		{
			ret.add(0, preNode);
			preNode = getPredecessor(preNode);
		}
		return ret;
	}
	
	/**
	 * 是否是全连通的（从所有节点中随意挑个节点来当初始节点）。
	 */
	public boolean isConnected()
	{
		return isConnected(null);
	}
	
	/**
	 * 这个就是要判断图是否是一个“树型”的，那么它的特征是：必须从任意一个节点可以连接到树上的所有节点，
	 * 这可以在某始节点使用广度优先访问来检验。
	 * @param startNode【开始节点】。
	 * @return 【是否连通】。
	 */
	public boolean isConnected( GraphNode startNode )
	{
		GraphNode tmpStartNode = startNode;
		if(startNode==null)		// 如果没有指定开始节点，则使用其中的一个节点
			tmpStartNode = getNodes().values().iterator().next();
		execute(tmpStartNode);	// 进行广度优先访问
		for( GraphNode tmpEndNode:nodes.values() )	// 检验所有节点是否有合法路径
		{
			if(tmpEndNode.equals(tmpStartNode))
				continue;
			if(getRoute(tmpEndNode).size()<=1)
				return false;
		}
		return true;
	}
	
	/**
	 * 得到这个图中不连通的结点。
	 * @param startNode
	 * 	【开始节点】。
	 * @return
	 * 	如果没有，返回null。
	 */
	public String getUnConnected( GraphNode startNode )
	{
		GraphNode tmpStartNode = startNode;
		if(startNode==null)		// 如果没有指定开始节点，则使用其中的一个节点
			tmpStartNode = getNodes().values().iterator().next();
		execute(tmpStartNode);	// 进行广度优先访问
		for( GraphNode tmpEndNode:nodes.values() )	// 检验所有节点是否有合法路径
		{
			if(tmpEndNode.equals(tmpStartNode))
				continue;
			if(getRoute(tmpEndNode).size()<=1)
				return tmpStartNode.getKey()+":"+tmpEndNode.getKey();
		}
		return null;
	}

	/** 删除一个节点 **/
	public void removeNode( String key )
	{
		// Links from other nodes to the removed node remain, but visit skips them because the key
		// is gone from this map.
		nodes.remove(key);
	}
}
