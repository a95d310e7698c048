/*
 * Edits a 'condition-group' element as a tree of conditions and nested groups. The create methods
 * append a new child element and return a wrapper for it. toList wraps the current child elements
 * in document order, and remove deletes by position in that list. Each change calls modify first,
 * and each created child gets this group's modifier so its own edits are reported too.
 */
package quararix.freequery.report;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.freequery.util.ConditionGroupType;
import quararix.util.StringUtil;

public class ConditionGroup extends Conditionable {

	public ConditionGroup(Element elem) {
		super(elem);
	}
	
	public void setGroupType(ConditionGroupType type)
	{
		this.modify();
		this.elem.setAttribute("type", type.toString());
	}
	
	public ConditionGroupType getGroupType()
	{
		// A missing or empty type reads as AND. Any other text must exactly match a
		// ConditionGroupType constant name, or valueOf throws IllegalArgumentException.
		if(StringUtil.isNullOrEmpty(this.elem.getAttribute("type")))
		{
			return ConditionGroupType.AND;
		}else{
			return ConditionGroupType.valueOf(this.elem.getAttribute("type"));
		}
	}

	public String getFieldId() {
		return this.elem.getAttribute("field-id");
	}
	
	public void setFieldId(String fieldId) {
		this.modify();
		this.elem.setAttribute("field-id", fieldId);
	}
	
	public Condition createCondition()
	{
		this.modify();
		// The child is created by the group's own document so that it can be appended here.
		Element tmpElem = this.elem.getOwnerDocument().createElement("condition");
		elem.appendChild(tmpElem);
		Condition rtn = new Condition(tmpElem);
		// Passing the modifier on lets edits on the child reach the same listener.
		rtn.setModifier(modifier);
		return rtn;
	}
	
	public ConditionGroup createConditionGroup()
	{
		this.modify();
		Element tmpElem = this.elem.getOwnerDocument().createElement("condition-group");
		elem.appendChild(tmpElem);
		ConditionGroup rtn = new ConditionGroup(tmpElem);
		rtn.setModifier(modifier);
		return rtn;
	}

	public void remove(int index)
	{
		// index must be between 0 and size()-1, or get throws IndexOutOfBoundsException. Example:
		// with children condition, text node, condition-group, remove(1) deletes the group.
		this.modify();
		// Index counts the children that toList lists, so whitespace text nodes are not counted.
		elem.removeChild(toList().get(index).toElement());
	}
	
	public List<Conditionable> toList()
	{
		// Wrappers built here get no modifier, so their setters notify nobody. Use the objects the
		// create methods return, or call setModifier, when changes must be reported.
		ArrayList<Conditionable> rtn = new ArrayList<Conditionable>();
		NodeList childs = this.elem.getChildNodes();
		int len = childs.getLength();
		for(int i = 0; i < len; i++)
		{
			// Children that are not elements, such as whitespace text nodes, are skipped.
			if(!(childs.item(i) instanceof Element))
			{
				continue;
			}
			Element tmpElem = (Element)childs.item(i);
			// Elements with other tag names are also skipped, so only conditions and groups are
			// listed and counted.
			if(tmpElem.getTagName().equals("condition")){
				rtn.add(new Condition(tmpElem));
			}else if(tmpElem.getTagName().equals("condition-group")){
				rtn.add(new ConditionGroup(tmpElem));
			}
		}
		
		return rtn;
	}
	
	public int size()
	{
		// Rebuilds the list on each call, so the cost grows with the number of child nodes.
		return toList().size();
	}
}
