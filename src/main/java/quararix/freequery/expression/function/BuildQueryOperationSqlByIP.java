/*
 * Expression function taking exactly three arguments that emits one SQL string. The SQL creates a
 * table named t_tmp_session plus a suffix, filled with c_sessionid values from t_operationlog
 * whose c_time lies between a start and an end time and whose c_detail matches a value. The suffix
 * is kept in the request attribute tableid, so every call within one request uses the same table
 * name. The statement form depends on the driver type of the repository connection.
 */
package quararix.freequery.expression.function;

import quararix.connectionpool.IConnectionInfo;
import quararix.freequery.metadata.SQLPart;
import quararix.freequery.util.SQLPartType;
import quararix.oltp.FreeQueryModule;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

/*
*构造在指定时间段内按操作详情查询会话的临时表语句
*/
public class BuildQueryOperationSqlByIP extends Function {
    public BuildQueryOperationSqlByIP() {
    }

    @Override
    public boolean checkParams() {
        // The arguments are the start time, the end time and the detail value, used in that order
        // as params[0], params[1] and params[2].
        if (params.length == 3)
            return true;
        else
            return false;
    }

    @Override
    public void execute() {
        StringBuffer sb = new StringBuffer();
        IConnectionInfo conInfo = FreeQueryModule.getInstance()
            .getDaoModule()
            .getRepository()
            .getConnectionInfo();
        String tableId = StringUtil.nullToEmpty((String)FreeQueryModule
            .getInstance()
            .getStateModule()
            .getRequestAttribute("tableid"));

        // When the request has no suffix yet, the last 10 characters of a new UUID become the
        // suffix and are stored, so later calls in the same request build the same table name.
        if (StringUtil.isNullOrEmpty(tableId)) {
            tableId = UUIDGenerator.generate();
            tableId = tableId.substring(tableId.length() - 10);
            FreeQueryModule.getInstance()
                .getStateModule()
                .setRequestAttribute("tableid", tableId);
        }

        // DB2 gets a separate create and insert, MSSQL and Sybase use select into, and every other
        // driver uses create table as select. Each variant ends with a semicolon.
        switch (conInfo.getDriverType()) {
        case DB2_V9:
            sb.append(" create table t_tmp_session").append(tableId);
            sb.append(" ( c_sessionid varchar(255) NOT NULL) ;");
            sb.append(" insert into t_tmp_session").append(tableId);
            sb.append(" select c_sessionid from t_operationlog where c_time >= ")
                .append(this.params[0].getSqlStr());
            sb.append(" and c_time <= ").append(this.params[1].getSqlStr());
            sb.append(" and c_detail = ")
                .append(this.params[2].getSqlStr())
                .append(";");
            break;
        case MSSQL:
        case SYBASE:
            sb.append("select c_sessionid into t_tmp_session").append(tableId);
            sb.append(" from t_operationlog where ");
            sb.append(" c_time >= ").append(this.params[0].getSqlStr());
            sb.append(" and c_time <= ").append(this.params[1].getSqlStr());
            sb.append(" and c_detail = ")
                .append(this.params[2].getSqlStr())
                .append(";");
            break;
        default:
            sb.append("create table t_tmp_session").append(tableId);
            sb.append(" as select c_sessionid from t_operationlog where ");
            sb.append(" c_time >= ").append(this.params[0].getSqlStr());
            sb.append(" and c_time <= ").append(this.params[1].getSqlStr());
            sb.append(" and c_detail = ")
                .append(this.params[2].getSqlStr())
                .append(";");
            break;
        }

        // The whole text becomes a single SQLSTR part, even when it holds two statements as in the
        // DB2 case.
        this.result.add(new SQLPart(SQLPartType.SQLSTR, sb.toString()));
    }

    @Override
    public String getMDXValue() {
        // Returns null, as this function has no MDX form.
        return null;
    }
}
