package quararix.freequery.client.transformrule;

import java.util.List;

import quararix.framework.IModule;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.expression.TextQueryColumnParser;
import quararix.freequery.repository.TransformRule;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.OperationType;
import quararix.freequery.util.ParamExprType;
import quararix.util.CatalogElementType;

/**
 * 业务逻辑类，使用“转换规则”的基本模式
 * 
 */
public class TransformRuleService implements IModule {

	private static TransformRuleService _instance; 
	
	public void activate() {
	}
	
	/**
	 * Lazy creation with no locking, so two threads calling this at the same moment can each build
	 * an instance.
	 */
	public static TransformRuleService getInstance() {
		if (_instance == null)
			_instance = new TransformRuleService();
		return _instance;
	}

	protected TransformRuleService(){
	}

	/**
	 * UI传递表达式做解析导出列
	 * 
	 * @param express
	 *            表达式
	 * @return 解析得到的列
	 */
	public List<String[]> getOutputColumns(String express) {
		return TextQueryColumnParser.parseExpression(express);
	}

	/**
	 * 根据规则id获取规则
	 * 
	 * @param ruleId
	 *            规则id
	 * @return 返回规则
	 */
	public TransformRule getTransformRuleById(String ruleId) {
		return MetaDataServiceImpl.getInstance().getTransformRule(ruleId);
	}

	/**
	 * 创建规则
	 * @param dsId 数据源id 
	 * @param parentNodeId 父id
	 * @param name 名字
	 * @param alias 别名  
	 * @param desc 描述
	 * @param ruleType 类型
	 * @param ruleValue 值
	 * @param ruleDefine 规则定义
	 * @return 创建的规则id
	 */
	public String createTransformRule(String dsId, String parentNodeId, String name, String alias,
			String desc,ParamExprType ruleType, String ruleValue, String ruleDefine) {
		TransformRule rule = new TransformRule();
		rule.setName(name);
		rule.setAlias(alias);
		rule.setDesc(desc);
		rule.setRuleType(ruleType);  
		rule.setRuleValue(ruleValue);
		rule.setRuleDefine(ruleDefine);
		// The returned rule replaces the local one, so the log uses the id the metadata service
		// assigned.
		rule = MetaDataServiceImpl.getInstance().createTransformRule(dsId, parentNodeId, rule);
		// 添加操作日志
		OperationLog.getInstance().addOperationLog(CatalogElementType.TRANSFORMRULE,
				rule.getId(), rule.getAlias(), "", OperationType.ADVANCED_SECURITY_TRANSFORMRULE_CREATE);
		return rule.getId();
	}

	/**
	 * 修改规则
	 * 
	 * @param id 规则id
	 * @param alias 别名
	 * @param desc 描述
	 * @param ruleType 类型  
	 * @param ruleValue 值
	 * @param ruleDefine 规则定义
	 */
	public void updateTransformRule(String id, String alias, String desc, ParamExprType ruleType,
			String ruleValue, String ruleDefine) {
		TransformRule rule = new TransformRule();
		rule.setId(id);
		rule.setAlias(alias);
		rule.setDesc(desc);
		rule.setRuleType(ruleType);  
		rule.setRuleValue(ruleValue);
		rule.setRuleDefine(ruleDefine);
		MetaDataServiceImpl.getInstance().updateTransformRule(rule);
		// The log runs only if the update returns without throwing.
		OperationLog.getInstance().addOperationLog(CatalogElementType.TRANSFORMRULE,
				rule.getId(), rule.getAlias(), "", OperationType.ADVANCED_SECURITY_TRANSFORMRULE_UPDATE);
	}
}
