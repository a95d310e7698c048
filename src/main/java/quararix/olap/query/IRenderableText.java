/*
 * Display settings each renderable item carries: a style number, its text, a clickable flag and a
 * group name.
 */
package quararix.olap.query;

/**
* 表示可以被输出为页面，热点链接或者字符串的对象，例如Member,Cell等
* **/
public interface IRenderableText {
	void setStyleNo(int styleNo);
	
	int getStyleNo();

	String getText();
	
	boolean isClickable();
	
	void setClickable(boolean clickable);
	
	String getGroupName();
	void setGroupName(String groupName);
}
