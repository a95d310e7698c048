/*
 * Opens a MongoDB client from a URL of the form jdbc:quararix:mongo:host:port/db and acts as the
 * JDBC connection for the script layer. The constructor parses host, port and database name,
 * builds the client with or without a credential, and keeps the properties so that statements can
 * read the user and password later. Statements and table paging both run JavaScript through
 * MongoStatement against the stored database.
 */
package quararix.jdbc;

import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoDatabase;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Executor;

import quararix.util.StringUtil;

public class MongoConnection extends ScriptConnection implements ScriptConnection.TableDataProvider {
	private int port;
	private String host;
	private String dbName;
	private MongoClient client;
	private MongoDatabase database;
	private Properties info;

	public MongoConnection(String url, Properties info) throws SQLException {
		super(url,info);
		try {
			
			// For jdbc:quararix:mongo:db1:27017/sales the remainder is db1:27017/sales. That gives
			// host db1, port 27017 (the text between the first ':' and the next '/') and database
			// sales. A missing ':' or '/' gives index -1, which makes substring throw; the catch
			// wraps that exception.
			url = url.substring("jdbc:quararix:mongo:".length());
			int index = url.indexOf(':');
			host = url.substring(0,index);
			int end = url.indexOf('/',index);
			port = Integer.parseInt(url.substring(index+1,end));
			dbName = url.substring(end+1);
			
			if(StringUtil.isNullOrEmpty(info.getProperty("user"))&&
					StringUtil.isNullOrEmpty(info.getProperty(info.getProperty("password", "")))){
				client = new MongoClient(host, port);
			}else{
				// The credential is created against the database named in the URL, so that
				// database is used as the authentication source.
				MongoCredential credential = MongoCredential.createCredential(info.getProperty("user"), dbName, info.getProperty("password", "").toCharArray());
				client = new MongoClient(new ServerAddress(host, port),Arrays.asList(credential));
			}
			
			this.info =info;
			// The return value is discarded; any exception from this call is wrapped by the catch
			// below.
			client.getAddress();
			
			database = client.getDatabase(dbName);
		} catch (Exception e) {
			// Every parse, number-format or client failure reaches the caller as a SQLException
			// with the original cause attached.
			throw new SQLException(e);
		}
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return new MongoDatabaseMetaData(database);
	}

	public void close() throws SQLException {
		try {
			 if(client!=null){
			 client.close();
			 }
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	/**
	 * MongoStatement reads user and password from these properties when it starts the external
	 * shell.
	 */
	public Properties getInfo(){
		return info;
	}
	
	public Statement createStatement() throws SQLException {
		return new MongoStatement(this, host, port, database);
	}

	@Override
	public ResultSet getTableData(String tableId, int pageNum, int rowPerPage)throws SQLException {
		// Only the part after the last '.' is used as the collection name, so "db.orders" gives
		// "orders", and an id without '.' is used whole. Paging is zero-based: pageNum 2 with
		// rowPerPage 50 skips 100 documents and returns up to 50.
		String name = tableId.substring(tableId.lastIndexOf('.')+1);
		MongoStatement statement = new MongoStatement(this, host, port, database);
		return statement.executeQuery("return db.getCollection("+quoteScriptString(name)+").find().skip("+(pageNum*rowPerPage)+").limit("+rowPerPage+").toArray()");
	}

	private static String quoteScriptString(String value) {
		StringBuilder sb = new StringBuilder(value.length() + 2);
		sb.append('"');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		sb.append('"');
		return sb.toString();
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		
	}

	@Override
	public String getSchema() throws SQLException {

		return null;
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds)
			throws SQLException {
		
		
	}

	@Override
	public int getNetworkTimeout() throws SQLException {

		return 0;
	}
}
