/*
 * A renderable hierarchy level with a zero-based depth, its owning hierarchy, a unique name and a
 * settable caption.
 */
package quararix.olap.query;

/**
* 表示Olap的一个层次级别
* **/
public interface ILevel extends IRenderableText {
	
	/**
	 * 层次级别的深度,从0开始，0代表最顶级别
	 */
	int getDepth();
	
	/**
	 * 获得所属层次的名称
	 */
	String getHierarchyName();
	
	/**
	 * 获得所属的层次
	 */
	IHierarchy getHierarchy();
	
	String getUniqueName();
	
	void setCaption(String caption);

}
