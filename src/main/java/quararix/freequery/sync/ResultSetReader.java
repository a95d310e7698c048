/*
 * Streams the rows of a SQL query through the Reader interface as delimited text. The query runs
 * on the first read. Up to 1000 rows at a time become one character buffer, with each value
 * stripped of both delimiter characters, values joined by the column delimiter and each row ended
 * by the row delimiter. read(char[],int,int) asks the private read(int) for at most len
 * characters; when fewer remain, it refills the buffer and carries unread characters into the new
 * one. close releases the result set, statement and connection only once the query has started.
 */
package quararix.freequery.sync;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.util.DbUtil;

/**
 *  @clsshortdesc ResultSet读取器类
 *  例如用于结果集中有多个[CLOB]字段的读取
 *  结果集中的每个字段用指定分隔符分隔末尾添加指定换行符
 */
public class ResultSetReader extends Reader {

	/**
	 * 日志对象
	 */
	private static Logger log = Logger.getLogger(ResultSetReader.class);

	/**
	 * 每次批量读取的记录数
	 */
	private final int ROWS_PER_READ = 1000;

	/**
	 * JDBC数据库连接对象
	 */
	private Connection conn = null;
	
	/**
	 * JDBC数据库声明对象
	 */
	private PreparedStatement prep = null;
	
	/**
	 * JDBC数据库结果集对象
	 */
	private ResultSet rs = null;
	
	/**
	 * 数据库查询SQL语句
	 */
	private String querySql;

	/**
	 * 数据库查询结果集字段列数
	 * 一般设定为要读取的字段的个数
	 */
	private int colsCount;
	
	/**
	 * 列分隔符
	 */
	private char colDelimiter;
	
	/**
	 * 行分隔符
	 */
	private char rowDelimiter;
	
	/**
	 * 当前buffer索引位置
	 */
	private int currIndex;
	
	/**
	 * buffer中最后一个有效字符的索引，小于0表示读取结束
	 */
	private int endIndex;

	/**
	 * 字符数组缓存
	 */
	private char[] buffer;

	/**
	 * 初始化标志
	 */
	private boolean inited;

	/**
	 * 结果集结束标志
	 */
	private boolean isEndOfResultSet;

	
	/**
	 * 构造方法
	 *  
	 * @param conn
	 * @param querySql
	 * @param colsCount
	 */
	public ResultSetReader(Connection conn, String querySql, int colsCount) {
		// Defaults to comma-separated columns and newline-terminated rows.
		this(conn, querySql, colsCount, ',', '\n');
	}
	
	/**
	 * 构造方法
	 *  
	 * @param conn
	 * @param querySql
	 * @param colsCount
	 * @param colDelimiter
	 * @param rowDelimiter
	 */
	public ResultSetReader(Connection conn, String querySql, int colsCount, char colDelimiter, char rowDelimiter) {
		this.conn = conn;
		this.querySql = querySql;
		this.colsCount = colsCount;
		this.colDelimiter = colDelimiter;
		this.rowDelimiter = rowDelimiter;
		this.inited = false;
	}

	
	@Override
	public void close() throws IOException {
		// Nothing is opened before the first read, so closing before any read leaves the
		// connection untouched.
		if (this.inited) {
			DbUtil.closeDBObject(this.rs, this.prep, this.conn);
		}
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		if (len < 1) {
			return 0;
		}
		char[] buf = null;
		try {
			// 使用自定义的字符串读取方式
			buf = this.read(len);
		} catch (SQLException e) {
			log.error(e);
			throw new IOException(e.getMessage());
		}
		// A null or empty chunk from read(int) is reported to callers as end of stream (-1).
		if (buf == null || buf.length == 0) {
			return -1;
		}
		int n = Math.min(buf.length, len);
		for (int i = 0; i < n; i++) {
			cbuf[off + i] = buf[i];
		}
		return n;
	}

	
	/**
	 * 从缓存中读取最多len个字符，缓存不足时从结果集补充
	 * 
	 * @param len
	 * @return
	 * @throws SQLException
	 */
	private char[] read(int len) throws SQLException {
		if (!this.inited) {
			this.init();
		}
		if (this.endIndex < 0) {
			return null;
		}
		if (this.endIndex - this.currIndex < len) {
			String initStr = "";
			// Characters from currIndex to endIndex are copied so they open the refilled buffer.
			// The buffer-length test skips the copy on the first read, while the buffer is still
			// empty and both indexes are 0.
			if (this.currIndex <= this.endIndex && this.currIndex < this.buffer.length) {
				int n = this.endIndex - this.currIndex + 1;
				char[] temp = new char[n];
				for (int i = 0; i < n; i++) {
					temp[i] = this.buffer[this.currIndex + i];
				}
				initStr = new String(temp);
			}
			try {
				this.refreshBuffer(initStr);
			} catch (SQLException e) {
				log.error("Error", e);
				throw e;
			}
		}
		// With 3 characters left and len 5, the buffer is refilled first; if no rows were added,
		// the buffer holds just those 3 characters and c = min(3, 5, 3) = 3. A c below 1 means
		// nothing is left, so the reader is marked finished.
		int c = Math.min(Math.min(this.endIndex - this.currIndex + 1, len), this.buffer.length);
		if (c < 1) {
			this.endIndex = -1;
			return null;
		}
		char[] retsult = new char[c];
		for (int i = 0; i < c; i++) {
			retsult[i] = this.buffer[this.currIndex + i];
		}
		this.currIndex += c;
		
		if (this.currIndex >= this.endIndex && this.isEndOfResultSet) {
			this.endIndex = -1;
		}
		return retsult;
	}


	/**
	 * 刷新读取的结果集缓存
	 * @param initStr
	 * @throws SQLException
	 */
	private void refreshBuffer(String initStr) throws SQLException {
		if (this.isEndOfResultSet) {
			return;
		}
		// 将数据放入字符串创建器
		StringBuilder builder = new StringBuilder(initStr);
		int count = 0;
		String regex = this.rowDelimiter + "|" + this.colDelimiter;
		// 在读取的记录数小于指定的记录数时继续读取
		while (count++ < ROWS_PER_READ) {
			if (!this.rs.next()) {
				this.isEndOfResultSet = true;
				break;
			}
			// 循环读取每一行记录到字符串创建器中
			for (int i = 1; i <= this.colsCount; i++) {
				String s = this.rs.getString(i);
				// Delimiter characters inside a value are removed using the pattern "row
				// delimiter|column delimiter", so a value cannot split a row; a null value becomes
				// empty text.
				builder.append(s == null ? "" : s.replaceAll(regex, ""));
				builder.append(i == this.colsCount ? this.rowDelimiter : this.colDelimiter);
			}
		}
		this.buffer = builder.toString().toCharArray();
		this.currIndex = 0;
		// endIndex is the last valid index, so a refill that produced no characters leaves it at
		// -1.
		this.endIndex = this.buffer.length - 1;
	}


	/**
	 * 初始化ResultSet Reader方法
	 * 执行数据库查询，初始化参数
	 * @throws SQLException
	 */
	private void init() throws SQLException {
		if (this.inited) {
			return;
		}
		this.inited = true;
		// With no connection, the reader is marked finished at once, and every read returns -1.
		if (this.conn != null) {
			this.prep = this.conn.prepareStatement(this.querySql);
			this.rs = this.prep.executeQuery();
			this.buffer = new char[0];
			this.currIndex = 0;
			this.endIndex = 0;
			this.isEndOfResultSet = false;
		} else {
			log.warn("connection is null.");
			this.endIndex = -1;
			this.isEndOfResultSet = true;
		}
	}

}
