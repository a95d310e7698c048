/*
 * Holds static registries of virtual JDBC objects so that recorded database activity can be served
 * back later. The create methods register a connection, prepared statement, per-pool statement or
 * result set only when none exists for that key, and the get methods look them up afterward. The
 * maps are shared by all callers until clear empties them. Result sets are keyed by pool, SQL and
 * parameter values, while prepared statements use pool and SQL only.
 */
package quararix.virtual.database.restore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.virtual.database.ColumnInfo;
import quararix.virtual.database.ParameterInfo;

public class VirtualPool {
	private static Map<String, Connection> connectionMap = new HashMap<String, Connection>();
	private static Map<CompositeKey, PreparedStatement> preparedStatementMap = new HashMap<CompositeKey, PreparedStatement>();
	private static Map<String, Statement> statementMap = new HashMap<String, Statement>();
	private static Map<CompositeKey, ResultSet> resultSetMap = new HashMap<CompositeKey, ResultSet>();
	
	public static void clear(){
		connectionMap.clear();
		preparedStatementMap.clear();
		statementMap.clear();
		resultSetMap.clear();
	}
	
	public static void createConnection(String poolName){
		Connection conn = connectionMap.get(poolName);
		if(conn == null){
			conn = new VirtualConnection(poolName);
			connectionMap.put(poolName, conn);
		}
	}
	
	/**
	 * Also registers the pool's single plain statement, so getStatement succeeds for any pool that
	 * has had a prepared statement created.
	 */
	public static void createPreparedStatement(String poolName, String sql){
		CompositeKey key = new CompositeKey(poolName, sql);
		PreparedStatement ps = preparedStatementMap.get(key);
		if(ps == null){
			ps = new VirtualPreparedStatement(poolName, sql);
			preparedStatementMap.put(key, ps);
		}
		
		Statement statement = statementMap.get(poolName);
		if(statement == null){
			statement = new VirtualStatement(poolName);
			statementMap.put(poolName, statement);
		}
	}
	
	/**
	 * A repeated key does not replace the stored result; its rows are merged position by position
	 * into the existing one.
	 */
	public static void createResultSet(String poolName, String sql, List<ParameterInfo> parameterInfos, List<ColumnInfo> columnInfos, List<Map<Object, Object>> datasList){
		CompositeKey key = new CompositeKey(poolName, sql, parameterInfos);
		VirtualResultSet rs = (VirtualResultSet)resultSetMap.get(key);
		if(rs == null){
			rs = new VirtualResultSet(columnInfos, datasList);
			resultSetMap.put(key, rs);
		}
		else{//合并不完整的数据
			List<Map<Object, Object>> oldDatasList = rs.getDatasList();
			int oldSize = oldDatasList.size();
			int newSize = datasList.size();
			List<Map<Object, Object>> mergeDatasList = new ArrayList<Map<Object, Object>>();
			// Merge rule: a new row wins unless it is an empty map, and rows beyond the shorter
			// list come from the longer one; e.g. old [A,B,C] with new [{},D] becomes [A,D,C].
			for(int i = 0; i < Math.max(oldSize, newSize); i++){
				Map<Object, Object> datas = null;
				if(i < oldSize){
					datas = oldDatasList.get(i);
				}
				if(i < newSize){
					if(datas == null)
						datas = datasList.get(i);
					else if(datasList.get(i).size() > 0)
						datas = datasList.get(i);	
				}
				mergeDatasList.add(datas);
			}
			rs.setDatasList(mergeDatasList);
			// An empty column list leaves the earlier columns in place.
			if(columnInfos.size() > 0)
				rs.setColumnInfos(columnInfos);
		}
	}
	
	/**
	 * Unlike the other getters, this returns null for an unknown pool instead of throwing.
	 */
	public static Connection getConnection(String poolName) {
		return connectionMap.get(poolName);
	}
	
	public static PreparedStatement getPreparedStatement(String poolName, String sql) {
		CompositeKey key = new CompositeKey(poolName, sql);
		PreparedStatement ps = preparedStatementMap.get(key);
		if(ps == null)
			throw new RuntimeException("unknown poolName :" + poolName + " or sql :" + sql);
		return ps;
	}
	
	public static Statement getStatement(String poolName) {
		Statement statement = statementMap.get(poolName);
		if(statement == null)
			throw new RuntimeException("unknown poolName :" + poolName);
		return statement;
	}
	
	public static ResultSet getResultSet(String poolName, String sql) {
		return getResultSet(poolName, sql, new ArrayList<ParameterInfo>());
	}
	
	public static ResultSet getResultSet(String poolName, String sql, List<ParameterInfo> parameterInfos) {
		CompositeKey key = new CompositeKey(poolName, sql, parameterInfos);
		ResultSet resultSet = resultSetMap.get(key);
		if(resultSet == null)
			throw new RuntimeException("unknown poolName :" + poolName + " or sql :" + sql);
		((VirtualResultSet)resultSet).setCurrentRow(-1);
		return resultSet;
	}
}
