package quararix.freequery.basicdata;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.connectionpool.ConnectionPool;
import quararix.connectionpool.QuararixConnectionProxy;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicProcedureField;
import quararix.freequery.repository.BasicProcedureParam;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.util.DBSQLUtil;
import quararix.log.PreparedStatementWarp;
import quararix.oltp.FreeQueryModule;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.JdbcUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class MetaDataServiceImpl
{
	private static final Logger log = Logger.getLogger(MetaDataServiceImpl.class);

    /**
     * Reads the parameter list of a Teradata macro from the DBC dictionary views. The schema is
     * the database name, and only the part of the procedure name after its last dot is used. Every
     * parameter comes back with id "OUT" and a 1-based index in row order.
     */
    public List<BasicProcedureParam> autoDetectTeradataMacro(String procId){		
		BasicProcedure proc = getProcedure(procId);
		if (proc == null)					
			throw new QuararixException(FreeQueryErrorCode.META_PROC_NOT_EXISTS).setDetail(procId);
		DataSource ds = proc.getDataSource();		
		Connection conn = null;
		ResultSet rs = null;        
		try{	
			conn = ConnectionPool.getInstance().getConnection(ds);
			String procName = proc.getName();
			int index = procName.lastIndexOf('.');
			if (index >= 0){
				procName = procName.substring(index + 1);
			}
			String sql = "SELECT C.* FROM DBC.TABLES T,DBC.COLUMNS C " +
			"WHERE T.DATABASENAME=? AND T.TABLENAME=?  AND T.TABLEKIND='M'" +
			"AND T.DATABASENAME=C.DATABASENAME " +
			"AND T.TABLENAME=C.TABLENAME";
			PreparedStatement pstmt = JdbcUtil.prepareStatement(conn, sql, ds.getDriverType());
			pstmt.setString(1, proc.getSchema().trim());
			pstmt.setString(2, procName.trim());			
			rs = PreparedStatementWarp.executeQuery(pstmt, DBSQLUtil.createSQLLog(ds.getAlias(), "", FreeQueryModule.getInstance().getStateModule(), sql));
			if (rs == null)
				return new ArrayList<BasicProcedureParam>();
			ResultSetMetaData rsMeta = rs.getMetaData();
			boolean hasRemarks = false;
			// The REMARKS column is looked up first, because reading a missing column would throw.
			for (int i = 1; i <= rsMeta.getColumnCount(); i++){
				if (rsMeta.getColumnName(i).equalsIgnoreCase("REMARKS")){
					hasRemarks = true;
				}
			}			
			List<String> aliasList = new ArrayList<String>(); 
			List<BasicProcedureParam> params = new ArrayList<BasicProcedureParam>();
			index = 0;
			while (rs.next()){
				index ++;
				String name = rs.getString("ColumnName").trim();
				String type = rs.getString("ColumnType").trim();
				ValueType dataType = null;
				if (type.equalsIgnoreCase("I") || type.equalsIgnoreCase("I1") || type.equalsIgnoreCase("I2")){
					dataType = ValueType.INTEGER;
				}
				else if (type.equalsIgnoreCase("F") || type.equalsIgnoreCase("D")){
					dataType = ValueType.DOUBLE;
				}
				else if (type.equalsIgnoreCase("CV") || type.equalsIgnoreCase("CF")){
					dataType = ValueType.STRING;
				}
				else if (type.equalsIgnoreCase("DA")){
					dataType = ValueType.DATE;
				}
				else if (type.equalsIgnoreCase("AT")){
					dataType = ValueType.TIME;
				}
				else if (type.equalsIgnoreCase("TS")){
					dataType = ValueType.DATETIME;
				}
				else if (type.equalsIgnoreCase("BO")){
					dataType = ValueType.BINARY;
				}
				else if (type.equalsIgnoreCase("CO")){
					dataType = ValueType.ASCII;
				}
				else{
					dataType = ValueType.UNKNOWN;
				}
				String remark = null;
				try{
					remark = hasRemarks ? rs.getString("REMARKS") : null;
				}
				catch (Exception ex){
				}
				remark = remark == null ? null : remark.trim();
				String charset = ds.getDbCharset();	
				remark = StringUtil.changeCharsetFrom(remark, charset);
				if  (!StringUtil.isNullOrEmpty(remark))
				{
					// A repeated non-empty remark falls back to the column name, so descriptions
					// stay distinct across parameters.
					if (aliasList.indexOf(remark) > -1)
					{
						remark = rs.getString("ColumnName");
					}
					else{
						aliasList.add(remark);
					}
				}				
				BasicProcedureParam param = new BasicProcedureParam();
				param.setName(name);
				param.setAlias(name);
				param.setDesc(remark);
				param.setDataType(dataType);
				param.setIndex(index);
				param.setId("OUT");
				params.add(param);
			}
			return params;
		}
		catch (Exception ex){
			throw new QuararixException(FreeQueryErrorCode.META_GET_PROCEDURE_COLUMN_ERROR, ex);
		}
		finally {
			try { if (rs != null) rs.close(); } catch (SQLException e) {}
			try { if (conn != null) conn.close(); } catch (SQLException e) {}
		}
    }

	
	
	private String getCallableSQL(BasicProcedure proc, DBType dbType){
		StringBuilder buff = new StringBuilder();
		String identifierQuoteString = proc.getDataSource().getIdentifierQuoteString();
		if	(StringUtil.isNullOrEmpty(identifierQuoteString))
		{
			identifierQuoteString = "";
		}
		buff.append("{ ");
		// These drivers get a leading "? =" return slot. Every caller's input indexes must then be
		// shifted by one.
		if (dbType == DBType.POSTGRESQL || dbType == DBType.GREENPLUM || dbType == DBType.GAUSSDB){
			buff.append("? = ");
		}
		buff.append("call ");
		if  (!StringUtil.isNullOrEmpty(proc.getSchema())){
			buff.append(identifierQuoteString).append(proc.getSchema()).append(identifierQuoteString).append('.');
		}
		buff.append(identifierQuoteString);
		// The procedure name may carry a "pkg.proc" prefix. Oracle and Dameng keep both parts and
		// quote each one separately. Other drivers drop everything up to the first dot.
		int index = proc.getName().indexOf('.');		
		if (index < 0){				
			buff.append(proc.getName());
		}
		else if (dbType == DBType.ORACLE || dbType == DBType.ORACLE_OCI 
				|| dbType == DBType.DAMENG || dbType == DBType.DAMENG_V6)
		{
			buff.append(proc.getName().substring(0, index))
				.append(identifierQuoteString).append('.').append(identifierQuoteString)
				.append(proc.getName().substring(index + 1));
		}
		else{
			buff.append(proc.getName().substring(index + 1));
		}
		buff.append(identifierQuoteString);
		buff.append("( ");
		for (int i = 0; i < proc.getParams().size(); i++){
			buff.append("?,");
		}
		if (!StringUtil.isNullOrEmpty(proc.getResultIndexs()))
		{
			String[] resultIndexs = proc.getResultIndexs().split(",");
			if (resultIndexs != null)
			{
				for (int i = 0; i < resultIndexs.length; i++)
				{
					// A non-numeric entry throws NumberFormatException. Only positive indexes add
					// a placeholder, so this count must match the out parameters registered in
					// autoDetectProcedureResultSet.
					int parseInt = Integer.parseInt(resultIndexs[i]);
					if (parseInt > 0)
					{						
						buff.append("?,");
					}
				}
			}
		}
		// Replaces the trailing comma with ')'. When there are no placeholders, the '(' is
		// replaced instead. Example: "call p( " becomes "call p()".
		buff.setCharAt(buff.length() - 1, ')');
		buff.append(" }");
		return buff.toString();
	}
	
	private String getExecableSQL(BasicProcedure proc, DBType dbType){
		StringBuilder buff = new StringBuilder();
		buff.append("{ EXEC ");
		String identifierQuoteString = proc.getDataSource().getIdentifierQuoteString();
		if	(StringUtil.isNullOrEmpty(identifierQuoteString))
		{
			identifierQuoteString = "";
		}
		if  (!StringUtil.isNullOrEmpty(proc.getSchema())){
			buff.append(identifierQuoteString).append(proc.getSchema()).append(identifierQuoteString).append('.');
		}		
		buff.append(identifierQuoteString);
		if (dbType == DBType.ORACLE || dbType == DBType.ORACLE_OCI 
				|| dbType == DBType.DAMENG || dbType == DBType.DAMENG_V6)
		{
			buff.append(proc.getName());
		}
		else{
			int index = proc.getName().indexOf('.');
			if (index < 0){				
				buff.append(proc.getName());
			}
			else{
				buff.append(proc.getName().substring(index + 1));
			}
		}
		buff.append(identifierQuoteString);
		if (proc.getParams().size() > 0){
			buff.append("( ");
			for (int i = 0; i < proc.getParams().size(); i++){
				buff.append("?,");
			}
			if (!StringUtil.isNullOrEmpty(proc.getResultIndexs()))
			{
				String[] resultIndexs = proc.getResultIndexs().split(",");
				for (int i = 0; i < resultIndexs.length; i++)
				{
					int parseInt = Integer.parseInt(resultIndexs[i]);
					if (parseInt > 0)
					{
						buff.append("?,");
					}
				}
			}
			// Only reached when at least one "?," was appended, so the last character is always a
			// comma here.
			buff.setCharAt(buff.length() - 1, ')');
		}
		else if (dbType != DBType.TERADATA 
				&& dbType != DBType.TERADATA_V12){
			buff.append("()");
		}
		buff.append(" }");
		// For Teradata V12 the braces are cut off and a plain "EXEC ..." statement is returned.
		// That plain form is what the prepareStatement path in autoDetectProcedureResultSet
		// expects.
		if (dbType == DBType.TERADATA_V12){
			return buff.substring(1, buff.length() - 1);
		}
		else{
			return buff.toString();
		}
	}
	
	private int getResultSetType(DBType dbType){		
		switch (dbType){
		case ORACLE:
		case TIMESTEN:
			return oracle.jdbc.OracleTypes.CURSOR;
		default:
			return Types.OTHER;
		}		
	}	
	
    /**
     * Describes each result set the stored procedure or macro returns. It runs the procedure with
     * the supplied sample values and reads the column metadata of every result set it gets back.
     * The caller's proc is overwritten with the stored alias, name, data source and schema, but
     * its params and result indexes are kept. paramsValue must not be longer than
     * proc.getParams(), or get(i) throws.
     */
    public List<List<BasicProcedureField>> autoDetectProcedureResultSet(BasicProcedure proc, List<String> paramsValue){	     
		BasicProcedure dbProc = (BasicProcedure) FreeQueryDAOFactory.getBasicProcedureDAO().load(proc.getId());
		if (dbProc == null){
			throw new QuararixException(FreeQueryErrorCode.META_PROC_NOT_EXISTS).setDetail(proc.getId());
		}
		proc.setAlias(dbProc.getAlias());
		proc.setName(dbProc.getName());	
		proc.setDataSource(dbProc.getDataSource());
		proc.setSchema(dbProc.getSchema());
		DataSource ds = dbProc.getDataSource();		
		Connection conn = null;
		ResultSet rs = null;        
        CallableStatement call = null;
        PreparedStatement prep = null;        
        List<List<BasicProcedureField>> result = new ArrayList<List<BasicProcedureField>>();        
        try{	
			conn = ConnectionPool.getInstance().getConnection(ds);
			// A nonzero isolation setting turns off auto-commit here. The finally block commits
			// and turns it back on under the same condition.
			if (ds.getTransactionIsolation() != 0 
					&& DbUtil.supportsTransactions(conn))
			{
				conn.setAutoCommit(false);
			}
			String procName = proc.getName();
			int index = procName.lastIndexOf('.');
			if (index >= 0){
				procName = procName.substring(index + 1);
			}
			DBType dbType = ds.getDriverType();
			final boolean isPgSQL = (dbType == DBType.POSTGRESQL || dbType == DBType.GREENPLUM || dbType == DBType.GAUSSDB);
			String sql = "";
			if (dbProc.getTableType() != null && dbProc.getTableType() == JDBCTableType.MACRO){
				sql = getExecableSQL(proc, ds.getDriverType());
			}
			else{
				sql = getCallableSQL(proc, ds.getDriverType());
			}			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
			SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// Teradata V12 macros run as a plain prepared EXEC statement, so there is no index
			// offset and no out-parameter registration.
			if (ds.getDriverType() == DBType.TERADATA_V12){
				prep = conn.prepareStatement(sql);
				for (int i = 0; i < paramsValue.size(); i++){
					String value = paramsValue.get(i);
					BasicProcedureParam param = (BasicProcedureParam) proc.getParams().get(i);
					try{
						// Empty values bind as typed NULLs, except for ARRAY. An empty ARRAY value
						// falls through and is split as a string.
						if (StringUtil.isNullOrEmpty(value) && param.getDataType() != ValueType.ARRAY){
							switch (param.getDataType()){
							case INTEGER:
								prep.setNull(param.getIndex(), Types.INTEGER);
								break;
							case DOUBLE:
								prep.setNull(param.getIndex(), Types.DOUBLE);
								break;
							case STRING:
								prep.setNull(param.getIndex(), Types.VARCHAR);
								break;
							case DATE:
								prep.setNull(param.getIndex(), Types.DATE);
								break;
							case DATETIME:
								prep.setNull(param.getIndex(), Types.TIMESTAMP);
								break;
							case TIME:
								prep.setNull(param.getIndex(), Types.TIME);
								break;
							case LONG:
								prep.setNull(param.getIndex(), Types.BIGINT);
								break;
							default:
								prep.setNull(param.getIndex(), Types.OTHER);
								break;
							}
							continue;
						}
						switch (param.getDataType()){
						case INTEGER:
							prep.setInt(param.getIndex(), Integer.parseInt(value));
							break;
						case DOUBLE:
							prep.setDouble(param.getIndex(), Double.parseDouble(value));
							break;
						case STRING:
							prep.setString(param.getIndex(), value);
							break;
						case DATE:
							prep.setDate(param.getIndex(), new java.sql.Date(dateFormat.parse(value).getTime()));
							break;
						case DATETIME:
							prep.setTimestamp(param.getIndex(), new Timestamp(datetimeFormat.parse(value).getTime()));
							break;
						case TIME:
							prep.setTime(param.getIndex(), new Time(timeFormat.parse(value).getTime()));
							break;
						}
					}
					catch (ParseException e){
						throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR, e).setDetail(Integer.toString(i));
					}
                    catch (NumberFormatException e)
                    {
                        throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR, e).setDetail(Integer.toString(i));
                    }
				}	
				boolean hasResultSet = prep.execute();		
				// Keeps reading while there is either a result set or an update count. An update
				// count of -1 together with no result set means the results are exhausted.
				while (hasResultSet || prep.getUpdateCount() != -1){
					if (hasResultSet){
						rs = prep.getResultSet();						
						result.add(getProcedureFieldsFromResultSet(rs));
					}					
					hasResultSet = prep.getMoreResults();
				}
			}
			else{
				int resultIndex = 0;
				String[] resultIndexs = null;
				if (!StringUtil.isNullOrEmpty(proc.getResultIndexs())) {
					resultIndexs = proc.getResultIndexs().split(",");
				}
				int paramIndexOffset = 0;
				if (isPgSQL){
					paramIndexOffset = 1;
					resultIndex = 1;
				}
				else if (ds.getDriverType() == DBType.ORACLE && "function".equals(dbProc.getDesc())) {
					// Turns "{ call f(?) }" into "{ ? = call f(?) }", so placeholder 1 becomes the
					// return value. That is why every input index is shifted by one.
					sql = "{ ? = " + sql.substring(1);
					paramIndexOffset = 1;
					resultIndex = 1;
				}
				
				log.debug("sql is " + sql);
				
				call = conn.prepareCall(sql);	
				for (int i = 0; i < paramsValue.size(); i++){
					String value = paramsValue.get(i);
					BasicProcedureParam param = (BasicProcedureParam) proc.getParams().get(i);
					// Example: with PostgreSQL, a param with index 1 binds to placeholder 2,
					// because placeholder 1 is the leading "? =" return slot.
					int paramIndex = param.getIndex() + paramIndexOffset;
					try{
						if (StringUtil.isNullOrEmpty(value) && param.getDataType() != ValueType.ARRAY){
							switch (param.getDataType()){
							case INTEGER:
								call.setNull(paramIndex, Types.INTEGER);
								break;
							case DOUBLE:
								call.setNull(paramIndex, Types.DOUBLE);
								break;
							case STRING:
								call.setNull(paramIndex, Types.VARCHAR);
								break;
							case DATE:
								call.setNull(paramIndex, Types.DATE);
								break;
							case DATETIME:
								call.setNull(paramIndex, Types.TIMESTAMP);
								break;
							case TIME:
								call.setNull(paramIndex, Types.TIME);
								break;
							case LONG:
								call.setNull(paramIndex, Types.BIGINT);
								break;
							default:
								call.setNull(paramIndex, Types.OTHER);
								break;
							}
							continue;
						}
						switch (param.getDataType()){
						case INTEGER:
							call.setInt(paramIndex, Integer.parseInt(value));
							break;
						case DOUBLE:
							call.setDouble(paramIndex, Double.parseDouble(value));
							break;
						case STRING:
							call.setString(paramIndex, value);
							break;
						case DATE:
							call.setDate(paramIndex, new java.sql.Date(dateFormat.parse(value).getTime()));
							break;
						case DATETIME:
							call.setTimestamp(paramIndex, new Timestamp(datetimeFormat.parse(value).getTime()));
							break;
						case TIME:
							call.setTime(paramIndex, new Time(timeFormat.parse(value).getTime()));
							break;
						case ARRAY:{
							String[] strs = value.split(",");
							java.sql.Array strArray = null;
		                    if (ds.getDriverType() == DBType.ORACLE) {
		                    	Connection c = conn;
		                    	// unwrap to the native Oracle connection needed by ArrayDescriptor
		                    	if( c instanceof QuararixConnectionProxy){
		                    		c= ((QuararixConnectionProxy)c).getOriginalConnection();
		                    	}
		                    	if( c instanceof DelegatingConnection){
		                    		// This is a static, process-wide switch on the DBCP pooling
		                    		// driver, and it is set before reaching the innermost
		                    		// delegate.
		                    		org.apache.commons.dbcp.PoolingDriver.setAccessToUnderlyingConnectionAllowed(true);
		                    		c = ((DelegatingConnection)c).getInnermostDelegate();
		                    	}
		                        ArrayDescriptor arrayDept = ArrayDescriptor.createDescriptor("ARRAY_NUM", c);
		                        strArray = new ARRAY(arrayDept, c, strs);
		                    }
		                    else if (ds.getDriverType() == DBType.MYSQL || ds.getDriverType() == DBType.MSSQL) {
		                        throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR).setDetail("index: " + Integer.toString(i));
		                    }
		                    else {
		                        // For the remaining drivers, every element is sent as VARCHAR
		                        // text, whatever the element type in the procedure.
		                        strArray = conn.createArrayOf("VARCHAR", strs);
		                    }
							call.setArray(paramIndex, strArray);
						}
							break;
						}
					}
                    catch (ParseException e)
                    {
                        throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR, e).setDetail("index: " + Integer.toString(i));
                    }
                    catch (NumberFormatException e)
                    {
                        throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR, e).setDetail("index: " + Integer.toString(i));
                    }
				}
				if (resultIndexs != null)
				{
					// Oracle and TimesTen register cursor outputs with the Oracle CURSOR type. All
					// other drivers use Types.OTHER.
					int resultSetType = getResultSetType(ds.getDriverType());
					for (int i = 0; i < resultIndexs.length; i++)
					{
						int parseInt = Integer.parseInt(resultIndexs[i]);
						// Result indexes above 1 name their own placeholder. Index 1, or any
						// non-positive index when the call has a leading return slot, registers
						// placeholder 1. Non-positive indexes otherwise register nothing.
						if (parseInt > 1)
						{		
							call.registerOutParameter(parseInt, resultSetType);
						}
						else if (parseInt == 1 || resultIndex == 1)
						{						
							call.registerOutParameter(1, resultSetType);
						}
					}
				}
				else if (isPgSQL 
						|| ds.getDriverType() == DBType.ORACLE 
							&& "function".equals(dbProc.getDesc())){
					call.registerOutParameter(1, getResultSetType(ds.getDriverType()));
				}
				if (dbProc.getTableType() != null
						&& dbProc.getTableType() == JDBCTableType.MACRO)
				{
					// Macros return result sets directly. The first one comes from executeQuery
					// and the rest from getMoreResults.
					rs = call.executeQuery();	
					result.add(getProcedureFieldsFromResultSet(rs));
					while(call.getMoreResults()){
						rs = call.getResultSet();	
						result.add(getProcedureFieldsFromResultSet(rs));
					}
				}
				else
				{
					call.execute();	
					boolean isFlag = false;
					if (!StringUtil.isNullOrEmpty(proc.getResultIndexs()))
					{
						for (int i = 0; i < resultIndexs.length; i++)
						{
							int parseInt = Integer.parseInt(resultIndexs[i]);
							if (parseInt > 0)
							 {
								isFlag = true;
								// The call has already run here. Each positive result index is
								// read back as a cursor, in the order the indexes are listed.
								rs = (ResultSet) call.getObject(parseInt);
								result.add(getProcedureFieldsFromResultSet(rs));
							}
						}
					}
					else if (isPgSQL 
						|| ds.getDriverType() == DBType.ORACLE 
							&& "function".equals(dbProc.getDesc())) {
						isFlag = true;
						rs = (ResultSet) call.getObject(1);	
						result.add(getProcedureFieldsFromResultSet(rs));
					}
					// Nothing was read through out parameters, so the statement is executed again.
					// Each returned result set is collected until the driver reports neither a
					// result set nor an update count.
					if (!isFlag) {
						boolean hasResultSet = call.execute();						
						int resultSetIndex = 0;
						while (true){
							if (hasResultSet){
								rs = call.getResultSet();						
								result.add(getProcedureFieldsFromResultSet(rs));
							}
							else if (call.getUpdateCount() < 0){
                                break;
                            }	
							hasResultSet = call.getMoreResults();
						}
						
					}
				}
			}
			return result;
		}
		catch (Exception ex){
			throw new QuararixException(FreeQueryErrorCode.META_GET_PROCEDURE_COLUMN_ERROR, ex);
		}
		finally {
			try { if (rs != null) rs.close(); } catch (SQLException e) {}
			try { if (call != null) call.close(); } catch (SQLException e) {}
			try { if (prep != null) prep.close(); } catch (SQLException e) {}
			try { if (conn != null) 
			{ 
				// Mirrors the auto-commit switch in the try block, so the pooled connection is
				// handed back with auto-commit on.
				if  (DbUtil.supportsTransactions(conn) && ds.getTransactionIsolation() != 0 ){
					conn.commit();
					conn.setAutoCommit(true);
				}
				conn.close(); 
			} } catch (SQLException e) {}
		}
    }  
	
	private List<BasicProcedureField> getProcedureFieldsFromResultSet(ResultSet rs) throws SQLException{
		List<BasicProcedureField> fields = new ArrayList<BasicProcedureField>();
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++){
			BasicProcedureField field = new BasicProcedureField();
			String colName = meta.getColumnName(i);
			String colAlias = colName;
			// Parentheses in a column name become underscores in the field name, while the alias
			// keeps the raw label. Example: "SUM(X)" gets the name "SUM_X_".
			colName = colName.replace("(", "_");
			colName = colName.replace(")", "_");
			field.setName(colName);
			field.setAlias(colAlias);
			field.setIndex(i);
			int sqlType = meta.getColumnType(i);
			ValueType dataType = DbUtil.getValueType(sqlType, null);
			// DECIMAL and NUMERIC columns with scale 0 and precision below 10 fit in an int and
			// are reported as INTEGER. Example: NUMBER(9,0) becomes INTEGER, while NUMBER(10,0)
			// keeps the default mapping.
			if ((sqlType == java.sql.Types.DECIMAL || sqlType == java.sql.Types.NUMERIC)
                && meta.getScale(i) == 0 
                && meta.getPrecision(i) < 10)
			{
				dataType = ValueType.INTEGER;
			}
			field.setDataType(dataType);
			fields.add(field);
		}
		return fields;
	}
	
}
