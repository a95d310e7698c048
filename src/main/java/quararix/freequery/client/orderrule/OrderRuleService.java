/*
 * Creates, updates, lists and evaluates custom order rules stored through the order-rule DAO, and
 * keeps the catalog tree and the operation log in step with them. Creation needs an existing data
 * source and write access to the parent catalog node. It then assigns a new UUID, rejects a
 * duplicate name or alias, saves the rule and registers a catalog node for it. An update copies
 * the editable fields onto the stored rule and evicts the rule from OrderRuleBO's cache.
 * getOrderRuleMatchData runs the rule's SQL and returns the match-column values in the rule's
 * order.
 */
package quararix.freequery.client.orderrule;

import java.util.ArrayList;
import java.util.List;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.PurviewType;
import quararix.framework.IModule;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.Expression;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.SQLExecutor;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.OrderRule;
import quararix.freequery.repository.OrderRuleDAO;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.OperationType;
import quararix.oltp.FreeQueryModule;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.UUIDGenerator;

public class OrderRuleService implements IModule {
	private static OrderRuleService _instance;

	@Override
	public void activate() {
	}

	/**
	 * Created on the first call and returned on every later call.
	 */
	public static OrderRuleService getInstance() {
		if (_instance == null) {
			_instance = new OrderRuleService();
		}
		return _instance;
	}

	protected OrderRuleService() {
	}

	public String createOrderRule(OrderRule rule, String parentNodeId) {
		// Checked before any access or name checks, so a rule with an unknown data source fails
		// first with META_DATASOURCE_NOT_EXIST.
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(rule.getDataSourceId());

		if (dataSource == null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST);
		}
		ICatalogElement parentCatalog = FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementById(parentNodeId);
		FreeQueryModule.getInstance().getCatalogTreeModule().assertAccessible(parentCatalog.getId(), PurviewType.WRITE);

		// The id is set on the caller's rule object before the duplicate checks run, so it is
		// already set even if one of them throws.
		String id = UUIDGenerator.generate();
		rule.setId(id);
		OrderRuleDAO dao = FreeQueryDAOFactory.getOrderRuleDAO();

		// 校验名称是否重名
		OrderRule dbRule = dao.getOrderRuleByName(rule.getName());
		if (dbRule != null) {
			throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME).setDetail(rule.getName());
		}

		// 校验别名是否重复
		dbRule = dao.getOrderRuleByAlias(rule.getAlias());
		if (dbRule != null) {
			throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME).setDetail(rule.getAlias());
		}

		// The rule is saved before its catalog node is created under the parent, and the create is
		// logged last.
		dao.save(rule);

		FreeQueryModule.getInstance().getCatalogTreeModule().createResourceNode(parentCatalog.getId(), rule, CatalogElementType.ORDERRULE.name());
		OperationLog.getInstance().addOperationLog(CatalogElementType.ORDERRULE, rule.getId(), rule.getAlias(), "", OperationType.ADVANCED_SECURITY_ORDERRULE_CREATE);
		return id;
	}

	/**
	 * 获取数据源下所有的自定义排序
	 */
	public List<OrderRule> getAllOrderRuleByDataSourceId(String dataSourceId) {
		return FreeQueryDAOFactory.getOrderRuleDAO().getAllOrderRuleByDataSourceId(dataSourceId);
	}

	public OrderRule getOrderRuleById(String id) {
		return FreeQueryDAOFactory.getOrderRuleDAO().load(id);
	}

	/**
	 * 修改自定义排序时调用
	 */
	public void updateOrderRule(OrderRule rule) {
		// Write access is checked against the rule's own catalog node, which shares the rule's id.
		FreeQueryModule.getInstance().getCatalogTreeModule().assertAccessible(rule.getId(), PurviewType.WRITE);

		FreeQueryDAOFactory.getTransformRuleDAO().beginTransaction();
		OrderRule dbRule = FreeQueryDAOFactory.getOrderRuleDAO().load(rule.getId());
		if (dbRule == null) {
			throw new QuararixException(FreeQueryErrorCode.META_PARAM_NOT_EXIST);
		}

		// The alias is checked for duplicates only when it has changed, so keeping the rule's
		// current alias never conflicts with itself.
		if (!dbRule.getAlias().equals(rule.getAlias()) && FreeQueryDAOFactory.getOrderRuleDAO().getOrderRuleByAlias(rule.getAlias()) != null) {
			throw new QuararixException(FreeQueryErrorCode.SYSRES_DUPLICATE_NAME).setDetail(rule.getAlias());
		} else {
			dbRule.setAlias(rule.getAlias());
		}

		// Only alias, define, desc, match field, order field and type are copied, so the name and
		// data source keep their stored values.
		dbRule.setDefine(rule.getDefine());
		dbRule.setDesc(rule.getDesc());
		dbRule.setMatchField(rule.getMatchField());
		dbRule.setOrderField(rule.getOrderField());
		dbRule.setType(rule.getType());

		FreeQueryDAOFactory.getOrderRuleDAO().update(dbRule);
		// Evicts the cached copy so that OrderRuleBO.getOrderRule returns the updated rule.
		OrderRuleBO.ruleChange(rule.getId());

		FreeQueryModule.getInstance().getCatalogTreeModule().updateCatalogElement(dbRule.getId(), dbRule.getAlias(), dbRule.getDesc());
		OperationLog.getInstance().addOperationLog(CatalogElementType.ORDERRULE, rule.getId(), rule.getAlias(), "", OperationType.ADVANCED_SECURITY_ORDERRULE_UPDATE);
	}

	/**
	 * 获取自定义排序的匹配字段的数据
	 */
	public List<Object> getOrderRuleMatchData(String orderRuleId) {
		// Stays empty when the rule does not exist or the query returns no columns.
		List<Object> data = new ArrayList<Object>();
		OrderRule rule = getOrderRuleById(orderRuleId);
		if (rule != null) {
			// The define SQL is wrapped as a subquery. For example, match field region, order
			// field seq, type ASC and define "select * from t" give "select T.region from (select
			// * from t) T order by T.seq ASC".
			String executeSql = "select T." + rule.getMatchField() + " from (" + rule.getDefine() + ") T order by T." + rule.getOrderField() + " " + rule.getType();
			DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(rule.getDataSourceId());
			if (ds != null) {
				// For MaxCompute data sources a limit of Integer.MAX_VALUE (2147483647) is
				// appended, which keeps all rows.
				if (ds.getDriverType() == DBType.ALIYUN_MAX_COMPUTE)
					executeSql = executeSql + " limit " + Integer.toString(Integer.MAX_VALUE);
			}
			Expression expr = new Expression(executeSql, null);

			GridData gdata = SQLExecutor.execute(rule.getDataSourceId(), expr.getSQLPart().getSqlStr(), orderRuleId);
			// Only the first column of each row is read.
			if (gdata.getColumnsCount() > 0) {
				for (List<CellData> cellDatas : gdata.getData()) {
					CellData cellData = cellDatas.get(0);
					// Each value is converted by its cell type. Date, datetime and time values
					// share getDateValue, and any other type falls back to the display value.
					switch (cellData.getType()) {
					case INTEGER:
						data.add(cellData.getIntValue());
						break;
					case DOUBLE:
						data.add(cellData.getDoubleValue());
						break;
					case STRING:
						data.add(cellData.getStringValue());
						break;
					case DATE:
					case DATETIME:
					case TIME:
						data.add(cellData.getDateValue());
						break;
					default:
						data.add(cellData.getDisplayValue());
						break;
					}
				}
			}
		}
		return data;
	}

}
