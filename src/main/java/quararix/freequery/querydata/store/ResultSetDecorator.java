package quararix.freequery.querydata.store;

import java.io.Reader;
import java.lang.reflect.Constructor;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbcp.DelegatingResultSet;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.client.maskingrule.IMaskingRule;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.repository.mask.MaskingRuleBO;
import quararix.net.sf.json.JSONObject;
import quararix.repository.DAOModule;
import quararix.util.MaskingType;


/**
 * 报表查询结果集的装饰器：按列的掩码规则（与 GridDataDecorator 同样选取）在取值时掩码。
 * The rules of a column run in order, each on the value the one before left; the rule gets the
 * 0-based column index. Columns without rules, and getters no rule has a method for, read the
 * wrapped result set as it is.
 */
public class ResultSetDecorator extends DelegatingResultSet {
	private ResultSet rs;
	/** 1-based column index to the rules of the column */
	private Map<Integer, List<IMaskingRule>> rules;

	private ResultSetDecorator(ResultSet rs, Map<Integer, List<IMaskingRule>> rules) {
		// The statement passed up is null, so getStatement is overridden below to return the
		// wrapped set's statement.
		super((Statement) null, rs);
		this.rs = rs;
		this.rules = rules;
	}

	public Statement getStatement() throws SQLException {
		return rs.getStatement();
	}

	/**
	 * The result set with the masking rules of the state's output fields; the result set itself
	 * when there is no state or no output fields, the query is an extract run, or no column has a
	 * rule.
	 */
	public static ResultSet resultSetWarp(ResultSet rs, BusinessViewState state, BusinessViewBO view)
			throws SQLException {
		if (state == null || state.isExtract() || state.getOutputFields() == null)
			return rs;
		ResultSetMetaData meta = rs.getMetaData();
		List<String> headers = new ArrayList<String>();
		// Headers follow column order, so list position i - 1 is JDBC column i; the rule map keys
		// below are these list positions.
		for (int i = 1; i <= meta.getColumnCount(); i++)
			headers.add(meta.getColumnName(i));
		// A fresh map replaces any left on the state by an earlier call; it is read back after
		// filterFieldRule.
		state.setColumnRuleMap(new HashMap<Integer, List<MaskingRuleBO>>());
		GridDataDecorator.filterFieldRule(state, headers);
		Map<Integer, List<MaskingRuleBO>> columnRuleMap = state.getColumnRuleMap();
		if (columnRuleMap == null || columnRuleMap.isEmpty())
			return rs;
		Map<Integer, List<IMaskingRule>> rules = new HashMap<Integer, List<IMaskingRule>>();
		for (Map.Entry<Integer, List<MaskingRuleBO>> entry : columnRuleMap.entrySet()) {
			List<IMaskingRule> list = new ArrayList<IMaskingRule>();
			for (MaskingRuleBO bo : entry.getValue()) {
				IMaskingRule rule = createRule(bo, state, view, rs);
				if (rule != null)
					list.add(rule);
			}
			// A column whose rules all came back null gets no entry, so its values pass through.
			if (!list.isEmpty())
				rules.put(entry.getKey() + 1, list);
		}
		// Without any rule the caller gets the original result set, not a wrapper.
		return rules.isEmpty() ? rs : new ResultSetDecorator(rs, rules);
	}

	/**
	 * The masking class that the rule's content names (its "name"), or null when no class has that
	 * name.
	 */
	private static IMaskingRule createRule(MaskingRuleBO bo, BusinessViewState state, BusinessViewBO view,
			ResultSet rs) {
		String className = MaskingType.getAlias(new JSONObject(bo.getMaskingRule().getContent()).optString("name"));
		// A null alias skips this rule; the column's other rules still apply.
		if (className == null)
			return null;
		try {
			// Any failure here aborts the whole wrap: a missing class, no public constructor
			// taking (MaskingRuleBO, BusinessViewState, BusinessViewBO, ResultSet), a constructor
			// that throws, or a class that is not an IMaskingRule, whose cast fails inside the
			// try.
			Class<?> clazz = DAOModule.classLoader.loadClass(className);
			Constructor<?> constructor = clazz.getConstructor(MaskingRuleBO.class, BusinessViewState.class,
					BusinessViewBO.class, ResultSet.class);
			return (IMaskingRule) constructor.newInstance(bo, state, view, rs);
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.MASKRULE_EXISTSERROR, e).setDetail("className:" + className);
		}
	}

	/**
	 * A rule's method for one type of value: the rule, the 0-based column index and the value give
	 * the masked value.
	 */
	private interface RuleCall<V> {
		V apply(IMaskingRule rule, int index, V value);
	}

	/**
	 * The value after the rules of its column (1-based), each on the value the one before left.
	 */
	private <V> V mask(int columnIndex, V value, RuleCall<V> call) {
		// Columns with no entry return the value read, unchanged.
		List<IMaskingRule> list = rules.get(columnIndex);
		if (list != null)
			for (IMaskingRule rule : list)
				value = call.apply(rule, columnIndex - 1, value);
		return value;
	}

	public String getString(int columnIndex) throws SQLException {
		return mask(columnIndex, rs.getString(columnIndex), IMaskingRule::executeString);
	}

	public Object getObject(int columnIndex) throws SQLException {
		return mask(columnIndex, rs.getObject(columnIndex), IMaskingRule::executeObject);
	}

	public int getInt(int columnIndex) throws SQLException {
		int value = rs.getInt(columnIndex);
		// wasNull must be asked right after getInt, before any other read; a SQL NULL skips the
		// rules and returns the driver's value.
		Integer masked = rs.wasNull() ? value : mask(columnIndex, value, IMaskingRule::executeInteger);
		// A rule that returns null gives 0, the value JDBC uses for NULL.
		return masked == null ? 0 : masked;
	}

	public long getLong(int columnIndex) throws SQLException {
		long value = rs.getLong(columnIndex);
		Long masked = rs.wasNull() ? value : mask(columnIndex, value, IMaskingRule::executeLong);
		return masked == null ? 0 : masked;
	}

	public float getFloat(int columnIndex) throws SQLException {
		float value = rs.getFloat(columnIndex);
		Float masked = rs.wasNull() ? value : mask(columnIndex, value, IMaskingRule::executeFloat);
		return masked == null ? 0 : masked;
	}

	public double getDouble(int columnIndex) throws SQLException {
		double value = rs.getDouble(columnIndex);
		Double masked = rs.wasNull() ? value : mask(columnIndex, value, IMaskingRule::executeDouble);
		return masked == null ? 0 : masked;
	}

	public Date getDate(int columnIndex) throws SQLException {
		return mask(columnIndex, rs.getDate(columnIndex), IMaskingRule::executeDate);
	}

	public Time getTime(int columnIndex) throws SQLException {
		return mask(columnIndex, rs.getTime(columnIndex), IMaskingRule::executeTime);
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return mask(columnIndex, rs.getTimestamp(columnIndex), IMaskingRule::executeTimestamp);
	}

	public Clob getClob(int columnIndex) throws SQLException {
		return mask(columnIndex, rs.getClob(columnIndex), IMaskingRule::executeClob);
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return mask(columnIndex, rs.getCharacterStream(columnIndex), IMaskingRule::executeReader);
	}

	public String getString(String columnLabel) throws SQLException {
		// Labels resolve to an index so the masked index getters run; the same holds for every
		// label getter below.
		return getString(rs.findColumn(columnLabel));
	}

	public Object getObject(String columnLabel) throws SQLException {
		return getObject(rs.findColumn(columnLabel));
	}

	public int getInt(String columnLabel) throws SQLException {
		return getInt(rs.findColumn(columnLabel));
	}

	public long getLong(String columnLabel) throws SQLException {
		return getLong(rs.findColumn(columnLabel));
	}

	public float getFloat(String columnLabel) throws SQLException {
		return getFloat(rs.findColumn(columnLabel));
	}

	public double getDouble(String columnLabel) throws SQLException {
		return getDouble(rs.findColumn(columnLabel));
	}

	public Date getDate(String columnLabel) throws SQLException {
		return getDate(rs.findColumn(columnLabel));
	}

	public Time getTime(String columnLabel) throws SQLException {
		return getTime(rs.findColumn(columnLabel));
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return getTimestamp(rs.findColumn(columnLabel));
	}

	public Clob getClob(String columnLabel) throws SQLException {
		return getClob(rs.findColumn(columnLabel));
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return getCharacterStream(rs.findColumn(columnLabel));
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return rs.getObject(columnIndex, type);
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return rs.getObject(columnLabel, type);
	}
}
