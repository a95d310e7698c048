/*
 * Builds a call tree from sampled stack frames, in which class and method names are stored as
 * indexes into maps shared by the whole tree. Each getChild call reuses or creates a child keyed
 * by class and method. Time added to a node is added to every ancestor too.
 */
package quararix.management;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class StackNode {
	private long totalTime;
	private StackNode parent;
	
	/**
	 * Both maps are handed to each child, so an index means the same name anywhere in the tree.
	 */
	private Map<String, Integer> clzMap;
	private Map<String, Integer> methodMap;
	
	private int clz;
	private int method;
	// Children keyed by "class.method"
	private Map<String, StackNode> childNodes = new LinkedHashMap<String, StackNode>();
	
	/**
	 * An unseen name gets the current map size as its index: with an empty map "A" gets 0, "B"
	 * gets 1 and "A" again gets 0.
	 */
	public StackNode(Map<String, Integer> clzMap, Map<String, Integer> methodMap, String clz, String method) {
		this.clzMap = clzMap;
		this.methodMap = methodMap;
		
		Integer clzIndex = clzMap.get(clz);
		if (clzIndex == null){
			clzIndex = clzMap.size();
			clzMap.put(clz, clzIndex);
		}
		this.clz = clzIndex;
		
		Integer methodIndex = methodMap.get(method);
		if (methodIndex == null){
			methodIndex = methodMap.size();
			methodMap.put(method, methodIndex);
		}
		this.method = methodIndex;
	}
	
	public void addTime(long time){
		addTotalTime(time);
	}
	/**
	 * Recurses up the parent chain, so the root's total equals all time added anywhere in the
	 * tree.
	 */
	public void addTotalTime(long time){
		this.totalTime += time;
		if (parent != null)
			parent.addTotalTime(time);
	}
	/**
	 * The class name passes through CPUSamplingDataThread.replaceClassName before forming the key,
	 * so both lookup and indexing use the replaced name.
	 */
	public StackNode getChild(StackTraceElement stack){
		String clz = CPUSamplingDataThread.replaceClassName(stack.getClassName());
		String key = clz + "." + stack.getMethodName();
		
		StackNode child = childNodes.get(key);
		if (child == null){
			child = new StackNode(clzMap, methodMap, clz, stack.getMethodName());
			child.parent = this;
			childNodes.put(key, child);
		}
		
		return child;
	}
	public Collection<StackNode> getC(){
		return this.childNodes.values();
	}
	public long getT(){
		return this.totalTime;
	}
	public int getM(){
		return this.method;
	}
	public int getL(){
		return this.clz;
	}
}
