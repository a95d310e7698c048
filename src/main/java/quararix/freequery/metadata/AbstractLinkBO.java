/*
 * Base for a join link between a source field and a destination field of two tables, providing
 * text rendering, equality and the join condition built from those fields.
 */
package quararix.freequery.metadata;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.freequery.expression.Expression;
import quararix.freequery.expression.TextExpressionItem;
import quararix.freequery.repository.ITableLink;
import quararix.util.StringUtil;

public abstract class AbstractLinkBO implements ITableLink{
	
	public abstract String getSrcTableId();
	public abstract String getDestTableId();
	
	public abstract AbstractFieldBO getSrcField();
	public abstract AbstractFieldBO getDestField();
	
	public abstract AbstractTable getSrcTable();
	public abstract AbstractTable getDestTable();
	
	
	public String toString(){
		String type=null;
		// Renders source table.field, then a symbol for the join type, then destination
		// table.field, for example a.x<--b.y for a LeftJoin.
		switch(this.getLinkType()){
		case FullJoin: type="<->";break;
		case DefaultJoin: type="=";break;
		case InnerJoin: type="==";break;
		case LeftJoin: type="<--";break;
		case RightJoin: type="-->";
		}
		return this.getSrcTable().getName()+"."+this.getSrcField().getName()
		+type+this.getDestTable().getName()+"."+this.getDestField().getName();
	}
	
	public boolean equals(Object o){
		if(!(o instanceof ITableLink))
			return false;
		ITableLink destLink = (ITableLink)o;
		if(this.getLinkType()!=destLink.getLinkType())
			return false;
		// Fields are compared null-safely using field equality. The link expression and the tables
		// are not compared, and any ITableLink implementation can match.
		if(this.getSrcField()==null?destLink.getSrcField()!=null:!this.getSrcField().equals(destLink.getSrcField()))
			return false;
		if(this.getDestField()==null?destLink.getDestField()!=null:!this.getDestField().equals(destLink.getDestField()))
			return false;
		return true;
	}
	
	public Expression getLinkConditionExp(){
		Expression rtn = new Expression("",null);
		// A non-empty custom expression text replaces the default srcField = destField condition.
		if(!StringUtil.isNullOrEmpty(this.getExpression())){
			Expression tmpExp = new Expression(this.getExpression(),null);
			rtn.addExpressionItem(tmpExp);
		}else{
			rtn.addExpressionItem(this.getSrcField());
			rtn.addExpressionItem(new TextExpressionItem(" = "));
			rtn.addExpressionItem(this.getDestField());
		}
		return rtn;
	}
	public abstract Element getXmlNode(Document doc);
}
