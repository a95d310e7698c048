/*
 * Stands in for a prepared statement over recorded results. The SQL given at construction is kept,
 * and the argument-less executeQuery and execute hand it to the SQL-taking methods reached through
 * VirtualStatement, which look the result up under the statement's pool name. getMetaData runs
 * that same query and reads the meta data of the result set it returns. The set methods and
 * clearParameters do nothing. executeUpdate, addBatch and getParameterMetaData always throw
 * SQLFeatureNotSupportedException.
 */
package quararix.virtual.database.restore;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A prepared statement of a restored data source: its query answers the result set recorded for
 * its SQL. Prepared statements are recorded without their parameters, so the values bound to it
 * are taken and not used.
 */
public class VirtualPreparedStatement extends VirtualStatement implements PreparedStatement {
	/**
	 * Fixed for the life of the statement, so every run looks up the same text whatever parameters
	 * were set in between.
	 */
	private String sql;

	/**
	 * Nothing about the SQL is checked here, so any problem with it can only surface once the
	 * statement is run.
	 */
	public VirtualPreparedStatement(String poolName, String sql) {
		super(poolName);
		this.sql = sql;
	}

	/**
	 * Goes through VirtualStatement.executeQuery, so a runtime failure in the lookup reaches the
	 * caller as an SQLException.
	 */
	public ResultSet executeQuery() throws SQLException {
		return executeQuery(sql);
	}

	/**
	 * Passes the stored SQL to the execute(String) that VirtualStatement inherits unchanged from
	 * its parent.
	 */
	public boolean execute() throws SQLException {
		return execute(sql);
	}

	/**
	 * There is nothing to clear, because the set methods below keep no values.
	 */
	public void clearParameters() throws SQLException {
	}

	/**
	 * Runs the whole query to get its columns, so it fails exactly when executeQuery would. The
	 * meta data it returns is that of the result set found for this SQL.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		return executeQuery().getMetaData();
	}

	// The other members of the JDBC interface.

	public int executeUpdate() throws SQLException {
		// Only queries are played back. An update always fails with
		// SQLFeatureNotSupportedException, which callers can tell apart from other SQLExceptions
		// by its type.
		throw new SQLFeatureNotSupportedException("executeUpdate");
	}

	/**
	 * Like every set method here, it ignores both arguments. No index range is checked and null is
	 * accepted, so binding never fails.
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		
	}

	/**
	 * The stream and reader setters never read what they are given. The stream stays where the
	 * caller left it, and closing it remains the caller's job.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		
	}

	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		
	}

	/**
	 * The target SQL type is ignored along with the value, as the scale is in the four-argument
	 * form.
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		
	}

	public void setObject(int parameterIndex, Object x) throws SQLException {
		
	}

	/**
	 * Batches are refused at the first addBatch, so a batch is never collected.
	 */
	public void addBatch() throws SQLException {
		throw new SQLFeatureNotSupportedException("addBatch");
	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		
	}

	public void setRef(int parameterIndex, Ref x) throws SQLException {
		
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		
	}

	public void setArray(int parameterIndex, Array x) throws SQLException {
		
	}

	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		
	}

	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		
	}

	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		
	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		
	}

	/**
	 * Always throws, so callers cannot learn the placeholder count from this statement.
	 */
	public ParameterMetaData getParameterMetaData() throws SQLException {
		throw new SQLFeatureNotSupportedException("getParameterMetaData");
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		
	}

	public void setNString(int parameterIndex, String value) throws SQLException {
		
	}

	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		
	}

	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		
	}

	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		
	}

	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		
	}

	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		
	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		
	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		
	}

	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		
	}

	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		
	}

	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		
	}

	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		
	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		
	}
}
