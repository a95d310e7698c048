/*
 * Holds literal expression text and never returns null as its expression text, so joining it into
 * an area never prints "null".
 */
package quararix.freequery.expression.ast;

import quararix.freequery.util.NodeType;

/**
 * 文本节点：表达式中原样保留的文本
 */
public class TextNode extends Node {
	private static final long serialVersionUID = -5120951785113553347L;

	public TextNode() {
	}

	@Override
	public String getExpressionText() {
		return getText() == null ? "" : getText();
	}

	@Override
	public NodeType getNodeType() {
		return NodeType.TEXT;
	}
}
