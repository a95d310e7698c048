/*
 * Applies a dictionary analysis result to the resource repository in a fixed order. synchronize
 * first removes listed catalog nodes, then applies alias and field data-type changes, then builds
 * new table, field and business-attribute nodes depth first, and finally clears the client
 * configuration cache. Each step merges the result's data-source list with its base-table list,
 * skipping whichever is null. The tree module is fetched only in synchronize and used by every
 * later step, so the private steps rely on that call running first.
 */
package quararix.freequery.sync;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.ResourceTreeNodeDAO;
import quararix.freequery.client.config.ConfigClientService;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicFieldDAO;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.BusinessObject;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.util.TakePartInGroup;
import quararix.oltp.FreeQueryModule;
import quararix.util.CatalogElementType;
import quararix.util.ValueType;

/**
 *  @clsshortdesc 资源库同步器类
 *  将DictTreeAnalyzeResult的内容同步到Smartbi资源库中
 */
public class ResSynchronizer {

	/**
	 * 日志对象
	 */
	private static Logger log = Logger.getLogger(ResSynchronizer.class);

	/**
	 * DictTreeAnalyzeResult 对象
	 */
	private DictTreeAnalyzeResult result;
	
	
	/**
	 * 资源节点树 ICatalogTreeModule 模块
	 */
	private ICatalogTreeModule treeModule;


	/**
	 * 构造方法
	 * 
	 * @param result
	 */
	public ResSynchronizer(DictTreeAnalyzeResult result) {
		this.result = result;
	}

	
	/**
	 * 同步方法
	 * @throws Exception
	 */
	public void synchronize() throws Exception {
		log.debug("begin ResSynchronizer synchronize.");
		if (this.result == null) {
			return;
		}
		// Deletion, modification and addition all run before the cache is cleared, so the clear
		// follows every repository write.
		this.treeModule = FreeQueryModule.getInstance().getCatalogTreeModule();
		this.doDelete();
		this.doModify();
		this.doAdd();
		this.doRefresh();
		log.debug("end ResSynchronizer synchronize.");
	}

	
	/**
	 * 删除元素
	 */
	private void doDelete() {
		// 删除内容列表
		List<String[]> list = new ArrayList<String[]>();
		if (this.result.getDsDeleteList() != null) {
			list.addAll(this.result.getDsDeleteList());
		}
		if (this.result.getBtDeleteList() != null) {
			list.addAll(this.result.getBtDeleteList());
		}

		Set<String> deleted = new HashSet<String>();
		
		// 删除数据
		for (String[] ss : list) {
			// Only the first element of each entry, the node id, is used.
			String id = ss[0];
			// 判断是否已被删除
			if (deleted.contains(id)) {
				continue;
			}
			// 判断资源节点是否存在
			if (ResourceTreeNodeDAO.getInstance().load(id) != null) {
				log.debug("doDelete: " + id);
				this.treeModule.deleteCatalogElement(id);
			}
			// The id is marked even when no node was found, so an id repeated across both lists is
			// looked up only once.
			deleted.add(id);
		}
	}
	
	
	/**
	 * 修改元素
	 * @throws Exception
	 */
	private void doModify() throws Exception {
		// 修改内容列表
		List<AlterElement> list = new ArrayList<AlterElement>();
		if (this.result.getDsModifyList() != null) {
			list.addAll(this.result.getDsModifyList());
		}
		if (this.result.getBtModifyList() != null) {
			list.addAll(this.result.getBtModifyList());
		}

		// 修改数据
		for (AlterElement el : list) {
			String id = el.getId();
			// 提取别名修改内容并修改
			String[] ss = el.getFirstAliasAlter();
			if (ss != null) {
				// Index 1 of the alias change holds the new alias; the element's description is
				// passed along unchanged.
				String newAlias = ss[1];
				log.debug("doModify[alias]: " + id);
				this.treeModule.updateCatalogElement(id, newAlias, el.getDesc());
			}
			// 提取字段数据类型修改内容并修改
			if (CatalogElementType.FIELD.name().equals(el.getElementType())) {
				ss = el.getFirstDataTypeAlter();
				if (ss != null) {
					log.debug("doModify[dataType]: " + id);
					BasicFieldDAO fieldDao = FreeQueryDAOFactory.getBasicFieldDAO();
					BasicField field = fieldDao.load(id);
					// The type text must match a ValueType constant name exactly; unlike
					// getFieldDataType it is not upper-cased, so a non-matching name throws and
					// stops the synchronisation.
					ValueType dataType = ValueType.valueOf(ss[1]);
					field.setDataType(dataType);
					fieldDao.update(field);
				}
			}
		}
	}
	
	
	/**
	 * 增加元素
	 */
	private void doAdd() {
		// 增加内容列表
		List<DictNode> list = new ArrayList<DictNode>();
		if (this.result.getDsAddList() != null) {
			list.addAll(this.result.getDsAddList());
		}
		if (this.result.getBtAddList() != null) {
			list.addAll(this.result.getBtAddList());
		}
		
		// 增加数据
		for (DictNode node : list) {
			this.createNode(node);
		}
	}
	
	
	/**
	 * 创建节点
	 * @param node
	 */
	private void createNode(DictNode node) {
		log.debug("createNode: " + node.getAlias());
		String nodeId = null;
		// 根据节点类型创建不同的节点
		CatalogElementType nodeType = node.getNodeType();
		switch (nodeType) {
		case BASETABLE:
			nodeId = this.createTableNode(node);
			break;
		case FIELD:
			nodeId = this.createFieldNode(node);
			break;
		case BUSINESS_ATTRIBUTE:
			nodeId = this.createBizAttrNode(node);
			break;
		// Other node types create nothing, and their children are skipped.
		default:
			return;
		}
		// 获取节点的子节点列表
		List<DictNode> childs = node.getChildrenList();
		if (childs != null) {
			for (DictNode child : childs) {
				// Each child reads its parent's new id from this "parent_id" entry. A business
				// attribute that already existed returns null, so its children would receive a
				// null parent id.
				child.setData("parent_id", nodeId);
				this.createNode(child);
			}
		}
	}


	/**
	 * 创建表节点
	 * @param node
	 * @return
	 */
	private String createTableNode(DictNode node) {
		// 获取父节点的ID
		String pid = node.getData("parent_id");
		// 通过ID获取数据仓库schema节点元素
		ICatalogElement schemaEl = this.treeModule.getCatalogElementById(pid);
		// 获取当前目录节点元素的父节点
		ICatalogElement dsEl = this.treeModule.getParentCatalogElement(pid);
		// 加载指定ID的数据源
		DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(dsEl.getId());
		// 获取数据源的名称
		String dsName = dataSource.getName();
		String schemaName = schemaEl.getName();
		// A schema named "DEFAULT" is stored as no schema, and string concatenation then writes
		// null into the id. For example, data source ds1, schema DEFAULT and table orders give
		// TAB.ds1.null.orders.
		schemaName = "DEFAULT".equals(schemaName) ? null : schemaName;
		String tableName = node.getName();
		// 创建数据库表的ID
		String id = "TAB." + dsName + "." + schemaName + "." + tableName;
		// 初始化创建的节点属性
		BasicTable newTable = new BasicTable();
		newTable.setId(id);
		newTable.setName(tableName);
		newTable.setAlias(node.getAlias());
		newTable.setSchema(schemaName);
		newTable.setDataSource(dataSource);
		// 保存创建的数据库表
		FreeQueryDAOFactory.getBasicTableDAO().save(newTable);
		// 获取资源节点类型
		String type = CatalogElementType.BASETABLE.name();
		// 创建资源节点
		ICatalogElement tableNode = this.treeModule.createResourceNode(pid, newTable, type);
		// Children get the catalog node's id as their parent id, not the id set on newTable.
		return tableNode.getId();
	}


	/**
	 * Needs the parent id of an existing table. The new field joins the table's field list before
	 * the table is updated, and its catalog node gets an order that falls as the table grows.
	 */
	private String createFieldNode(DictNode node) {
		// 获取父节点的ID
		String pid = node.getData("parent_id");
		// 加载指定ID的数据表
		BasicTable table = FreeQueryDAOFactory.getBasicTableDAO().load(pid);
		// 获取数据表的字段列表信息
		List<BasicField> fields = table.getFields();
		if (fields == null) {
			fields = new ArrayList<BasicField>();
		}
		// 创建新的字段信息
		BasicField newField = new BasicField();
		newField.setTable(table);
		fields.add(newField);
		// 创建字段到表中
		String fieldName = node.getName();
		newField.setName(fieldName);
		newField.setAlias(node.getAlias());
		// Replaces the TAB prefix with FIELD and appends the field name: parent TAB.ds1.s1.orders
		// with field amt gives FIELD.ds1.s1.orders.amt.
		String id = "FIELD" + pid.substring("TAB".length()) + "." + fieldName;
		newField.setId(id);
		// 获取数据类型
		newField.setDataType(this.getFieldDataType(node));
		// 保存字段信息
		FreeQueryDAOFactory.getBasicFieldDAO().save(newField);
		String type = CatalogElementType.FIELD.name();
		// 创建字段的字段节点
		int order = 100 - fields.size();
		this.treeModule.createResourceNode(table.getId(), newField, type, order);
		// 修改数据表的属性
		table.setFields(fields);
		FreeQueryDAOFactory.getBasicTableDAO().update(table);
		return newField.getId();
	}
	

	/**
	 * Adds an attribute to the business object named by "parent_id". Its expression and data type
	 * come from the field whose alias matches, in the table named by "parent_related_id". No
	 * catalog node is created here.
	 */
	private String createBizAttrNode(DictNode node) {
		// 获取父节点的ID
		String pid = node.getData("parent_id");
		// 加载指定ID的业务对象
		BusinessObject bizObj = FreeQueryDAOFactory.getBusinessObjectDAO().load(pid);
		// 获取业务对象属性信息
		List<BusinessAttribute> attrs = bizObj.getAttributes();
		if (attrs == null) {
			attrs = new ArrayList<BusinessAttribute>();
		}
		// 定义新的业务对象属性信息
		BusinessAttribute newAttr = new BusinessAttribute();
	
		// 创建字段到业务对象属性信息的属性中
		String attrName = node.getName();
		String attrAlias = node.getAlias();
		
		// 判断是否在同一个业务对象下存在同名或同别名的属性了
		List<BusinessAttribute> bizs = FreeQueryDAOFactory.getBusinessAttributeDAO().findByAliasOrName(pid, attrName, attrAlias);
	
		// Any attribute under the same object with this name or this alias makes the call return
		// null without saving anything.
		if (bizs != null && bizs.size() > 0) {
			return null;
		}
		
		// ID，若已存在则追加序号直到不重复
		String id = "BIZATTR." + bizObj.getDataSource().getName() + "." + 
		bizObj.getTheme().getName() + "." + attrName;
		BusinessAttribute tmpAttr = FreeQueryDAOFactory.getBusinessAttributeDAO().load(id);
		// Suffixes start at 2: if BIZATTR.ds.th.x exists, x2 is tried, then x3, and the first free
		// id is used. If the base id is free, i stays 1 and the base id is kept.
		int i = 1;
		while (tmpAttr != null) {
			tmpAttr = FreeQueryDAOFactory.getBusinessAttributeDAO().load(id + (++i));
		}
		id = (i == 1) ? id : (id + i);
		
		newAttr.setId(id);
		
		// 名称
		newAttr.setName(attrName);
		// 别名
		newAttr.setAlias(attrAlias);
		// 表达式
		String tableId = node.getData("parent_related_id");
		BasicField field = FreeQueryDAOFactory.getBasicFieldDAO().getByAlias(tableId, attrAlias);
		// The expression refers to the field by its id, wrapped in ^C_ and ^ markers.
		newAttr.setExpressionText("^C_" + field.getId() + "^");
		// 数据类型
		newAttr.setDataType(field.getDataType());
		// 数据格式
		newAttr.setDataFormat(null);
		// 初始筛选条件
		newAttr.setCondition(null);
		// 参与分组方式
		newAttr.setIsInGroup(TakePartInGroup.AUTO);
		// 是否必须创建在结果SQL语句中
		newAttr.setIsBuildSql(true);
		// 是否只用来做Insight计算或计算成员
		newAttr.setAsInsightCaclField(false);
		// 所属业务对象
		newAttr.setObject(bizObj);
		// 数据源
		newAttr.setDataSource(bizObj.getDataSource());
		// 主题
		newAttr.setTheme(bizObj.getTheme());
		// 保存业务对象属性信息
		FreeQueryDAOFactory.getBusinessAttributeDAO().save(newAttr);
		
		attrs.add(newAttr);
		// 修改业务对象属性信息
		FreeQueryDAOFactory.getBusinessObjectDAO().update(bizObj);

		
		return newAttr.getId();
	}


	private ValueType getFieldDataType(DictNode node) {
		ValueType result = null;
		String type = node.getData("field_data_type");
		try {
			// Lower-case input is accepted through upper-casing; a missing or unrecognised type is
			// logged and yields null instead of failing the node.
			result = ValueType.valueOf(type.toUpperCase());
		} catch (Exception e) {
			log.error(e);
		}
		return result;
	}


	/**
	 * Runs last, so the cache is cleared only after all deletions, changes and additions.
	 */
	private void doRefresh() {
		ConfigClientService.getInstance().clearCache();
	}


}
