/*
 * Lists the tables of an AnalyticDB connection and routes queries to an engine. getJDBCTables
 * reads table names with "show tables" and, when the data source URL yields a schema name, takes
 * descriptions from information_schema comments. dealEngine adds or strips an engine hint comment
 * according to the URL's engine parameter.
 */
package quararix.freequery.basicdata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import quararix.freequery.repository.DataSource;
import quararix.freequery.util.DBSQLUtil;
import quararix.freequery.util.NameValidate;
import quararix.log.PreparedStatementWarp;
import quararix.oltp.FreeQueryModule;
import quararix.util.DBType;
import quararix.util.JdbcUtil;
import quararix.util.StringUtil;

public class AliyunAnalyticDBHelper {

    public enum Engine
    {
        COMPUTENODE, // 计算引擎
        MPP; // 分析引擎
        /**
         * Exact, case-sensitive match on the constant name; any other value, null included, gives
         * null.
         */
        public static Engine toEnum(String value) {
            Engine[] values = Engine.values();
            for (Engine v : values) {
                if (v.name().equals(value)) {
                    return v;
                }
            }
            return null;
        }
    }
    public static List<JDBCTable> getJDBCTables(Connection conn, String schema, DataSource ds) throws SQLException
    {
        // The literal text "null" counts as no schema.
        if(StringUtil.isNullOrEmpty(schema) || schema.equals("null"))
            schema = null;
        List<JDBCTable> tables = new ArrayList<JDBCTable>();
        Statement stat = conn.createStatement();
        String sql = "show tables";
        ResultSet rs = stat.executeQuery(sql);
        Map<String, String> tableComments = new HashMap<>();
        try
        {
            String schemaName = null;
            Matcher m = Pattern.compile("(?<=/)[^/]*?(?=\\?)").matcher(ds.getUrl());
            if (m.find())
            {
                schemaName = m.group();
            }
            if (null != schemaName)
            {
                String getCommentSql = "select TABLE_NAME, TABLE_COMMENT from information_schema.TABLES where TABLE_SCHEMA = ? and TABLE_TYPE not in ('VIEW')";
                PreparedStatement getCommentStat = null;
                ResultSet crs = null;
                try
                {
                    getCommentStat = JdbcUtil.prepareStatement(conn, getCommentSql, ds.getDriverType());
                    getCommentStat.setString(1, schemaName);
                    crs = PreparedStatementWarp.executeQuery(getCommentStat, DBSQLUtil.createSQLLog(ds.getAlias(), "", FreeQueryModule.getInstance().getStateModule(), getCommentSql));
                    while (crs.next()) {
                        String name = crs.getString("TABLE_NAME");
                        String comment = crs.getString("TABLE_COMMENT").trim();
                        comment = StringUtil.changeCharsetFrom(comment, ds.getDbCharset());
                        tableComments.put(name, comment);
                    }
                } finally {
                    if (crs != null) { try { crs.close(); } catch (Exception e1) { /* ignore this exception */ } }
                    if (getCommentStat != null) { try { getCommentStat.close(); } catch (Exception e1) { /* ignore this exception */ } }
                }
            }
        }
        catch (SQLException e)
        {
            Logger.getLogger(AliyunAnalyticDBHelper.class).warn(e.getMessage());
        }
        while(rs.next()){
            String tableName = rs.getString("TABLE_NAME");
            String desc = null;
            // Descriptions are set only when comments serve as aliases; otherwise desc stays null.
            if (MetaDataServiceImpl.getInstance().isCommentAsAias())
            {
                if (StringUtil.isNullOrEmpty(desc))
                {
                    if (tableComments.containsKey(tableName))
                    {
                        desc = tableComments.get(tableName);
                    }
                }
                desc = NameValidate.replaceSpecialChar(desc, DBType.ALIYUN_ANALYTIC_DB);
            }
            // Each entry records the caller's schema argument, not the name taken from the URL.
            JDBCTable table = new JDBCTable(schema, tableName, JDBCTable.Type.TABLE, desc);
            tables.add(table);
        }
        stat.close();
        return tables;
    }

    public static String dealEngine(String sql, String driverUrl) {
        // SQL that already starts with an engine hint is returned unchanged.
        if (StringUtil.isNullOrEmpty(sql) || sql.startsWith("/*+engine=") ) {
            return sql;
        }
        Engine engine = null;
        if (!StringUtil.isNullOrEmpty(driverUrl) &&
                driverUrl.contains("?") && driverUrl.contains("engine=")) {
            String paramStr = driverUrl.split("\\?")[1];
            String[] params = paramStr.split("&");
            for (String param : params) {
                String[] split = param.split("=");
                // With several engine parameters the last one wins; an unknown value leaves engine
                // null and the SQL unchanged.
                if (split.length == 2 && split[0].equals("engine")) {
                    engine = Engine.toEnum(split[1]);
                }
            }
        } else {
            engine = null;
        }

        if (engine == null) {
            return sql;
        }
        if (sql.contains("/*+engine=COMPUTENODE*/") || sql.contains("/*+engine=MPP*/")) {
            sql = sql.replaceAll("/\\*\\+engine=(MPP|COMPUTENODE)\\*/", "");
            return sql;
        }
        String engineSql = String.format("/*+engine=%s*/\n", engine.name());
        return engineSql + sql;
    }
}
