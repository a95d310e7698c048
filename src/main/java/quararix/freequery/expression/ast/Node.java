package quararix.freequery.expression.ast;

import antlr.CommonAST;
import antlr.collections.AST;

import quararix.freequery.util.NodeType;

/**
 * 表达式语法树的节点。ExpressionBuilder 解析表达式文本时由 ExpressionASTFactory 按记号类型创建；子节点和兄弟节点都是 Node。
 */
public abstract class Node extends CommonAST {
	private static final long serialVersionUID = 2517704513658243811L;

	public abstract NodeType getNodeType();

	/**
	 * The node written back in the expression syntax, so that parsing the text gives the node again.
	 */
	public abstract String getExpressionText();

	/**
	 * Removes empty function parameters below the node; true when the node itself is empty and may
	 * be removed by its parent. A plain node removes nothing.
	 */
	public boolean clearEmptyParam() {
		return false;
	}

	@Override
	public Node getFirstChild() {
		// These casts rely on every child and sibling being a Node, as the factory creates them.
		return (Node) super.getFirstChild();
	}

	@Override
	public Node getNextSibling() {
		return (Node) super.getNextSibling();
	}

	/**
	 * The child at index (from 0), or null when there are fewer children.
	 */
	public Node getChild(int index) {
		// A negative index gives the first child; past the last child the walk stops at null.
		AST child = super.getFirstChild();
		for (int i = 0; i < index && child != null; i++)
			child = child.getNextSibling();
		return (Node) child;
	}
}
