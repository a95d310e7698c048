/*
 * Renders a function call node as a marker of the form ^F_name(args)^ built from its children's
 * texts, and prunes empty argument children. clearEmptyParam is the pruning pass, and
 * getExpressionText joins whatever children remain, leaving no comma after blank ones.
 */
package quararix.freequery.expression.ast;

import quararix.freequery.util.NodeType;
import quararix.util.StringUtil;

/**
 * 函数节点
 */
public class FunctionNode extends Node {

    private static final long serialVersionUID = -7665678901709452251L;

    public FunctionNode() {
    }

    @Override
    public String getExpressionText() {


        StringBuilder result = new StringBuilder();
        // For node text SUM with children rendering a and b, the builder holds ^F_SUM(a,b, and
        // once the trailing comma is cut it yields ^F_SUM(a,b)^.
        result.append("^").append("F_").append(this.getText()).append("(");

        Node child = getFirstChild();
        while (child != null) {
        	// A child whose text is empty or only spaces is appended without a comma, so it adds
        	// no separate argument.
        	if(isBlank(child.getExpressionText())){
        		result.append(child.getExpressionText());
        	}else{
        		result.append(child.getExpressionText()).append(',');
        	}
            
            child = child.getNextSibling();
        }

        // With no children the last character is the opening parenthesis, so nothing is cut and
        // the result is ^F_SUM()^.
        if (result.charAt(result.length() - 1) == ',')
            result.setLength(result.length() - 1);
        result.append(")").append("^");
        return result.toString();
    }
    /**
     * 判断是否为空白字符
     */
    public boolean isBlank(String value){
    	// Only space characters are removed, so a value holding tabs or newlines does not count as
    	// blank.
    	value = value.replace(" ", "");
    	return StringUtil.isNullOrEmpty(value)?true:false;
    }
    
    @Override
    public NodeType getNodeType() {
        return NodeType.FUNCTION;
    }

    @Override
    public boolean clearEmptyParam() {
        // Unlinks whitespace-only text children and any child whose own clearEmptyParam returns
        // true. lastNode is the last kept child: a removed node's successor is linked to it, or
        // becomes the first child when nothing has been kept yet.
        Node child = getFirstChild();
        Node lastNode = null;
        while (child != null) {
            boolean removed = false;
            if (child.getNodeType() == NodeType.TEXT
                    && child.getText().trim().length() == 0)
                removed = true;
            else
                removed = child.clearEmptyParam();

            if (removed) {
                if (lastNode == null)
                    this.setFirstChild(child.getNextSibling());
                else
                    lastNode.setNextSibling(child.getNextSibling());
            } else {
                lastNode = child;
            }
            child = child.getNextSibling();
        }

        // Always false, so a function node is never removed by its parent's pass, even when it has
        // no arguments left.
        return false;
    }
    
    public String getFunctionId(){
    	
    	// Node text SUM with surrounding spaces gives func_SUM.
    	return "func_"+this.getText().trim()+"";
    }

}
