/*
 * Wraps a repository Filter together with an Expression built from the filter's expression text,
 * and acts as an expression item whose SQL part is that expression's SQL string. The constructors
 * resolve the filter from a parse node (session first, then DAO), from an XML element, from an id,
 * or take one directly. An unresolved id gets a placeholder named "DeletedFilter" with an empty
 * expression. getXmlNode and loadFromXml exchange id, alias and desc through XML attributes.
 */
package quararix.freequery.metadata;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.freequery.expression.Expression;
import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.expression.ast.FilterNode;
import quararix.freequery.repository.Filter;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.FilterType;
import quararix.freequery.util.SQLPartType;

public class FilterBO implements IExpressionItem {
	public static final String EL_FILTER = "filter";
	public static final String ATTR_ID = "id";
	public static final String ATTR_NAME = "name";
	public static final String ATTR_ALIAS = "alias";
	public static final String ATTR_DESC = "desc";
	public static final String ATTR_TYPE = "type";
	/**
	 * Set by every constructor. The Filter constructor dereferences its argument, so null is not
	 * accepted there.
	 */
	public Filter filter;
	private Expression expression = null;

	public FilterBO(FilterNode node) {
		String filterId = node.getFilterId();
		// A filter held in the session takes precedence over the stored one.
		Filter filter = MetaDataRuntimeContext.getInstance().getFilterFromSession(filterId);
		if (filter == null) {
			filter = FreeQueryDAOFactory.getFilterDAO().load(filterId);
		}

		// With no filter found, a placeholder named "DeletedFilter" with an empty expression is used.
		if (filter == null) {
			this.filter = new Filter();
			this.filter.setId(filterId);
			this.filter.setName("DeletedFilter");
			// getBusinessViewId returns null, so every expression here is built without a business
			// view id.
			this.expression = new Expression("", this.getBusinessViewId());
			return;
		}
		this.filter = filter;
		this.expression = new Expression(filter.getExpression(), this.getBusinessViewId());
	}

	public FilterBO(Element node) {
		// Loads by id first, then XML attributes overwrite id, alias and desc (and the name where the
		// element has one), so the XML takes precedence.
		this(node.getAttribute(ATTR_ID));
		loadFromXml(node);
	}

	public FilterBO(String id) {
		// Unlike the node constructor, this looks only in the DAO, not the session.
		Filter tmp = FreeQueryDAOFactory.getFilterDAO().load(id);
		if (tmp != null) {
			this.filter = tmp;
			this.expression = new Expression(tmp.getExpression(), this.getBusinessViewId());
		} else {
			this.filter = new Filter();
			filter.setId(id);
			filter.setName("DeletedFilter");
			this.expression = new Expression("", this.getBusinessViewId());
		}
	}

	public FilterBO(Filter filter) {
		this.filter = filter;
		this.expression = new Expression(filter.getExpression(), this.getBusinessViewId());
	}

	@Override
	public SQLPart getSQLPart() {
		// Keeps only the expression's SQL string and wraps it as a SQLSTR part.
		String sqlStr = expression.getSQLPart().getSqlStr();
		return new SQLPart(SQLPartType.SQLSTR, sqlStr);
	}

	/**
	 * The name attribute is not written; loadFromXml then keeps the loaded filter's name.
	 */
	public Element getXmlNode(Document doc) {
		Element rtn = doc.createElement(EL_FILTER);
		rtn.setAttribute(ATTR_ID, filter.getId());
		rtn.setAttribute(ATTR_TYPE, filter.getType().name());
		rtn.setAttribute(ATTR_ALIAS, filter.getAlias());
		rtn.setAttribute(ATTR_DESC, filter.getDesc());

		return rtn;
	}

	public String getId() {
		return this.filter.getId();
	}

	public FilterType getFilterType() {
		return this.filter.getType();
	}

	public String getName() {
		return this.filter.getName();
	}

	public Expression getExpression() {
		return expression;
	}

	@Override
	public String getBusinessViewId() {
		return null;
	}

	protected void loadFromXml(Element node) {
		if (this.filter == null) {
			filter = new Filter();
		}
		filter.setId(node.getAttribute(ATTR_ID));
		if (node.hasAttribute(ATTR_NAME))
			filter.setName(node.getAttribute(ATTR_NAME));
		// DOM getAttribute returns "" for an absent attribute, so alias and desc are cleared when
		// the element lacks them, unlike the name.
		filter.setAlias(node.getAttribute(ATTR_ALIAS));
		filter.setDesc(node.getAttribute(ATTR_DESC));
	}
}
