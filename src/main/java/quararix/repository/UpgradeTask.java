/*
 * Base for database upgrade steps. Subclasses implement doUpgrade over a raw JDBC connection and
 * report their version. This class adds JDBC helpers for reading and writing long text per
 * database type, adding and removing function rows in t_funclist and t_role_func, running DB2
 * table reorgs, and granting roles permissions on a t_restree resource. Tasks sort by getDate,
 * then by their module's position in the static moduleOrders map, which must be filled before
 * tasks are compared. Helpers close their own statements through closeDBObject, but leave the
 * connection and its commit or rollback to the caller.
 */
package quararix.repository;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.hibernate.HibernateException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.CommonConfiguration;
import quararix.QuararixException;
import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * 数据库升级任务的基类
 *
 *
 */
public abstract class UpgradeTask implements Comparable<UpgradeTask>
{
	public static final String PERM_INHERITED_TRUE = "<Permissions inherited=\"true\" role=\"ADMINS\" />";
	/**
	 * updatePermissionByFuncId starts from this document when a resource's c_perm is null, and
	 * appends new Permission elements under its root.
	 */
	public static final String PERM_INHERITED_FALSE = "<Permissions inherited=\"false\" role=\"ADMINS\"><Permission perm=\"READ\" descend=\"FOLDER_FILE\"/>"
			+ "</Permissions>";
	/**
	 * Keys are class names with their last two segments removed, and values are order numbers;
	 * compareTo needs an entry for every compared task's key.
	 */
	public static Map<String, Integer> moduleOrders;

    /**
     * 执行数据库升级的过程
     * @param connection jdbc连接
     * @param dbType 数据源类型
     * @return 升级结果
     */
    abstract public boolean doUpgrade(Connection connection, DBType dbType);

    /**
     * @return 返回该升级任务所属的版本号
     */
    abstract public String getNewVersion();
    
    /**
     * Closes the result set, then the statement, each in its own try so a failure on the first
     * still closes the second. Null arguments are skipped and SQLExceptions are swallowed. Nulling
     * the parameters only changes local copies, so callers null their own variables.
     */
    public void closeDBObject(ResultSet rs, Statement stat)
    {
        try
        {
            if (rs != null)
            {
                rs.close();
                rs = null;
            }
        }
        catch (java.sql.SQLException ex)
        {
        }
        try
        {
            if (stat != null)
            {
                stat.close();
                stat = null;
            }
        }
        catch (java.sql.SQLException ex)
        {
        }
    }
    
    /**
     * Looks up the localized text for key in the locale held by the shared CommonConfiguration
     * instance.
     */
    public String getProperty(String key)
    {
        return StringUtil.getLanguageValue(key, CommonConfiguration.getInstance().getLocale());
    }

    /**
     * Reads a character column fully into a String, 4096 chars at a time. A SQL NULL yields a null
     * reader and so a null result, and I/O errors are rethrown as SQLException with the same
     * message.
     */
    public String nullSafeGet(ResultSet rs, int index) throws HibernateException, SQLException
    {
        Reader reader = rs.getCharacterStream(index);

        if (reader == null)
        {
            return null;
        }

        StringBuilder result = new StringBuilder(4096);
        try
        {
            char[] charbuf = new char[4096];

            // Reader.read blocks until at least one char is available, so -1 marks the end; for
            // example 10000 chars might arrive as 4096, 4096 and 1808.
            for (int i = reader.read(charbuf); i > 0; i = reader.read(charbuf) )
            {
                result.append(charbuf, 0, i);
            }
        }
        catch (IOException e)
        {
            throw new SQLException(e.getMessage());
        }
        finally
        {
            // A failure while closing is ignored, so the text already read is still returned.
            try {
                reader.close();
            } catch (IOException e) {
            }
        }

        return result.toString();
    }
    
    /**
     * Binds possibly null long text to parameter index, choosing the binding by database type.
     * Sybase binds a character stream with LONGVARCHAR as the null type. The Oracle types fill a
     * Clob through the t_emptyclob work table, and every other type binds a character stream or a
     * CLOB null.
     */
    public void nullSafeSet(DBType dbType, PreparedStatement st, String value, int index) throws HibernateException, SQLException {
        switch (dbType)
        {
			case SYBASE:
            {
                if (value == null)
                {
                    st.setNull(index, Types.LONGVARCHAR);
                }
                else
                {
                    String string = value;
                    StringReader reader = new StringReader(string);
                    st.setCharacterStream(index, reader, string.length());
                }
                
                break;
            }
            case ORACLE:
            case ORACLE_OCI:
            {
                if (value != null)
                {
                    // 先向t_emptyclob插入空Clob，再通过select ... for update取得该Clob写入文本
                    Statement stat = null;
                    ResultSet rs = null;

                    try
                    {
                        String text = value;
                        stat = st.getConnection().createStatement();
                        // Emptying t_emptyclob first leaves only the row inserted next, so the
                        // select below returns that fresh empty Clob.
                        stat.executeUpdate("delete from t_emptyclob");
                        stat.close();
                        stat = st.getConnection().createStatement();
                        stat.executeUpdate("insert into t_emptyclob values(empty_clob())");
                        stat.close();
                        stat = st.getConnection().createStatement();
                        // The for update clause locks the row so that its Clob locator can be
                        // written through.
                        rs = stat.executeQuery("select c_clob from t_emptyclob for update");
                        if (rs.next())
                        {
                            Clob c = rs.getClob(1);
                            try
                            {
                                // 通过反射调用getCharacterOutputStream，以兼容不同驱动的Clob实现类
                                Method method = c.getClass().getMethod("getCharacterOutputStream");
                                Writer writer = (Writer)method.invoke(c);
                                // Writing through the locator fills the Clob, which is then bound
                                // as the parameter value.
                                writer.write(text);
                                writer.flush();
                                writer.close();
                            }
                            catch (SecurityException e)
                            {
                                // Each reflection or write failure becomes a bare SQLException
                                // with no message or cause.
                                throw new SQLException();
                            }
                            catch (NoSuchMethodException e)
                            {
                                throw new SQLException();
                            }
                            catch (IllegalArgumentException e)
                            {
                                throw new SQLException();
                            }
                            catch (IllegalAccessException e)
                            {
                                throw new SQLException();
                            }
                            catch (InvocationTargetException e)
                            {
                                throw new SQLException();
                            }
                            catch (IOException e)
                            {
                                throw new SQLException();
                            }
                            st.setClob(index, c);
                        } 
                        else 
                        {
                            // An empty select raises a QuararixException whose detail records the
                            // current flag, for example autoCommit=true.
                            boolean autoCommit = st.getConnection().getAutoCommit();
                            throw new QuararixException(DAOErrorCode.CONNECTION_AUTO_COMMIT_MUST_CLOSE)
                                                .setDetail("autoCommit=" + autoCommit);
                        }
                    }
                    finally
                    {
                        // Runs on success and on failure; only the last statement is still open
                        // here, because the earlier ones were closed inline.
                        closeDBObject(rs, stat);
                    }
                }
                else
                {
                    st.setNull(index, Types.CLOB);
                }
                break;
            }
            // Covers every type not listed above; a null value is bound as a CLOB null.
            default:
            {
                if (value == null)
                {
                    st.setNull(index, Types.CLOB);
                }
                else
                {
                    String string = value;
                    StringReader reader = new StringReader(string);
                    st.setCharacterStream(index, reader, string.length());
                }
            }
        }
    }
    
    /**
     * Inserts one t_funclist row per entry in one batch, then grants each function to ADMINS in
     * t_role_func in a second batch. Entries are {id, name[, parentId[, order]]}: the id is
     * upper-cased, the name also fills alias and description, the system is DEFAULT_SYS, and the
     * order defaults to 0. Each entry needs a non-null id and at least two elements.
     */
    public void createFunctions(Connection conn, String[][] funcs)
            throws SQLException
    {
        PreparedStatement prep = null;
       
        String id, pid, sysId = "DEFAULT_SYS";
        int order = 0;
        
        String sql = "insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid, c_order) values(?,?,?,?,?,?,?)";
        boolean bs = false;
        try {
            prep = conn.prepareStatement(sql);
            for(String[] func : funcs)
                {
                    id = func[0].toUpperCase();
                    prep.setString(1, id);
                    prep.setString(2, func[1]);
                    prep.setString(3, func[1]);
                    prep.setString(4, func[1]);
                    prep.setString(5, sysId);
                    pid = null;
                    if(func.length > 2)
                    {
                        // An explicit parent id is used exactly as given, without upper-casing.
                        pid = func[2];
                    }else
                    {
                        // 父功能ID取最后一个下划线之前的部分
                        int index = id.lastIndexOf("_");
                        // Example: id SYS_USER_ADD gives parent SYS_USER, while SYS has no
                        // underscore and gets a null parent.
                        if (index == -1)
                        {
                            pid = null;
                        }
                        else
                        {
                            pid = id.substring(0, index);
                        }
                    }
                    
                    prep.setString(6, pid);
                    order = 0;
                    if(func.length > 3)
                    {
                        // A non-numeric fourth element throws NumberFormatException before any
                        // batch runs.
                        order = Integer.parseInt(func[3]);
                    }
                    prep.setInt(7, order);
                    prep.addBatch();
                    bs = true;
                }
            // bs stays false when funcs is empty, so no empty batch is executed.
            if(bs) {
                prep.executeBatch();
            }
            prep.close();
            prep = null;

            // t_funclist存在c_order字段时，将为空的c_order更新为0
            String tableName = "t_funclist";
            String columnName = "c_order";
            boolean isFieldExists = UpgradeHelper.isFieldExists(conn, tableName, columnName);
            if(isFieldExists){
                // Touches every row of the table with a null c_order, not only the rows just
                // inserted.
                sql = "update t_funclist set c_order=? where c_order is null";
                prep = conn.prepareStatement(sql);
                prep.setInt(1, 0);
                prep.executeUpdate();
                prep.close();
            }            

            sql = "insert into t_role_func(c_roleid, c_funcid) values(?,?)";
            prep = conn.prepareStatement(sql);
            bs = false;
            for(String[] func : funcs)
                {
                    // ADMINS receives every function created here; the ids are upper-cased to
                    // match the t_funclist rows.
                    prep.setString(1, "ADMINS");
                    prep.setString(2, func[0].toUpperCase());
                    prep.addBatch();
                    bs = true;
                }
            if(bs) {
                prep.executeBatch();
            }
        }finally
        {
            // Closes whichever statement is still open if a step fails; the caller decides whether
            // to commit or roll back.
            closeDBObject(null, prep);
        }
    }
    
    /**
     * Single-entry form of createFunctions, so the parent comes from the id's last underscore and
     * the order is 0.
     */
    public void createFunction(Connection conn, String funcId, String funcName)
            throws SQLException
    {
        String[][] funcs = {{funcId, funcName}};
        createFunctions(conn, funcs);
    }
    
    /**
     * Checks t_role_func rather than t_funclist, so a function that is listed but granted to no
     * role reports false. The id is upper-cased, as in createFunctions.
     */
    public boolean hasFunction(Connection conn, String funcId)
            throws SQLException
    {
        PreparedStatement prep = null;
        ResultSet rs = null;
        String sql = null;
        
        try{
            sql = "select 1 from t_role_func where c_funcid=?";
            prep = conn.prepareStatement(sql);
            prep.setString(1, funcId.toUpperCase());
            rs = prep.executeQuery();
            if(!rs.next())
            {
                return false;
            }
            return true;
        }finally{
            closeDBObject(rs, prep);
        }
    }
    
    /**
     * Removes the role grants before the function row, so no grant is left naming a removed
     * function. The id is upper-cased as at creation, and an absent id changes nothing.
     */
    public void deleteFunction(Connection conn, String funcId)
            throws SQLException
    {
        PreparedStatement prep = null;
        String sql = null;
        
        try
        {
            sql = "delete from t_role_func where c_funcid=?";
            prep = conn.prepareStatement(sql);
            prep.setString(1, funcId.toUpperCase());
            prep.executeUpdate();
            prep.close();
            prep = null;

            sql = "delete from t_funclist where c_funcid=?";
            prep = conn.prepareStatement(sql);
            prep.setString(1, funcId.toUpperCase());
            prep.executeUpdate();
            prep.close();
            prep = null;
        }
        finally
        {
            closeDBObject(null, prep);
        }
    }
    
    /**
     * Runs a DB2 table reorg through SYSPROC.ADMIN_CMD and returns at once for any non-DB2 type.
     * tableName is pasted into the command text, for example t_funclist gives CALL
     * SYSPROC.ADMIN_CMD('reorg table t_funclist'), so it must be a plain table name.
     */
    public void callReorg(Connection conn, DBType type, String tableName)
            throws SQLException
    {
        if (type != DBType.DB2_V9 && type != DBType.DB2 && type != DBType.DB2_400)
        {
            return;
        }
        
        Statement stat = null;
        
        try
        {
            String sql = "CALL SYSPROC.ADMIN_CMD('reorg table " + tableName 
                + "')";
	    
            stat = conn.createStatement();
            stat.execute(sql);
        }
        finally
        {
            closeDBObject(null, stat);
        }
    }
    
    /**
     * Grants every role that holds funcId a Permission on resource resId. It collects those roles
     * from t_role_func, reads the resource's c_perm XML from t_restree, appends perm=purviewType
     * and descend=applyTo for each role not yet named, and writes the XML back. It returns without
     * writing when no role has the function or the resource row is missing.
     */
    public void updatePermissionByFuncId(Connection conn, DBType type, String resId, 
            String funcId, String purviewType, String applyTo)
            throws SQLException
    {
        PreparedStatement prep = null;
        ResultSet rs = null;
        String sql = null;
        
        try{
            Set<String> roleIds = new HashSet<String>();
            sql = "select distinct c_roleid from t_role_func where c_funcid=?";
            prep = conn.prepareStatement(sql);
            prep.setString(1, funcId.toUpperCase());
            rs = prep.executeQuery();
    
            while(rs.next())
            {
                String roleId = rs.getString(1);
                // Null or empty role ids are skipped, and the set keeps each remaining role once.
                if(StringUtil.isNullOrEmpty(roleId)){
                    continue;
                }
                roleIds.add(roleId);
            }
            closeDBObject(rs, prep);
            rs = null;
            prep = null;
            
            if(roleIds.size() == 0)
            {
                return;
            }
            
            String perm = null;
            
            sql = "select c_perm from t_restree where c_resid=?";
            prep = conn.prepareStatement(sql);
            prep.setString(1, resId);
            rs = prep.executeQuery();
            
            if(!rs.next())
            {
                return;
            }
            
            // Read as a character stream, so long permission XML arrives in full.
            perm = nullSafeGet(rs, 1);
            if (perm == null)
            {
                perm = PERM_INHERITED_FALSE;
            }
            
            closeDBObject(rs, prep);
            rs = null;
            prep = null;
            
            Document doc = XmlUtility.parse(perm);
            Element root = doc.getDocumentElement();
            for(String roleId : roleIds)
            {
                // A substring test on the original text, so a role named in any role attribute, on
                // the root or on a Permission, is left alone. Example: starting from
                // PERM_INHERITED_FALSE, ADMINS is skipped and OPS gets a new element.
                if(perm.contains("role=\"" + roleId + "\""))
                {
                    continue;
                }
                
                Element elem = doc.createElement("Permission");
                root.appendChild(elem);
                elem.setAttribute("role", roleId);
                elem.setAttribute("perm", purviewType);
                elem.setAttribute("descend", applyTo);
            }
            perm = XmlUtility.save(doc);
            sql = "update t_restree set c_perm=? where c_resid=?";
            prep = conn.prepareStatement(sql);
            // nullSafeSet picks the per-database long text binding, so on Oracle this write goes
            // through the t_emptyclob work row.
            nullSafeSet(type, prep, perm, 1);
            prep.setString(2, resId);
            prep.executeUpdate();
        }finally{
            // Also runs on the early returns, closing whatever result set and statement are still
            // open.
            closeDBObject(rs, prep);
        }
    }
    
    /**
     * 用于比较一组UpgradeTask
     * @return 时间字符串
     */
    public String getDate(){
        // Default shared by tasks that do not override it. Dates compare as strings, which follows
        // time order only while every task keeps the same fixed-width yyyy-MM-dd HH:mm:ss form.
        return "2019-07-01 00:00:00";
    }
    
    /**
     * 先按日期比较，日期相同时按所属模块的顺序比较
     */
    @Override
    public final int compareTo(UpgradeTask o) {
        // Example: 2019-07-01 00:00:00 sorts before 2020-01-01 00:00:00 because the strings first
        // differ in the year.
        int r = getDate().compareTo(o.getDate());
        if (r != 0) return r;
        String n1 = getClass().getName();
        // Drops the last two name segments to form the module key, so a.b.upgrade.T1 becomes a.b;
        // the class name needs at least two dots.
        n1 = n1.substring( 0,n1.lastIndexOf('.',n1.lastIndexOf('.') - 1));
        String n2 = o.getClass().getName();
        n2 = n2.substring( 0,n2.lastIndexOf('.',n2.lastIndexOf('.') - 1));
        // Subtracting the order numbers sorts modules ascending; a key absent from moduleOrders
        // unboxes null and throws NullPointerException.
        return moduleOrders.get(n1) - moduleOrders.get(n2);
    }
	
}
