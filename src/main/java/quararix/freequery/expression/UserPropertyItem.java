/*
 * Turns a named user property into a literal SQL fragment within an expression. The property's
 * value is read each time SQL is generated, so the current stored value is used.
 */
package quararix.freequery.expression;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.client.userproperty.UserPropertyBO;
import quararix.freequery.expression.ast.UserPropNode;
import quararix.freequery.metadata.SQLPart;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.util.SQLPartType;

public class UserPropertyItem implements IExpressionItem {

	private String propName;

	/**
	 * A missing property raises USER_PROPERTY_NOT_EXIST with the property name as detail, rather
	 * than giving empty SQL.
	 */
	public SQLPart getSQLPart() {
		UserPropertyBO prop = FreeQueryDAOFactory.getUserPropertyDAO().getPropertyByName(propName);
		if (prop == null)
			throw new QuararixException(FreeQueryErrorCode.USER_PROPERTY_NOT_EXIST).setDetail(propName);
		
		// get value from user property
		String sqlPart = prop.getValue();
		// create sql part
		return new SQLPart(SQLPartType.SQLSTR, sqlPart);
	}

	public String getPropertyName() {
		return propName;
	}

	public UserPropertyItem(String propName) {
		this.propName = propName;
	}

	public UserPropertyItem(UserPropNode node) {
		this.propName = node.getPropName();
	}

	/**
	 * A user property belongs to no business view, so this always returns null.
	 */
	public String getBusinessViewId() {
		return null;
	}

}
