/*
 * Sorts graph nodes highest order first by their catalog tree nodes, which are loaded through the
 * DAO on every comparison.
 */
package quararix.freequery.graph;

import java.util.Comparator;

import quararix.catalogtree.ResourceTreeNode;
import quararix.catalogtree.ResourceTreeNodeDAO;

/**
 * 图节点排序。
 *
 */
public class GraphNodeComparator implements Comparator<GraphNode> 
{
	public int compare(GraphNode o1, GraphNode o2) {
		String key1 = o1.getKey();
		String key2 = o2.getKey();
		ResourceTreeNode node1 = ResourceTreeNodeDAO.getInstance().load(key1);
		ResourceTreeNode node2 = ResourceTreeNodeDAO.getInstance().load(key2);
		// A key with no loaded tree node compares equal to anything.
		if(node1==null||node2==null)
			return 0;
		// If both have parents, parent order decides first, so parent orders 3 and 1 put the child
		// of 3 first; own order breaks ties.
		if(node1.getParentNode() == null||node2.getParentNode() == null)
			return node2.getOrder()-node1.getOrder();
		else
			return node2.getParentNode().getOrder()-node1.getParentNode().getOrder()==0?
										node2.getOrder()-node1.getOrder():
										node2.getParentNode().getOrder()-node1.getParentNode().getOrder();
	}

}
