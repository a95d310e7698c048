/*
 * Wraps one stored user property, known only by its id, so that formulas can read it. Each getter
 * reloads the property through getUserProperty, which keeps the loaded object as a request
 * attribute keyed by the id, so repeated reads in one request load it once. getValue runs the
 * property's SQL expression on its data source and turns the first column of the result into a
 * parenthesised, comma-separated list of SQL literals. That text is cached in a session map per
 * user, keyed by property name. clearCache drops one entry or the whole map, so the next getValue
 * runs the query again.
 */
package quararix.freequery.client.userproperty;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.freequery.expression.Expression;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.SQLExecutor;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.UserProperty;
import quararix.oltp.FreeQueryModule;
import quararix.state.IStateModule;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * 用户属性对象，可供公式使用
 * 
 */
public class UserPropertyBO {
	private Logger logger = Logger.getLogger(UserPropertyBO.class);

	/**
	 * Only the id is kept; every other attribute is read through getUserProperty, so getters
	 * reflect the property as loaded in the current request.
	 */
	private String id;

	/**
	 * 创建一个实例
	 * 
	 * @param userProperty
	 */
	public UserPropertyBO(UserProperty userProperty) {
		this.id = userProperty.getId();
	}

	@Override
	public int hashCode() {
		// Hashes the loaded property, so calling this can trigger the request-scoped load.
		return this.getUserProperty().hashCode();
	}

	/**
	 * 该用户属性的唯一Id
	 * 
	 * @return
	 */
	public String getId() {
		return id;
	}

	/**
	 * 该用户属性所属的数据源对象
	 * 
	 * @return
	 */
	public DataSource getDataSource() {
		return this.getUserProperty().getDataSource();
	}

	/**
	 * 该用户属性所属的数据源Id
	 * 
	 * @return
	 */
	public String getDsId() {
		return this.getUserProperty().getDataSource().getId();
	}

	/**
	 * 用户属性的名称
	 * 
	 * @return
	 */
	public String getName() {
		return this.getUserProperty().getName();
	}

	/**
	 * 用户属性的别名
	 * 
	 * @return
	 */
	public String getAlias() {
		return this.getUserProperty().getAlias();
	}

	/**
	 * 用户属性的描述
	 * 
	 * @return
	 */
	public String getDesc() {
		return this.getUserProperty().getDesc();
	}

	/**
	 * 用户属性的数据类型
	 * 
	 * @return
	 */
	public ValueType getDataType() {
		return this.getUserProperty().getDataType();
	}

	/**
	 * 用户属性的SQL公式
	 * 
	 * @return
	 */
	public String getExpression() {
		return this.getUserProperty().getExpression();
	}

	/**
	 * 获得用户属性对象
	 * 
	 * @return
	 */
	private UserProperty getUserProperty() {
		IStateModule stateModule = FreeQueryModule.getInstance().getStateModule();
		// The request attribute key is the bare property id.
		UserProperty value = (UserProperty) stateModule.getRequestAttribute(getId());
		if (value == null) {
			value = FreeQueryDAOFactory.getUserPropertyDAO().load(getId());
			// Later getters in the same request read this stored instance instead of going back to
			// the DAO.
			stateModule.setRequestAttribute(getId(), value);
		}
		return value;
	}

	// 用户属性缓存名称的前缀
	public static final String USER_PROPERTIES = "USER_PROPERTIES";

	/**
	 * 获得用户属性的缓存Map
	 * 
	 * @return
	 */
	private static Map<String, String> getCacheMap() {
		String key = getCacheName();
		IStateModule stateModule = FreeQueryModule.getInstance().getStateModule();
		Map<String, String> props = (Map<String, String>) stateModule.getSessionAttribute(key);
		// On first use an empty map is created and registered in the session, so entries put into
		// it by getValue persist for later requests.
		if (props == null) {
			props = new HashMap<String, String>();
			stateModule.setSessionAttribute(key, props);
		}
		return props;
	}

	/**
	 * 获得用户属性在会话中的缓存对象名称
	 * 
	 * @return
	 */
	private static String getCacheName() {
		IStateModule stateModule = FreeQueryModule.getInstance().getStateModule();
		// For example, a current user named admin gives the key USER_PROPERTIES_admin, so each
		// user has a separate cache map.
		return USER_PROPERTIES + "_" + stateModule.getCurrentUser().getName();
	}

	/**
	 * 清空用户属性的缓存.
	 * 
	 * @param userPropName
	 */
	public static void clearCache(String userPropName) {
		String key = getCacheName();
		IStateModule stateModule = FreeQueryModule.getInstance().getStateModule();
		Map<String, String> props = (Map<String, String>) stateModule.getSessionAttribute(key);
		if (props != null) {
			// A null or empty name removes the whole map, clearing every cached value for the
			// current user; otherwise only that property's entry is dropped. Nothing happens if no
			// map exists yet.
			if (StringUtil.isNullOrEmpty(userPropName)) {
				stateModule.removeSessionAttribute(key);
			} else {
				props.remove(userPropName);
			}
		}
	}

	/**
	 * Returns the values as an SQL list literal; for example, a STRING property whose query
	 * returns O'Neil and Smith yields ('O''Neil','Smith'), and an INTEGER property returning 3 and
	 * 5 yields (3,5).
	 */
	public String getValue() {
		Map<String, String> props = getCacheMap();
		// A missing entry means it has not been computed; once stored, the query is not run again
		// for this name until clearCache removes it.
		if (props.get(getName()) == null) {
			String txtExpression = this.getExpression();
			Expression expression = new Expression(txtExpression, null);
			GridData gridData = SQLExecutor.execute(this.getDataSource().getId(), expression.getSQLPart()
					.getSqlStr(), Integer.MAX_VALUE, true, false, 0, this.getId());
			ValueType type = this.getDataType();
			int len = gridData.getRowsCount();
			StringBuffer ret = new StringBuffer();
			ret.append("(");
			for (int i = 0; i < len; i++) {
				// Only column 0 of each row is used; any other columns are ignored.
				CellData cell = gridData.get(i, 0);
				switch (type) {
				case DATE:
					// quoteDate turns a null date into the bare word null, so the list stays well
					// formed.
					ret.append(quoteDate(cell.getDateValue(), "yyyy-MM-dd"));
					break;
				case DOUBLE:
					ret.append(cell.getDoubleValue());
					break;
				case INTEGER:
					ret.append(cell.getIntValue());
					break;
				case DATETIME:
					ret.append(quoteDate(cell.getDateValue(), "yyyy-MM-dd HH:mm:ss"));
					break;
				case STRING:
					// 单引号需转义，以免破坏生成的SQL
					String str = cell.getStringValue();
					ret.append("'").append(str == null ? null : str.replace("'", "''")).append("'");
					break;
				case TIME:
					ret.append(quoteDate(cell.getDateValue(), "HH:mm:ss"));
					break;
				case UNKNOWN:
					ret.append(cell.getValue());
					break;
				default:
					// For a type not listed here nothing is appended for the row, but the
					// separating comma below is still added.
					logger.info("User Property with error value type: " + type);
				}

				// Commas go only between items, never after the last one.
				if (i != len - 1)
					ret.append(",");
			}
			// An empty result gives ('') rather than ().
			if (len == 0) {
				ret.append("''");
			}
			ret.append(")");
			props.put(getName(), ret.toString());
		}
		return props.get(getName());
	}

	private static String quoteDate(Date date, String pattern) {
		if (date == null)
			return "null";
		// A new SimpleDateFormat is built on each call, since that class holds mutable state and
		// is not safe to share across threads.
		return "'" + new SimpleDateFormat(pattern).format(date) + "'";
	}
}
