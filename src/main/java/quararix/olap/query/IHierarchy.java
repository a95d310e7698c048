/*
 * A renderable hierarchy giving its caption, unique name and dimension caption, with a settable
 * caption.
 */
package quararix.olap.query;

/**
* 表示表示Olap的层次
* **/
public interface IHierarchy extends IRenderableText {
	
	String getHierarchyCaption();
	
	String getDimensionCaption();
	
	String getHierarchyUniqueName();
	
	void setHierarchyCaption(String hierarchyCaption);
}
