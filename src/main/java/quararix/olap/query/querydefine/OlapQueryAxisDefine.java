/*
 * One query axis: the hierarchy definitions placed on it and the MDX for that axis.
 * OlapQueryDefine keeps these in its axis list and as its dice axis, and toString nests each
 * hierarchy's dump under a tab-indented header.
 */
package quararix.olap.query.querydefine;

import java.util.ArrayList;
import java.util.List;

public class OlapQueryAxisDefine implements Cloneable {
	/**
	 * 所选择的层次列表，Dice轴的hierachys域为null
	 */
	List<HierarchyDefine> hierarchys;
	/**
	 * 每个轴对应的Mdx
	 */
	String mdx;

	public List<HierarchyDefine> getHierarchys() {
		return hierarchys;
	}

	public void setHierarchys(List<HierarchyDefine> hierarchys) {
		this.hierarchys = hierarchys;
	}
	
	public String getMdx() {
		return mdx;
	}

	public void setMdx(String mdx) {
		this.mdx = mdx;
	}

	/**
	 * Copies the MDX string and builds a new list with a clone of each hierarchy definition, so
	 * the copy's hierarchies and their selections can be changed independently.
	 */
	public Object clone() {
		OlapQueryAxisDefine cloneObj = new OlapQueryAxisDefine();
		cloneObj.setMdx(this.getMdx());
		
		List<HierarchyDefine> cloneHierarchies = new ArrayList<HierarchyDefine>();
		for (HierarchyDefine hierarchy : this.getHierarchys()) {
			cloneHierarchies.add((HierarchyDefine) hierarchy.clone());
		}
		cloneObj.setHierarchys(cloneHierarchies);
		
		return cloneObj;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("OlapQueryAxisDefine:\n");
		// A null hierarchy list prints only the header line.
		if (hierarchys != null) {
			for (HierarchyDefine hierarchy : hierarchys) {
				sb.append("\tHierarchyDefine:\n");
				sb.append(hierarchy.toString());
			}
		}

		return sb.toString();
	}
}
