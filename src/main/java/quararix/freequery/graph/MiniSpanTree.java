/*
 * Views the predecessor map from a Graph's breadth-first walk as a tree rooted at start: a node's
 * parent is its predecessor, and its children are the nodes whose predecessor it is.
 * Graph.getMiniSpanTree hands in a clone whose predecessors copy the last walk run on the
 * original.
 */
package quararix.freequery.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 最小生成树。
 *
 */
public class MiniSpanTree 
{
	/** 存放最小生成树的图 **/
	Graph graph;
	/** 树的根。 **/
	GraphNode start;

    /**
     *  深度优先访问该树的构装。
     * 
     * @param tree	【树】。
     * @param node	【某节点】。
     * @param list	【各节点的按深度优先的访问顺序】。
     */
	public static void makePreorderList( MiniSpanTree tree, GraphNode node,
			List<GraphNode> list) {
		// Preorder: each node is added before its children, which are visited in comparator order.
		list.add( node );
		List<GraphNode> children = tree.getChildren(node);
		if(children==null || children.size()==0)
			return;
		for( GraphNode child:children )
		{
			makePreorderList( tree, child, list);
		}
	}
	
	public String toString()
	{
		return graph.toString();
	}
	
	public List<GraphNode> getAllNodes()
	{
		List<GraphNode> ret = new ArrayList<GraphNode>();
		ret.add(start);
		for( GraphNode tmpEndNode:graph.getNodes().values() )	// 检验所有节点是否有合法路径
		{
			if(tmpEndNode.equals(start))
				continue;
			// A route longer than one node means the walk reached it, so unreached nodes are left
			// out.
			if(graph.getRoute(tmpEndNode).size()>1)
				ret.add(tmpEndNode);
		}		
		return ret;
	}
	
	public MiniSpanTree( Graph graph, GraphNode startNode )
	{
		this.graph = graph;
		start = startNode;
	}
	
	/** 得到根节点 **/
	public GraphNode getRoot()
	{
		return start;
	}
	
    /**
     * 得到孩子列表。
     *
     * @param parentNode 【父节点】。
     * @return 孩子节点列表。
     */
    public List<GraphNode> getChildren(GraphNode parentNode)
    {
    	Map<GraphNode,GraphNode> predecessors = graph.predecessors;
    	List<GraphNode> ret = new ArrayList<GraphNode>();
    	for( GraphNode node:graph.nodes.values())
    	{
    		// Scans every node, so each call costs one pass over the graph; the start's null
    		// predecessor never equals a parent.
    		if(parentNode.equals(predecessors.get(node)))
    			ret.add(node);
    	}
    	Comparator<GraphNode> comparator = new GraphNodeComparator();
    	Collections.sort( ret, comparator );
    	return ret;
    }
    
    /**
     * 得到母节点。
     *
     * @param childNode 【子节点】。
     * @return 母节点。
     */
    public GraphNode getParent(GraphNode childNode)
    {
    	return graph.predecessors.get(childNode);
    }
    
    public Link getLink(GraphNode from,GraphNode to)
    {
    	return from.findLinkByDestination(to);
    }
    
}
