/*
 * Generates DDL text for a table in each DBType dialect: create table, add, drop or widen a
 * column, drop or add a primary key, make a column not null, and create an index. It also offers
 * two probes that run a query on a JDBC Connection to test whether a table or a column exists. The
 * builders only return strings, and the caller runs them. Every column type comes from
 * getColumnTypeSQL, which reads a static DBType-to-ValueType map that is built once under the
 * class lock. For types a dialect leaves out, that lookup falls back to the DEFAULT entry. The
 * create-table overloads all funnel into the eight-argument getCreateSQL, supplying a null schema
 * or an all-zero length array when the caller gives none.
 */
package quararix.repository;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import quararix.QuararixException;
import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * 升级
 */
public class UpgradeHelper {
	/**
	 * Filled once by getColumnTypeSQLMapping and read only through it. Several DBType keys point
	 * at the same inner map instance, for example the three DB2 kinds, so a put through one key
	 * shows up under all of them. Inner maps hold only a dialect's overrides; getColumnTypeSQL
	 * supplies the fallback for the rest.
	 */
	private static Map<DBType, Map<ValueType, String>> columnTypeSQLMapping;

	/**
	 * Every member is static, so the class is never instantiated.
	 */
	private UpgradeHelper() {
	}

	/**
	 * 获取建表语句
	 * <p>ORACLE</p>
	 * <p>MSSQL</p>
	 * <p>SYBASE</p>
	 * <p>DB2</p>
	 * <p>MYSQL</p>
	 * <p>POSTGRESQL</p>
	 *
	 * @param dbType
	 * @param tableName
	 * @param columnNames
	 * @param types
	 * @param nullable
	 * @param primaryKeys 该数组需要按照主键字段的顺序put in.
	 * @return
	 */
	public static String getCreateSQL(DBType dbType, String tableName, String[] columnNames,
			ValueType[] types, boolean[] nullable, String[] primaryKeys) {
		// For GBASE8T, a composite key is replaced by an empty array, so the statement carries no
		// primary key clause at all; a single-column key passes through. The schema-taking
		// overloads below do not apply this rule.
		if(dbType == DBType.GBASE8T && primaryKeys != null && primaryKeys.length > 1){
			primaryKeys = new String[0];
		}
		// 设置字段长度为0
		return getCreateSQL(dbType, tableName, columnNames, types, nullable, primaryKeys, new int[columnNames.length]);
	}

	/**
	 * Passes a null schema, so the eight-argument version lower-cases the table name.
	 */
	public static String getCreateSQL(DBType dbType, String tableName, String[] columnNames, ValueType[] types,
			boolean[] nullable, String[] primaryKeys, int[] fieldLength) {
		return getCreateSQL(dbType, null, tableName, columnNames, types, nullable, primaryKeys, fieldLength);
	}

	/**
	 * Supplies an all-zero length array, so each STRING column keeps its mapped default length.
	 * Unlike the four-plus-two overload above, GBASE8T composite keys are kept.
	 */
	public static String getCreateSQL(DBType dbType, String schema, String tableName, String[] columnNames, ValueType[] types,
			boolean[] nullable, String[] primaryKeys) {
		// 设置字段长度为0
		return getCreateSQL(dbType, schema, tableName, columnNames, types, nullable, primaryKeys, new int[columnNames.length]);
	}

	/**
	 * Builds the statement in three steps: each column as "name type null|not null,", then an
	 * optional key clause, then a dialect suffix. columnNames, types, nullable and fieldLength are
	 * read at the same index, so each must be at least as long as columnNames. Key names are
	 * written as given, not lower-cased. Example for MYSQL with prop not "mysqlCluster=true",
	 * table "T", columns {"ID","NAME"}, types {INTEGER,STRING}, nullable {false,true}, keys
	 * {"id"}, lengths {0,100}: the result is "create table t(id integer not null,name varchar(100)
	 * binary null,primary key(id)) ENGINE = InnoDB ".
	 */
	public static String getCreateSQL(DBType dbType, String schema, String tableName, String[] columnNames, ValueType[] types,
			boolean[] nullable, String[] primaryKeys, int[] fieldLength) {

		StringBuilder buff = new StringBuilder();
		// With no schema only the table name is lower-cased; with a schema, both schema and table
		// are kept exactly as passed.
		if(StringUtil.isNullOrEmpty(schema)){
			buff.append("create table ").append(tableName.toLowerCase()).append('(');
		}
		else{
			buff.append("create table ").append(schema).append('.').append(tableName).append('(');
		}
		// The DB2 kinds get no " null" keyword on nullable columns, only the separating comma.
		boolean isDB2 = (dbType == DBType.DB2 || dbType == DBType.DB2_400 || dbType == DBType.DB2_V9);
		for(int i=0; i<columnNames.length; i++){
			buff.append(columnNames[i].toLowerCase()).append(' ').append(getColumnTypeSQL(dbType, types[i], fieldLength[i]));
			// Every column ends in a comma. The last one is either trimmed below or serves as the
			// separator before the primary key clause.
			buff.append(nullable[i]?(isDB2 ? " ," : " null,"):" not null,");
		}
		if(primaryKeys==null || primaryKeys.length==0){
			// With no key clause, this removes the comma left after the last column.
			buff.setLength(buff.length()-1);
		}
		else{
			buff.append("primary key(");
			for(int i=0; i<primaryKeys.length; i++)
				buff.append(primaryKeys[i]).append(',');
			// Removes the comma after the last key name before the key list is closed.
			buff.setLength(buff.length()-1);
			buff.append(')');
		}
        buff.append(')');
        // Only ORACLE and MYSQL get table options after the closing parenthesis. The MYSQL engine
        // is chosen by exact equality of getProp() with "mysqlCluster=true"; any other value, null
        // included, yields InnoDB.
        switch (dbType){
            case ORACLE:
                buff.append(" NOCOMPRESS");
                break;
            case MYSQL:
                if("mysqlCluster=true".equals(dbType.getProp())){
                    buff.append(" ENGINE = ndbcluster ");
                }
                else{
                    buff.append(" ENGINE = InnoDB ");
                }
                break;
            default:
        }
		return buff.toString();
	}

	/**
	 * A length of 0 leaves the mapped type untouched.
	 */
	public static String getColumnTypeSQL(DBType dbType, ValueType type){
		return getColumnTypeSQL(dbType, type, 0);
	}

	/**
	 * Lookup order: throw if dbType has no map, then try the dialect's own entry. HADOOP_HIVE and
	 * XINGHUAN fall back to their own UNKNOWN entry; every other dialect falls back to DEFAULT's
	 * entry for the same type. Examples: ORACLE INTEGER gives "integer" from DEFAULT, and
	 * HADOOP_HIVE ASCII gives "String". A type that neither the dialect nor DEFAULT lists, such as
	 * BIGDECIMAL outside the Hive map, yields null.
	 */
	public static String getColumnTypeSQL(DBType dbType, ValueType type, int fieldLength){
		assertSupportDbType(dbType);

        Map<ValueType, String> map = getColumnTypeSQLMapping().get(dbType);
		String sql = map.get(type);
        if (sql == null) {
			String other = map.get(ValueType.UNKNOWN);
			if(dbType == DBType.HADOOP_HIVE || dbType == DBType.XINGHUAN){
				sql = other;
			}else{
				sql = getColumnTypeSQLMapping().get(DBType.DEFAULT).get(type);
			}
        }
		// Only STRING columns with a positive length and a "(" in the mapped type are resized. For
		// GBASE8T, which has no STRING override, "varchar(255)" with 100 becomes "varchar(100)".
		if(fieldLength > 0 && type == ValueType.STRING && sql.indexOf('(') >= 0){
			int index = sql.indexOf('(');
			int endIndex = sql.indexOf(')', index);
			// Swaps the first parenthesised length for the requested one and keeps everything from
			// the closing parenthesis on, so suffixes survive; e.g. MySQL "varchar(255) binary"
			// with 100 becomes "varchar(100) binary". A STRING mapping without "(...)", such as
			// ClickHouse "String", takes no length and is kept as it is.
			sql = sql.substring(0, index) + "(" + fieldLength + sql.substring(endIndex);

			// Above 255, GBASE8T and GBASE8S_V84 replace the whole type: 300 gives
			// "LVARCHAR(300)", while exactly 255 keeps "varchar(255)".
			if((dbType == DBType.GBASE8T || dbType == DBType.GBASE8S_V84) && fieldLength > 255){
				sql = "LVARCHAR("+fieldLength+")";
			}
		}
		return sql;
	}

	/**
	 * A DBType with no key in the mapping makes every builder that reaches getColumnTypeSQL throw
	 * QuararixException with REPOSITORY_UNSUPPORT_TYPE.
	 */
	private static void assertSupportDbType(DBType dbType){
		if(!getColumnTypeSQLMapping().containsKey(dbType)){
			throw new QuararixException(DAOErrorCode.REPOSITORY_UNSUPPORT_TYPE);
		}
	}

	/**
	 * Synchronized on the class, so the first caller fills the whole mapping before any other
	 * thread can read it. Later calls return that same instance. The field is assigned before it
	 * is filled, but the lock keeps that partial state from being seen.
	 */
	private synchronized static Map<DBType, Map<ValueType, String>> getColumnTypeSQLMapping(){
		if(columnTypeSQLMapping==null) {
			columnTypeSQLMapping = new HashMap<DBType, Map<ValueType, String>>();

			// DEFAULT is the fallback for every dialect except HADOOP_HIVE and XINGHUAN, and it
			// must list each type another dialect omits.
			Map<ValueType, String> defaultMap = new HashMap<ValueType, String>();
			columnTypeSQLMapping.put(DBType.DEFAULT, defaultMap);
			defaultMap.put(ValueType.INTEGER, "integer");
			defaultMap.put(ValueType.DOUBLE, "double");
			defaultMap.put(ValueType.STRING, "varchar(255)");
			defaultMap.put(ValueType.DATE, "date");
			defaultMap.put(ValueType.TIME, "time");
			defaultMap.put(ValueType.DATETIME, "DATETIME");
			defaultMap.put(ValueType.ASCII, "CLOB");
			defaultMap.put(ValueType.BINARY, "BLOB");
			defaultMap.put(ValueType.LONG, "BIGINT");
			defaultMap.put(ValueType.UNKNOWN, "UNKNOWN");

			Map<ValueType, String> oracle = new HashMap<ValueType, String>();
			columnTypeSQLMapping.put(DBType.ORACLE, oracle);
			oracle.put(ValueType.DOUBLE, "number");
			oracle.put(ValueType.STRING, "nvarchar2(255)");
			oracle.put(ValueType.TIME, "date");
			oracle.put(ValueType.DATETIME, "date");
			oracle.put(ValueType.LONG, "number(18)");
			oracle.put(ValueType.ASCII, "CLOB");

			Map<ValueType, String> shentong = new HashMap<ValueType, String>();
			columnTypeSQLMapping.put(DBType.SHENTONG, shentong);
			shentong.put(ValueType.DOUBLE, "number");
			shentong.put(ValueType.STRING, "varchar2(255)");
			shentong.put(ValueType.TIME, "date");
			shentong.put(ValueType.DATETIME, "date");
			shentong.put(ValueType.LONG, "number(18)");

			Map<ValueType, String> mysql = new HashMap<ValueType, String>();
			columnTypeSQLMapping.put(DBType.MYSQL, mysql);
			mysql.put(ValueType.STRING, "varchar(255) binary");
			mysql.put(ValueType.ASCII, "longtext");
			mysql.put(ValueType.BINARY, "longblob");
			mysql.put(ValueType.LONG, "bigint(18)");

			Map<ValueType, String> infobright = new HashMap<ValueType, String>();
			// putAll copies mysql's entries as they are at this point, so infobright differs from
			// mysql only in its ASCII type.
			infobright.putAll(mysql);
			infobright.put(ValueType.ASCII, "text");
			columnTypeSQLMapping.put(DBType.INFOBRIGHT, infobright);

			// One map serves both XINGHUAN and HADOOP_HIVE and is filled after both puts, which
			// works because both keys hold the same object. Its UNKNOWN entry becomes the type for
			// anything not listed, such as ASCII, BINARY or LONG.
			Map<ValueType, String> hive = new HashMap<ValueType, String>();
			columnTypeSQLMapping.put(DBType.XINGHUAN, hive);

			columnTypeSQLMapping.put(DBType.HADOOP_HIVE, hive);
			hive.put(ValueType.INTEGER, "INT");
			hive.put(ValueType.DATE, "Date");
			hive.put(ValueType.BIGINT, "BigInt");
			hive.put(ValueType.BIGDECIMAL, "DECIMAL(38,6)");
			hive.put(ValueType.DOUBLE, "DECIMAL(24,2)");
			hive.put(ValueType.STRING, "VARCHAR(255)");
			hive.put(ValueType.TIME, "TIMESTAMP");
			hive.put(ValueType.DATETIME, "TIMESTAMP");
			hive.put(ValueType.UNKNOWN, "String");

			// Shared by POSTGRESQL, GREENPLUM and GAUSSDB; all other types come from DEFAULT.
			Map<ValueType, String> postgreeSql = new HashMap<ValueType, String>();
			postgreeSql.put(ValueType.DOUBLE, "double precision");
			postgreeSql.put(ValueType.DATETIME, "TIMESTAMP");
			postgreeSql.put(ValueType.ASCII, "text");

			columnTypeSQLMapping.put(DBType.POSTGRESQL, postgreeSql);
			columnTypeSQLMapping.put(DBType.GREENPLUM, postgreeSql);
			columnTypeSQLMapping.put(DBType.GAUSSDB, postgreeSql);

			Map<ValueType, String> hsql = new HashMap<ValueType, String>();
			columnTypeSQLMapping.put(DBType.HSQL, hsql);
			hsql.put(ValueType.ASCII, "LONGVARCHAR");
			hsql.put(ValueType.BINARY, "LONGVARBINARY");
			hsql.put(ValueType.LONG, "NUMERIC(18)");

			// Empty on purpose: H2 takes every type from DEFAULT, but it needs a key so
			// assertSupportDbType accepts it.
			Map<ValueType, String> h2 = new HashMap<ValueType, String>();
			columnTypeSQLMapping.put(DBType.H2, h2);


			// The three DB2 kinds share this map, so the entries added after registration apply to
			// all three.
			Map<ValueType, String> db2 = new HashMap<ValueType, String>();
			columnTypeSQLMapping.put(DBType.DB2, db2);
			columnTypeSQLMapping.put(DBType.DB2_400, db2);
			columnTypeSQLMapping.put(DBType.DB2_V9, db2);
			db2.put(ValueType.ASCII, "CLOB(1000000000)");
			db2.put(ValueType.BINARY, "BLOB");
			db2.put(ValueType.DATETIME, "TIMESTAMP");
			db2.put(ValueType.STRING, "varchar(500)");

			Map<ValueType, String> teradata = new HashMap<ValueType, String>();
			columnTypeSQLMapping.put(DBType.TERADATA, teradata);
			columnTypeSQLMapping.put(DBType.TERADATA_V12, teradata);
			teradata.put(ValueType.DOUBLE, "double PRECISION");
			teradata.put(ValueType.DATETIME, "TIMESTAMP");

			Map<ValueType, String> mssql = new HashMap<ValueType, String>();
			columnTypeSQLMapping.put(DBType.MSSQL, mssql);
			mssql.put(ValueType.STRING, "nvarchar(255)");
			mssql.put(ValueType.DOUBLE, "float");
			mssql.put(ValueType.DATE, "datetime");
			mssql.put(ValueType.TIME, "datetime");
			mssql.put(ValueType.ASCII, "ntext");
			mssql.put(ValueType.BINARY, "IMAGE");

			Map<ValueType, String> sybase = new HashMap<ValueType, String>();
			columnTypeSQLMapping.put(DBType.SYBASE, sybase);
			sybase.put(ValueType.DOUBLE, "float");
			sybase.put(ValueType.ASCII, "text");
			sybase.put(ValueType.BINARY, "binary");
			sybase.put(ValueType.LONG, "numeric(18,0)");

			Map<ValueType, String> kingbase = new HashMap<ValueType, String>();
			columnTypeSQLMapping.put(DBType.KINGBASE,kingbase);
			columnTypeSQLMapping.put(DBType.KINGBASE_V8,kingbase);
			kingbase.put(ValueType.STRING, "varchar2(255)");
			kingbase.put(ValueType.DATETIME, "timestamp");
			kingbase.put(ValueType.ASCII, "CLOB");

			Map<ValueType, String> dameng = new HashMap<ValueType, String>();
			columnTypeSQLMapping.put(DBType.DAMENG,dameng);
			columnTypeSQLMapping.put(DBType.DAMENG_V6,dameng);
			dameng.put(ValueType.DATETIME, "timestamp");

			Map<ValueType, String> vertica = new HashMap<ValueType, String>();
			vertica.put(ValueType.DOUBLE, "double precision");
			vertica.put(ValueType.BINARY, "long varbinary");
			vertica.put(ValueType.ASCII, "long  varchar");
			columnTypeSQLMapping.put(DBType.VERTICA,vertica);

			Map<ValueType, String> clickHouse= new HashMap<ValueType, String>();
			columnTypeSQLMapping.put(DBType.CLICK_HOUSE,clickHouse);
			clickHouse.put(ValueType.INTEGER, "Int32");
			clickHouse.put(ValueType.DOUBLE, "Float64");
			clickHouse.put(ValueType.STRING, "String");
			clickHouse.put(ValueType.DATE, "Date");
			clickHouse.put(ValueType.TIME, "DateTime");
			clickHouse.put(ValueType.DATETIME, "DateTime");
			clickHouse.put(ValueType.ASCII, "String");
			clickHouse.put(ValueType.BINARY, "String");
			clickHouse.put(ValueType.UNKNOWN, "String");

			Map<ValueType, String> gbase8T = new HashMap<ValueType, String>();
			columnTypeSQLMapping.put(DBType.GBASE8T,gbase8T);
			gbase8T.put(ValueType.DOUBLE, "DOUBLE PRECISION");
			gbase8T.put(ValueType.TIME, "DATETIME HOUR TO SECOND");
			gbase8T.put(ValueType.DATETIME, "DATETIME YEAR TO SECOND");

			// GBASE8S_V84 reuses the GBASE8T map, including the absence of a STRING override.
			columnTypeSQLMapping.put(DBType.GBASE8S_V84,gbase8T);
		}

		return columnTypeSQLMapping;
	}

	/**
	 * 获取新增列语句
	 *
	 * @param type
	 * @param tableName
	 * @param columnName
	 * @param colType
	 * @param nullable
	 * @return
	 */
	public static String getAddColumnSQL(DBType type, String tableName, String columnName, ValueType colType, boolean nullable){
		// Passes a null schema, so the table name is lower-cased.
		return getAddColumnSQL(type, null, tableName, columnName, colType, nullable);
	}

	/**
	 * Rejects BINARY, SET and UNKNOWN with an IllegalArgumentException carrying localized text.
	 * Other types use the two-argument getColumnTypeSQL, so added STRING columns always get the
	 * dialect's default length.
	 */
	public static String getAddColumnSQL(DBType type, String schema, String tableName, String columnName, ValueType colType, boolean nullable){
		switch (colType) {
		case BINARY:
		case SET:
		case UNKNOWN:
			throw new IllegalArgumentException(StringUtil.getLanguageValue("Datatypenotallowed")
					); //数据源不允许的类型
		}

		StringBuilder buff= new StringBuilder();
		if(StringUtil.isNullOrEmpty(schema)){
			buff.append("alter table ").append(tableName.toLowerCase()).append(' ');
		}
		else{
			buff.append("alter table ").append(schema).append('.').append(tableName).append(' ');
		}

		// nullable=true adds nothing except for SYBASE, and the default branch ignores nullable
		// altogether. For the DB2 kinds, not-null appends " not null default" with no value after
		// it.
		switch (type) {
		case ORACLE :
		case MSSQL :
		case SHENTONG:
		{
			buff.append(" ADD ").append(columnName.toLowerCase()).append(' ').append(getColumnTypeSQL(type, colType));
			buff.append(nullable ? "" : " not null" );
			break;
		}
		case MYSQL :
		{
			buff.append(" ADD COLUMN ").append(columnName.toLowerCase()).append(' ').append(getColumnTypeSQL(type, colType));
			buff.append(nullable ? "" : " not null");
			break;

		}
		case DB2 :
		case DB2_V9 :
		case DB2_400 :
		{
			buff.append(" ADD ").append(columnName.toLowerCase()).append(' ').append(getColumnTypeSQL(type, colType));
			buff.append(nullable ? "" : " not null default");
			break;
		}
		// Example for SYBASE, table "T", column "C", INTEGER, not nullable: "alter table t  ADD c
		// integer default 0 not null". Types with no listed default, such as ASCII or LONG, get "
		// null" even when nullable is false.
		case SYBASE :
		{
			buff.append(" ADD ").append(columnName.toLowerCase()).append(' ').append(getColumnTypeSQL(type, colType));
			if(nullable)buff.append(" null"); //sybase加列null在后面
			else{//sybase的NOT NULL 需要提供default值
				switch(colType){
				case   INTEGER:      buff.append(" default 0 not null"); break;
				case   DOUBLE:       buff.append(" default 0.0 not null"); break;
				case   STRING:       buff.append(" default '' not null"); break;
				case   TIME:         buff.append(" default '00:00:00' not null"); break;
				case   DATE:         buff.append(" default '1900-01-01' not null"); break;
				case   DATETIME:     buff.append(" default '1900-01-01 00:00:00' not null"); break;
				default:			buff.append(" null"); break;
				}
			}
			break;
		}
		case  GBASE8T:
		case  GBASE8S_V84:
		{
			buff.append(" ADD  ").append(columnName.toLowerCase()).append(' ').append(getColumnTypeSQL(type, colType));
			buff.append(nullable ? "" : " not null");
			break;
		}
		default:
		{
			buff.append(" ADD ").append(columnName.toLowerCase()).append(' ').append(getColumnTypeSQL(type, colType));
			break;
		}
		}

		return buff.toString();
	}

	/**
	 * Builds no SQL; each call throws UnsupportedOperationException with localized text.
	 */
	@Deprecated
	public static String alterColumnTypeSQL(DBType type, String tableName, String columnName, ValueType newColType){

		throw new UnsupportedOperationException(StringUtil.getLanguageValue("Thismethodshouldnotbeusedagain") );  //此方法不再使用
	}

	/**
	 * Like alterColumnTypeSQL, this always throws and returns nothing.
	 */
	@Deprecated
	public static String alterColumnName(DBType type, String tableName, String oldColumnName, String newColumnName, ValueType colType){
		throw new UnsupportedOperationException(StringUtil.getLanguageValue("Thismethodshouldnotbeusedagain") ); //此方法不再使用
	}


	/**
	 * 获取删除列语句
	 *
	 * @param type
	 * @param tableName
	 * @param columnName
	 * @return
	 */
	public  static String getDropColumnSQL(DBType type, String tableName, String columnName){
		// Takes no schema; the table and column are lower-cased. ORACLE uses the parenthesised
		// list form, giving "alter table t  drop (c)" for "T" and "C". The SHENTONG text has no
		// leading space of its own and relies on the one appended here.
		StringBuilder buff= new StringBuilder();
		buff.append("alter table ").append(tableName.toLowerCase()).append(' ');
		switch (type){
		case ORACLE:
			buff.append(" drop (").append(columnName.toLowerCase()).append(')'); break;
		case MYSQL:
			buff.append(" drop column ").append(columnName.toLowerCase()); break;
		case MSSQL:
			buff.append(" drop column ").append(columnName.toLowerCase()); break;
		case SHENTONG:
			buff.append("DROP COLUMN ").append(columnName.toLowerCase()).append(" CASCADE"); break;
		default:
			buff.append(" drop ").append(columnName.toLowerCase()); break;
		}

		return buff.toString();
	}

	/**
	 * 获取修改列长度语句
	 *
	 * @param type
	 * @param tableName
	 * @param columnName
	 * @param newlength
	 * @return
	 */
	public  static String alterColumnLength(DBType type, String tableName, String columnName, int newlength){
		// Every branch sets a varchar-family type with the new length, whatever the column's
		// current type. For example, MSSQL with "T", "C" and 100 gives " alter table t alter
		// column c varchar( 100 ) ". INFOBRIGHT, HADOOP_HIVE and XINGHUAN fall into the default
		// branch and get the same modify form as ORACLE.
		StringBuilder buff= new StringBuilder();
		switch (type){
		case ORACLE :
			buff.append(" alter table "); buff.append(tableName.toLowerCase()); buff.append(" modify ");
			buff.append(columnName.toLowerCase()); buff.append(" varchar( ");buff.append(newlength); buff.append(" ) ");
			break;
		case MYSQL :
			buff.append(" alter table "); buff.append(tableName.toLowerCase()); buff.append(" modify ");
			buff.append(columnName.toLowerCase()); buff.append(" varchar( ");buff.append(newlength); buff.append(" ) ");
			break;
		case SYBASE :
			buff.append(" alter table "); buff.append(tableName.toLowerCase()); buff.append(" modify ");
			buff.append(columnName.toLowerCase()); buff.append(" varchar( ");buff.append(newlength); buff.append(" ) ");
			break;
		case MSSQL:
		case HSQL:
			buff.append(" alter table "); buff.append(tableName.toLowerCase()); buff.append(" alter column ");
			buff.append(columnName.toLowerCase()); buff.append(" varchar( ");buff.append(newlength); buff.append(" ) ");
			break;
		case DB2:
		case DB2_V9:
		case DB2_400:
			buff.append(" ALTER TABLE "); buff.append(tableName.toLowerCase()); buff.append(" ALTER COLUMN ");
			buff.append(columnName.toLowerCase()); buff.append(" SET DATA TYPE VARCHAR( ");buff.append(newlength); buff.append(" ) ");
			break;
		case SHENTONG:
			buff.append(" alter table "); buff.append(tableName.toLowerCase()); buff.append(" ALTER COLUMN TYPE ");
			buff.append(columnName.toLowerCase()); buff.append(" varchar2( ");buff.append(newlength); buff.append(" ) ");
			break;
		case GBASE8T:
		case GBASE8S_V84:
			buff.append(" alter table "); buff.append(tableName.toLowerCase()); buff.append(" MODIFY ");
			buff.append(columnName.toLowerCase()); buff.append(" LVARCHAR( ");buff.append(newlength); buff.append(" ) ");
			break;
		case KINGBASE:
		case KINGBASE_V8:
			buff.append(" alter table "); buff.append(tableName.toLowerCase()); buff.append(" alter column ");
			buff.append(columnName.toLowerCase()); buff.append(" type varchar2( ");buff.append(newlength); buff.append(" ) ");
			break;
		case INFOBRIGHT:
		case HADOOP_HIVE:
		case XINGHUAN:
		default:{
			buff.append(" alter table "); buff.append(tableName.toLowerCase()); buff.append(" modify ");
			buff.append(columnName.toLowerCase()); buff.append(" varchar( ");buff.append(newlength); buff.append(" ) ");
		}
		break;
		}

		return buff.toString();
	}

	/**
	 * 获取删除主键语句
	 *
	 * @param type
	 * @param schema
	 * @return
	 */
	public  static String getDropPrimaryKeySQL(DBType type,String schema,String tableName){
		// ORACLE, MYSQL, INFOBRIGHT and unlisted types use DROP PRIMARY KEY. MSSQL and SYBASE
		// instead emit a script that looks up the names it needs in sysobjects and runs the drop
		// as dynamic SQL, so each must be executed as one batch. In those two script branches the
		// table name keeps its case.
		StringBuilder sb = new StringBuilder();
		switch(type){
		case ORACLE:case MYSQL:case INFOBRIGHT:
		{
			if(StringUtil.isNullOrEmpty(schema)){
				sb.append("alter table ").append(tableName.toLowerCase()).append(" drop primary key");
			}
			else{
				sb.append("alter table ").append(schema).append('.').append(tableName).append(" drop primary key");
			}
		}break;

		case MSSQL:
		{
			// The MSSQL statements are joined by semicolons into one string; the key's constraint
			// name is found through xtype 'PK' and the table's object_id.
			sb.append("Declare @pkName nvarchar(500);");
			sb.append("Declare @sql nvarchar(500);");
			sb.append("select @pkName=name from sysobjects ");
			if(StringUtil.isNullOrEmpty(schema)) {
				sb.append("where xtype = 'PK' and parent_obj = object_id('");
			} else {
				sb.append("where xtype = 'PK' and parent_obj = object_id('");
				sb.append(schema);
				sb.append(".");
			}
			sb.append(tableName).append("');");
			// The table name is spliced into a T-SQL string literal, which is run through
			// sp_executesql together with @pkName.
			sb.append("select @sql = 'ALTER TABLE ").append(StringUtil.isNullOrEmpty(schema) ? tableName : schema + "." + tableName);
			sb.append(" DROP CONSTRAINT ' + @pkName;");
			sb.append("execute sp_executesql @sql;");
		}break;

		case SYBASE:	    {
			sb.append("Declare @pkName integer\r\n");
			sb.append("Declare @uid integer\r\n");
			sb.append("Declare @sql varchar(500)\r\n");
			sb.append("select @pkName=id,@uid=uid from sysobjects ");
			if(StringUtil.isNullOrEmpty(schema)) {
				sb.append("where name = '");
				sb.append(tableName).append("'\r\n");
			} else {
				// sysobjects holds the bare name; the schema is the owner's user id
				sb.append("where name = '");
				sb.append(tableName).append("' and uid = user_id('");
				sb.append(schema).append("')\r\n");
			}

			sb.append("select @sql = 'ALTER TABLE ").append(StringUtil.isNullOrEmpty(schema) ? tableName : schema + "." + tableName);
			sb.append(" DROP CONSTRAINT ");
			// 约束名中只取表名的前10个字符
			if(tableName.length() > 10) {
				// For a 12-character table "ORDERLINES_X" with object id 123 and uid 1, the
				// resulting constraint name is "ORDERLINES_1231".
				sb.append(tableName.substring(0, 10));
			} else {
				sb.append(tableName);
			}
			// @pkName holds the table's object id here, not a name, so it is converted to text
			// before concatenation.
			sb.append("_' + Convert(varchar,@pkName) + Convert(varchar,@uid)\r\n");
			sb.append("execute sp_exec_SQL @sql, ''");
		}break;

		case KINGBASE:
		case KINGBASE_V8:
		case POSTGRESQL:
		case GREENPLUM:
		case GAUSSDB: {
			if(StringUtil.isNullOrEmpty(schema)) {
				// The constraint name is assumed to be the upper-cased table name plus "_PKEY". The
				// PostgreSQL family has no DROP PRIMARY KEY; it folds the unquoted name to the
				// "<table>_pkey" it gives a key declared with the table.
				sb.append("alter table ").append(tableName.toUpperCase()).append(" drop constraint ").append(tableName.toUpperCase()).append("_PKEY");
			}
			else {
				// With a schema, only the table part is upper-cased; the schema is kept as passed.
				sb.append("alter table ").append(schema).append('.').append(tableName.toUpperCase()).append(" drop constraint ").append(tableName.toUpperCase()).append("_PKEY");
			}
		}
		break;
		default:	    {
			if(StringUtil.isNullOrEmpty(schema)){
				sb.append("alter table ").append(tableName.toLowerCase()).append(" drop primary key");

			}
			else{
				sb.append("alter table ").append(schema).append('.').append(tableName).append(" drop primary key");
			}
		}break;
		}
		return sb.toString();
	}

	/**
	 * 获取增加主键语句
	 *
	 * @param type
	 * @param schema
	 * @param tableName
	 * @param columnNames
	 * @return
	 */
	public  static String getAddPrimaryKeySQL(DBType type, String schema, String tableName, String[] columnNames){
		// The constraint name is the lower-cased table name plus "_pk". For schema "S", table
		// "Orders" and columns {"A","B"}, the result is "alter table S.orders add constraint
		// orders_pk primary key (a, b)". Only GBASE8T puts the constraint name after the column
		// list, giving "alter table orders add constraint  primary key (a, b) constraint
		// orders_pk"; GBASE8S_V84 uses the common form.
		StringBuilder sb = new StringBuilder();
		sb.append("alter table ");
		if(StringUtil.isNullOrEmpty(schema)) {
			sb.append(tableName.toLowerCase());
		} else {
			sb.append(schema).append('.').append(tableName.toLowerCase());
		}
		sb.append(" add constraint ");
		if(type!=DBType.GBASE8T) {
			sb.append(tableName.toLowerCase()).append("_pk");
		}
		sb.append(" primary key (");
		for(int i=0; i<columnNames.length; i++){
			if(i != 0) {
				sb.append(", ");
			}
			sb.append(columnNames[i].toLowerCase());
		}
		sb.append(")");
		if(type==DBType.GBASE8T) {
			sb.append(" constraint ").append(tableName.toLowerCase()).append("_pk");
		}
		return sb.toString();
	}

	/**
	 * 获取加主键前的处理语句
	 *
	 * @param type
	 * @param schema
	 * @param tableName
	 * @return
	 */
	public static String getBeforeAddPrimaryKeySQL(DBType type, String schema, String tableName) {
		// Returns an empty string for every type except the DB2 kinds. For those it returns a call
		// such as "CALL SYSPROC.ADMIN_CMD('reorg table s.orders')", with the table name inside the
		// quoted command.
		StringBuilder sb = new StringBuilder();
		switch(type){
		case DB2:
		case DB2_V9:
		case DB2_400:
			// DB2加主键前先reorg表
			sb.append("CALL SYSPROC.ADMIN_CMD('reorg table ");
			if(StringUtil.isNullOrEmpty(schema)){
				sb.append(tableName.toLowerCase());
			}
			else{
				sb.append(schema).append('.').append(tableName.toLowerCase());
			}
			sb.append("')");
			break;
		default :
			break;
		}

		return sb.toString();
	}

	/**
	 * 获得修改列属性为非空的sql语句（primary key必须是非空）
	 *
	 * @param type
	 * @param schema
	 * @param columnName
	 * @return
	 */
	public static String getAlterColumnNotNullSQL(DBType type, String schema, String tableName, String columnName){
		// Most branches restate the column as a 255-length string type, NVARCHAR2 for ORACLE and
		// VARCHAR otherwise, so the column takes that type as well as NOT NULL. Only the DB2 kinds
		// and KINGBASE set NOT NULL without naming a type.
		StringBuilder sb = new StringBuilder();
		sb.append("ALTER TABLE ");
		if(StringUtil.isNullOrEmpty(schema)){
			sb.append(tableName.toLowerCase());
		}
		else{
			sb.append(schema).append('.').append(tableName.toLowerCase());
		}

		switch (type) {
		case ORACLE:
			sb.append(" MODIFY ( ").append(columnName.toLowerCase()).append(" NVARCHAR2(255) NOT NULL)");
			break;
		case MYSQL:
			sb.append(" MODIFY COLUMN ").append(columnName.toLowerCase()).append(" VARCHAR(255) NOT NULL");
			break;
		case MSSQL:
			sb.append(" ALTER COLUMN ").append(columnName.toLowerCase()).append(" VARCHAR(255) NOT NULL");
			break;
		case SHENTONG:
			sb.append(" MODIFY ( ").append(columnName.toLowerCase()).append(" VARCHAR(255) NOT NULL)");
			break;
		case DB2:
		case DB2_V9:
		case DB2_400:
			sb.append(" ALTER COLUMN ").append(columnName.toLowerCase()).append(" SET NOT NULL");
			break;
		case SYBASE:
			sb.append(" MODIFY ").append(columnName.toLowerCase()).append(" VARCHAR(255) NOT NULL ");
			break;
        case KINGBASE:
        case KINGBASE_V8:
            // KINGBASE can set NOT NULL without restating the type.
            sb.append(" ALTER ").append(columnName.toLowerCase()).append(" SET NOT NULL ");
            break;
		case DAMENG:
		case DAMENG_V6:
			sb.append(" MODIFY ").append(columnName.toLowerCase()).append(" VARCHAR(255) NOT NULL ");
			break;
		default:
			sb.append(" MODIFY COLUMN ").append(columnName.toLowerCase()).append(" VARCHAR(255) NOT NULL ");
			break;
		}
		return sb.toString();
	}

	/**
	 * 获取加字段索引语句
	 *
	 * @param type
	 * @param tableName
	 * @param indexName
	 * @param columnName
	 * @return
	 */
	public  static String getAddIndexSQL(DBType type, String tableName, String indexName, String columnName){
		// Ignores type and builds one form for every dialect. The index name is kept as given,
		// while table and column are lower-cased: "CREATE INDEX ix ON t ( c)".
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
	 * Existence is inferred from whether "select * from" the table runs. Any SQLException from the
	 * query, whatever its cause, is reported as false. A failure in createStatement itself
	 * propagates, and the statement is closed in every case.
	 */
	public static boolean isTableExists(Connection conn, String tableName) throws SQLException{
		Statement stat = conn.createStatement();
		try{
			stat.executeQuery("select * from " + tableName).close();
			return true;
		}
		catch(SQLException ex){
			return false;
		}finally{
			stat.close();
		}
	}

	/**
	 * Same probe as isTableExists, but it selects only the named column, so a missing table also
	 * yields false.
	 */
	public static boolean isFieldExists(Connection conn, String tableName, String columnName) throws SQLException{
		Statement stat = conn.createStatement();
		try{
			stat.executeQuery("select " + columnName + " from " + tableName).close();
			return true;
		}
		catch(SQLException ex){
			return false;
		}finally{
			stat.close();
		}
	}
    /**
     * 获取建表语句
     * <p>ORACLE</p>
     * <p>MSSQL</p>
     * <p>SYBASE</p>
     * <p>DB2</p>
     * <p>MYSQL</p>
     * <p>POSTGRESQL</p>
     *
     * @param dbType
     * @param tableName
     * @param columnNames
     * @param types
     * @param nullable
     * @param primaryKeys 该数组需要按照主键字段的顺序put in.
     * @return
     */
    public static String getCreateSQLNotLowerCase(DBType dbType, String schema, String tableName, String[] columnNames, ValueType[] types,
                                      boolean[] nullable, String[] primaryKeys) {
        // Follows the eight-argument getCreateSQL, with three differences: the schema, table and
        // column names keep their case, no length override applies, and ORACLE gets no NOCOMPRESS
        // suffix. Like the six-argument overload, it drops GBASE8T composite keys.
        if(dbType == DBType.GBASE8T && primaryKeys != null && primaryKeys.length > 1){
            primaryKeys = new String[0];
        }

        StringBuilder buff = new StringBuilder();

        // All zeros, so every STRING column keeps its mapped default length.
        int[] fieldLength = new int[columnNames.length];
        if(StringUtil.isNullOrEmpty(schema)){
            buff.append("create table ").append(tableName).append('(');
        }
        else{
            buff.append("create table ").append(schema).append('.').append(tableName).append('(');
        }
        boolean isDB2 = (dbType == DBType.DB2 || dbType == DBType.DB2_400 || dbType == DBType.DB2_V9);
        for(int i=0; i<columnNames.length; i++){
            buff.append(columnNames[i]).append(' ').append(getColumnTypeSQL(dbType, types[i], fieldLength[i]));
            buff.append(nullable[i]?(isDB2 ? " ," : " null,"):" not null,");
        }
        if(primaryKeys==null || primaryKeys.length==0){
            buff.setLength(buff.length()-1);
        }
        else{
            buff.append("primary key(");
            for(int i=0; i<primaryKeys.length; i++)
                buff.append(primaryKeys[i]).append(',');
            buff.setLength(buff.length()-1);
            buff.append(')');
        }
        buff.append(')');
	    switch (dbType){
            case MYSQL:
                if("mysqlCluster=true".equals(dbType.getProp())){
                    buff.append(" ENGINE = ndbcluster ");
                }
                else{
                    buff.append(" ENGINE = InnoDB ");
                }
                break;
            default:
        }

        return buff.toString();
    }
}
