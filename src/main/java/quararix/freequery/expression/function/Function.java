/*
 * Base class of the expression functions, each found by its node name and built by buildFrom.
 * getSQLPart drives evaluation: prepareParams turns each non-blank child node into an SQLPart in
 * params, checkParams validates them, result is reset, and the subclass's execute fills result.
 * The MDX path instead reads string values set through initApParamCount and initApParam.
 * parametersValue is passed to every argument expression so their parameters resolve.
 */
package quararix.freequery.expression.function;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.expression.TextExpressionItem;
import quararix.freequery.expression.ast.FunctionNode;
import quararix.freequery.expression.ast.Node;
import quararix.freequery.metadata.SQLPart;
import quararix.freequery.metadata.SQLPartList;
import quararix.repository.DAOModule;
import quararix.util.StringUtil;

/**
 * Base class of expression functions.
 */
public abstract class Function implements IExpressionItem {
	protected static Logger log = Logger.getLogger(Function.class);

    /**
     * Parameter values handed to each argument expression before it is turned into SQL; it stays
     * null until setParametersValue is called.
     */
    Map<String, ParamValue> parametersValue;

    protected FunctionNode functionNode;
    /**
     * Arguments of the current evaluation, holding only the non-blank ones, in node order.
     */
    protected SQLPart[] params;
    /**
     * prepareParams replaces this with a new empty list before every execute, so parts from
     * earlier runs are not kept.
     */
    protected SQLPartList result;
    /**
     * String arguments for getMDXValue. initApParamCount must be called before initApParam, or the
     * array is null.
     */
    protected String[] apParams;
    protected String bizViewId;

    public abstract boolean checkParams();
    public abstract void execute();
    
    @Override
    public String toString()
    {
        // Converting to text runs a full evaluation, including argument checks that may throw.
        return getSQLPart().getSqlStr();
    }

    /**
     * Result of the last execution of the function.
     * @return
     */
    public SQLPartList getResult()
    {
        return result;
    }

    @Override
    public SQLPart getSQLPart()
    {
    	// Arguments must be prepared first, because execute reads params and appends to result.
    	prepareParams();
        execute();
        return new SQLPart(result.getType(), result.getSqlStr());
    }

    public void initApParamCount(int count)
    {
        apParams = new String[count];
    }

    public void initApParam(int i, String value)
    {
        apParams[i] = value;
    }

    public abstract String getMDXValue();

    public void setParametersValue(Map<String, ParamValue> parametersValue)
    {
        this.parametersValue = parametersValue;
    }

    public FunctionNode getFunctionNode()
    {
        return functionNode;
    }
    
    private Expression skinExpression = null;

    /**
     * Returns the function call as an expression of its name, arguments and separators.
     */
    public Expression getSkinExpression()
    {
        // Built once and cached, so changes to the node made later are not reflected.
        if (skinExpression == null)
        {
            skinExpression = new Expression(functionNode.getText() + "(", getBusinessViewId());
            int childCount = functionNode.getNumberOfChildren();
            params = new SQLPart[childCount];
            for (int i = 0; i < childCount; i++)
            {
                Node pNode = functionNode.getChild(i);
                Expression exp = new Expression(pNode, getBusinessViewId());
                skinExpression.addExpressionItem(exp);
                if (i == childCount - 1)
                    skinExpression.addExpressionItem(new TextExpressionItem(")"));
                else
                    skinExpression.addExpressionItem(new TextExpressionItem(","));
            }
            // A call with no arguments still gets its closing parenthesis, giving name().
            if (childCount == 0)
                skinExpression.addExpressionItem(new TextExpressionItem(")"));

        }
        return skinExpression;
    }

    protected void prepareParams() {
        // Each child node is evaluated independently, with the shared parameter values applied
        // first.
        int childCount = functionNode.getNumberOfChildren();
        List<SQLPart> paramList = new ArrayList<SQLPart>();
        for (int i = 0; i < childCount; i++)
        {
            Node pNode = functionNode.getChild(i);
            Expression exp = new Expression(pNode, getBusinessViewId());
            setExprParametersValue(exp);
            SQLPartList sl = exp.getSQLPartList();
            // blank arguments are skipped
            if (!StringUtil.isNullOrEmpty(sl.getSqlStr().trim()))
            {
                SQLPart sqlPart = new SQLPart(sl.getType(), sl.getSqlStr());
                paramList.add(sqlPart);
            }
        }
        params = paramList.toArray(new SQLPart[paramList.size()]);

        // Throws before result is reset, so a failed check leaves the previous result in place.
        if (!checkParams()) {
			throw new QuararixException(FreeQueryErrorCode.FUNCTION_PARAM_NOT_COMPATIBLE).setDetail(
					StringUtil.getLanguageValue("Function")
							+ "\"" + this.getClass().getName() + "\""
							+ StringUtil.getLanguageValue("Parameteinvalid") + ".");
        }

        result = new SQLPartList();
    }

    protected void setExprParametersValue(Expression expr)
    {
    	expr.setParametersValue(parametersValue);
    }

    /**
     * Instantiates the Function subclass named by the function node.
     *
     * @param fn
     *            function expression node
     * @return Function
     */
    public static Function buildFrom(FunctionNode fn, String bizViewId) {
        String fname = fn.getText().trim();
        Function func = null;
        try {
        	// The node's trimmed text must match a class name in this package exactly; for
        	// example, CurrentUserID loads quararix.freequery.expression.function.CurrentUserID.
        	String className = "quararix.freequery.expression.function." + fname;
  
			Class funclass = DAOModule.getInstance().loadClass(className);
			// When the loader returns null, no exception is raised and null is returned.
			if (null != funclass) {
				func = (Function) funclass.newInstance();
                func.functionNode = fn;
                func.bizViewId = bizViewId;
            }
        } catch(Exception e) {
        	// Any failure while loading, instantiating or casting is logged and rethrown as a
        	// function-initialisation error naming the function.
        	log.error(e);
            throw new QuararixException(FreeQueryErrorCode.FUNCTION_CANNOT_INIT, e).setDetail(
					StringUtil.getLanguageValue("Initializationfunction")
							+ "\"" + fname + "\""
							+ StringUtil.getLanguageValue("Error") + ".");
        }
        return func;
    }
    
    @Override
    public String getBusinessViewId()
    {
        return bizViewId;
    }
}
