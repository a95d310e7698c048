/*
 * Builds SQL text for schedule, schedule-log and task searches, and rewrites queries for paging
 * and date literals across many database types. The search builders start from a "where 1=1" base
 * and add an " and" filter only for each non-empty argument, and the log and task searches render
 * their time bounds through getDateSql. getLimitSql turns a zero-based page number into a starting
 * row and dispatches on DBType to one of the per-dialect limit methods, most of which wrap or
 * suffix the given query. The DB2 branches return text with ? placeholders that the caller must
 * bind. All members are static and share no state besides the logger, though sparkSQLLimit reads a
 * system setting.
 */
package quararix.freequery.schedule.util;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.dialect.DB2400Dialect;
import org.hibernate.dialect.SQLServerDialect;

import quararix.config.SystemConfigService;
import quararix.freequery.client.parameter.ParamService;
import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class ScheduleUtil {
    /**
     * Used only by prestoLimit, to record its total-marker count.
     */
    private static final Logger log = Logger.getLogger(ScheduleUtil.class);
    /**
     * Returns the getPlanByIds query narrowed by status and alias. planStatus goes inside "in
     * (...)" as given, so it must already be a comma-separated list of SQL literals. alias is
     * passed through ParamService.escapeSqlString and wrapped in %...% for a substring match. A
     * null or empty argument adds no condition.
     */
    public static String searchScheduleByParam(String ids, String planStatus, String alias){
        StringBuffer sb=new StringBuffer(getPlanByIds(ids));
        if(!StringUtil.isNullOrEmpty(planStatus)) {
            sb.append(" and c_status in (").append(planStatus).append(")");
        }
        if(!StringUtil.isNullOrEmpty(alias)) {
            sb.append(" and c_alias like '%").append(ParamService.escapeSqlString(alias)).append("%'");
        }
        return sb.toString();
    }

    public static String getPlanByIds(String ids) {
        // The "1=1" base lets every optional filter begin with " and", however many are applied.
        // With null or empty ids the query returns all schedules.
        StringBuffer sb=new StringBuffer("select c_scheduleid,c_desc,c_status from t_schedule where 1=1");
        if(!StringUtil.isNullOrEmpty(ids)){
            sb.append(" and c_scheduleid in  (").append(ids).append(") ");
        }
        return sb.toString();
    }
    /**
     * Both id lists are pasted into "in (...)" unchanged. Each fragment ends in a space, which the
     * order-by clause relies on because it is appended without a leading one.
     */
    public static String getLogByIds(String ids,String scheduleIds) {
        StringBuffer sb=new StringBuffer("select c_scheduleid,c_schedulename,c_time,c_type,c_runstatus,c_id  from t_schedulelog log where 1=1 ");
        if(!StringUtil.isNullOrEmpty(ids)){
            sb.append(" and c_id in  (").append(ids).append(") ");
        }
        if(!StringUtil.isNullOrEmpty(scheduleIds)){
            sb.append(" and c_scheduleid in  (").append(scheduleIds).append(") ");
        }
        sb.append("order by log.c_time desc");
        return sb.toString();
    }

    /**
     * Joins each log row to its schedule so that planStatus can filter on the schedule's own
     * status. The left join keeps log rows that have no matching schedule unless planStatus is
     * given.
     */
    public static String searchScheduleLogByParam(DBType dbType,String alias,String scheduleStatus,String starttime,String endtime,
                                                  String type,String planStatus,String ids) {
        StringBuffer bf=new StringBuffer("select log.c_scheduleid,log.c_type,log.c_detail,log.c_time,log.c_runstatus,log.c_schedulename,log.c_id   ");
        bf.append(" from t_schedulelog log left join t_schedule s on s.c_scheduleid=log.c_scheduleid where 1=1 ");
        // Both time bounds are strict and are rendered as DATETIME for the target database. For
        // example, a start of "yyyy-MM-dd HH:mm" on ORACLE becomes a to_date call with ":00"
        // appended.
        if(!StringUtil.isNullOrEmpty(starttime)){
            String start = getDateSql(dbType,starttime, ValueType.DATETIME);
            bf.append(" and log.c_time >").append(start);
        }
        if(!StringUtil.isNullOrEmpty(endtime)){
            String end = getDateSql(dbType,endtime, ValueType.DATETIME);
            bf.append(" and log.c_time < ").append(end);
        }
        // "ALL" means no run-status filter. Otherwise the status list is trimmed and placed in "in
        // (...)" as given.
        if(!StringUtil.isNullOrEmpty(scheduleStatus)&&!StringUtil.equals(scheduleStatus,"ALL")) {
            bf.append(" and log.c_runstatus in (").append(scheduleStatus.trim()).append(")");
        }
        if(!StringUtil.isNullOrEmpty(alias)) {
            bf.append(" and log.c_schedulename like'%").append(ParamService.escapeSqlString(alias)).append("%'");
        }
        // "ALL" skips this filter. Any other type is passed through escapeSqlString and matched
        // for equality.
        if(!StringUtil.isNullOrEmpty(type)&&!StringUtil.equals(type,"ALL")) {
            bf.append(" and log.c_type ='").append(ParamService.escapeSqlString(type)).append("'");
        }
        if(!StringUtil.isNullOrEmpty(ids)) {
            bf.append(" and  log.c_scheduleid in  (").append(ids).append(") ");
        }
        if(!StringUtil.isNullOrEmpty(planStatus)) {
            bf.append(" and s.c_status in  (").append(planStatus).append(") ");
        }
        bf.append(" order by log.c_time desc");
        return bf.toString();
    }

    /**
     * A type above zero selects schedule ids matching '%_SCHEDULE', and zero or below selects
     * those that don't.
     */
    public static String searchPlan(int type) {
        StringBuffer bf=new StringBuffer("select c_scheduleid from t_schedule ");
        if(type>0){
            bf.append(" where c_scheduleid  like '%_SCHEDULE' ");
        }else{
            bf.append(" where c_scheduleid not like '%_SCHEDULE' ");
        }
        return bf.toString();
    }

    /**
     * Left-joins the resource tree so that alias (a substring match) and creation time can be
     * filtered on. Task ids matching '%_TASK' are always excluded, and type "All" disables the
     * type filter.
     */
    public static String searchTask(DBType dbType,String alias,String type,String startTime,String endTime) {
        StringBuffer bf=new StringBuffer("select s.c_taskid from t_task s left join t_restree t on t.c_resid=s.c_taskid  ");
        bf.append(" where 1=1");
        bf.append(" and c_taskid not like '%_TASK'");
        if(!StringUtil.isNullOrEmpty(alias)) {
            bf.append(" and t.c_resalias like'%").append(ParamService.escapeSqlString(alias)).append("%'");
        }
        if(!StringUtil.isNullOrEmpty(type)&&!StringUtil.equals(type,"All")) {
            bf.append(" and s.c_type ='").append(ParamService.escapeSqlString(type)).append("'");
        }
        if(!StringUtil.isNullOrEmpty(startTime)){
            String start = getDateSql(dbType,startTime, ValueType.DATETIME);
            bf.append(" and t.c_created >").append(start);
        }
        if(!StringUtil.isNullOrEmpty(endTime)){
            String end = getDateSql(dbType,endTime, ValueType.DATETIME);
            bf.append(" and t.c_created <").append(end);
        }
        return bf.toString();
    }




    /**
     * pageNum is zero-based: page 0 starts at row 0, and pageNum 2 with rowPerPage 20 gives
     * fromRowNum 40. Database types not listed get sql back unchanged, so they are not paged.
     */
    public static String getLimitSql(DBType dbType, String sql, int pageNum,int rowPerPage) {
        //..分页相关信息
        int fromRowNum = rowPerPage * pageNum;//起始行号


        switch(dbType){
            case INFOBRIGHT:
            case MYSQL:
            case GBASE:
            case XINGHUAN:
            case CLICK_HOUSE:
                // For example, pageNum 2 with 20 rows per page appends " limit 40, 20".
                sql = mysqlLimit(sql,fromRowNum,rowPerPage);
                break;
            case GBASE8T:
            case GBASE8S_V84:
                sql = gbaseLimit(sql,fromRowNum,rowPerPage);
                break;
            case SPARK_SQL:
            case HUAWEI:
                sql = sparkSQLLimit(sql,fromRowNum,rowPerPage);
                break;
            case POSTGRESQL:
            case GREENPLUM:
            case GAUSSDB:
            case VERTICA:
            case KYLIN:
            case DAMENG:
            case DAMENG_V6:
            case HANA:
                sql = postgreSQLLimit(sql,fromRowNum,rowPerPage);
                break;
            case MSSQL:
                sql = sqlserverLimit(sql,fromRowNum,rowPerPage);
                break;
            case PRESTO:
            case ALIYUN_MAX_COMPUTE:
                // No order field is supplied, so prestoLimit numbers the rows without ordering
                // inside the window.
                sql = prestoLimit(sql,fromRowNum,rowPerPage,null);
                break;
            case ORACLE:
                sql = oracleLimit(sql,fromRowNum,rowPerPage);
                break;
            case TIMESTEN:
                sql = timesTenLimit(sql,fromRowNum,rowPerPage);
                break;
            case TERADATA:
            case TERADATA_V12:
                // Teradata takes a 1-based inclusive range, so page 2 of 20 rows passes 41 and 60.
                sql = teradataLimit(sql,fromRowNum +1,fromRowNum+rowPerPage);
                break;
            case DB2_400:
                // Only tells the Hibernate dialect whether the page has an offset. No row numbers
                // are written into the text here, so any placeholders the dialect emits must be
                // bound by the caller.
                if(pageNum==0) {
                    DB2400Dialect dialect = new DB2400Dialect();

                    sql = dialect.getLimitString(sql,false);
                } else {
                    DB2400Dialect dialect = new DB2400Dialect();
                    sql = dialect.getLimitString(sql,true);
                }
                break;
            case DB2:
            case DB2_V9:
                // db2Limit emits "<= ?" on the first page and "between ?+1 and ?" otherwise, and
                // the caller binds the values.
                if(pageNum==0){
                    sql = db2Limit(sql,false);
                }
                else
                {
                    sql = db2Limit(sql,true);
                }
                break;
            case KINGBASEANALYTICS:
                sql = postgreSQLLimit(sql,fromRowNum,rowPerPage);
                break;
            case ALIYUN_ANALYTIC_DB:
                // This only caps the total: page 2 of 20 rows gives " limit 60", so the first 40
                // rows come back as well.
                sql = onlySupportLimit(sql,fromRowNum,rowPerPage);
                break;
            default:
                break;

        }

        return sql;
    }
    /**
     * Pads minute-precision times with seconds, so "12:30" becomes "12:30:00" and "yyyy-MM-dd
     * 08:05" becomes "yyyy-MM-dd 08:05:00". Values that already have seconds, and null, come back
     * unchanged.
     */
    public static String getMappingDateTime(String dtStr)
    {
        String result = dtStr;
        if(result!=null)
        {
            // The first alternative matches a bare HH:mm string, and the second matches HH:mm at
            // the end after whitespace. A one-digit hour such as "1:30" matches neither.
            Pattern p = Pattern.compile("^\\d{2}:\\d{2}$|\\s\\d{2}:\\d{2}$");
            Matcher m = p.matcher(dtStr);
            if(m.find())
            {
                result = result + ":00";
            }
        }
        return result;
    }

    /**
     * The value is passed through ParamService.escapeSqlString first. Each branch then uses either
     * that value or the seconds-padded mappingValue. Where an inner switch has no case for
     * valueType, the result stays null, and database types not listed get a plain quoted literal.
     */
    public static String getDateSql(DBType dbType, String value, ValueType valueType){
        String sql = null;
        value = ParamService.escapeSqlString(value);
        String mappingValue = getMappingDateTime(value);
        switch(dbType){
            case INFOBRIGHT:
                switch(valueType)
                {
                    case DATE:
                        sql = "STR_TO_DATE('"+value+"', '%Y-%m-%d')";
                        break;
                    case DATETIME:
                        sql = "STR_TO_DATE('"+mappingValue+"', '%Y-%m-%d %H:%i:%s')";
                        break;
                    case TIME:
                        sql = "STR_TO_DATE('"+mappingValue+"', '%H:%i:%s')";
                        break;
                }
                break;
            case CLICK_HOUSE:
                switch(valueType)
                {
                    case DATE:
                        sql = "toDate(\'"+mappingValue+"\')";
                        break;
                    case DATETIME:
                        // A value shorter than 19 characters, such as a 10-character date, gets "
                        // 00:00:00" so that toDateTime receives a full timestamp.
                        if(mappingValue.length() < "yyyy-MM-dd HH:mm:ss".length())
                        {
                            mappingValue = mappingValue.trim() + " 00:00:00";
                        }
                        sql = "toDateTime(\'"+mappingValue+"\')";
                        break;
                    case TIME:
                        sql = "toDateTime(\'"+mappingValue+"\')";
                        break;
                }
                break;
            case GBASE8T:
                switch(valueType)
                {
                    case DATE:
                        sql = "to_date('"+value+"')";
                        break;
                    case DATETIME:
                        sql = "to_date('"+value+"')";
                        break;
                    case TIME:
                        sql = "\'"+value+"\'";
                        break;
                }
                break;
            case GBASE8S_V84:
                switch(valueType)
                {
                    case DATE:
                        sql = "to_date('"+value+"','%Y-%m-%d')";
                        break;
                    case DATETIME:
                        // The colon count picks the format: "HH:MM:SS" splits into three parts and
                        // gets the seconds format, while "HH:MM" splits into two and doesn't.
                        if (value!=null&&value.split(":").length > 2) {
                            sql = "to_date('"+value+"','%Y-%m-%d %H:%M:%S')";
                        }
                        else {
                            sql = "to_date('"+value+"','%Y-%m-%d %H:%M')";
                        }
                        break;
                    case TIME:
                        if (value!=null&&value.split(":").length > 2) {
                            sql = "to_date('"+value+"','%H:%M:%S')";
                        }
                        else {
                            sql = "to_date('"+value+"','%H:%M')";
                        }

                        break;
                }
                break;
            case SPARK_SQL:
                // Casts to TIMESTAMP whatever valueType is.
                sql = "cast('"+mappingValue+"' as TIMESTAMP )";
                break;
            case POSTGRESQL:
            case GAUSSDB:
                switch(valueType)
                {
                    case DATE:
                        sql = "to_date('"+value+"','yyyy-MM-dd')";
                        break;
                    case DATETIME:
                        sql = "to_timestamp('"+value+"','yyyy-MM-dd HH24:MI:ss')";
                        break;
                    case TIME:
                        sql = "\'"+value+"\'";
                        break;
                }
                break;
            case KYLIN:

                switch(valueType)
                {
                    case DATE:
                        sql= "cast('"+value+"' as DATE)";
                        break;
                    case DATETIME:
                        sql = "cast('"+mappingValue+"' as TIMESTAMP )";
                        break;
                    case TIME:
                        sql = "cast('"+mappingValue+"' as TIME)";
                        break;
                }
                break;
            case HANA:

                switch(valueType)
                {
                    case DATE:
                        // Dates drop their dashes, giving the compact yyyyMMdd form. Every other
                        // type is quoted as given.
                        value = value.replace("-", "");
                        sql= "'"+value+"'";
                        break;
                    default:
                        sql = "\'"+value+"\'";
                        break;
                }
                break;
            case PRESTO:
                // The literal carries the JVM's default time zone ID, so the same input maps to
                // different instants on servers in different zones.
                String timeZone = Calendar.getInstance().getTimeZone().getID();
                switch(valueType)
                {
                    case DATE:
                        sql= "TIMESTAMP '"+value+" "+timeZone+"'";
                        break;
                    case DATETIME:
                        sql = "TIMESTAMP '"+mappingValue+" "+timeZone+"'";
                        break;
                    case TIME:
                        sql = "TIME '"+mappingValue+" "+timeZone+"'";
                        break;
                }
                break;
            case ALIYUN_MAX_COMPUTE:
                // One datetime format serves every type. Dates get midnight appended, times get
                // the prefix "0001-01-01 ", and DATETIME values go in without seconds padding.
                switch(valueType)
                {
                    case DATE:
                        value = value + " 00:00:00";
                        break;
                    case TIME:
                        value = "0001-01-01 " + value;
                }
                sql = "to_date('"+value+"', 'yyyy-mm-dd hh:mi:ss')";
                break;
            case ORACLE:
            case TIMESTEN:
            case ORACLE_OCI:
                // All three share one format and use the seconds-padded value, so "HH:mm" input
                // still fits HH24:MI:SS.
                sql = "to_date('"+mappingValue+"', 'yyyy-MM-dd HH24:MI:SS')";
                break;
            case TERADATA:
            case TERADATA_V12:
                switch(valueType)
                {
                    case DATE:
                        sql = "cast('"+value+"' as date format 'YYYY-MM-DD')";
                        break;
                    case DATETIME:
                        sql = "cast('"+mappingValue+"' as timestamp format 'YYYY-MM-DDBHH:MI:SS')";
                        break;
                    case TIME:
                        sql = "cast('"+mappingValue+"' as time format 'HH:MI:SS')";
                        break;
                }
                break;
            case DB2_400:
            case DB2:
            case DB2_V9:
            case H2:
                sql = "'"+mappingValue+"'";
                break;
            case ACCESS:
                sql = "#"+value+"#";
                break;
            case QUARARIX_MONGO:
                // Dashes become slashes, and a null value yields "new Date('null')".
                sql = "new Date('"+(value == null ? null : value.replace('-', '/'))+"')";
                break;
            default:
                sql = "\'"+value+"\'";

        }
        return sql;
    }

    /**
     * For example, offset 40 and limit 20 give " limit 40, 20", while offset 0 gives just " limit
     * 20".
     */
    public static String mysqlLimit(String sql, int offset, int limit) {
        StringBuffer buf = new StringBuffer(sql.length() + 20).append(sql);
        if(offset > 0) {
            buf.append(" limit ").append(offset).append(", ").append(limit);
        } else {
            buf.append(" limit ").append(limit);
        }
        return buf.toString();
    }

    /**
     * Wraps the query: offset 40 and limit 20 give "select  skip 40 first 20 * from (...)".
     */
    public static String gbaseLimit(String sql, int offset, int limit) {
        StringBuffer buf = new StringBuffer(sql.length()+100).append("select ");
        if(offset > 0){
            buf.append(" skip ").append(offset).append(" first ").append(limit);
        }else{
            buf.append(" first ").append(limit);
        }
        buf.append(" * from (").append(sql).append(" )");
        return buf.toString();
    }

    public static String onlySupportLimit(String sql, int offset,int limit) {
        StringBuffer buf = new StringBuffer(sql.length() + 20).append(sql);
        buf.append(" limit ").append(offset + limit);
        return buf.toString();
    }
    /**
     * The first page is delegated to Hibernate's SQLServerDialect. Later pages become two
     * statements: the first copies the top offset+limit rows into temporary table #tb with an
     * identity column QWERTYUIOP counting from 1, and the second selects the rows numbered above
     * offset. Offset 40 and limit 20 give top 60 and rows 41–60, and the result includes the
     * QWERTYUIOP column.
     */
    public static String sqlserverLimit(String sql, int offset,int limit) {
        if(offset == 0)
            return new SQLServerDialect().getLimitString(sql, offset, limit);

        StringBuilder sb = new StringBuilder();
        sb.append("select QWERTYUIOP=identity(int,1,1),*  into #tb from (select top ");
        sb.append(offset + limit);
        // Drops the first six characters, so the query must begin exactly with "select" for "top
        // N" to land right after it.
        sb.append(sql.substring("select".length())).append(") T;");
        sb.append("select * ");
        sb.append(" from #tb where QWERTYUIOP > ").append(offset);
        return sb.toString();
    }
    /**
     * Here offset and limit are the first and last 1-based row numbers, both inclusive. Line
     * breaks are turned into spaces before the clause positions are searched.
     */
    public static String teradataLimit(String sql, int offset,int limit) {
        sql = sql.replaceAll("\n", " ").replaceAll("\r", " ");
        StringBuilder sb = new StringBuilder(sql.length()+50);
        sb.append(sql);
        int orderByIndex = sb.toString().toLowerCase().lastIndexOf("order by");
        int fromIndex = sb.toString().toLowerCase().lastIndexOf(" from "); // orderBy在from后面
        // Only an order by after the last " from " counts. That clause becomes the window's order
        // and is repeated after QUALIFY to sort the result. For example, "select a from t order by
        // a" with 41 and 60 becomes "select a from t  QUALIFY row_number() OVER( order by a )
        // between 41 and 60 order by a".
        if(orderByIndex > 0 && orderByIndex > fromIndex){
            String orderBy = sb.substring(orderByIndex);
            sb.insert(orderByIndex, " QUALIFY row_number() OVER( "); // 把orderBy对应的子句放到 QUALIFY 的后面
            sb.append(" ) "); // 避免把order by 子句也包括QUALIFY
            sb.append(" between ").append(offset).append(" and ").append(limit).append(' ');
            sb.append(orderBy);
        } else {
            // Without a usable order by, rows are numbered by the first column.
            sb.append(" QUALIFY row_number() over(ORDER BY 1) between ");
            sb.append(offset).append(" and ").append(limit).append(' ');
        }
        return sb.toString();
    }










    /**
     * from is the number of rows to skip and count is the page size. With from 40 and count 20,
     * the inner wrapper keeps rownum <= 60 and the outer one keeps rownum_ > 40, giving rows
     * 41–60.
     */
    public static String oracleLimit(String sql,int from,int count) {
        sql = sql.trim();
        boolean isForUpdate = false;
        // " for update" is 11 characters long. It is removed here so it can be re-attached after
        // the wrapping, to the outer query.
        if (sql.toLowerCase().endsWith(" for update")) {
            sql = sql.substring(0, sql.length() - 11);
            isForUpdate = true;
        }

        StringBuilder pagingSelect = new StringBuilder(sql.length() + 100);
        // The first page needs only one wrapper, because rownum <= count alone is enough.
        if (from > 0) {
            pagingSelect.append("select * ");
            pagingSelect.append(" from ( select row_.*, rownum rownum_ from ( ");
        } else {
            pagingSelect.append("select * ");
            pagingSelect.append(" from ( ");
        }

        pagingSelect.append(sql);

        if (from > 0) {
            pagingSelect.append(" ) row_ where rownum <= ").append(count +from).append(") where rownum_ > ").append(from);
        } else {
            pagingSelect.append(" ) where rownum <= ").append(count);
        }

        if (isForUpdate) {
            pagingSelect.append(" for update");
        }

        return pagingSelect.toString();
    }

    /**
     * Uses a 1-based inclusive range: from 40 and count 20 give "select rows 41 to 60 * from
     * (...)".
     */
    public static String timesTenLimit(String sql,int from,int count) {
        StringBuilder pagingSelect = new StringBuilder(sql.length() + 100);
        pagingSelect.append("select rows ").append(from + 1).append(" to ").append(from + count);
        pagingSelect.append(" * from (").append(sql).append(")");
        return pagingSelect.toString();
    }
    /**
     * Only caps the total at offset+limit, further limited by SPARKSQL_LIMIT_MAXROW when that
     * setting is numeric. Offset 40 and limit 20 give " limit 60", or " limit 50" if the setting
     * is 50. Rows before offset are included in the result.
     */
    public static String sparkSQLLimit(String sql, int offset, int limit)
    {
        StringBuffer buf = new StringBuffer(sql.length() + 20).append(sql);
        // 参数未设置时，默认为10万
        int configMaxRow = 100000;
        String value = SystemConfigService.getInstance().getValue("SPARKSQL_LIMIT_MAXROW");
        if(StringUtils.isNumeric(value)){
            configMaxRow = Integer.parseInt(value);
        }

        int maxRow = offset+limit;
        if(maxRow>configMaxRow){
            maxRow=configMaxRow;
        }
        buf.append(" limit ").append(maxRow);
        return buf.toString();
    }
    /**
     * Builds "rownumber() over(<order by>) as rownumber_," for db2Limit. It copies the query's
     * last order by clause into the window unless the query uses select distinct, and the trailing
     * comma lets the original select list follow.
     */
    private static String getRowNumber(String sql) {
        StringBuffer rownumber = new StringBuffer( 50 ).append("rownumber() over(");
        String tmpSql = sql.toLowerCase();
        int orderByIndex = tmpSql.lastIndexOf("order by");
        if( orderByIndex > 0 && tmpSql.indexOf("select distinct") < 0) {
            boolean isSubQueryHasOrderBy = false;	//子查询是否含有order by
            // The clause ends at a following "for ", or otherwise at the end of the text. If there
            // is no "for " but a ") " follows, the order by is taken to sit inside a subquery and
            // the window gets no order.
            int endIndex = sql.indexOf("for ",orderByIndex);
            if(endIndex < 0)
            {
                //子查询可能含有order by
                if(sql.indexOf(") ",orderByIndex) < 0)
                    endIndex = sql.length();
                else
                {
                    endIndex = sql.indexOf(") ",orderByIndex);
                    isSubQueryHasOrderBy = true;
                }
            }
            if(!isSubQueryHasOrderBy)
            {
                String orderBySql = sql.substring(orderByIndex,endIndex);
                rownumber.append( orderBySql);
            }
        }
        rownumber.append( ") as rownumber_," );
        return rownumber.toString();
    }
    /**
     * For example, "select a,b from t order by a" without an offset becomes "select * from (
     * select rownumber() over(order by a) as rownumber_, a,b from t order by a ) as temp_ where
     * rownumber_ <= ?".
     */
    public static String db2Limit(String sql, boolean hasOffset) {
        int startOfSelect = sql.toLowerCase().indexOf("select");
        StringBuffer pagingSelect = new StringBuffer(sql.length() + 100 )
                .append( sql.substring( 0, startOfSelect ) ) //add any comment/set statements to the beginning
                .append( "select * from ( select " )
                .append( getRowNumber( sql ) );
        // A distinct query becomes the derived table row_, so its rows are numbered after
        // duplicates are removed. Otherwise the rownumber column is spliced in right after the six
        // letters of "select".
        if(sql.toLowerCase().indexOf("select distinct") >= 0)
        {
            pagingSelect.append(" row_.* from ( ").append( sql.substring(startOfSelect) ).append(" ) as row_");
        }
        else
        {
            pagingSelect.append( sql.substring(startOfSelect + 6) ); //add the rest of the query
        }
        pagingSelect.append( " ) as temp_ where rownumber_ " );
        //add the restriction to the outer select
        if (hasOffset) {
            pagingSelect.append("between ?+1 and ?");
        }
        else {
            pagingSelect.append("<= ?");
        }
        return pagingSelect.toString();
    }

    /**
     * Offset 40 and limit 20 give " limit 20 offset 40", and the first page leaves out offset.
     */
    public static String postgreSQLLimit(String sql, int offset, int limit) {
        StringBuffer buf = new StringBuffer(sql.length() + 20).append(sql);
        if(offset > 0) {
            buf.append(" limit ").append(limit).append(" offset ").append(offset);
        } else {
            buf.append(" limit ").append(limit);
        }
        return buf.toString();
    }

    /**
     * Appends the order field when one is given, then limit and offset, writing the offset even
     * when it is zero.
     */
    public static String impalaLimit(String sql, int offset, int limit,
                                     String orderField) {

        StringBuffer buf = new StringBuffer(sql.length() + 100).append(sql);
        if(!StringUtil.isNullOrEmpty(orderField)){
            buf.append(" order by ").append(orderField);
        }
        buf.append(" limit ").append(limit).append(" OFFset ").append(offset);
        return buf.toString();
    }

    /**
     * Numbers the rows with row_number() in a wrapper and keeps those with rownum_ above offset
     * and at most offset+limit. Offset 40 and limit 20 give rows 41–60.
     */
    public static String prestoLimit(String sql, int offset, int limit,
                                     String orderField) {

        // A trailing "order by <orderField> " is cut off so the ordering lives only in the window
        // function. It must match exactly, including the trailing space.
        String endSuffix = "order by "+orderField+" ";
        if(sql.endsWith(endSuffix))
        {
            sql = sql.substring(0, sql.length()-endSuffix.length());
        }
        // Counts occurrences of '_Insight_Total' by splitting on it. More than one drops the order
        // field, so the window then numbers the rows without an order.
        int count = sql.split("'_Insight_Total'").length-1;
        log.info("count:"+count);
        if(count>1)
        {
            orderField = null;
        }

        sql = sql.replaceAll("\n", " ").replaceAll("\r", " ").trim();

        StringBuilder sb = new StringBuilder(sql.length() * 2 + 500);
        sb.append("select  table2__.* from ( select table1__.*,");
        sb.append("  row_number() over(");
        if(!StringUtil.isNullOrEmpty(orderField)){
            sb.append(" order by ").append(orderField);
        }
        sb.append(") as rownum_ ");
        sb.append(" from (").append(sql).append(") table1__ ) table2__ ");
        sb.append(" where rownum_ >").append(offset);
        sb.append(" and rownum_ <=").append(offset+limit);
        return sb.toString();
    }


}
