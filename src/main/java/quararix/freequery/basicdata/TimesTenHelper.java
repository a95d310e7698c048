/*
 * Lists the procedures of a schema, and the arguments of a named procedure, by querying the
 * catalog views all_procedures and USER_ARGUMENTS with bound parameters. Each public method wraps
 * any exception in a QuararixException with the procedure metadata error code. In its finally
 * block it hands the result set, the statement and the caller's connection to
 * DbUtil.closeDBObject. Argument type names are mapped to ValueType by a private helper, and the
 * caller then adjusts that result for unconstrained numbers.
 */
package quararix.freequery.basicdata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.repository.BasicProcedureParam;
import quararix.util.DbUtil;
import quararix.util.ValueType;

public class TimesTenHelper {
	public static List<JDBCTable> getProcedures(Connection conn, String schemaName) {
		List<JDBCTable> result = new ArrayList<JDBCTable>();
		ResultSet rs = null;
		PreparedStatement stat = null;
		try {
			String sql = "SELECT OBJECT_NAME FROM all_procedures WHERE OBJECT_TYPE='PROCEDURE' AND OWNER=?";
			stat = conn.prepareStatement(sql);
			stat.setString(1, schemaName);

			rs = stat.executeQuery();
			while (rs.next()) {

				String procname = rs.getString("OBJECT_NAME");

				// Each procedure becomes a JDBCTable of type PROC under the given schema name.
				result.add(new JDBCTable(schemaName, procname, JDBCTable.Type.PROC, null));
			}

		} catch (SQLException e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_PROCEDURES_ERROR, e);
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_PROCEDURES_ERROR, e);
		} finally {
			DbUtil.closeDBObject(rs, stat, conn);
		}
		return result;
	}


	public static List<BasicProcedureParam> getProcedureParams(Connection conn, String procName) {
		List<BasicProcedureParam> result = new ArrayList<BasicProcedureParam>();
		ResultSet rs = null;
		PreparedStatement stat = null;
		try {
			// Rows are matched on object name alone.
			String sql = "SELECT ARGUMENT_NAME,POSITION,DATA_TYPE,DATA_PRECISION,DATA_SCALE,IN_OUT FROM USER_ARGUMENTS WHERE OBJECT_NAME=?";
			stat = conn.prepareStatement(sql);
			stat.setString(1, procName);
			rs = stat.executeQuery();
			while (rs.next()) {

				BasicProcedureParam param = new BasicProcedureParam();

				String name = rs.getString("ARGUMENT_NAME");
				param.setName(name);
				// Name, alias and description all start out as the argument name.
				param.setAlias(name);
				param.setDesc(name);

				String dataType = rs
						.getString("DATA_TYPE");
				// A row with a null DATA_TYPE produces no parameter.
				if (dataType == null) {
					continue;
				}
				// getInt returns 0 for a SQL NULL, so wasNull tells a missing precision or scale; a
				// NUMBER with neither (an unconstrained argument) is taken as DOUBLE.
				int dataPrecision = rs
						.getInt("DATA_PRECISION");
				boolean precisionNull = rs.wasNull();
				int dataScale = rs
						.getInt("DATA_SCALE");
				boolean scaleNull = rs.wasNull();
				ValueType valueType = getValueType(dataType, dataPrecision, dataScale);
				if (precisionNull && scaleNull
						&& ("NUMBER".equals(dataType) || "NUMERIC".equals(dataType))) {
					valueType = ValueType.DOUBLE;
				}
				param.setDataType(valueType);

				// POSITION becomes the parameter index.
				param.setIndex(rs.getInt("POSITION"));

				String inOut = rs.getString("IN_OUT");
				// Any IN_OUT value containing OUT, such as OUT or IN/OUT, marks the parameter by
				// setting its id to OUT. IN arguments keep whatever id the new object has.
				if (inOut.contains("OUT")) {
					param.setId("OUT");
				}

				result.add(param);
			}

		} catch (SQLException e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_PROCEDURES_ERROR,
					e);
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.META_GET_PROCEDURES_ERROR,
					e);
		} finally {
			DbUtil.closeDBObject(rs, stat, conn);
		}
		return result;
	}


	/**
	 * Exact type names are checked first, then the CHAR substring. For NUMBER, a positive scale
	 * gives DOUBLE. Otherwise precision decides: NUMBER(12,2) gives DOUBLE, NUMBER(9,0) gives
	 * INTEGER, and NUMBER(10,0) gives LONG, since ten digits can exceed the int range.
	 */
	private static ValueType getValueType(String dataType, int dataPrecision, int dataScale) {
		if ("CLOB".equals(dataType)) {
			return ValueType.ASCII;
		} else if ("BLOB".equals(dataType)) {
			return ValueType.BINARY;
		} else if ("DATE".equals(dataType)) {
			return ValueType.DATE;
		} else if ("TIMESTAMP".equals(dataType)) {
			return ValueType.DATETIME;
		} else if ("NUMBER".equals(dataType) || "NUMERIC".equals(dataType)) {
			if (dataScale > 0) {
				return ValueType.DOUBLE;
			} else {
				// A NULL precision arrives here as 0 and so yields INTEGER, unless the caller
				// overrides it because both precision and scale were NULL.
				if (dataPrecision < 10) {
					return ValueType.INTEGER;
				} else {
					return ValueType.LONG;
				}
			}
		} else if (dataType.contains("CHAR")) {
			return ValueType.STRING;
		} else {
			return ValueType.UNKNOWN;
		}
	}
}
