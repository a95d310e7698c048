/*
 * Rewrites a SELECT statement into a paged form for each supported database. Depending on the
 * dialect, it appends LIMIT/OFFSET, wraps the query in an outer select filtered by a row number,
 * or uses vendor keywords such as TOP, SKIP/FIRST, QUALIFY and ROWS m TO n. getLimitSql is the
 * dispatcher: it reads a DataSource's driver type and takes a zero-based count of rows to skip
 * plus a page size, converting them to the one-based or end-row forms that the Teradata and DB2
 * builders expect. The two support checks consult registered extensions first, but getLimitSql
 * does not. sqlserverLimit and teradataLimit splice text at fixed positions, so they expect the
 * statement to start with select.
 */
package quararix.freequery.querydata.store;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.dialect.DB2400Dialect;
import org.hibernate.dialect.SQLServerDialect;

import quararix.config.SystemConfigService;
import quararix.freequery.repository.DataSource;
import quararix.util.DBType;
import quararix.util.StringUtil;

/**
 * 按数据库类型生成分页限制的SQL语句。
 */
public class SQLLimits {
    /**
     * Used only by prestoLimit, to log how many markers it counted.
     */
    private static final Logger log = Logger.getLogger(SQLLimits.class);

    /**
     * For example, offset 20 and limit 10 append ' limit 20, 10', while an offset of 0 or less
     * appends only ' limit 10'.
     */
    public static String mysqlLimit(String sql, int offset, int limit) {
        StringBuffer buf = new StringBuffer(sql.length() + 20).append(sql);
        if (offset > 0) {
            buf.append(" limit ").append(offset).append(", ").append(limit);
        } else {
            buf.append(" limit ").append(limit);
        }
        return buf.toString();
    }

    /**
     * Wraps the whole statement as a derived table, so its own ORDER BY stays intact: offset 20
     * and limit 10 give 'select  skip 20 first 10 * from (sql )'.
     */
    public static String gbaseLimit(String sql, int offset, int limit) {
        StringBuffer buf = new StringBuffer(sql.length() + 100).append("select ");
        if (offset > 0) {
            buf.append(" skip ").append(offset).append(" first ").append(limit);
        } else {
            buf.append(" first ").append(limit);
        }
        buf.append(" * from (").append(sql).append(" )");

        return buf.toString();
    }

    /**
     * Emits only a row cap of offset + limit and skips nothing, so offset 20 and limit 10 return
     * the first 30 rows, the leading 20 included.
     */
    public static String onlySupportLimit(String sql, int offset, int limit) {
        StringBuffer buf = new StringBuffer(sql.length() + 20).append(sql);
        buf.append(" limit ").append(offset + limit);
        return buf.toString();
    }

    /**
     * 非首页时模拟分页：创建临时表保存所有数据，再提取需要的数据。
     */
    public static String sqlserverLimit(String sql, int offset, int limit) {
        // The first page is left to Hibernate's SQLServerDialect; later pages take the temp-table
        // route below.
        if (offset == 0) {
            return new SQLServerDialect().getLimitString(sql, offset, limit);
        }

        StringBuilder sb = new StringBuilder();
        // Copies the first offset + limit rows into the temp table #tb, adding an identity column
        // that counts from 1, then selects the rows whose number exceeds offset: offset 20 and
        // limit 10 store 30 rows and return numbers 21 to 30, identity column included. Cutting
        // 'select' by its length of 6 assumes the statement starts with exactly that word, with no
        // leading spaces; the two statements are joined by ';'.
        sb.append("select QWERTYUIOP=identity(int,1,1),* ");
        sb.append(" into #tb from (select top ").append(offset + limit);
                //表字段中可能会含有top字段
                sb.append(sql.substring("select".length())).append(") T;");
                sb.append("select * ");
                sb.append(" from #tb where QWERTYUIOP > ").append(offset);

        return sb.toString();
    }

    /**
     * 支持Teradata数据库的分页.
     * 首页且SQL语句不包含ORDER BY时使用select TOP N, 否则使用QUALIFY子句和ROW_NUMBER()函数分页.
     * 
     * @param sql
     *            要分页的SQL语句
     * @param offset
     *            起始行号
     * @param limit
     *            结束行号
     * @param useSqlPage
     *            为true时子查询只取limit条, 否则取offset + limit - 1条
     * 
     * @return 修改后的分页SQL语句
     */
    public static String teradataLimit(String sql, int offset, int limit, boolean useSqlPage) {

        // Line breaks become spaces so that the ' from ' search and the later splices see one line
        // of text.
        sql = sql.replaceAll("\n", " ").replaceAll("\r", " ");
        String lowcaseSql = sql.toLowerCase();
        int orderByIndex = lowcaseSql.lastIndexOf("order by");
        int fromIndex = lowcaseSql.lastIndexOf(" from ");
        // An ORDER BY counts only if its last occurrence lies after the last ' from ', so an ORDER
        // BY inside a subquery that is followed by an outer FROM is ignored.
        boolean hasOrderby = orderByIndex > 0 && orderByIndex > fromIndex;

        // 首页,且无ORDER BY的情况, 使用TOP关键字
        if (offset == 1 && !hasOrderby) {
            StringBuilder sb = new StringBuilder(sql.length() + 20);
            sb.append(sql);
            // Position 7 is just after 'select ', so the statement must start with exactly that
            // text; limit 10 yields 'select top 10 ...'.
            sb.insert(7, "top " + limit + " ");
            return sb.toString();
        }

        StringBuilder outerQuery = new StringBuilder(sql.length());

        outerQuery.append("select * from( ");

        StringBuilder subQuerySql = new StringBuilder(sql.length() + 50);
        subQuerySql.append(sql);
        // The inner TOP bounds the rows held by the derived table: for rows 21-30, getLimitSql
        // passes offset 21, limit 30 and useSqlPage false, which gives top 50.
        subQuerySql.insert(7, "top " + (useSqlPage ? limit : offset + limit - 1) + " ");

        outerQuery.append(subQuerySql).append(") t");

        // row_number() is ordered by the statement's own clause text, from ORDER BY to the end of
        // the statement, and BETWEEN is inclusive at both ends, so offset 21 and limit 30 keep 10
        // rows.
        if (hasOrderby) {
            outerQuery.append(" QUALIFY row_number() OVER( ");
            outerQuery.append(sql.substring(orderByIndex));
            outerQuery.append(" ) ");
            outerQuery.append(" between ");
            outerQuery.append(offset);
            outerQuery.append(" and ");
            outerQuery.append(limit);
            outerQuery.append(' ');
        } else {

            // With no ORDER BY to reuse, the numbering orders by the first column.
            outerQuery.append(" QUALIFY row_number() over(ORDER BY 1) between ");
            outerQuery.append(offset);
            outerQuery.append(" and ");
            outerQuery.append(limit);
            outerQuery.append(' ');
        }

        return outerQuery.toString();
    }

    /**
     * ORACLE在原来的分页语句前后都添加了括号，用于兼容"select * from student for update"语句的处理
     */
    public static String oracleLimit(String sql, int from, int count) {
        // The statement is trimmed so the suffix test sees its true end. The suffix ' for update'
        // is 11 characters long; it is cut here and re-appended after the wrapper.
        sql = sql.trim();
        boolean isForUpdate = false;
        if (sql.toLowerCase().endsWith(" for update")){
            sql = sql.substring(0, sql.length() - 11);
            isForUpdate = true;
        }
        StringBuilder pagingSelect = new StringBuilder(sql.length() + 100);
        // A later page needs two levels: for from 20 and count 10, the middle query keeps rownum
        // <= 30 and the outer one keeps rownum_ > 20, i.e. rows 21 to 30. The first page needs
        // only rownum <= count.
        if (from > 0) {
            pagingSelect.append("select * ");
            pagingSelect.append(" from ( select row_.*, rownum rownum_ from ( ");
        } else {
            pagingSelect.append("select * ");
            pagingSelect.append(" from ( ");
        }
        pagingSelect.append(sql);
        if (from > 0){
            pagingSelect.append(" ) row_ where rownum <= ").append(count + from).append(") where rownum_ > ").append(from);
        }
        else {
            pagingSelect.append(" ) where rownum <= ").append(count);
        }
        if (isForUpdate)
        {
            pagingSelect.append(" for update");
        }
        
        return pagingSelect.toString();
    }

    
    /**
     * oracleLimit是通过rownum的方式来分页
     * timesTenLimit通过Rows x to y的方式来分页
     */
    public static String timesTenLimit(String sql, int from, int count) {
        StringBuilder pagingSelect = new StringBuilder(sql.length() + 100);
        // ROWS m TO n is one-based and inclusive, hence from + 1: from 20 and count 10 give
        // 'select rows 21 to 30 * from (sql)'.
        pagingSelect.append("select rows ").append(from+1).append(" to ").append(from + count);
        pagingSelect.append(" * from (").append(sql).append(")");
        return pagingSelect.toString();
    }
    
    public static String sparkSQLLimit(String sql, int offset, int limit) {
        StringBuffer buf = new StringBuffer(sql.length() + 20).append(sql);
        // The cap is read from system config on every call; it replaces the 100000 default only
        // when StringUtils.isNumeric accepts the value.
        int configMaxRow = 100000;// 如果未设置或设置的值错误，则默认为10W
        String value = SystemConfigService.getInstance().getValue("SPARKSQL_LIMIT_MAXROW");
        if (StringUtils.isNumeric(value)) {
            configMaxRow = Integer.parseInt(value);
        }
        // No offset is emitted, so results start at the first row. Offset 99990 with limit 20
        // gives 100010, which is cut to the cap of 100000.
        int maxRow = offset + limit;
        if (maxRow > configMaxRow) {
            maxRow = configMaxRow;
        }
        buf.append(" limit ").append(maxRow);
        return buf.toString();
    }

    /**
     * Builds the 'rownumber() over(...) as rownumber_,' fragment for db2Limit, putting the
     * statement's last ORDER BY into the window when it belongs to the outer query.
     */
    private static String getRowNumber(String sql) {
        StringBuffer rownumber = new StringBuffer(50).append("rownumber() over(");

        String tmpSql = sql.toLowerCase();
        
        int orderByIndex = tmpSql.lastIndexOf("order by");

        // With select distinct, or with no ORDER BY after position 0, the window stays empty and
        // rows are numbered without ordering.
        if (orderByIndex>0 && tmpSql.indexOf("select distinct")<0) {
        	// 判断最后一个order by是否位于子查询中
        	boolean isSubQueryHasOrderBy = false;
        	
        	// 计算order by字段的范围
        	int endIndex = sql.indexOf("for ", orderByIndex);
        	// If no 'for ' follows the ORDER BY, a later ') ' marks it as closing a subquery and
        	// the ordering is dropped; if neither follows, the clause runs to the end. These
        	// searches use the original text, not the lowercase copy.
        	if (endIndex<0) {
                if (sql.indexOf(") ", orderByIndex)<0){
                    endIndex = sql.length();
                } else {
                    // order by in subquery
                	endIndex = sql.indexOf(") ", orderByIndex);
                	isSubQueryHasOrderBy = true; 
                }
        	}
        	if (!isSubQueryHasOrderBy) { // 只有不在子查询中的order by才能用来排序
	            String orderBySql = sql.substring(orderByIndex, endIndex);
	            rownumber.append(orderBySql);
        	}
        }

        rownumber.append(") as rownumber_,");

        return rownumber.toString();
    }

    public static String db2Limit(String sql, boolean hasOffset) {

        // This is -1 when the text contains no select, and the substring below then throws.
        int startOfSelect = sql.toLowerCase().indexOf("select");

        // keep whatever precedes the first select, nest the main query in an
        // outer select and add the rownumber bit into the outer select list
        StringBuffer pagingSelect = new StringBuffer(sql.length() + 100).append(sql.substring(0, startOfSelect))
                .append("select * from ( select ")
                .append(getRowNumber(sql));

        if (sql.toLowerCase().indexOf("select distinct") >= 0) {
            // add another nested select so that the inner select does the
            // distinct and the row numbering is added afterwards
            pagingSelect.append(" row_.* from ( ").append(sql.substring(startOfSelect)).append(" ) as row_");
        } else {
            // add the rest of the sql after "select" into the inner select
            pagingSelect.append(sql.substring(startOfSelect + 6));
        }

        // getLimitSql fills the placeholders later by plain text replacement: '?+1' is the
        // one-based first row and '?' the last row.
        pagingSelect.append(" ) as temp_ where rownumber_ ");

        if (hasOffset) {
            pagingSelect.append("between ?+1 and ?");
        } else {
            pagingSelect.append("<= ?");
        }

        return pagingSelect.toString();
    }

    /**
     * postgresql分页,规则是:select * from <table_name> limit <页大小> offset <偏移行数>
     */
    public static String postgreSQLLimit(String sql, int offset, int limit) {
        StringBuffer buf = new StringBuffer(sql.length() + 20).append(sql);
    	if (offset > 0) {
            // Offset 20 and limit 10 give ' limit 10 offset 20'.
            buf.append(" limit ").append(limit).append(" offset ").append(offset);
        } else {
            buf.append(" limit ").append(limit);
        }
        return buf.toString();
    }

    public static String impalaLimit(String sql, int offset, int limit, String orderField) {
        StringBuffer buf = new StringBuffer(sql.length() + 100).append(sql);
        if(!StringUtil.isNullOrEmpty(orderField)) {
        	buf.append(" order by ").append(orderField);
        }
        // OFFSET is appended even when offset is 0. An order field, when given, is appended as a
        // new ORDER BY right after the statement text.
        buf.append(" limit ").append(limit).append(" OFFset ").append(offset);
        return buf.toString();
    }
    
    public static String prestoLimit(String sql, int offset, int limit, String orderField) {
    	// A trailing 'order by <orderField> ' is stripped because the ordering moves into
    	// row_number() over(...); the match is exact, trailing space included.
    	String endSuffix = "order by " + orderField + " "; 
    	if(sql.endsWith(endSuffix)) {
    		sql = sql.substring(0, sql.length()-endSuffix.length());
    	}
    	// Splitting on the quoted marker yields one more piece than there are occurrences between
    	// text, so count is that number of occurrences.
    	int count = sql.split("'_Insight_Total'").length - 1;
    	log.info("count:" + count);
    	if(count > 1) {
    		// sql中有两个变量，如果排序字段是变量的话，只对第一个字段排序，第2个排序会报错
    		orderField = null;
    	}
    	sql = sql.replaceAll("\n", " ").replaceAll("\r", " ").trim();
        StringBuilder sb = new StringBuilder(sql.length() * 2 + 500);
        // The statement is nested twice so row_number() can be filtered through its alias: offset
        // 20 and limit 10 keep rownum_ 21 to 30. With no order field the window has no ORDER BY.
        sb.append("select  table2__.* from ( select table1__.*,");
        sb.append("  row_number() over(");
        if(!StringUtil.isNullOrEmpty(orderField)) {
        	sb.append(" order by ").append(orderField);
        }
        sb.append(") as rownum_ ");
        sb.append(" from (").append(sql).append(") table1__ ) table2__ ");
        sb.append(" where rownum_ >").append(offset);
        sb.append(" and rownum_ <=").append(offset+limit);
        return sb.toString();
    }
    /**
     * Shared by every caller for the life of the class. The first extension whose
     * isAcceptDataSource returns true answers both support checks, so registration order decides
     * overlaps.
     */
    private static List<ISQLLimitExtends> limitExtendList = new ArrayList<ISQLLimitExtends>();

    public static void addLimitExtend(ISQLLimitExtends ext){
    	
    	limitExtendList.add(ext);
    }
    public static boolean isSupportLimit(DataSource ds) {
    	// 查找是否有扩展处理支持此数据源
    	for (ISQLLimitExtends ext : limitExtendList) {
			
    		if (ext.isAcceptDataSource(ds)){
    			
    			return ext.isSupportLimit(ds);
    		}
		}
    	
        // Every type getLimitSql rewrites is listed here, plus SPARK_SQL, ALIYUN_ANALYTIC_DB,
        // HUAWEI and IMPALA, which getLimitSql has no case for.
        DBType dbType = ds.getDriverType();
        if (dbType != DBType.MYSQL && dbType != DBType.INFOBRIGHT
                && dbType != DBType.MSSQL && dbType != DBType.ORACLE && dbType != DBType.ORACLE_OCI
                && dbType != DBType.TERADATA && dbType != DBType.TERADATA_V12 && dbType != DBType.DB2_400
                && dbType != DBType.DB2 && dbType != DBType.DB2_V9 && dbType != DBType.GBASE 
                && dbType != DBType.POSTGRESQL && dbType != DBType.GREENPLUM && dbType != DBType.XINGHUAN
                && dbType != DBType.GAUSSDB && dbType != DBType.VERTICA && dbType != DBType.KYLIN
                && dbType != DBType.SPARK_SQL && dbType != DBType.PRESTO && dbType != DBType.HANA
                && dbType != DBType.GBASE8T && dbType != DBType.GBASE8S_V84 && dbType != DBType.CLICK_HOUSE 
                && dbType != DBType.TIMESTEN && dbType != DBType.DAMENG && dbType != DBType.DAMENG_V6
                && dbType != DBType.KINGBASEANALYTICS && dbType != DBType.ALIYUN_ANALYTIC_DB
                && dbType != DBType.HUAWEI && dbType != DBType.ALIYUN_MAX_COMPUTE
                && dbType != DBType.IMPALA && dbType != DBType.OBASE) {
            return false;
        }
        return true;
    }

    public static boolean isSupportRawSQLLimit(DataSource ds) {
    	// 查找是否有扩展处理支持此数据源
    	for (ISQLLimitExtends ext : limitExtendList) {
			
    		if (ext.isAcceptDataSource(ds)){
    			
    			return ext.isSupportRawSQLLimit(ds);
    		}
		}
    	
        // This list is narrower than isSupportLimit's: MSSQL, the DB2 types, PRESTO and
        // ORACLE_OCI, among others, are absent, while ORACLE is present.
        DBType dbType = ds.getDriverType();
        if (dbType != DBType.MYSQL && dbType != DBType.INFOBRIGHT
                && dbType != DBType.TERADATA && dbType != DBType.TERADATA_V12
                && dbType != DBType.GBASE
                && dbType != DBType.POSTGRESQL && dbType != DBType.GREENPLUM
                && dbType != DBType.KYLIN && dbType != DBType.GAUSSDB 
                && dbType != DBType.DAMENG && dbType != DBType.DAMENG_V6
                && dbType != DBType.ORACLE 
                && dbType != DBType.KINGBASEANALYTICS && dbType != DBType.OBASE) {
            return false;
        }
        return true;
    }

    /**
     * fromRowNum is the zero-based number of rows to skip and rowPerPage the page size. Types
     * without a case return the statement unchanged, and registered extensions are not consulted.
     */
    public static String getLimitSql(DataSource ds, String sql, int fromRowNum, int rowPerPage) {
        String rtn = sql;
        switch (ds.getDriverType()) {
            case MYSQL:
            case INFOBRIGHT:
            case GBASE:
            case CLICK_HOUSE:
            case XINGHUAN:
            case OBASE:
                rtn = SQLLimits.mysqlLimit(sql, fromRowNum, rowPerPage);
                break;
            case POSTGRESQL:
            case GAUSSDB:
            case VERTICA:
            case GREENPLUM:
            case KYLIN:
    		case DAMENG:
    		case DAMENG_V6:
    		case HANA:
                rtn = SQLLimits.postgreSQLLimit(sql, fromRowNum, rowPerPage);
                break;
            case MSSQL:
                rtn = SQLLimits.sqlserverLimit(sql, fromRowNum, rowPerPage);
                break;
            case ORACLE:
            case ORACLE_OCI:
                rtn = SQLLimits.oracleLimit(sql, fromRowNum, rowPerPage);
                break;
            case TIMESTEN:
            	rtn = SQLLimits.timesTenLimit(sql, fromRowNum, rowPerPage);
            	break;
            case PRESTO:
            case ALIYUN_MAX_COMPUTE:
            	rtn = SQLLimits.prestoLimit(sql, fromRowNum, rowPerPage, null);
            	break;
            case TERADATA:   
            case TERADATA_V12:
                // Teradata takes a one-based first row and an inclusive last row: fromRowNum 20
                // and rowPerPage 10 become 21 and 30.
                rtn = SQLLimits.teradataLimit(sql, fromRowNum+1, fromRowNum + rowPerPage, false);

                break;
            case DB2_400:
                if (fromRowNum == 0) // 第一页
                {
                    // The no-offset form has a single '?', which becomes the page size.
                    rtn = new DB2400Dialect().getLimitString(sql, false);
                    rtn = StringUtil.replace(rtn, "?", "" + rowPerPage);
                } else {
                    rtn = new DB2400Dialect().getLimitString(sql, true);
                    // '?+1' must be replaced before '?', or the second replacement would also hit
                    // the '?' inside '?+1'; fromRowNum 20 and rowPerPage 10 give 21 and 30.
                    rtn = StringUtil.replace(rtn, "?+1", "" + (fromRowNum + 1));
                    rtn = StringUtil.replace(rtn, "?", "" + (fromRowNum + rowPerPage));

                }
                break;
            case DB2:
            case DB2_V9:
                if (fromRowNum == 0) // 第一页
                {
                    rtn = db2Limit(sql, false);
                    rtn = StringUtil.replace(rtn, "?", "" + rowPerPage);
                } else {
                    rtn = db2Limit(sql, true);
                    // db2Limit emits the same placeholders, which are filled in the same order.
                    rtn = StringUtil.replace(rtn, "?+1", "" + (fromRowNum + 1));
                    rtn = StringUtil.replace(rtn, "?", "" + (fromRowNum + rowPerPage));

                }
                break;
            case GBASE8T:
            case GBASE8S_V84:
                rtn = SQLLimits.gbaseLimit(sql, fromRowNum, rowPerPage);
                break;
            case KINGBASEANALYTICS:
            	// This is routed separately but uses the same builder as PostgreSQL.
            	rtn = SQLLimits.postgreSQLLimit(sql, fromRowNum, rowPerPage);
                break;
            default:
                break;
        }
        return rtn;
    }
}
