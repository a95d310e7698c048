/*
 * Rewrites view definitions in t_bizview. Each row's c_viewdefine text is read in full through a
 * character stream. If the text contains RAWTEXT, type="RAWTEXT" is replaced with type="RAWSQL"
 * and the text is written back through StringClobType. Each update runs as its own statement while
 * the select's result set is still open. SQL errors and stream read errors are both logged and
 * return false.
 */
package quararix.oltp.upgrade;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.StringClobType;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * 将业务视图定义中的RAWTEXT类型替换为RAWSQL
 */
public class UpgradeTask_2_0_77 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_77.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		ResultSet rs = null;
		try {

			stat = conn.createStatement();
			rs = stat.executeQuery("select c_viewid,c_viewdefine from t_bizview ");
			while(rs.next()){
				String viewId = rs.getString("c_viewid");
				
				Reader reader = null;
				String content = null;
				try{
					// getCharacterStream returns null for a SQL NULL column; content then stays
					// null and the row is skipped.
					reader = rs.getCharacterStream("c_viewdefine");
					StringBuilder buff = new StringBuilder(4096);
					char[] charbuf = new char[4096];
					int readed;
					// Reads up to 4096 characters per call and appends them, stopping when read
					// returns -1 at the end of the stream.
					while(reader != null && (readed = reader.read(charbuf)) > 0){
					       buff.append(charbuf,0,readed);
					}
					content = reader != null ? buff.toString() : null;
				}finally{
					if(reader != null){
						reader.close();
					}
				}
				
				
				if(content != null && content.indexOf("RAWTEXT") >= 0){
					content = replaceAllClassName(content);
					
					PreparedStatement prep = conn.prepareStatement("update t_bizview set c_viewdefine = ? where c_viewid = ?");
					StringClobType sct = new StringClobType();
					// The new definition is bound to parameter 1 through StringClobType, and the
					// view id to parameter 2 of the where clause.
					sct.nullSafeSet(prep,content,1);
					prep.setString(2, viewId);
					prep.executeUpdate();
					
					prep.close();
				}
			}
			rs.close();
			stat.close();
			return true;
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}catch (IOException e) {
			Logger.getLogger(this.getClass()).error(e.getMessage(),e);
			return false;
		}
	}
	
	
	/**
	 * Replaces every occurrence of type="RAWTEXT". Content with RAWTEXT in another form is returned
	 * as is but still written back.
	 */
	private String replaceAllClassName(String content){
		String result = content;
		// The contains check only avoids calling replace; replace alone would give the same
		// result, since it returns equal content when nothing matches.
		if(content.contains("type=\"RAWTEXT\"")){
			result = content.replace("type=\"RAWTEXT\"", "type=\"RAWSQL\"");
		}
		return result;
	}

	public String getNewVersion() {
		return "2.0.78";
	}
}
