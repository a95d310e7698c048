/*
 * Hibernate string CLOB type whose reads and writes depend on the repository database type from
 * DAOModule. On reads, the GBase variants take the column as a plain string, and every other
 * database uses the parent type. On writes, an InputStream value is Base64-encoded on the fly and
 * bound as characters; other values are written as text or left to the parent. For Oracle the
 * value is written into an empty CLOB created in t_emptyclob, through the driver's character
 * output stream, and that CLOB is then bound to the statement.
 */
package quararix.repository;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.apache.commons.codec.binary.Base64InputStream;
import org.hibernate.HibernateException;

import quararix.QuararixException;
import quararix.util.CommonErrorCode;
import quararix.util.DBType;

/**
 * String CLOB type; input streams are written Base64-encoded.
 *
 */
public class StringClobType extends org.hibernate.type.StringClobType {
	private static final long serialVersionUID = 1L;
	@Override
    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException {
    	// The database type is looked up on each call, so behaviour follows the current repository
    	// configuration.
    	IRepository cfg = DAOModule.getInstance().getRepository();
		DBType dbType = cfg.getDatabaseType();
		switch (dbType) {
		case GBASE8T:
	    case GBASE8S_V84:
	    	// GBase: read the column directly as a string
	    	return rs.getString(names[0]);
		default:
			return super.nullSafeGet(rs, names, owner);
		}
	}
	@Override
    public void nullSafeSet(PreparedStatement st, Object value,int index) throws HibernateException, SQLException {
    	IRepository cfg = DAOModule.getInstance().getRepository();
		DBType dbType = cfg.getDatabaseType();
		switch (dbType) {
		case ORACLE:
		case ORACLE_OCI:
			if (value != null) {
				
				// Oracle path: the helper table is emptied and given one empty CLOB row, which is
				// then selected for update on the statement's own connection so its locator can be
				// written.
				Statement stat = st.getConnection().createStatement();
				stat.executeUpdate("delete from t_emptyclob");
				stat.close();
				stat =  st.getConnection().createStatement();
				stat.executeUpdate("insert into t_emptyclob values(empty_clob())");
				stat.close();
				stat =  st.getConnection().createStatement();
				ResultSet rs = stat.executeQuery("select c_clob from t_emptyclob for update");
				rs.next();
				Clob c = rs.getClob(1);
				try {
					// getCharacterOutputStream is found by reflection on the driver's Clob class;
					// if it is missing, the NoSuchMethodException becomes an SQLException.
					Method method = c.getClass().getMethod("getCharacterOutputStream");
					Writer writer = (Writer) method.invoke(c);
					if (value instanceof java.io.InputStream) {
						// Encoding mode with an Integer.MAX_VALUE line length and an empty
						// separator gives Base64 output without line breaks.
						final InputStream bin = new org.apache.commons.codec.binary.Base64InputStream((InputStream)value, true, Integer.MAX_VALUE, "".getBytes());
						InputStream in = new InputStream() {
							@Override
							public int read() throws IOException {
								return bin.read();
							}
							@Override
							public int read(byte[] b, int off, int len) throws IOException {
								// Loops until a non-zero count arrives, because InputStreamReader
								// treats a zero-byte read from its stream as an error.
								int readed;
								do {
									readed = bin.read(b, off ,len);
								} while(readed == 0);
								return readed;
							}
							@Override
							public void close() throws IOException {
								bin.close();
							}
						};
						// Base64 output is ASCII, so decoding it with the default charset yields
						// the same characters.
						Reader reader = new java.io.InputStreamReader(in);
						char b[] = new char[4096];
						// Copies 4096 characters at a time until the reader returns -1.
						int readed = reader.read(b);
						while (readed >= 0) {
							writer.write(b ,0 ,readed);
							// A read failure mid-stream is passed on to the enclosing handler.
							try {
								readed = reader.read(b);
							} catch (IOException e) {
								throw e;
							}
						}
					} else {
						// Values that are not streams are written as their toString text.
						writer.write(value.toString());
					}
					
					writer.flush();
					writer.close();
				}catch (SecurityException e) {
					throw new SQLException(e);
				} catch (NoSuchMethodException e) {
					throw new SQLException(e);
				} catch (IllegalArgumentException e) {
					throw new SQLException(e);
				} catch (IllegalAccessException e) {
					throw new SQLException(e);
				} catch (InvocationTargetException e) {
					throw new SQLException(e);
				} catch (IOException e) {
					throw new SQLException(e);
				}
				// Binds the filled CLOB only after the writer has been flushed and closed.
				st.setClob(index, c);
				rs.close();
				stat.close();
			} else {
				st.setNull(index, sqlTypes()[0]);
			}
			break;
		case SYBASE:
			if (value == null) {
				// Sybase binds a null value explicitly as LONGVARCHAR.
				st.setNull(index, Types.LONGVARCHAR);
			} else {
				try {
					if (value instanceof InputStream) {
						int available = ((InputStream)value).available();
						final InputStream bin = new org.apache.commons.codec.binary.Base64InputStream((InputStream)value, true, Integer.MAX_VALUE, "".getBytes());
						InputStream in = new InputStream() {
							@Override
							public int read() throws IOException {
								return bin.read();
							}
							@Override
							public int read(byte[] b, int off, int len) throws IOException {
								int readed;
								do {
									readed = bin.read(b, off ,len);
								} while(readed == 0);
								return readed;
							}
							@Override
							public void close() throws IOException {
								bin.close();
							}
						};
						Reader reader = new java.io.InputStreamReader(in);
						// Base64 turns n bytes into 4 × ceil(n/3) characters; for example,
						// available 10 gives (12 / 3) × 4 = 16. The length is based on whatever
						// available() reports at this moment.
						st.setCharacterStream(index, reader, ((available + 2) / 3 * 4));
					} else {
						// Plain values and nulls are left to the parent type.
						super.nullSafeSet(st, value, index);
					}
				} catch (IOException e) {
					// Stream failures are wrapped as a QuararixException with the SQL error code.
					throw new QuararixException(CommonErrorCode.SQL_ERROR, e);
				}
			}
			break;
		default:
			try {
				// Same as the Sybase path, except that null values fall through to the parent
				// type.
				if (value instanceof InputStream) {
					int available = ((InputStream)value).available();
					final InputStream bin = new org.apache.commons.codec.binary.Base64InputStream((InputStream)value, true, Integer.MAX_VALUE, "".getBytes());
					InputStream in = new InputStream() {
						@Override
						public int read() throws IOException {
							return bin.read();
						}
						@Override
						public int read(byte[] b, int off, int len) throws IOException {
							int readed;
							do {
								readed = bin.read(b, off ,len);
							} while(readed == 0);
							return readed;
						}
						@Override
						public void close() throws IOException {
							bin.close();
						}
					};
					Reader reader = new java.io.InputStreamReader(in);
					st.setCharacterStream(index, reader, ((available + 2) / 3 * 4));
				} else {
					super.nullSafeSet(st, value, index);
				}
			} catch (IOException e) {
				throw new QuararixException(CommonErrorCode.SQL_ERROR, e);
			}
		}
    }
}
