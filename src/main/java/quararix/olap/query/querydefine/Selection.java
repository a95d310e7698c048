/*
 * One choice on a hierarchy: its selection type, caption and MDX expression. HierarchyDefine
 * clones and compares lists of these. Its list lookups go through equals(Object) and hashCode,
 * which match on upper-cased MDX and on the type and ignore the caption.
 */
package quararix.olap.query.querydefine;

import quararix.util.StringUtil;

public class Selection implements Cloneable {

	SelectionType selectionType;
	/**
	 * 标题
	 */
	String caption;
	/**
	 * MDX表达式
	 */
	String mdx;

	public SelectionType getSelectionType() {
		return selectionType;
	}

	public void setSelectionType(SelectionType selectionType) {
		this.selectionType = selectionType;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getMdx() {
		return mdx;
	}

	public void setMdx(String mdx) {
		this.mdx = mdx;
	}

	/**
	 * This overload is chosen only when the argument's static type is Selection. Unlike
	 * equals(Object), it also requires equal captions and does not upper-case the MDX.
	 */
	public boolean equals(Selection selection) {
		if (selectionType.equals(selection.getSelectionType())
				&& StringUtil.equals(caption, selection.getCaption())
				&& StringUtil.equals(mdx, selection.getMdx())) {
			return true;
		}
		return false;
	}

	public Object clone() {
		Selection cloneObj = new Selection();

		cloneObj.setCaption(this.getCaption());
		cloneObj.setMdx(this.getMdx());
		cloneObj.setSelectionType(this.getSelectionType());

		return cloneObj;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\t\t\tCaption:" + this.getCaption() + "\n");
		sb.append("\t\t\tMdx:" + this.getMdx() + "\n");
		sb.append("\t\t\tSelectionType:" + selectionType.toString() + "\n");
		
		return sb.toString();
	}
	
	@Override
	public int hashCode() {
		// Upper-cases the MDX to match equals(Object), so "[a]" and "[A]" of the same type hash
		// alike; a null MDX or null type contributes 0.
		int result = mdx == null ? 0 : mdx.toUpperCase().hashCode();
		return 31 * result + (selectionType == null ? 0 : selectionType.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		// Equal when the MDX matches ignoring case and the type is the same constant; e.g.
		// "[Time].[2020]" and "[TIME].[2020]" as FunCall are equal whatever their captions.
		if (obj instanceof Selection) {
			Selection other = (Selection) obj;
			return StringUtil.equals(other.getMdx().toUpperCase(),
					this.getMdx().toUpperCase())
					&& other.getSelectionType() == this.getSelectionType();
		}
		return false;
	}
}
