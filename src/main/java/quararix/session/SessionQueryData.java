/*
 * Builds a time-bucketed history of online session counts and memory readings from the t_session
 * table for the free-query grid. A caller runs init to declare the BeginTime, EndTime and Scale
 * parameters, passes values through setParameterValue, then calls getGridData. getGridData opens
 * the query through getOrignalResultSet, which leaves the statement and connection open behind a
 * lazy iterator held in the it and resultSet fields. getAllMaxSessionCount walks that iterator
 * once, folds the records into one row per scale-minute bucket, and closes the result set,
 * statement and connection in its finally block. getMaxSessionCount then pages the finished rows
 * and stores the total in rowCount.
 */
package quararix.session;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.metadata.IJavaQueryData;
import quararix.freequery.metadata.JavaQueryConfig;
import quararix.freequery.metadata.JavaQueryOutputField;
import quararix.freequery.metadata.JavaQueryParameter;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.repository.SessionStatistics;
import quararix.util.CommonErrorCode;
import quararix.util.DbUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * Session 在线数历史查询
 */
public class SessionQueryData implements IJavaQueryData, IJavaQueryData.ISimpleData{
	/**
	 * 开始时间
	 */
	private String beginTime;
	/**
	 * 结束时间
	 */
	private String endTime;
	/**
	 * 开始和结束时间的时间刻度，默认为10分钟
	 */
	private int scale = 10;
	
	/**
	 * Lazy iterator over the open result set. getGridData sets it and getAllMaxSessionCount
	 * consumes it once, so the query must be rerun before each pass.
	 */
	private java.util.Iterator<SessionStatistics> it;
	/**
	 * The live result set behind it. getAllMaxSessionCount reaches the statement and connection
	 * through this field so it can close all three.
	 */
	private java.sql.ResultSet resultSet;
	/**
	 * A LinkedHashMap keeps insertion order, so getConfigs lists configs in the order they were
	 * put.
	 */
	private Map<String, JavaQueryConfig> configs = new LinkedHashMap<String, JavaQueryConfig>();
	
	public void close()
	{
		
	}

	public List<JavaQueryConfig> getConfigs()
	{
		// Returns a new list on each call, so callers cannot change the map through it.
		return new ArrayList<JavaQueryConfig>(configs.values());
	}

	/**
	 * Holds the total row count from the last getMaxSessionCount call. It stays at
	 * Integer.MAX_VALUE until a grid has been built.
	 */
	private int rowCount = Integer.MAX_VALUE;

	public GridData getGridData(final int from, final int count)
	{
		GridData rtn = new GridData();
		java.util.List<String> headers = new java.util.ArrayList<String>();
		headers.add("Time");
		headers.add("MaxSessionCount");
		headers.add("TotalMemory");
		headers.add("FreeMemory");
		rtn.setStringHeaders(headers);
		
		// Headers are set before this check, but a missing BeginTime or EndTime throws
		// EXPR_PARAME_NULL_VALUE and no grid is returned. Each call reruns the query, so every
		// page request repeats the database read and the bucketing.
		if (beginTime!=null && endTime!=null) {
			it = this.getOrignalResultSet(beginTime, endTime);
			rtn.setData(this.getMaxSessionCount(from, count));
			return rtn;
		} else {
			throw new QuararixException(FreeQueryErrorCode.EXPR_PARAME_NULL_VALUE);
		}
	}

	private List<JavaQueryOutputField> outputFields;
	/**
	 * Builds a new list on each call and replaces the outputFields field. The four fields follow
	 * the header order and the cell order of each row built in getAllMaxSessionCount.
	 */
	public List<JavaQueryOutputField> getOutputFields()
	{
		outputFields = new ArrayList<JavaQueryOutputField>();
		JavaQueryOutputField field = new JavaQueryOutputField();
		field.setId("Time");
		field.setName("Time");
		field.setAlias(StringUtil.getLanguageValue("Datetime"));
		field.setDataType(ValueType.STRING);
		outputFields.add(field);
		
		field = new JavaQueryOutputField();
		field.setId("MaxSessionCount");
		field.setName("MaxSessionCount");
		field.setAlias(StringUtil.getLanguageValue("MaxSessionCount"));
		field.setDataType(ValueType.INTEGER);
		outputFields.add(field);
		
		field = new JavaQueryOutputField();
		field.setId("TotalMemory");
		field.setName("TotalMemory");
		field.setAlias(StringUtil.getLanguageValue("TotalMemory"));
		field.setDataType(ValueType.INTEGER);
		outputFields.add(field);
		
		field = new JavaQueryOutputField();
		field.setId("FreeMemory");
		field.setName("FreeMemory");
		field.setAlias(StringUtil.getLanguageValue("FreeMemory"));
		field.setDataType(ValueType.INTEGER);
		outputFields.add(field);
		
		return outputFields;
	}

	private java.util.List<JavaQueryParameter> params;
	public java.util.List<JavaQueryParameter> getParameters()
	{
		// Returns null until init has run, because params is only built there.
		return params;
	}

	public int getRowCount()
	{
		return rowCount;
	}

	/**
	 * setParameterValue matches the parameter ids declared here, and getAllMaxSessionCount reads
	 * Scale as minutes per bucket.
	 */
	public void init()
	{
		params = new java.util.ArrayList<JavaQueryParameter>();
		JavaQueryParameter param = new JavaQueryParameter();
		param.setId("BeginTime");
		param.setName("BeginTime");
		param.setAlias(StringUtil.getLanguageValue("Starttime"));
		param.setDataType(ValueType.DATETIME);
		params.add(param);
		
		param = new JavaQueryParameter();
		param.setId("EndTime");
		param.setName("EndTime");
		param.setAlias(StringUtil.getLanguageValue("Endtime"));
		param.setDataType(ValueType.DATETIME);
		params.add(param);
		
		param = new JavaQueryParameter();
		param.setId("Scale");
		param.setName("Scale");
		param.setAlias(StringUtil.getLanguageValue("Scale2"));
		param.setDataType(ValueType.INTEGER);
		params.add(param);
	}

	public void loadConfigs(java.lang.String configs) {
	}

	public java.lang.String saveConfigs() {
		return "";
	}

	public void setConfigValue(java.lang.String key, java.lang.String value) {
	}

	public void setConfigValues(java.util.Map<java.lang.String,java.lang.String> configValues) {
		
	}

	public void setParameterValue(java.lang.String id, java.lang.String value, java.lang.String displayValue) {
		// Unknown ids are ignored. Scale is parsed as a double and rounded, so 7.6 becomes 8. A
		// non-numeric value makes Double.parseDouble throw NumberFormatException, and a value of
		// zero or below is only rejected later, in getAllMaxSessionCount.
		if (id.equals("BeginTime")) {
			this.beginTime = value;
		}
		else if (id.equals("EndTime")) {
			this.endTime = value;
		}
		else if (id.equals("Scale")) {
			this.scale = (int)Math.round(Double.parseDouble(value));
		}
	}
	
	/**
	 * Maps the row that rs is positioned on, so the caller must already have advanced rs onto a
	 * row.
	 */
	private SessionStatistics resultSetToSessionStatistics(ResultSet rs) throws SQLException{
		SessionStatistics ss = new SessionStatistics();
		ss.setCurrenttime(rs.getTimestamp("c_currenttime"));
		ss.setId(rs.getString("c_id"));
		ss.setSessioncount(rs.getInt("c_sessioncount"));
		ss.setStartuptime(rs.getTimestamp("c_startuptime"));
		ss.setTotalmemory(rs.getInt("c_totalmemory"));
		ss.setFreememory(rs.getInt("c_freememory"));
		return ss;
	}
	
	/**
	 * On success the statement and connection stay open, and the returned iterator reads from the
	 * shared resultSet field; getAllMaxSessionCount then owns closing them. Every failure path
	 * leaves result null, so the finally block closes whatever was opened. A parse failure is
	 * reported as PARAM_VALUE_ERROR and a database failure as SQL_ERROR.
	 */
	public java.util.Iterator<SessionStatistics> getOrignalResultSet(final String beginTime, final String endTime){
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		java.util.Iterator<SessionStatistics> result = null;
		try {
			//兼容旧的日期格式，只选年月日
			String beginDtFormat = "yyyy-MM-dd HH:mm";
			// A value that holds only year, month and day parses to midnight of that day. Longer
			// values must carry hours and minutes.
			if(beginTime.length() == 10)
				beginDtFormat = "yyyy-MM-dd";
			java.text.SimpleDateFormat begindf = new java.text.SimpleDateFormat(beginDtFormat);
			String endDtFormat = "yyyy-MM-dd HH:mm";
			if(endTime.length() == 10)
				endDtFormat = "yyyy-MM-dd";
			java.text.SimpleDateFormat enddf = new java.text.SimpleDateFormat(endDtFormat);
			java.util.Date beginDt = begindf.parse(beginTime);
			java.util.Date endDt = enddf.parse(endTime);
			//获取数据库连接
			conn = DbUtil.getRepoConnection();
			// The range is half-open, so a record exactly at the end time is excluded. Ordering by
			// time lets the bucketing loop consume the records in one forward pass.
			stmt = conn.prepareStatement("select * from t_session where c_currenttime >= ? and c_currenttime < ? order by c_currenttime");
			stmt.setTimestamp(1, new java.sql.Timestamp(beginDt.getTime()));
			stmt.setTimestamp(2, new java.sql.Timestamp(endDt.getTime()));
			stmt.execute();
			rs = stmt.getResultSet();
			
			resultSet = rs;
			result = new java.util.Iterator<SessionStatistics>(){

				@Override
				public boolean hasNext() {
					// hasNext advances the cursor, so it must be called exactly once before each
					// next. Calling hasNext twice skips a row, and calling next on its own rereads
					// the current row.
					try {
						return resultSet.next();
					} catch (SQLException e) {
						throw new QuararixException(CommonErrorCode.SQL_ERROR,e);
					}
				}

				@Override
				public SessionStatistics next() {
					try {
						return resultSetToSessionStatistics(resultSet);
					} catch (SQLException e) {
						throw new QuararixException(CommonErrorCode.SQL_ERROR,e);
					}
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException();
				}};
		}catch(java.text.ParseException pe){
    		throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR,pe).setDetail(pe.getMessage());
    	}catch(java.sql.SQLException se){
    		throw new QuararixException(FreeQueryErrorCode.SQL_ERROR,se).setDetail(se.getMessage());
    	} catch (Exception e) {
    		throw new QuararixException(FreeQueryErrorCode.UNKOWN_ERROR,e).setDetail(e.getMessage());
		} finally {
			if( result == null ) {
				try { if( rs != null ) rs.close(); } catch(SQLException e ) {}
				try { if( stmt != null ) stmt.close(); } catch(SQLException e ) {}
				try { if( conn != null ) conn.close(); } catch(SQLException e ) {}
			}
		}
		return result;
	}
	
	/**
	 * Requires getOrignalResultSet to have set it and resultSet. The finally block always closes
	 * the result set along with its statement and connection. Each row holds the bucket start
	 * time, the largest summed session count, the largest total memory and the smallest free
	 * memory.
	 */
	public java.util.List<java.util.List<CellData>> getAllMaxSessionCount(){
		java.util.List<java.util.List<CellData>> data = new java.util.ArrayList<java.util.List<CellData>>();
		
		//兼容旧的日期格式，只选年月日
		String beginDtFormat = "yyyy-MM-dd HH:mm";
		if(beginTime.length() == 10)
			beginDtFormat = "yyyy-MM-dd";
		java.text.SimpleDateFormat begindf = new java.text.SimpleDateFormat(beginDtFormat);
		String endDtFormat = "yyyy-MM-dd HH:mm";
		if(endTime.length() == 10)
			endDtFormat = "yyyy-MM-dd";
		java.text.SimpleDateFormat enddf = new java.text.SimpleDateFormat(endDtFormat);
		
		java.util.Calendar beginCalendar = java.util.Calendar.getInstance();
		java.util.Calendar endCalendar = java.util.Calendar.getInstance();
		int max = 0;
		int maxTotalMemory = 0;
		// The free-memory minimum starts at the largest int, so each bucket shows its smallest reading.
		int minFreeMemory = Integer.MAX_VALUE;
		DataFormatBO format = new DataFormatBO();
		try {
			java.util.Date beginDt = begindf.parse(beginTime);
			java.util.Date endDt = enddf.parse(endTime);
			beginCalendar.setTime(beginDt);
			endCalendar.setTime(beginDt);
			
			SessionStatistics stat = null;
			if(it.hasNext()){
				stat = it.next();
			}
			
			// With no records in range, an empty list is returned before the scale check is
			// reached.
			if(stat == null)
				return data;
			
			// When the first record is later than the requested start, bucketing starts at that
			// record's time, so no empty leading rows are produced.
			if(beginDt.getTime() < stat.getCurrenttime().getTime()){
				beginCalendar.setTime(stat.getCurrenttime());
				endCalendar.setTime(stat.getCurrenttime());
			}
			
			if(scale <= 0)
				throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR);
			
			// Each pass emits one row labelled with the bucket's start time, written in the
			// end-time format, and then moves the bucket end scale minutes ahead. For example,
			// with scale 10 and a first record at 08:03, the rows are labelled 08:03, 08:13 and so
			// on.
			while(endCalendar.getTimeInMillis() < endDt.getTime()){
				ArrayList<CellData> row = new ArrayList<CellData>();
				CellData cell = new CellData();
				cell.setStringValue(enddf.format(endCalendar.getTime()));
				cell.setDisplayValue(cell.getStringValue());
				row.add(cell);
				// A value of scale that is zero or below is rejected above, so the bucket end
				// always moves forward.
				endCalendar.add(java.util.Calendar.MINUTE, scale);
				
				Map<String,Integer> ids = new HashMap<String, Integer>();

				// Consumes records until one falls past the bucket end. That record stays in stat
				// and opens the next bucket, while a record exactly at the bucket end still counts
				// in this one.
				do {
					//内存信息
					maxTotalMemory = Math.max(maxTotalMemory, stat.getTotalmemory());
					minFreeMemory = Math.min(minFreeMemory, stat.getFreememory());
					
					if(stat.getCurrenttime().getTime()>endCalendar.getTimeInMillis()){
						break;
					}
					
					//截取记录标识的前缀作为分组键
					String id = stat.getId();
					// A 33-character id keeps its first 17 characters as the key, and any other id
					// keeps its first 25. An id shorter than 25 characters therefore throws
					// StringIndexOutOfBoundsException, which propagates out of this method.
					if(id.length() == 33)
						id = id.substring(0,17);
					else
						id = id.substring(0,25);
					// A repeated key ends a group: the latest count held for each key is summed
					// into max, and the map restarts. For keys A=3, B=4 and then A=5, the second A
					// sums 3+4=7, max becomes 7, and the map restarts holding A=5.
					if(ids.containsKey(id)){
						int cc = 0;
						for (Integer c : ids.values()) {
							cc+=c;
						}
						max = Math.max(max, cc);
						ids.clear();
					}
					ids.put(id, stat.getSessioncount());
					
					if(it.hasNext()){
						stat = it.next();
					} else {
						stat = null;
					}
				} while(stat != null);
				
				// The last, still-open group is summed as well. In the example above it gives 5,
				// so max stays 7.
				if(ids.size() > 0){
					int cc = 0;
					for (Integer c : ids.values()) {
						cc+=c;
					}
					max = Math.max(max, cc);
				}
				
				cell = new CellData();
				cell.setIntValue(max);
				cell.setDisplayValue(format.formatInteger(max, null));
				row.add(cell);
				
				cell = new CellData();
				cell.setIntValue(maxTotalMemory);
				cell.setDisplayValue(format.formatInteger(maxTotalMemory, null));
				row.add(cell);
				
				cell = new CellData();
				cell.setIntValue(minFreeMemory);
				cell.setDisplayValue(format.formatInteger(minFreeMemory, null));
				row.add(cell);
				
				data.add(row);
				
				// Once the records run out, the rows end here, so no empty trailing buckets are
				// emitted up to endDt.
				if(stat == null){
					return data;
				}
				// Resets the aggregates so that each bucket reports only its own records.
				max = 0;
				maxTotalMemory = 0;
				minFreeMemory = Integer.MAX_VALUE;
			}
		}catch(java.text.ParseException pe){
    		throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR,pe).setDetail(pe.getMessage());
    	} finally {
    		// Closes through the result set because getOrignalResultSet kept no other reference to
    		// the statement and connection. Each close is tried on its own, so one failure does
    		// not skip the rest.
    		if( resultSet != null ) {
	    		Statement stat = null;
	    		Connection conn = null;
    			try{ stat = resultSet.getStatement(); }catch(SQLException e1) {}
    			try{ if( stat != null ) conn = stat.getConnection(); }catch(SQLException e1) {}
    			try{ resultSet.close(); }catch(SQLException e) {}
    			try{ if( stat != null ) stat.close(); }catch(SQLException e) {}
    			try{ if( conn != null ) conn.close(); }catch(SQLException e) {}
    		}
    	}
		return data;
	}
	
	public java.util.List<java.util.List<CellData>> getMaxSessionCount(final int from, int count)
	{
		// Rebuilds every row, stores the total in rowCount, then returns one page. For 25 rows
		// with from 20 and count 10, count drops to 5 and rows 20 to 24 are returned. A from past
		// the end gives an empty list, and the page is a subList view over the full list.
		java.util.List<java.util.List<CellData>> allData = getAllMaxSessionCount();
		rowCount = allData.size();
		java.util.List<java.util.List<CellData>> data = new java.util.ArrayList<java.util.List<CellData>>();
		if (allData.size() < from)
			return data;
		if (allData.size() < from + count)
			count = allData.size() - from;
		return allData.subList(Math.min(allData.size(), from), Math.min(
				allData.size(), from + count));
	}
}
