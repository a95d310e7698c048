/*
 * Base for condition wrappers: modify() passes on to an optional Modifier and does nothing when
 * none is set.
 */
package quararix.freequery.report;

import org.w3c.dom.Element;

public class Conditionable extends XmlObject{
	
	protected Modifier modifier;
	
	public Conditionable(Element elem) {
		super(elem);
	}
	
	public void setModifier(Modifier modifier) {
		this.modifier = modifier;
	}
	
	public void modify() {
		if(this.modifier != null) {
			this.modifier.modify();
		}
	}
}
