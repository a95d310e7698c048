/*
 * Directed edge from a source to a destination GraphNode with an optional info object; toString
 * shows the info when it is set, otherwise <srcKey,destKey>.
 */
package quararix.freequery.graph;

public class Link 
{
	private GraphNode srcNode;
	private GraphNode destNode;
	private Object linkInfo;
	
	public GraphNode getDestNode() 
	{
		return destNode;
	}
	
	public String toString()
	{
		if(linkInfo!=null)
			return linkInfo.toString();
		return "<"+srcNode.getKey()+","+destNode.getKey()+">";
	}

	public void setDestNode(GraphNode destNode)
	{
		this.destNode = destNode;
	}

	public Object getLinkInfo() {
		return linkInfo;
	}
	
	public void setLinkInfo(Object linkInfo) {
		this.linkInfo = linkInfo;
	}

	public GraphNode getSrcNode() {
		return srcNode;
	}


	public void setSrcNode(GraphNode srcNode) {
		this.srcNode = srcNode;
	}
	
}
