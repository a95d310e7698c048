/*
 * Tells the ANTLR tree builder which node class to create for each token type, so a parsed
 * expression becomes a tree of this package's node classes. Each listed numeric type maps to one
 * node class, and two of those types both yield TextNode. Any type not listed gets a plain
 * CommonAST node.
 */
package quararix.freequery.expression.antlr;

import antlr.ASTFactory;
import antlr.CommonAST;

import quararix.freequery.expression.ast.ColumnNode;
import quararix.freequery.expression.ast.ExpressionNode;
import quararix.freequery.expression.ast.FilterNode;
import quararix.freequery.expression.ast.FunctionNode;
import quararix.freequery.expression.ast.FunctionParamNode;
import quararix.freequery.expression.ast.ParamIgnoreAreaNode;
import quararix.freequery.expression.ast.ParamNode;
import quararix.freequery.expression.ast.RAWSQLQueryNode;
import quararix.freequery.expression.ast.SubQueryNode;
import quararix.freequery.expression.ast.TableNode;
import quararix.freequery.expression.ast.TextNode;
import quararix.freequery.expression.ast.UserPropNode;

/**
 * 表达式语法分析后生成的节点工厂类
 */
public class ExpressionASTFactory extends ASTFactory {

    @Override
    @SuppressWarnings("rawtypes")
    public Class getASTNodeType(int tokenType) {
        // The case values must equal the token numbers the grammar assigns, because renumbering
        // the grammar silently changes which class each node receives.
        switch (tokenType) {
        case 5:
            return TextNode.class;
        case 17:
            return TextNode.class;
        case 6:
            return ParamNode.class;
        case 7:
            return ColumnNode.class;
        case 8:
            return FilterNode.class;
        case 9:
            return TableNode.class;
        case 10:
            return FunctionNode.class;
        case 11:
            return FunctionParamNode.class;
        case 12:
            return UserPropNode.class;
        case 13:
            return SubQueryNode.class;
        case 14:
            return ParamIgnoreAreaNode.class;
        case 4:
            return ExpressionNode.class;
        case 16:
            return RAWSQLQueryNode.class;
        // A CommonAST has none of the Node behaviour such as getExpressionText.
        default:
            return CommonAST.class;
        }
    }
}
