/*
 * Describes one hierarchy chosen in a query: its name, caption, dimension, and the selections made
 * on it, with level definitions kept alongside. OlapQueryAxisDefine holds a list of these and
 * clones each one when it is itself cloned. Equality and hashing look only at the selections, so
 * two definitions with the same selections compare equal even if their names differ.
 */
package quararix.olap.query.querydefine;

import java.util.ArrayList;
import java.util.List;

public class HierarchyDefine implements Cloneable {
	/**
	 * 所选择的成员/成员集合列表
	 */
	List<Selection> selections;
	/**
	 * 层次的名称
	 */
	String name;
	/**
	 * 层次的标题
	 */
	String caption;
	/**
	 * 维度的名称
	 */
	String dimensionName;
	/**
	 * 维度的标题
	 */
	String dimensionCaption;
	/**
	 * 对应的Level定义
	 */
	List<LevelDefine> levels;

	public String getDimensionName() {
		return dimensionName;
	}

	public void setDimensionName(String dimensionName) {
		this.dimensionName = dimensionName;
	}
	
	public String getDimensionCaption() {
		return dimensionCaption;
	}

	public void setDimensionCaption(String dimensionCaption) {
		this.dimensionCaption = dimensionCaption;
	}

	public List<Selection> getSelections() {
		return selections;
	}

	public void setSelections(List<Selection> selections) {
		this.selections = selections;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public List<LevelDefine> getLevels() {
		return levels;
	}

	public void setLevelDefine(List<LevelDefine> levels) {
		this.levels = levels;
	}

	/**
	 * Builds a new definition with the same name, caption and dimension fields and a fresh list
	 * holding a clone of each selection, so editing the copy's selections leaves this one
	 * untouched.
	 */
	public Object clone() {
		HierarchyDefine cloneObj = new HierarchyDefine();
		cloneObj.setCaption(this.getCaption());
		cloneObj.setName(this.getName());
		cloneObj.setDimensionName(this.getDimensionName());
		cloneObj.setDimensionCaption(this.getDimensionCaption());
		
		List<Selection> cloneSelections = new ArrayList<Selection>();
		for (Selection selection : this.getSelections()) {
			cloneSelections.add((Selection) selection.clone());
		}
		cloneObj.setSelections(cloneSelections);
		
		return cloneObj;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\t\tHierarchy Caption:" + this.getCaption() + "\n");
		sb.append("\t\tHierarchy Name:" + this.getName() + "\n");
		sb.append(("\t\tDimension Caption:" + this.getDimensionCaption() + "\n"));
		sb.append("\t\tDimension Name:" + this.getDimensionName() + "\n");
		if (selections != null) {
			for (Selection selection : selections) {
				sb.append("\t\tSelection:\n");
				sb.append(selection.toString());
			}
		}

		return sb.toString();
	}
	
	/**
	 * Hashes by selection count alone, which keeps equal objects on equal hashes because equals
	 * requires equal list sizes; e.g. any two definitions with three selections share hash 3.
	 */
	@Override
	public int hashCode() {
		return selections == null ? 0 : selections.size();
	}
	
	/**
	 * Two definitions are equal when their selection lists have the same size and every selection
	 * of the other is found here by indexOf, which uses Selection.equals(Object). Order is
	 * ignored: [A,B] equals [B,A]. Duplicates are not counted: [A,B] and [A,A] both have size 2
	 * and each A is found, so they compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof HierarchyDefine) {
			HierarchyDefine other = (HierarchyDefine) obj;
			if (other.getSelections().size() == this.getSelections().size()) {
				for (Selection selection : other.getSelections()) {
					if (this.getSelections().indexOf(selection) < 0) {
						return false;
					}
				}	
			}else{
				return false;
			}
			
			return true;
		}
		return false;
	}
}
