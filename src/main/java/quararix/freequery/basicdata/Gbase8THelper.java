/*
 * Lists the tables, views and procedures of a GBase 8t database, using its system catalog to
 * filter what JDBC metadata returns. getJDBCTables drops names listed in systables with tabid
 * below 100, then appends getProcedures, which keeps only procedures listed in sysprocedures with
 * mode 'O'. Both methods wrap any failure in QuararixException with a metadata error code.
 */
package quararix.freequery.basicdata;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.util.DbUtil;

public class Gbase8THelper
{
    public static List<JDBCTable> getJDBCTables(Connection conn, String schema) throws SQLException
    {
        List<JDBCTable> tables = new ArrayList<JDBCTable>();
        ResultSet rs = null;
        Statement stat = null;

        try
        {
            stat = conn.createStatement();
            String sql = "select tabname from systables where tabid  <  100";
            rs = stat.executeQuery(sql);
            List<String> systables = new ArrayList<String>();
            while (rs.next())
            {
                String tableName = rs.getString(1);
                systables.add(tableName);
            }
            rs.close();
            DatabaseMetaData metaData = conn.getMetaData();
            // A null type array asks the driver for every table type.
            rs = metaData.getTables(conn.getCatalog(), schema, "%", null);

            while (rs.next())
            {
                String tableName = rs.getString("TABLE_NAME");
                // Exact, case-sensitive match against the system table names read above.
                if (systables.contains(tableName))
                {
                    continue;
                }
                String type = rs.getString("TABLE_TYPE");
                JDBCTable.Type tableType = JDBCTable.Type.TABLE;
                // Any type other than VIEW, null included, is recorded as TABLE.
                if (type != null && type.trim().toUpperCase().equals("VIEW"))
                {
                    tableType = JDBCTable.Type.VIEW;
                }
                // Uses the schema argument, whereas procedures take PROCEDURE_SCHEM from each row.
                JDBCTable table = new JDBCTable(schema, tableName, tableType, null);
                tables.add(table);
            }
            tables.addAll(getProcedures(conn, schema));
        }
        catch (Exception e)
        {
            throw new QuararixException(FreeQueryErrorCode.META_GET_TABLES_ERROR, e);
        }
        finally
        {
            // conn goes to DbUtil.closeDBObject together with rs and stat, so callers should not
            // count on using it afterwards.
            DbUtil.closeDBObject(rs, stat, conn);
        }

        return tables;
    }

    public static List<JDBCTable> getProcedures(Connection conn, String schemaName)
    {
        List<JDBCTable> result = new ArrayList<JDBCTable>();
        ResultSet rs = null;
        Statement stat = null;
        try
        {
            stat = conn.createStatement();
            String sql = "select procname from sysprocedures where mode = 'O';";
            rs = stat.executeQuery(sql);
            List<String> availableProcedures = new ArrayList<String>();
            while (rs.next())
            {
                String procname = rs.getString(1);
                availableProcedures.add(procname);
            }
            rs.close();

            DatabaseMetaData metaData = conn.getMetaData();
            rs = metaData.getProcedures(conn.getCatalog(), schemaName, "%");
            while (rs.next())
            {
                /*CATALOG:NULL           SCHEMA:GBASE READ:用户名      NAME:HELLO
                CATALOG:NULL          SCHEMA:GBASE READ:用户名       NAME: NEWTEST*/
                String procName = rs.getString("PROCEDURE_NAME");
                // Only names returned by the sysprocedures query above are kept.
                if (availableProcedures.contains(procName))
                {
                    result
                            .add(new JDBCTable(rs.getString("PROCEDURE_SCHEM"), procName, JDBCTable.Type.PROC, null));
                }
            }
            rs.close();
        }
        catch (SQLException e)
        {
            throw new QuararixException(FreeQueryErrorCode.META_GET_PROCEDURES_ERROR, e);
        }
        catch (Exception e)
        {
            throw new QuararixException(FreeQueryErrorCode.META_GET_PROCEDURES_ERROR, e);
        }
        finally
        {
            // conn is passed to DbUtil.closeDBObject here as well.
            DbUtil.closeDBObject(rs, stat, conn);
        }

        return result;
    }
}
