/*
 * Runs user JavaScript against MongoDB and exposes its result through JDBC. The script is wrapped
 * so that its return value is inserted into a temporary collection named by a freshly generated
 * id. executeQuery first tries the server-side $eval command. When the server answers "Cannot run
 * …", or the call throws anything other than SQLException, the same wrapped script is written to a
 * file and run by a mongo shell process. Both paths end in a MongoResultSet over the temporary
 * collection.
 */
package quararix.jdbc;

import com.mongodb.client.MongoDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletContext;

import org.bson.Document;

import quararix.util.CommonUtil;
import quararix.util.ConfigHelper;
import quararix.util.JdbcUtil;
import quararix.util.ServerUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public class MongoStatement extends ScriptStatement {
	// Wraps the user script and stores its result in a temporary collection named by {0}
	private final static String SQL_TEMPLATE = "function {0}_script()'{'{1}'}';"
			+ "function {0}_run()'{'var result={0}_script(); var original=result;"
			+ "if(typeof result==''undefined'')'{'throw Error(''Must return a value'')'}'"
			+ "  if(typeof result.toArray==''function'')'{'result=result.toArray()'}'"
			+ "  else if(typeof result.results!=''undefined'')'{'result=result.results'}'"
			+ "  else if(typeof result.values!=''undefined'')'{'result=result.values'}'"
			+ "  if(typeof result==''number''||typeof result==''string'')'{'result=[result]'}'"
			+ " if(result.length > 0 && (typeof result[0] == ''string'' || typeof result[0] == ''number'' || result[0] instanceof Date)) '{'"
			+ "  for (var i = 0; i < result.length; i++) '{'result[i] = '{'value:result[i]'}}}'"
			+ " db.{0}.insert(result)" + "'}'{0}_run()";
	private MongoDatabase database;
	private String host;
	private int port;
	private MongoConnection conn;
	public MongoStatement(MongoConnection conn, String host, int port, MongoDatabase database) {
		super(conn);
		this.host = host;
		this.port = port;
		this.database = database;
		this.conn = conn;
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		JdbcUtil.logSqlInfo("Exec SQL: " + sql);
		String tableId = UUIDGenerator.generate();
		try {
			
			// MessageFormat puts the id in {0} and the script in {1}. Quoted braces and doubled
			// apostrophes in the template become literal braces and apostrophes, so the functions
			// are named <id>_script and <id>_run. Text inside sql is inserted verbatim, because
			// arguments are not parsed as pattern text.
			String script = MessageFormat.format(SQL_TEMPLATE, tableId, sql);
			// $eval returns the script's value under retval. The rows themselves are the documents
			// inserted into db.<id>.
			Document doc = database.runCommand(new Document("$eval",script));
	
			Object retval = doc.get("retval");
			if(retval instanceof Document){
				Document ret = (Document)retval;
				if(ret.get("ok")!=null){
					// An ok of 0 marks a failure. A message starting "Cannot run " switches to the
					// shell; any other message is thrown as is.
					if(ret.getDouble("ok").intValue()==0){
						String msg = ret.getString("errmsg");
						if(msg.startsWith("Cannot run ")){
							return executeQueryByProcess(sql);
						}
						throw new SQLException(ret.getString("errmsg"));
					}
				}
			}
			return new MongoResultSet(this, database, tableId);
		} catch(SQLException e){
			// SQLExceptions raised above are rethrown unchanged, so they do not trigger the
			// fallback.
			throw e;
		} catch (Exception e) {
			// Any other exception retries through the external shell. Only a failure of that retry
			// is reported, with the sql prepended.
			try {
				return executeQueryByProcess(sql);
			} catch(Exception e2){
				throw new SQLException(sql+"\r\n"+e2.getMessage(),e2);
			}
		}
		
	}

	public ResultSet executeQueryByProcess(String sql) throws SQLException {
		ServletContext context = ConfigHelper.getInstance().getContext();
		// The executable, its libraries and each temporary script file all live in one directory
		// per config key under the config directory.
		String dir = ServerUtil.getConfigFileDir()+"./mongo-"+CommonUtil.getInstance().getConfigKeyName(context, null);
		String tableId = UUIDGenerator.generate();
		File d = new File(dir);
		d.mkdirs();
		File execFile;
		boolean isWindows =  System.getProperty("os.name").toLowerCase().contains("windows");
		// On Windows, the shell and two DLLs are unpacked from classpath resources when mongo.exe
		// is absent; only mongo.exe is checked. Elsewhere, a mongo binary must already be in the
		// same directory.
		if(isWindows){
			execFile = new File(d,"mongo.exe");
			if(!execFile.exists()){
				try {
					writeTo("/quararix/mongodb/libeay32.dll",new File(d,"libeay32.dll"));
					writeTo("/quararix/mongodb/ssleay32.dll",new File(d,"ssleay32.dll"));
				
					execFile = new File(d,"mongo.exe");
					writeTo("/quararix/mongodb/mongo.exe",execFile);
				} catch (IOException e) {
					throw new SQLException(e);
				}
			}
		}else{
			execFile = new File(d,"mongo");
		}
		
		// Each call writes its own <id>.js, and the finally block deletes it whatever the outcome.
		File file = new File(d, tableId+".js");
		try {
			String script = MessageFormat.format(SQL_TEMPLATE, tableId, sql);
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(script.getBytes("UTF-8"));
			fos.close();
			String user = conn.getInfo().getProperty("user");
			String password = conn.getInfo().getProperty("password", "");
			String path = execFile.getCanonicalPath();
			ProcessBuilder builder = new ProcessBuilder();
			// The arguments are the executable, --quiet, host and port, optional credentials, and
			// then the database name and the script path.
			List<String> cmd = new ArrayList<String>(Arrays.asList(path,"--quiet","--host",host,"--port",Integer.toString(port)));
			// Credentials are added only when a user property is present; a missing password is
			// passed as an empty string.
			if(user != null){
				cmd.addAll(Arrays.asList("--username",user,"--password",password));
			}
			cmd.add(database.getName());
			cmd.add(file.getCanonicalPath());
			builder.command(cmd);
			Process process = builder.start();
			InputStream in = process.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buff = new byte[4096];
			int readed;
			// Standard output is read until the process closes it. Any text there is treated as an
			// error, and the exit code is not consulted.
			while((readed = in.read(buff)) >= 0){
				out.write(buff, 0, readed);
			}
			String msg = out.toString("UTF-8").trim();
			if(msg.length()>0){
				// The temp path and generated function names are replaced with SQL.
				// "<id>_script@<path>" becomes "SQL@SQL" and then "SQL". Runs of line breaks then
				// collapse to single CRLFs.
				msg = StringUtil.replace(msg,file.getCanonicalPath(),"SQL");
				msg = StringUtil.replace(msg,tableId+"_script","SQL");
				msg = StringUtil.replace(msg,tableId+"_run","SQL");
				msg = StringUtil.replace(msg,"SQL@SQL","SQL");
				msg = StringUtil.replace(msg,"@SQL","SQL");
				msg = msg.replaceAll("[\\r\\n]+","\r\n");
				throw new SQLException(sql+"\r\n"+msg);
			}
			// Empty output is taken as success, so the temporary collection is read as filled.
			return new MongoResultSet(this, database, tableId);
		} catch(SQLException e){
			throw e;
		} catch (Exception e) {
			throw new SQLException(sql+"\r\n"+e.getMessage(),e);
		}finally{
			file.delete();
		}
	}
	
	/**
	 * Copies a classpath resource to a file in 4 KB chunks. It closes both streams afterwards and
	 * ignores any error on close.
	 */
	private void writeTo(String path, File file) throws IOException {
		InputStream in = this.getClass().getResourceAsStream(path);
		FileOutputStream fos = new FileOutputStream(file);
		try{
			byte[] buff = new byte[4096];
			int readed;
			while((readed = in.read(buff)) >= 0){
				fos.write(buff, 0, readed);
			}
		} finally{
			try{
				fos.close();
			} catch(Exception e2){
			}
			try{
			in.close();
		}catch(Exception e2){}
		}
	}

	public void closeOnCompletion() throws SQLException {
		
	}
	public boolean isCloseOnCompletion() throws SQLException {
		return false;
	}
}
