/*
 * Represents a physical table in generated SQL. It wraps the stored table metadata, finds the
 * identifier quote string of its data source, and renders a fragment of quoted schema parts, table
 * name and the per-table temp id that field references use as their prefix. It also supplies row
 * permission filters for a theme, either as SQL from the stored permission record or as an
 * Expression picked by RowPermissionService by priority. toString returns the same rendered
 * fragment.
 */
package quararix.freequery.metadata;

import java.io.Serializable;
import java.util.List;

import quararix.freequery.client.permission.RowPermissionBO;
import quararix.freequery.client.permission.RowPermissionService;
import quararix.freequery.expression.Expression;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.RowPermission;
import quararix.freequery.util.SQLPartType;
import quararix.freequery.util.SessionUUIDGenerator;
import quararix.freequery.util.TableType;
import quararix.util.JSONFields;
import quararix.util.StringUtil;

/**
 * 事实表
 * 
 * 
 */
@JSONFields(fields = { "id", "schema", "name", "alias", "desc" })
public class BasicTableBO implements AbstractTable, Serializable {

	private static final long serialVersionUID = 8370691720234612855L;
	private BasicTable table;
	// Null when the data source is missing or its lookup throws; identifiers are then written
	// unquoted.
	private String dbQuoteString;

    public String toString() {
        return getSQLPart().getSqlStr();
    }

	public BasicTableBO(String ID) {
		this.table = FreeQueryDAOFactory.getBasicTableDAO().load(ID);
		try {
			String datasourceId = table.getDataSource().getId();
			// Same rule as the field wrappers: "DS.QuararixUnionDB." sources share the quote string
			// of "DS.QuararixUnionDB", so table and column quoting agree.
			if (datasourceId != null && datasourceId.startsWith("DS.QuararixUnionDB.")) {
				dbQuoteString = FreeQueryDAOFactory.getDataSourceDAO().load("DS.QuararixUnionDB").getIdentifierQuoteString();
			} else {
				dbQuoteString = table.getDataSource().getIdentifierQuoteString();
			}
		} catch (Exception e) {

		}
	}

	public BasicTableBO(BasicTable table) {
		this.table = table;
		try {
			String datasourceId = table.getDataSource().getId();
			if (datasourceId != null && datasourceId.startsWith("DS.QuararixUnionDB.")) {
				dbQuoteString = FreeQueryDAOFactory.getDataSourceDAO().load("DS.QuararixUnionDB").getIdentifierQuoteString();
			} else {
				dbQuoteString = table.getDataSource().getIdentifierQuoteString();
			}
		} catch (Exception e) {

		}
	}

	@Override
	public String getId() {
		return table.getId();
	}

	@Override
	public TableType getType() {
		return TableType.BASIC_TABLE;
	}

	public String getSchema() {
		return table.getSchema();
	}

	@Override
	public String getName() {
		return table.getName();
	}

	@Override
	public String getAlias() {
		return table.getAlias();
	}

	@Override
	public String getDesc() {
		return table.getDesc();
	}

	public List<BasicField> getFields() {
		return this.table.getFields();
	}

	@Override
	public SQLPart getSQLPart() {
		BasicTable table = this.table;
		String schema = table.getSchema();
		String tableName = table.getName();

		// For ids starting with "TABREF", everything up to and including the first dot is dropped,
		// so "X.ORDERS" becomes "ORDERS". A name without a dot is kept whole, since indexOf gives
		// -1 and substring(0) is used.
		if (table.getId().startsWith("TABREF")) {
			tableName = tableName.substring(tableName.indexOf('.') + 1);
		}

		StringBuffer sqlStr = new StringBuffer("");
		String identifierQuoteString = "";
		if (!StringUtil.isNullOrEmpty(dbQuoteString)) {
			identifierQuoteString = dbQuoteString;
		}
		// Each dot-separated schema part is quoted on its own. Example: quote "`", schema
		// "db.sales" and table ORDERS give `db`.`sales`.`ORDERS`, then a space and the table's
		// temp id. A null or empty schema gives just the quoted table name and temp id.
		if (schema != null && !"".equals(schema)) {
			if (schema.contains(".")) {
				String[] schemas = schema.split("\\.");
				for (int i = 0; i < schemas.length; i++) {
					sqlStr.append(identifierQuoteString);
					sqlStr.append(schemas[i]);
					sqlStr.append(identifierQuoteString);
					sqlStr.append(".");
				}
			} else {
				sqlStr.append(identifierQuoteString).append(schema).append(identifierQuoteString).append(".");
			}
		}
		sqlStr = sqlStr.append(identifierQuoteString).append(tableName).append(identifierQuoteString).append(" ")
				.append(SessionUUIDGenerator.buildTableTempID(this.getId()));
		return new SQLPart(SQLPartType.SQLTABLE, sqlStr.toString());
	}

	@Override
	public SQLPart getRowPermissionSQLPart(String themeId) {
		RowPermission rowPermission = FreeQueryDAOFactory.getRowPermissionDAO().getByTableId(this.getId(), themeId);
		String rowPermissionSql = null;
		if (rowPermission != null) {
			Expression rowPermissionExp = new Expression(rowPermission.getExpression(), this.getBusinessViewId());
			rowPermissionSql = rowPermissionExp.getSQLPart().getSqlStr();
		}
		SQLPart rtn = null;
		if (rowPermissionSql != null && !"".equals(rowPermissionSql)) {
			rtn = new SQLPart(SQLPartType.SQLSTR, rowPermissionSql);
		}
		return rtn;
	}

	@Override
	public Expression getRowPermissionExp(String themeId) {
		RowPermissionBO rowPerm = RowPermissionService.getInstance().getRowPermissionByPriority(this.getId(), themeId);
		Expression rtn = null;
		if (rowPerm != null) {
			rtn = new Expression(rowPerm.getExpression(), this.getBusinessViewId());
		}
		return rtn;
	}

	@Override
	public String getBusinessViewId() {
		return null;
	}

	public BasicTable getTable() {
		return table;
	}
}
