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
	private String sql;

	public VirtualPreparedStatement(String poolName, String sql) {
		super(poolName);
		this.sql = sql;
	}

	public ResultSet executeQuery() throws SQLException {
		return executeQuery(sql);
	}

	public boolean execute() throws SQLException {
		return execute(sql);
	}

	public void clearParameters() throws SQLException {
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return executeQuery().getMetaData();
	}

	// The other members of the JDBC interface.

	public int executeUpdate() throws SQLException {
		throw new SQLFeatureNotSupportedException("executeUpdate");
	}

	public void setNull(int arg0, int arg1) throws SQLException {
		
	}

	public void setBoolean(int arg0, boolean arg1) throws SQLException {
		
	}

	public void setByte(int arg0, byte arg1) throws SQLException {
		
	}

	public void setShort(int arg0, short arg1) throws SQLException {
		
	}

	public void setInt(int arg0, int arg1) throws SQLException {
		
	}

	public void setLong(int arg0, long arg1) throws SQLException {
		
	}

	public void setFloat(int arg0, float arg1) throws SQLException {
		
	}

	public void setDouble(int arg0, double arg1) throws SQLException {
		
	}

	public void setBigDecimal(int arg0, BigDecimal arg1) throws SQLException {
		
	}

	public void setString(int arg0, String arg1) throws SQLException {
		
	}

	public void setBytes(int arg0, byte[] arg1) throws SQLException {
		
	}

	public void setDate(int arg0, Date arg1) throws SQLException {
		
	}

	public void setTime(int arg0, Time arg1) throws SQLException {
		
	}

	public void setTimestamp(int arg0, Timestamp arg1) throws SQLException {
		
	}

	public void setAsciiStream(int arg0, InputStream arg1, int arg2) throws SQLException {
		
	}

	public void setUnicodeStream(int arg0, InputStream arg1, int arg2) throws SQLException {
		
	}

	public void setBinaryStream(int arg0, InputStream arg1, int arg2) throws SQLException {
		
	}

	public void setObject(int arg0, Object arg1, int arg2) throws SQLException {
		
	}

	public void setObject(int arg0, Object arg1) throws SQLException {
		
	}

	public void addBatch() throws SQLException {
		throw new SQLFeatureNotSupportedException("addBatch");
	}

	public void setCharacterStream(int arg0, Reader arg1, int arg2) throws SQLException {
		
	}

	public void setRef(int arg0, Ref arg1) throws SQLException {
		
	}

	public void setBlob(int arg0, Blob arg1) throws SQLException {
		
	}

	public void setClob(int arg0, Clob arg1) throws SQLException {
		
	}

	public void setArray(int arg0, Array arg1) throws SQLException {
		
	}

	public void setDate(int arg0, Date arg1, Calendar arg2) throws SQLException {
		
	}

	public void setTime(int arg0, Time arg1, Calendar arg2) throws SQLException {
		
	}

	public void setTimestamp(int arg0, Timestamp arg1, Calendar arg2) throws SQLException {
		
	}

	public void setNull(int arg0, int arg1, String arg2) throws SQLException {
		
	}

	public void setURL(int arg0, URL arg1) throws SQLException {
		
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		throw new SQLFeatureNotSupportedException("getParameterMetaData");
	}

	public void setRowId(int arg0, RowId arg1) throws SQLException {
		
	}

	public void setNString(int arg0, String arg1) throws SQLException {
		
	}

	public void setNCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException {
		
	}

	public void setNClob(int arg0, NClob arg1) throws SQLException {
		
	}

	public void setClob(int arg0, Reader arg1, long arg2) throws SQLException {
		
	}

	public void setBlob(int arg0, InputStream arg1, long arg2) throws SQLException {
		
	}

	public void setNClob(int arg0, Reader arg1, long arg2) throws SQLException {
		
	}

	public void setSQLXML(int arg0, SQLXML arg1) throws SQLException {
		
	}

	public void setObject(int arg0, Object arg1, int arg2, int arg3) throws SQLException {
		
	}

	public void setAsciiStream(int arg0, InputStream arg1, long arg2) throws SQLException {
		
	}

	public void setBinaryStream(int arg0, InputStream arg1, long arg2) throws SQLException {
		
	}

	public void setCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException {
		
	}

	public void setAsciiStream(int arg0, InputStream arg1) throws SQLException {
		
	}

	public void setBinaryStream(int arg0, InputStream arg1) throws SQLException {
		
	}

	public void setCharacterStream(int arg0, Reader arg1) throws SQLException {
		
	}

	public void setNCharacterStream(int arg0, Reader arg1) throws SQLException {
		
	}

	public void setClob(int arg0, Reader arg1) throws SQLException {
		
	}

	public void setBlob(int arg0, InputStream arg1) throws SQLException {
		
	}

	public void setNClob(int arg0, Reader arg1) throws SQLException {
		
	}
}
