/*
 * Makes sure t_rowpermission has an integer column c_isapplicable, then fills it for every row
 * from that row's c_applyrange: 0 for an empty range or the empty XML template, 1 otherwise. A
 * trial SELECT decides whether the column must be added, so the step works whether or not it
 * already exists. Rows are read once and each is updated by c_id. Reports 2.0.92.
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

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class UpgradeTask_2_0_91 extends UpgradeTask{
	private static final Logger log = Logger.getLogger(UpgradeTask_2_0_91.class);
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		String sql = null;
		try{
			//检查是否存在c_isapplicable字段
			Statement stmt = null;
			boolean isColumnExist = true;
			// Any failure of this SELECT, not only a missing column, is taken to mean the column
			// is absent and leads to the ADD COLUMN below.
			try {
				stmt = conn.createStatement();
				sql = "select c_isapplicable from t_rowpermission";
				stmt.executeQuery(sql);
			} catch (SQLException e) {
				isColumnExist = false;
			} finally {
				try {
					if (stmt != null)
						stmt.close();
				} catch (SQLException e) {
				}
			}
			if (!isColumnExist) {
				//新增c_isapplicable字段
				stmt = conn.createStatement();
				sql = UpgradeHelper.getAddColumnSQL(type, "t_rowpermission", "c_isapplicable", ValueType.INTEGER, true);
				log.debug(sql);
				stmt.executeUpdate(sql);
				stmt.close();
			}
			
			stmt = conn.createStatement();
			sql = "select c_id,c_applyrange from t_rowpermission";
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				String id = rs.getString("c_id");
				Reader reader = null;
				String content = null;
				try {
					// The value is read in 4096-character chunks until read returns -1; a null
					// stream leaves the buffer empty, so content becomes an empty string.
					reader = rs.getCharacterStream("c_applyrange");
					StringBuilder buff = new StringBuilder(4096);
					char[] charbuf = new char[4096];
					if(reader!=null)
					{
						for (int readed = -1; (readed = reader.read(charbuf)) > 0;) {
							buff.append(charbuf, 0, readed);
						}
					}
					content = buff.toString();
				} finally {
					if (reader != null)
						reader.close();
				}
				
				if (content == null)
					continue;
				PreparedStatement prep = conn.prepareStatement("update t_rowpermission set c_isapplicable = ? where c_id = ?");
				// Example: a null or empty c_applyrange, or text equal to the template whose
				// groups, roles and users are empty, gives 0; a range listing any member gives 1.
				// The comparison is exact, so the same template with extra whitespace also gives
				// 1.
				if(StringUtil.isNullOrEmpty(content) || content.equals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><applyrange><groups/><roles/><users/></applyrange>")){
					prep.setInt(1, 0);
				}else{
					prep.setInt(1, 1);
				}
				prep.setString(2, id);
				prep.executeUpdate();
				prep.close();
			}
			rs.close();
			stmt.close();
			
			return true;
		}
		catch(SQLException ex){
			log.error("Error", ex);
			return false;
		}
		catch(IOException ex){
			log.error("Error", ex);
			return false;
		}
	}

	@Override
	public String getNewVersion() {
		return "2.0.92";
	}

}
