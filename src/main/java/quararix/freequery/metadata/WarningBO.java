/*
 * Holds one warning rule of a business view: an id, a name, a format string and an expression text
 * that is parsed into an Expression bound to the view's id. An instance is made either fresh, with
 * a generated id, or from a "warning" XML element. getXmlNode writes the same attribute names
 * back, so reading and writing share one element shape. Setting the expression text rebuilds the
 * parsed Expression, so the text and the parsed form stay in step.
 */
package quararix.freequery.metadata;

import java.io.Serializable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import quararix.freequery.expression.Expression;
import quararix.freequery.expression.IExpressionItem;
import quararix.util.JSONFields;
import quararix.util.UUIDGenerator;

@JSONFields(fields = "id,desc,expressionText,format")
public class WarningBO implements Serializable {
	public static final String EL_WARNING = "warning";
	public static final String ATTR_ID = "id";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_FORMAT = "format";
	public static final String ATTR_EXPR = "expr";

	public WarningBO(BusinessViewBO viewBO) {
		this.viewBO = viewBO;
		this.id = UUIDGenerator.generate();
	}

	public WarningBO(Element element, BusinessViewBO viewBO) {
		// Assigned before setExpressionText runs, because that setter reads viewBO to get the
		// business view id.
		this.viewBO = viewBO;
		this.id = element.getAttribute(ATTR_ID);
		this.setExpressionText(element.getAttribute(ATTR_EXPR));
		name = element.getAttribute(ATTR_NAME);
		format = element.getAttribute(ATTR_FORMAT);
	}

	private BusinessViewBO viewBO;
	private String id;
	private String name;
	private String expressionText;
	private String format;

	private Expression expression;

	public String getId() {
		return id;
	}

	public Expression getExpression() {
		return expression;
	}

	public String getExpressionText() {
		return expressionText;
	}

	public void setExpressionText(String expression) {
		this.expressionText = expression;
		// A warning with no view still gets an Expression, built with a null view id.
		String bizViewId = viewBO == null ? null : viewBO.getId();
		this.expression = new Expression(expression, bizViewId);
	}

	public Node getXmlNode(Document doc) {
		Element result = doc.createElement(EL_WARNING);
		result.setAttribute(ATTR_ID, this.getId());
		result.setAttribute(ATTR_EXPR, this.getExpressionText());
		result.setAttribute(ATTR_NAME, name);
		result.setAttribute(ATTR_FORMAT, format);
		return result;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * The parsed expression exists only after setExpressionText has run, so a warning built with
	 * the one-argument constructor must have its text set before this call.
	 */
	public List<IExpressionItem> getWarningExpr() {
		return this.expression.getExpressionItems();
	}

	@Override
	public String toString() {
		return "WarningBO [name=" + name + ", expressionText=" + expressionText + ", format=" + format + "]";
	}
}
