/*
 * Builds DDL text (create table, add or drop column, widen a varchar, drop or add a primary key,
 * set not null, create index) whose wording varies by DBType, and returns it as a string without
 * running it. Column type text comes from a static map from DBType to ValueType to SQL type. It is
 * built on the first lookup, and any ValueType a database's map lacks is taken from the DEFAULT
 * entry. The create methods write one definition per column with a nullability suffix, remove the
 * trailing comma or close an optional primary key list, and then may add an engine clause. The
 * DBField entry point renames unusable column names and passes per-field lengths to the
 * length-aware create method.
 */
package quararix.freequery.uniondata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import quararix.QuararixException;
import quararix.repository.DAOErrorCode;
import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * 建表SQL辅助类
 */
public class SQLHelper {
    /**
     * Outer key is the database type; inner map gives the SQL type text for each ValueType. It
     * stays null until the first getColumnTypeSQL call fills it. Several DBType keys share one
     * inner map object, so a put into that map changes the types for all of them.
     */
    private static Map<DBType, Map<ValueType, String>> columnTypeSQLMapping;

    /**
     * Copies each DBField into parallel arrays for name, type, nullability and length, keeping
     * list order as column order. It then calls the eight-argument builder with no primary key, so
     * every column is created nullable and has no key.
     */
    public static String getCreateSQL(DBType dbType, String schema, String tableName, List<DBField> fields) {
        int len = fields.size();
        String[] columnNames = new String[len];
        ValueType[] types = new ValueType[len];
        boolean[] nullable = new boolean[len];
        int[] fieldLength = new int[len];
        // Matches a name that starts with a digit or holds any character other than an ASCII
        // letter, digit or underscore. For example "2020sales" and "unit price" match, and
        // "unit_price" does not.
        Pattern P_INVALID_NAME = Pattern.compile("^\\d|[^a-zA-Z0-9_]");
        int i = 0;
        for (DBField field : fields) { //含非法字符的列名替换成column加序号
            String colName = field.getName();
            if (P_INVALID_NAME.matcher(colName).find()) { //匹配成功
                // The replacement uses the one-based position, so an unusable name in the third
                // field (i = 2) becomes "column3". Valid names keep their original text.
                colName = "column" + (i + 1);
            }
            columnNames[i] = colName;
            types[i] = field.getDataType();
            nullable[i] = true;
            fieldLength[i] = field.getLength();
            i++;
        }
        return getCreateSQL(dbType, schema, tableName, columnNames, types, nullable, null, fieldLength);
    }

    /**
     * 获取用来建表的SQL
     */
    public static String getCreateSQL(DBType dbType, String tableName, String[] columnNames, ValueType[] types, boolean[] nullable, String[] primaryKeys) {
        // Passes a null schema, so the table name goes through the lowercasing branch of the
        // builder.
        return getCreateSQL(dbType, null, tableName, columnNames, types, nullable, primaryKeys);
    }

    /**
     * 获取用来建表的SQL
     */
    public static String getCreateSQL(DBType dbType, String schema, String tableName, String[] columnNames, ValueType[] types, boolean[] nullable, String[] primaryKeys) {
        StringBuilder buff = new StringBuilder();
        // Without a schema the table name is lowercased; with one, schema and table name are
        // written exactly as given.
        if (StringUtil.isNullOrEmpty(schema)) {
            buff.append("create table ").append(tableName.toLowerCase()).append('(');
        } else {
            buff.append("create table ").append(schema).append('.').append(tableName).append('(');
        }
        // db2中可以使用“...,varchar(20) ,  ,...”
        boolean isDB2 = dbType == DBType.DB2 || dbType == DBType.DB2_400 || dbType == DBType.DB2_V9;
        for (int i = 0; i < columnNames.length; i++) {

            // Column names are lowercased, and each type comes from the map without a length, so
            // STRING stays at the mapped width, for example varchar(255).
            buff.append(columnNames[i].toLowerCase()).append(' ').append(getColumnTypeSQL(dbType, types[i]));
            // Every column definition ends with a comma. For a nullable column this is " null,"
            // (or " ," on DB2); for a required column it is " not null,".
            buff.append(nullable[i] ? isDB2 ? " ," : " null," : " not null,");
        }
        // With keys, the comma left by the last column separates it from the key clause. The last
        // key's comma is then cut and the key list is closed with ")". Key names are written as
        // given, not lowercased.
        if (primaryKeys != null && primaryKeys.length != 0) {
            buff.append("primary key(");
            for (int i = 0; i < primaryKeys.length; i++) {
                buff.append(primaryKeys[i]).append(',');
            }
            buff.setLength(buff.length() - 1);
            buff.append(')');
        } else {
            // With no keys, the trailing comma of the last column is removed. For example "create
            // table t(a integer null," becomes "create table t(a integer null" before the closing
            // ")".
            buff.setLength(buff.length() - 1);
        }
        buff.append(')');

        // Only MYSQL gets a table option here; every other type gets the bare statement.
        switch (dbType) {
            case MYSQL:
                buff.append(" ENGINE = InnoDB ");
                break;
        }
        return buff.toString();
    }

    /**
     * 获取用来建表的SQL
     */
    public static String getCreateSQL(DBType dbType, String schema, String tableName, String[] columnNames, ValueType[] types, boolean[] nullable, String[] primaryKeys,
                                      int[] fieldLength) {
        // Works the same way as the seven-argument builder, but each column's type takes that
        // column's length from fieldLength. That array must have at least as many entries as
        // columnNames.
        StringBuilder buff = new StringBuilder();
        if (StringUtil.isNullOrEmpty(schema)) {
            buff.append("create table ").append(tableName.toLowerCase()).append('(');
        } else {
            buff.append("create table ").append(schema).append('.').append(tableName).append('(');
        }
        // db2中可以使用“...,varchar(20) ,  ,...”
        boolean isDB2 = dbType == DBType.DB2 || dbType == DBType.DB2_400 || dbType == DBType.DB2_V9;
        boolean isInformix = dbType == DBType.INFORMIX;
        boolean isClickHouse = dbType == DBType.CLICK_HOUSE;
        boolean isTD = dbType == DBType.TERADATA || dbType == DBType.TERADATA_V12;
        for (int i = 0; i < columnNames.length; i++) {

            buff.append(columnNames[i].toLowerCase()).append(' ').append(getColumnTypeSQL(dbType, types[i], fieldLength[i]));
            // DB2, INFORMIX, TERADATA and CLICK_HOUSE types get " ," for nullable columns instead
            // of " null,".
            buff.append(nullable[i] ? ((isDB2 || isInformix || isTD || isClickHouse) ? " ," : " null,") : " not null,");
        }
        // Key clause and comma trimming follow the same rule as the seven-argument builder: the
        // last column's comma is kept as a separator only when keys follow.
        if (primaryKeys != null && primaryKeys.length != 0) {
            buff.append("primary key(");
            for (int i = 0; i < primaryKeys.length; i++) {
                buff.append(primaryKeys[i]).append(',');
            }
            buff.setLength(buff.length() - 1);
            buff.append(')');
        } else {
            buff.setLength(buff.length() - 1);
        }
        buff.append(')');

        switch (dbType) {
            case MYSQL:
                buff.append(" ENGINE = InnoDB ");
                break;
            // CLICK_HOUSE tables are declared with the Log engine, and MYSQL with InnoDB.
            case CLICK_HOUSE:
                //声明使用Log引擎
                buff.append(" ENGINE = Log ");
                break;
        }
        return buff.toString();
    }

    /**
     * 根据数据库类型获取列的类型
     */
    static String getColumnTypeSQL(DBType dbType, ValueType type) {
        // Builds the shared map on the first call; later calls reuse it.
        if (columnTypeSQLMapping == null) {
            initColumnTypeSQLMapping();
        }
        Map<ValueType, String> map = columnTypeSQLMapping.get(dbType);
        if (map == null) {
            // A DBType with no entry in the map (for example DAMENG or TIMESTEN, which are never
            // put) is rejected with the unsupported-type error instead of falling back to DEFAULT.
            throw new QuararixException(DAOErrorCode.REPOSITORY_UNSUPPORT_TYPE);
        }
        String sql = map.get(type);
        if (sql == null) {
            // A ValueType missing from the database's own map is looked up in DEFAULT. For example
            // ORACLE has no INTEGER entry, so it gets "integer".
            sql = columnTypeSQLMapping.get(DBType.DEFAULT).get(type);
        }
        return sql;
    }

    /**
     * Uses the same lookup and fallback as the two-argument version, then adjusts STRING length
     * and INFORMIX DATETIME precision.
     */
    static String getColumnTypeSQL(DBType dbType, ValueType type, int fieldLength) {
        if (columnTypeSQLMapping == null) {
            initColumnTypeSQLMapping();
        }
        Map<ValueType, String> map = columnTypeSQLMapping.get(dbType);
        if (map == null) {
            // The exception detail carries the enum name of the unsupported database type.
            throw new QuararixException(DAOErrorCode.REPOSITORY_UNSUPPORT_TYPE).setDetail(dbType.name());
        }
        String sql = map.get(type);
        if (sql == null) {
            sql = columnTypeSQLMapping.get(DBType.DEFAULT).get(type);
        }

        //设置字段长度
        if (type == ValueType.STRING && sql.endsWith(")")) {
            // Cuts the last four characters, which are the default width digits and ")", and
            // appends the given length. For example "varchar(255)" with fieldLength 50 becomes
            // "varchar(" + 50 + ")" = "varchar(50)". A STRING type not ending in ")", such as
            // CLICK_HOUSE "String", is left unchanged.
            sql = sql.substring(0, sql.length() - 4) + fieldLength + ")";
        }

        //Informix DATETIME类型指定精度
        if (dbType == DBType.INFORMIX && type == ValueType.DATETIME) {
            // INFORMIX has no DATETIME entry, so the DEFAULT "DATETIME" is used and becomes
            // "DATETIME YEAR TO MINUTE".
            sql = sql + " YEAR TO MINUTE";
        }

        return sql;
    }

    /**
     * 每种数据库的各字段类型都要单独指定（默认表中没有指定的就用DEFAULT的）
     */
    private static void initColumnTypeSQLMapping() {
        columnTypeSQLMapping = new HashMap<DBType, Map<ValueType, String>>();
        Map<ValueType, String> defaultMap = new HashMap<ValueType, String>();
        // DEFAULT holds a value for each of the nine ValueTypes used here; all other maps list
        // only the types where they differ from it.
        columnTypeSQLMapping.put(DBType.DEFAULT, defaultMap);
        defaultMap.put(ValueType.INTEGER, "integer");
        defaultMap.put(ValueType.DOUBLE, "double");
        defaultMap.put(ValueType.STRING, "varchar(255)");
        defaultMap.put(ValueType.DATE, "date");
        defaultMap.put(ValueType.TIME, "time");
        defaultMap.put(ValueType.DATETIME, "DATETIME");
        defaultMap.put(ValueType.ASCII, "CLOB");
        defaultMap.put(ValueType.BINARY, "BLOB");
        defaultMap.put(ValueType.UNKNOWN, "UNKNOWN");

        Map<ValueType, String> oracleMap = new HashMap<ValueType, String>();
        columnTypeSQLMapping.put(DBType.ORACLE, oracleMap);
        oracleMap.put(ValueType.DOUBLE, "number");
        oracleMap.put(ValueType.STRING, "varchar2(255)");
        oracleMap.put(ValueType.TIME, "date");
        oracleMap.put(ValueType.DATETIME, "date");

        Map<ValueType, String> mysqlMap = new HashMap<ValueType, String>();
        columnTypeSQLMapping.put(DBType.MYSQL, mysqlMap);
        mysqlMap.put(ValueType.ASCII, "longtext");
        mysqlMap.put(ValueType.BINARY, "longblob");

        // The copy constructor takes the MYSQL entries as they are at this point (ASCII and
        // BINARY). Infobright then overrides both, so later changes to mysqlMap do not reach this
        // map.
        Map<ValueType, String> infobrughtMap = new HashMap<ValueType, String>(mysqlMap);
        infobrughtMap.put(ValueType.ASCII, "text");
        infobrughtMap.put(ValueType.BINARY, "longblob");
        columnTypeSQLMapping.put(DBType.INFOBRIGHT, infobrughtMap);

        // Starts from the MYSQL entries and then replaces every one of them, and also gives
        // DOUBLE, DATE, DATETIME and TIME their own text. DATE, DATETIME and TIME all map to
        // "date".
        Map<ValueType, String> greenplumMap = new HashMap<ValueType, String>(mysqlMap);
        greenplumMap.put(ValueType.ASCII, "text");
        greenplumMap.put(ValueType.BINARY, "bytea");
        greenplumMap.put(ValueType.DOUBLE, "numeric");
        greenplumMap.put(ValueType.DATE, "date");
        greenplumMap.put(ValueType.DATETIME, "date");
        greenplumMap.put(ValueType.TIME, "date");
        columnTypeSQLMapping.put(DBType.GREENPLUM, greenplumMap);

        Map<ValueType, String> hsqlMap = new HashMap<ValueType, String>();
        columnTypeSQLMapping.put(DBType.HSQL, hsqlMap);
        hsqlMap.put(ValueType.ASCII, "LONGVARCHAR");
        hsqlMap.put(ValueType.BINARY, "LONGVARBINARY");

        Map<ValueType, String> h2Map = new HashMap<ValueType, String>();
        columnTypeSQLMapping.put(DBType.H2, h2Map);
        h2Map.put(ValueType.ASCII, "CLOB");
        h2Map.put(ValueType.BINARY, "BLOB");

        Map<ValueType, String> db2Map = new HashMap<ValueType, String>();
        // One map object serves all three DB2 types, so they always resolve to the same column
        // types.
        columnTypeSQLMapping.put(DBType.DB2, db2Map);
        columnTypeSQLMapping.put(DBType.DB2_400, db2Map);
        columnTypeSQLMapping.put(DBType.DB2_V9, db2Map);
        db2Map.put(ValueType.ASCII, "CLOB(1000000000)");
        db2Map.put(ValueType.BINARY, "BLOB");
        db2Map.put(ValueType.DATETIME, "TIMESTAMP");

        Map<ValueType, String> teradataMap = new HashMap<ValueType, String>();
        // Both TERADATA types share one map.
        columnTypeSQLMapping.put(DBType.TERADATA, teradataMap);
        columnTypeSQLMapping.put(DBType.TERADATA_V12, teradataMap);
        teradataMap.put(ValueType.DOUBLE, "double PRECISION");
        teradataMap.put(ValueType.DATETIME, "TIMESTAMP");

        Map<ValueType, String> mssqlMap = new HashMap<ValueType, String>();
        columnTypeSQLMapping.put(DBType.MSSQL, mssqlMap);
        mssqlMap.put(ValueType.DOUBLE, "float");
        mssqlMap.put(ValueType.DATE, "datetime");
        mssqlMap.put(ValueType.TIME, "datetime");
        mssqlMap.put(ValueType.ASCII, "text");
        mssqlMap.put(ValueType.BINARY, "binary");

        Map<ValueType, String> informixMap = new HashMap<ValueType, String>();
        columnTypeSQLMapping.put(DBType.INFORMIX, informixMap);
        informixMap.put(ValueType.DOUBLE, "float");
        informixMap.put(ValueType.ASCII, "text");

        Map<ValueType, String> sybaseMap = new HashMap<ValueType, String>();
        columnTypeSQLMapping.put(DBType.SYBASE, sybaseMap);
        sybaseMap.put(ValueType.DOUBLE, "float");
        sybaseMap.put(ValueType.DATE, "datetime");
        sybaseMap.put(ValueType.TIME, "datetime");
        sybaseMap.put(ValueType.ASCII, "text");
        sybaseMap.put(ValueType.BINARY, "binary");

        // Both KINGBASE types are registered with an empty map, so every lookup for them falls
        // through to DEFAULT. Registering them keeps getColumnTypeSQL from throwing the
        // unsupported-type error.
        Map<ValueType, String> kingbaseMap = new HashMap<ValueType, String>();
        columnTypeSQLMapping.put(DBType.KINGBASE, kingbaseMap);
        columnTypeSQLMapping.put(DBType.KINGBASE_V8, kingbaseMap);


        Map<ValueType, String> verticaMap = new HashMap<ValueType, String>();
        verticaMap.put(ValueType.DOUBLE, "double precision");
        verticaMap.put(ValueType.BINARY, "long varbinary");
        verticaMap.put(ValueType.ASCII, "long varchar");
        columnTypeSQLMapping.put(DBType.VERTICA, verticaMap);

        Map<ValueType, String> hiveMap = new HashMap<ValueType, String>();
        // XINGHUAN, HADOOP_HIVE and IMPALA share this map. Its STRING text ends in ")", so the
        // length-aware lookup can still resize it.
        columnTypeSQLMapping.put(DBType.XINGHUAN, hiveMap);
        columnTypeSQLMapping.put(DBType.HADOOP_HIVE, hiveMap);
        columnTypeSQLMapping.put(DBType.IMPALA, hiveMap);
        hiveMap.put(ValueType.INTEGER, "INT");
        hiveMap.put(ValueType.DOUBLE, "DECIMAL(24,2)");
        hiveMap.put(ValueType.STRING, "VARCHAR(255)");
        hiveMap.put(ValueType.TIME, "TIMESTAMP");
        hiveMap.put(ValueType.DATETIME, "TIMESTAMP");

        Map<ValueType, String> clickHouse = new HashMap<ValueType, String>();
        // CLICK_HOUSE lists all nine ValueTypes, so it never needs the DEFAULT fallback.
        columnTypeSQLMapping.put(DBType.CLICK_HOUSE, clickHouse);
        clickHouse.put(ValueType.INTEGER, "Int32");
        clickHouse.put(ValueType.DOUBLE, "Float32");
        clickHouse.put(ValueType.STRING, "String");
        clickHouse.put(ValueType.DATE, "Date");
        clickHouse.put(ValueType.TIME, "DateTime");
        clickHouse.put(ValueType.DATETIME, "DateTime");

        clickHouse.put(ValueType.ASCII, "String");
        clickHouse.put(ValueType.BINARY, "String");
        clickHouse.put(ValueType.UNKNOWN, "String");

        Map<ValueType, String> gbase8T = new HashMap<ValueType, String>();
        columnTypeSQLMapping.put(DBType.GBASE8T, gbase8T);
        gbase8T.put(ValueType.DOUBLE, "DOUBLE PRECISION");
        gbase8T.put(ValueType.TIME, "DATETIME HOUR TO SECOND");
        gbase8T.put(ValueType.DATETIME, "DATETIME YEAR TO SECOND");

        // GBASE8S_V84 reuses the GBASE8T map object, so both types always get the same types.
        columnTypeSQLMapping.put(DBType.GBASE8S_V84, gbase8T);
    }

    /**
     * 增加字段的sql
     */
    public static String getAddColumnSQL(DBType type, String tableName, String columnName, ValueType colType, boolean nullable) {
        // Passes a null schema, so the table name is lowercased.
        return getAddColumnSQL(type, null, tableName, columnName, colType, nullable);
    }

    /**
     * 增加字段的sql
     */
    public static String getAddColumnSQL(DBType type, String schema, String tableName, String columnName, ValueType colType, boolean nullable) {
        // BINARY, SET and UNKNOWN columns are refused before any SQL is built, with a localized
        // message.
        switch (colType) {
            case BINARY:
            case SET:
            case UNKNOWN:
                throw new IllegalArgumentException(StringUtil.getLanguageValue("Datatypenotallowed"));
        }
        StringBuilder buff = new StringBuilder();
        if (StringUtil.isNullOrEmpty(schema)) {
            buff.append("alter table ").append(tableName.toLowerCase()).append(' ');
        } else {
            buff.append("alter table ").append(schema).append('.').append(tableName).append(' ');
        }
        // Only MYSQL and ORACLE add " not null" when nullable is false. The other listed types
        // ignore nullable. Any type not listed returns just the "alter table <name> " prefix with
        // no column clause.
        switch (type) {
            case MYSQL:
                // Uses the lookup without a length, so a STRING column is added at the mapped
                // width.
                buff.append(" ADD COLUMN ").append(columnName.toLowerCase()).append(' ').append(getColumnTypeSQL(type, colType));
                buff.append(nullable ? "" : " not null");
                break;
            case ORACLE:
                buff.append(" ADD ").append(columnName.toLowerCase()).append(' ').append(getColumnTypeSQL(type, colType));
                buff.append(nullable ? "" : " not null");
                break;
            case HSQL:
            case DB2:
            case DB2_400:
            case DB2_V9:
            case TERADATA:
            case TERADATA_V12:
            case MSSQL:
                buff.append(" ADD ").append(columnName.toLowerCase()).append(' ').append(getColumnTypeSQL(type, colType));
                break;
        }
        return buff.toString();
    }

    @Deprecated
    public static String alterColumnTypeSQL(DBType type, String tableName, String columnName, ValueType newColType) {
        throw new UnsupportedOperationException(StringUtil.getLanguageValue("Thismethodshouldnotbeusedagain"));
    }

    @Deprecated
    public static String alterColumnName(DBType type, String tableName, String oldColumnName, String newColumnName, ValueType colType) {
        throw new UnsupportedOperationException(StringUtil.getLanguageValue("Thismethodshouldnotbeusedagain"));
    }

    /**
     * The table name is always lowercased and there is no schema parameter. Types outside the
     * switch get only the "alter table <name> " prefix back.
     */
    public static String getDropColumnSQL(DBType type, String tableName, String columnName) {
        StringBuilder buff = new StringBuilder();
        buff.append("alter table ").append(tableName.toLowerCase()).append(' ');
        switch (type) {
            case MYSQL:
            case MSSQL:
                buff.append(" drop column ").append(columnName.toLowerCase());
                break;
            case ORACLE:
                // ORACLE puts the column name in parentheses after "drop", for example "drop
                // (price)".
                buff.append(" drop (").append(columnName.toLowerCase()).append(')');
                break;
            case HSQL:
            case DB2:
            case DB2_400:
            case DB2_V9:
            case TERADATA:
            case TERADATA_V12:
                buff.append(" drop ").append(columnName.toLowerCase());
                break;
        }
        return buff.toString();
    }

    public static String alertColumnLength(DBType type, String tableName, String columnName, int newlength) {
        // Returns null when the new length is below 255, so callers must handle null. Only lengths
        // of 255 or more produce a statement; for example 100 gives null and 500 gives a varchar(
        // 500 ) change.
        if (newlength < 255) return null;
        StringBuilder buff = new StringBuilder();
        switch (type) {
            case HSQL:
            case MSSQL:
                buff.append(" alter table ");
                buff.append(tableName.toLowerCase());
                buff.append(" alter column ");
                buff.append(columnName.toLowerCase());
                buff.append(" varchar( ");
                buff.append(newlength);
                buff.append(" ) ");
                break;
            case DB2:
            case DB2_400:
            case DB2_V9:
                buff.append(" ALTER TABLE ");
                buff.append(tableName.toLowerCase());
                buff.append(" ALTER COLUMN ");
                buff.append(columnName.toLowerCase());
                buff.append(" SET DATA TYPE VARCHAR( ");
                buff.append(newlength);
                buff.append(" ) ");
                break;
            // Any type not named above, including MYSQL and ORACLE, gets the "modify" form.
            default:
                buff.append(" alter table ");
                buff.append(tableName.toLowerCase());
                buff.append(" modify ");
                buff.append(columnName.toLowerCase());
                buff.append(" varchar( ");
                buff.append(newlength);
                buff.append(" ) ");
        }
        return buff.toString();
    }

    /**
     * The dbType argument does not change the text: every type gets "... drop primary key". With a
     * schema, the table name keeps its case.
     */
    public static String getDropPrimaryKeySQL(DBType type, String schema, String tableName) {
        StringBuilder sb = new StringBuilder();
        if (StringUtil.isNullOrEmpty(schema)) {
            sb.append("alter table ").append(tableName.toLowerCase()).append(" drop primary key");
        } else {
            sb.append("alter table ").append(schema).append('.').append(tableName).append(" drop primary key");
        }
        return sb.toString();
    }

    /**
     * Names the constraint after the lowercased table name. For example table "Orders" with
     * columns {"ID", "Line"} gives "alter table orders add constraint orders_pk primary key (id,
     * line)".
     */
    public static String getAddPrimaryKeySQL(DBType type, String schema, String tableName, String[] columnNames) {
        StringBuilder sb = new StringBuilder();
        sb.append("alter table ");
        if (StringUtil.isNullOrEmpty(schema)) {
            sb.append(tableName.toLowerCase());
        } else {
            sb.append(schema).append('.').append(tableName.toLowerCase());
        }
        sb.append(" add constraint ");
        sb.append(tableName.toLowerCase()).append("_pk").append(" primary key (");
        for (int i = 0; i < columnNames.length; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(columnNames[i].toLowerCase());
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * For the three DB2 types this returns a call that runs "reorg table" on the table through
     * SYSPROC.ADMIN_CMD. For every other type it returns an empty string, which the caller should
     * not run as a statement.
     */
    public static String getBeforeAddPrimaryKeySQL(DBType type, String schema, String tableName) {
        StringBuilder sb = new StringBuilder();
        switch (type) {
            case DB2:
            case DB2_400:
            case DB2_V9:
                sb.append("CALL SYSPROC.ADMIN_CMD('reorg table ");
                if (StringUtil.isNullOrEmpty(schema)) {
                    sb.append(tableName.toLowerCase());
                } else {
                    sb.append(schema).append('.').append(tableName.toLowerCase());
                }
                sb.append("')");
                break;
            default:
                break;
        }
        return sb.toString();
    }

    /**
     * Apart from DB2, each form declares the column again as VARCHAR with a fixed width: 255 for
     * MYSQL and MSSQL, 20 for ORACLE and the default form. DB2 only adds SET NOT NULL and keeps
     * the existing type.
     */
    public static String getAlterColumnNotNullSQL(DBType type, String schema, String tableName, String columnName) {
        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ");
        if (StringUtil.isNullOrEmpty(schema)) {
            sb.append(tableName.toLowerCase());
        } else {
            sb.append(schema).append('.').append(tableName.toLowerCase());
        }
        switch (type) {
            case MYSQL:
                sb.append(" MODIFY COLUMN ").append(columnName.toLowerCase()).append(" VARCHAR(255) NOT NULL");
                break;
            case ORACLE:
                sb.append(" MODIFY ( ").append(columnName.toLowerCase()).append(" VARCHAR(20) NOT NULL)");
                break;
            case DB2:
            case DB2_400:
            case DB2_V9:
                sb.append(" ALTER COLUMN ").append(columnName.toLowerCase()).append(" SET NOT NULL");
                break;
            case MSSQL:
                sb.append(" ALTER COLUMN ").append(columnName.toLowerCase()).append(" VARCHAR(255) NOT NULL");
                break;
            default:
                sb.append(" MODIFY COLUMN ").append(columnName.toLowerCase()).append(" VARCHAR(20) NOT NULL ");
                break;
        }
        return sb.toString();
    }

    /**
     * The statement is the same for every dbType. The index name is used as given, while the table
     * and column names are lowercased.
     */
    public static String getAddIndexSQL(DBType type, String tableName, String indexName, String columnName) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE INDEX ");
        sb.append(indexName);
        sb.append(" ON ");
        sb.append(tableName.toLowerCase()).append(" ( ");
        sb.append(columnName.toLowerCase());
        sb.append(")");
        return sb.toString();
    }

    /**
     * Returns false for the seven DBType constants listed and true for all others, including types
     * that have no entry in the column-type map.
     */
    public static boolean isSupportExplain(DBType dbType) {
        if (dbType == DBType.INFORMIX || dbType == DBType.CLICK_HOUSE || dbType == DBType.DAMENG || dbType == DBType.DAMENG_V6
                || dbType == DBType.GBASE8T || dbType == DBType.GBASE8S_V84 || dbType == DBType.TIMESTEN) {
            return false;
        } else {
            return true;
        }
    }
}
