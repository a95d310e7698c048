package quararix.freequery.querydata.store;

import quararix.freequery.repository.DataSource;

/**
 * SQL分页查询语法扩展
 */
public interface ISQLLimitExtends {

    /**
     * 是否适合指定的DataSource
     *
     * @param ds {@link DataSource}
     */
    boolean isAcceptDataSource(DataSource ds);

    /**
     * Tells whether paged queries can be used for this data source.
     */
    boolean isSupportLimit(DataSource ds);

    /**
     * 是否支持自定义SQL拼接分页
     */
    boolean isSupportRawSQLLimit(DataSource ds);

    /**
     *
     * @param ds {@link DataSource}
     * @param strSQL 查询SQL
     * @param startRow 开始行数
     * @param maxRows 最大行数
     * @return 返回新的SQL
     */
    String getLimitSql(DataSource ds, String strSQL, int startRow, int maxRows);

}
