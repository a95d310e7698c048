/*
 * Lists the distinct sessions recorded in t_session between a begin and an end time, as a grid of
 * session id, user name, user alias and remote IP. init declares the BeginTime and EndTime
 * parameters, and setParameterValue stores their values. getGridData loads every matching row into
 * orignalSessions through getOrignalResultSet, then getDistinctSessions builds the rows and pages
 * them. Rows are read into a list up front, so the database connection is closed before any grid
 * row is built.
 */
package quararix.session;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.metadata.IJavaQueryData;
import quararix.freequery.metadata.JavaQueryConfig;
import quararix.freequery.metadata.JavaQueryOutputField;
import quararix.freequery.metadata.JavaQueryParameter;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.repository.SessionStatistics;
import quararix.util.DbUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * 会话明细报表查询
 */
public class SessionReportQueryData implements IJavaQueryData, IJavaQueryData.ISimpleData{
	/**
	 * 开始时间
	 */
	private String beginTime;
	/**
	 * 结束时间
	 */
	private String endTime;
	
	/**
	 * getGridData fills this list before getAllDistinctSessions reads it. It starts empty, so
	 * calling the row builders first yields no rows.
	 */
	private ArrayList<SessionStatistics> orignalSessions = new ArrayList<SessionStatistics>();
	private Map<String, JavaQueryConfig> configs = new LinkedHashMap<String, JavaQueryConfig>();
	
	public void close()
	{
		
	}

	public List<JavaQueryConfig> getConfigs()
	{
		return new ArrayList<JavaQueryConfig>(configs.values());
	}

	/**
	 * Stays at Integer.MAX_VALUE until a grid has been built, then holds the number of distinct
	 * sessions.
	 */
	private int rowCount = Integer.MAX_VALUE;

	public GridData getGridData(final int from, final int count)
	{
		GridData rtn = new GridData();
		java.util.List<String> headers = new java.util.ArrayList<String>();
		
		headers.add("SessionId");
		headers.add("UserName");
		headers.add("UserAlias");
		headers.add("RemoteIp");
		rtn.setStringHeaders(headers);
		
		// There is no null check on the times here. A missing value makes the date parse throw
		// inside getOrignalResultSet, which reports it as UNKOWN_ERROR. Each page request rereads
		// the whole range.
		orignalSessions = this.getOrignalResultSet(beginTime, endTime);
		rtn.setData(this.getDistinctSessions(from, count));
		return rtn;
	}

	private List<JavaQueryOutputField> outputFields;
	public List<JavaQueryOutputField> getOutputFields()
	{
		// Builds a new list on each call. The field order follows the headers and the cell order
		// built in getAllDistinctSessions, and the IP alias appends a literal suffix to the
		// localized label.
		outputFields = new ArrayList<JavaQueryOutputField>();
		JavaQueryOutputField field = new JavaQueryOutputField();
		field.setId("SessionId");
		field.setName("SessionId");
		field.setAlias(StringUtil.getLanguageValue("Sessionidentification"));
		field.setDataType(ValueType.STRING);
		outputFields.add(field);
		
		field = new JavaQueryOutputField();
		field.setId("UserName");
		field.setName("UserName");
		field.setAlias(StringUtil.getLanguageValue("UserName"));
		field.setDataType(ValueType.STRING);
		outputFields.add(field);
		
		field = new JavaQueryOutputField();
		field.setId("UserAlias");
		field.setName("UserAlias");
		field.setAlias(StringUtil.getLanguageValue("Useralias"));
		field.setDataType(ValueType.STRING);
		outputFields.add(field);
		
		field = new JavaQueryOutputField();
		field.setId("RemoteIp");
		field.setName("RemoteIp");
		field.setAlias(StringUtil.getLanguageValue("Customer")+"IP");
		field.setDataType(ValueType.STRING);
		outputFields.add(field);
		
		return outputFields;
	}

	private java.util.List<JavaQueryParameter> params;
	public java.util.List<JavaQueryParameter> getParameters()
	{
		// Returns null until init has run.
		return params;
	}

	public int getRowCount()
	{
		return rowCount;
	}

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
		// Ids other than BeginTime and EndTime are ignored.
		if (id.equals("BeginTime")) {
			this.beginTime = value;
		}
		else if (id.equals("EndTime")) {
			this.endTime = value;
		}
	}
	
	/**
	 * Copies only the time, id, session count and startup time; the memory columns are not read
	 * here.
	 */
	private SessionStatistics resultSetToSessionStatistics(ResultSet rs) throws SQLException{
		SessionStatistics ss = new SessionStatistics();
		ss.setCurrenttime(rs.getTimestamp("c_currenttime"));
		ss.setId(rs.getString("c_id"));
		ss.setSessioncount(rs.getInt("c_sessioncount"));
		ss.setStartuptime(rs.getTimestamp("c_startuptime"));
		return ss;
	}
	
	/**
	 * Reads every matching row into a list, so the connection is released before any row is built.
	 * Only the full date-and-minute pattern is accepted, so a date-only value fails to parse and
	 * surfaces as PARAM_VALUE_ERROR. The range is half-open at the end time.
	 */
	public java.util.ArrayList<SessionStatistics> getOrignalResultSet(final String beginTime, final String endTime){
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SessionStatistics> sessions = new ArrayList<SessionStatistics>();
		try {
			java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
			java.util.Date beginDt = df.parse(beginTime);
			java.util.Date endDt = df.parse(endTime);
			conn = DbUtil.getRepoConnection();
			stmt = conn.prepareStatement("select * from t_session where c_currenttime >=? and c_currenttime <? order by c_currenttime");
			stmt.setTimestamp(1, new java.sql.Timestamp(beginDt.getTime()));
			stmt.setTimestamp(2, new java.sql.Timestamp(endDt.getTime()));
			stmt.execute();
			rs = stmt.getResultSet();
			
			while(rs.next()){
				SessionStatistics ss = resultSetToSessionStatistics(rs);
				sessions.add(ss);
			}
		}catch(java.text.ParseException pe){
    		throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR,pe).setDetail(pe.getMessage());
    	}catch(java.sql.SQLException se){
    		throw new QuararixException(FreeQueryErrorCode.SQL_ERROR,se).setDetail(se.getMessage());
    	} catch (Exception e) {
    		throw new QuararixException(FreeQueryErrorCode.UNKOWN_ERROR,e).setDetail(e.getMessage());
		} finally {
			// stmt is still null when parsing fails, so close throws there. The broad catch
			// swallows that so the connection close still runs.
			try {stmt.close();}catch(Exception e){}
			try {if( conn != null ) conn.close();}catch(Exception e){}
		}
		return sessions;
	}
	
	/**
	 * Collects UserSession objects into a HashSet keyed by session id, then turns each one into a
	 * row, so row order follows HashSet iteration rather than record time. Any failure while
	 * building is rethrown as PARAM_VALUE_ERROR.
	 */
	public java.util.List<java.util.List<CellData>> getAllDistinctSessions(){
		java.util.List<java.util.List<CellData>> data = new java.util.ArrayList<java.util.List<CellData>>();
		
		java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
		
		java.util.Calendar c = java.util.Calendar.getInstance();
		
		HashSet<UserSession> distinctSessions = new HashSet<UserSession>();
		String sessionIds = "";
		String usernames = "";
		String useraliass = "";
		String remoteips = "";
		
		try {
			for(SessionStatistics ss : orignalSessions){
				sessionIds = "";
				usernames = "";
				String[] usernameArray = null;
				if(usernames != null){
					usernameArray = usernames.split(";");
				}
				
				useraliass = "";
				String[] useraliasArray = null;
				if(useraliass != null){
					useraliasArray = useraliass.split(";");
				}
				
				remoteips = "";
				String[] remoteipsArray = null;
				if(remoteips != null){
					remoteipsArray = remoteips.split(";");
				}
				
				// Session ids and the name, alias and IP lists are semicolon-separated and are
				// matched by position i.
				String[] sessionArray = sessionIds.split(";");
				if(sessionArray!=null&&sessionArray.length>0){
					for(int i = 0;i < sessionArray.length;i++){
						UserSession us = new UserSession();
						us.setSessionId(sessionArray[i]);
						// An attribute is copied only when its array holds more than i+1 entries;
						// otherwise it stays null.
						if(usernameArray!=null && usernameArray.length>i+1){
							us.setUserName(usernameArray[i]);
						}
						if(useraliasArray!=null && useraliasArray.length>i+1){
							us.setUserAlias(useraliasArray[i]);
						}
						if(remoteipsArray!=null && remoteipsArray.length>i+1){
							us.setRemoteIp(remoteipsArray[i]);
						}
						// Because equality is by session id, the first UserSession seen for an id
						// is kept, and later ones with the same id are dropped along with their
						// attributes.
						if(!distinctSessions.contains(us)){
							distinctSessions.add(us);
						}
					}
				}
			}
			
			for(UserSession userSession : distinctSessions){
				ArrayList<CellData> row = new ArrayList<CellData>();
				CellData cell = new CellData();
				cell.setStringValue(userSession.getSessionId());
				row.add(cell);
				
				cell = new CellData();
				cell.setStringValue(userSession.getUserName());
				row.add(cell);
				
				cell = new CellData();
				cell.setStringValue(userSession.getUserAlias());
				row.add(cell);
				
				cell = new CellData();
				cell.setStringValue(userSession.getRemoteIp());
				row.add(cell);
				
				data.add(row);
			}
		}catch(Exception pe){
    		throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR,pe).setDetail(pe.getMessage());
    	}
		
		rowCount = data.size();
		return data;
	}
	
	public java.util.List<java.util.List<CellData>> getDistinctSessions(final int from, int count)
	{
		// Rebuilds every row on each call before paging.
		java.util.List<java.util.List<CellData>> allData = getAllDistinctSessions();
		rowCount = allData.size();
		java.util.List<java.util.List<CellData>> data = new java.util.ArrayList<java.util.List<CellData>>();
		if (allData.size() < from)
			return data;
		// For 8 rows with from 5 and count 10, count becomes 3 and rows 5 to 7 are returned. A
		// from past the end gives an empty list.
		if (allData.size() < from + count)
			count = allData.size() - from;
		return allData.subList(from, from+count);
	}
	
	/**
	 * Value holder whose identity is its session id alone. equals and hashCode both look only at
	 * sessionId, so two entries with the same id but different names count as one in the HashSet.
	 */
	class UserSession {
		private String sessionId;
		private String userName;
		private String userAlias;
		private String remoteIp;
		public String getSessionId() {
			return sessionId;
		}
		public void setSessionId(String sessionId) {
			this.sessionId = sessionId;
		}
		public String getUserName() {
			return userName;
		}
		public void setUserName(String userName) {
			this.userName = userName;
		}
		public String getUserAlias() {
			return userAlias;
		}
		public void setUserAlias(String userAlias) {
			this.userAlias = userAlias;
		}
		public String getRemoteIp() {
			return remoteIp;
		}
		public void setRemoteIp(String remoteIp) {
			this.remoteIp = remoteIp;
		}
		/**
		 * equals(Object) delegates to this overload. It dereferences this.sessionId, so a null id
		 * here throws NullPointerException.
		 */
		public boolean equals(UserSession us){
			return this.sessionId.equals(us.getSessionId());
		}
		@Override
		public boolean equals(Object obj){
			return obj instanceof UserSession && equals((UserSession) obj);
		}
		@Override
		public int hashCode(){
			// A null id hashes to 0 instead of throwing.
			return sessionId == null ? 0 : sessionId.hashCode();
		}
	}
}
