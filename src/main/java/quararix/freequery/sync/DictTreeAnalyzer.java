/*
 * Compares a configured dictionary tree of data sources, schemas, tables and fields against the
 * catalog tree stored in the repository. It collects what must be added, renamed, retyped or
 * deleted, plus the business objects and attributes those changes reach. analyze() walks each root
 * through analyzeDatasource, analyzeSchema, analyzeTable and analyzeField. Each level matches
 * config nodes to stored children by name and removes every match from a map, so the leftovers are
 * the deletions. The walk also fills relateBizNodeMap for each data source, and
 * analyzeBizThemesEffect then maps the add, modify and delete lists onto business nodes, table
 * links and attribute parameters. All findings build up in instance collections that analyze()
 * hands to a DictTreeAnalyzeResult.
 */
package quararix.freequery.sync;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicFieldDAO;
import quararix.freequery.repository.BusinessAttrRefParam;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.BusinessObject;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.TableLink;
import quararix.index.IDocument;
import quararix.metadata.IMetadataModule;
import quararix.metadata.assist.CategoryResource;
import quararix.oltp.FreeQueryModule;
import quararix.util.CatalogElementType;
import quararix.util.DbUtil;
import quararix.util.StringUtil;

/**
 * Nothing clears the collections below, so a second analyze() call on the same instance appends to
 * the first call's results. Stored-record arrays throughout are ordered id, name, alias,
 * description, type, parent id.
 */
@SuppressWarnings("unchecked")
public class DictTreeAnalyzer {
	private static Logger log = Logger.getLogger(DictTreeAnalyzer.class);

	/**
	 * Ignored lines copied from the dictionary tree and passed through to the result as they are.
	 */
	private Map<Integer, String[]> ignoreLineMap = new HashMap<Integer, String[]>();
	/**
	 * Root data source nodes with no stored data source of the same name; their whole subtree is
	 * left out of the comparison.
	 */
	private List<DictNode> ignoreNodeList = new ArrayList<DictNode>();
	/**
	 * Config nodes with no stored counterpart, each tagged with a parent_id data entry naming the
	 * stored parent to create it under; their children are never examined, since the whole subtree
	 * is new.
	 */
	private List<DictNode> dsAddList = new ArrayList<DictNode>();
	private List<DictNode> btAddList = new ArrayList<DictNode>();
	/**
	 * Stored records present in the repository but absent from the config; their type entry (index
	 * 4) drives analyzeDeleteEffect.
	 */
	private List<String[]> dsDeleteList = new ArrayList<String[]>();
	/**
	 * Business object and attribute records removed together with the deleted tables and fields.
	 */
	private List<String[]> btDeleteList = new ArrayList<String[]>();
	/**
	 * Five-entry records (id, name, alias, description, type) for business attributes and table
	 * links that only reference deleted ids, kept apart from those scheduled for deletion.
	 */
	private List<String[]> mayEffectList = new ArrayList<String[]>();
	private Set<String> deleteTableLinkSet = new HashSet<String>();
	private Set<String> deleteAttrParamLinkSet = new HashSet<String>();
	/**
	 * Alias and data type changes on stored catalog elements; analyzeModifyEffect carries the
	 * alias changes over into btModifyList.
	 */
	private List<AlterElement> dsModifyList = new ArrayList<AlterElement>();
	private List<AlterElement> btModifyList = new ArrayList<AlterElement>();

	private DictTree dictTree;
	private Connection conn;

	private ICatalogTreeModule treeModule;

	/**
	 * Keyed by field id for business attribute records (initRelateBizAttrNodes) and by table id
	 * for business object records built wholly on that table (initRelateBizObjNodes). It is filled
	 * per data source and never cleared, so entries from every data source stay visible to the
	 * effect pass.
	 */
	private Map<String, List<String[]>> relateBizNodeMap = new HashMap<String, List<String[]>>();

	public DictTreeAnalyzer(DictTree dictTree) {
		this.dictTree = dictTree;
	}

	/**
	 * Returns null without analyzing when there is no tree, no root node or no repository
	 * connection. The datasource walk must finish before analyzeBizThemesEffect, because the
	 * effect pass reads the lists and the map the walk fills. The connection is closed in finally
	 * even if analysis throws.
	 */
	public DictTreeAnalyzeResult analyze() throws Exception {
		log.debug("begin DictTreeAnalyzer analyze.");
		if (dictTree == null) {
			return null;
		}
		ignoreLineMap.putAll(dictTree.getIgnoreLines());

		List<DictNode> roots = dictTree.getRootNodeList();
		if (roots == null || roots.size() == 0) {
			return null;
		}

		conn = DbUtil.getRepoConnection();
		if (conn == null) {
			log.warn("funciton getRepoConnection return null.");
			return null;
		}

		treeModule = FreeQueryModule.getInstance().getCatalogTreeModule();

		try {
			for (DictNode ds : roots) {
				analyzeDatasource(ds);
			}

			analyzeBizThemesEffect();
		} finally {
			DbUtil.closeDBObject(null, null, conn);
		}

		DictTreeAnalyzeResult result = new DictTreeAnalyzeResult();
		result.setBtAddList(btAddList);
		result.setBtDeleteList(btDeleteList);
		result.setBtModifyList(btModifyList);
		result.setDeleteAttrParamLinkSet(deleteAttrParamLinkSet);
		result.setDeleteTableLinkSet(deleteTableLinkSet);
		result.setDsAddList(dsAddList);
		result.setDsDeleteList(dsDeleteList);
		result.setDsModifyList(dsModifyList);
		result.setIgnoreLineMap(ignoreLineMap);
		result.setIgnoreNodeList(ignoreNodeList);
		result.setMayEffectList(mayEffectList);
		log.debug("end DictTreeAnalyzer analyze.");
		return result;
	}

	/**
	 * Matches a root config node to a stored data source by name, then compares its config schemas
	 * with the stored children of type SCHEMA only.
	 */
	private void analyzeDatasource(DictNode dsNode) throws SQLException {
		log.debug("analyzeDatasource: " + dsNode.getAlias());
		String dsId = null;
		String dsName = dsNode.getName();
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().getByName(
				dsName);
		if (ds == null) {
			// 忽略此dsNode的所有子子孙孙
			ignoreNodeList.add(dsNode);
			return;
		}

		dsId = ds.getId();
		// Loads this data source's business attributes and objects into relateBizNodeMap, which
		// the effect pass reads after all roots are walked.
		initRelateBizNodeByDsId(dsId);

		Map<String, String[]> schemas = new HashMap<String, String[]>();
		List<? extends ICatalogElement> childs = treeModule
				.getAllChildrenIgnorePurview(dsId);
		if (childs != null) {
			for (ICatalogElement child : childs) {
				String name = child.getName();
				String type = child.getType();
				if (!CatalogElementType.SCHEMA.name().equals(type)) {
					// FreeQuery只接受Schema类型的子节点
					continue;
				}
				// id,oldName,oldAlias,oldDesc,type,d_id
				String[] schema = new String[] { child.getId(), name,
						child.getAlias(), child.getDesc(), type, dsId };
				schemas.put(name, schema);
			}
		}

		List<DictNode> schemaNodes = dsNode.getChildrenList();
		if (schemaNodes != null) {
			for (DictNode schemaNode : schemaNodes) {
				analyzeSchema(schemaNode, dsId, schemas);
				// Removing each matched name leaves only stored schemas the config lacks; a config
				// schema missing from the map removes nothing.
				schemas.remove(schemaNode.getName());
			}
		}

		if (!schemas.isEmpty()) {
			// schemas里面剩下的都是数据库里面才有、而配置文件里面没有的，此处不做处理
		}
	}

	/**
	 * Queues an unknown schema for creation, or records an alias change and compares its tables.
	 * The config alias must be non-null because equals is called on it.
	 */
	private void analyzeSchema(DictNode schemaNode, String dsId,
			Map<String, String[]> schemas) throws SQLException {
		log.debug("analyzeSchema: " + schemaNode.getAlias());
		String schemaName = schemaNode.getName();
		String newSchemaAlias = schemaNode.getAlias();
		String[] schema = schemas.get(schemaName);
		if (schema == null) {
			// 要新建的节点
			schemaNode.setData("parent_id", dsId);
			dsAddList.add(schemaNode);
			// 新建节点是不用处理子孙节点的
			return;
		}

		// 会进入到这里的地方，说明原节点和schemaNode节点一致
		String schemaId = schema[0];
		String oldSchemaAlias = schema[2];
		if (!newSchemaAlias.equals(oldSchemaAlias)) {
			AlterElement el = new AlterElement(schema);
			el.addAliasAlter(newSchemaAlias, oldSchemaAlias);
			dsModifyList.add(el);
		}

		// Unlike the schema level, stored children of every type are collected, so any stored
		// child left unmatched here is queued for deletion.
		Map<String, String[]> tables = new HashMap<String, String[]>();
		List<? extends ICatalogElement> childs = treeModule
				.getAllChildrenIgnorePurview(schemaId);
		if (childs != null) {
			for (ICatalogElement child : childs) {
				String name = child.getName();
				// id,oldName,oldAlias,oldDesc,type,sc_id
				String[] table = new String[] { child.getId(), name,
						child.getAlias(), child.getDesc(), child.getType(),
						schemaId };
				tables.put(name, table);
			}
		}

		List<DictNode> tableNodes = schemaNode.getChildrenList();
		if (tableNodes != null) {
			for (DictNode tableNode : tableNodes) {
				analyzeTable(tableNode, schemaId, tables);
				// analyzeTable may also remove reference tables from this map, so those escape
				// deletion even though no config node names them.
				tables.remove(tableNode.getName());
			}
		}
		if (!tables.isEmpty()) {
			// 到这里，tables里面剩下的都是数据库里面才有、而配置文件里面没有的，这些应该是被用户删除的，因此应该删除
			dsDeleteList.addAll(tables.values());
		}
	}

	/**
	 * Compares one config table with its stored record. It then replays the config fields against
	 * each stored reference table of it, before the table's own fields, so reference tables follow
	 * their base table.
	 */
	private void analyzeTable(DictNode tableNode, String schemaId,
			Map<String, String[]> tables) throws SQLException {
		log.debug("analyzeTable: " + tableNode.getAlias());
		String tableName = tableNode.getName();
		String newTableAlias = tableNode.getAlias();
		String[] table = tables.get(tableName);
		if (table == null) {
			// 要新建的节点
			tableNode.setData("parent_id", schemaId);
			dsAddList.add(tableNode);
			// 新建节点是不用处理子孙节点的
			return;
		}

		// 会进入到这里的地方，说明原节点和table节点一致
		String tableId = table[0];
		String oldTableAlias = table[2];
		boolean aliasModified = !newTableAlias.equals(oldTableAlias);
		if (aliasModified) {
			// 若新旧别名不同，记录之
			AlterElement el = new AlterElement(table);
			el.addAliasAlter(newTableAlias, oldTableAlias);
			dsModifyList.add(el);
		}

		List<DictNode> fieldNodes = tableNode.getChildrenList();

		List<String[]> refTables = getRefTables(table, tables);
		if (refTables != null && refTables.size() > 0) {
			for (String[] refTable : refTables) {
				if (aliasModified) {
					// 如果没有修改表别名，这里就不去管引用表的别名了
					// 若新旧别名不同，则把引用表的别名也更改
					String regex = "^" + Pattern.quote(String.valueOf(oldTableAlias)) + "("
							+ StringUtil.getLanguageValue("Copy2") + "\\d*)$";
					Matcher mat = Pattern.compile(regex).matcher(refTable[2]);
					if (mat.matches()) {
						AlterElement ae = new AlterElement(refTable);
						ae.addAliasAlter(newTableAlias + mat.group(1),
								refTable[2]);
						dsModifyList.add(ae);
					}
				}

				Map<String, String[]> refFields = new HashMap<String, String[]>();
				String refTableId = refTable[0];
				List<? extends ICatalogElement> refChilds = treeModule
						.getAllChildrenIgnorePurview(refTableId);
				if (refChilds != null) {
					for (ICatalogElement refChild : refChilds) {
						String refName = refChild.getName();
						// id,oldName,oldAlias,oldDesc,type,t_id
						String[] refField = new String[] { refChild.getId(),
								refName, refChild.getAlias(),
								refChild.getDesc(), refChild.getType(),
								refTableId };
						refFields.put(refName, refField);
					}
				}
				if (fieldNodes != null) {
					for (DictNode fieldNode : fieldNodes) {
						// A clone is analyzed so that the parent_id set on a new field names the
						// reference table without altering the original node, which is analyzed
						// again below against the base table. dsAddList thus gets one node for
						// each table lacking the field.
						analyzeField(fieldNode.cloneSelf(), refTableId,
								refFields);
						refFields.remove(fieldNode.getName());
					}
				}

				if (!refFields.isEmpty()) {
					// 到这里，refFields里面剩下的都是数据库里面才有、而配置文件里面没有的，这些应该是被用户删除的，因此应该删除
					dsDeleteList.addAll(refFields.values());
				}
				// Removing the reference table from the caller's map keeps analyzeSchema from
				// queuing it for deletion.
				tables.remove(refTable[1]);
			}
		}

		Map<String, String[]> fields = new HashMap<String, String[]>();
		List<? extends ICatalogElement> childs = treeModule
				.getAllChildrenIgnorePurview(tableId);
		if (childs != null) {
			for (ICatalogElement child : childs) {
				String name = child.getName();
				// id,oldName,oldAlias,oldDesc,type,t_id
				String[] field = new String[] { child.getId(), name,
						child.getAlias(), child.getDesc(), child.getType(),
						tableId };
				fields.put(name, field);
			}
		}
		if (fieldNodes != null) {
			for (DictNode fieldNode : fieldNodes) {
				analyzeField(fieldNode, tableId, fields);
				fields.remove(fieldNode.getName());
			}
		}
		if (!fields.isEmpty()) {
			// 到这里，fields里面剩下的都是数据库里面才有、而配置文件里面没有的，这些应该是被用户删除的，因此应该删除
			dsDeleteList.addAll(fields.values());
		}
	}

	/**
	 * Queues the node for creation when no stored field has its name; otherwise it gathers alias
	 * and data type differences in one AlterElement.
	 */
	private void analyzeField(DictNode fieldNode, String tableId,
			Map<String, String[]> fields) throws SQLException {
		log.debug("analyzeField: " + fieldNode.getAlias());
		String fieldName = fieldNode.getName();
		String newFieldAlias = fieldNode.getAlias();
		String[] field = fields.get(fieldName);
		if (field == null) {
			// 要新建的节点
			fieldNode.setData("parent_id", tableId);
			dsAddList.add(fieldNode);
			// 新建节点是不用处理子孙节点的
			return;
		}

		// 会进入到这里的地方，说明原节点和field节点一致
		String fieldId = field[0];
		String oldFieldAlias = field[2];
		String oldFieldDataType = null;
		String newFeildDataType = fieldNode.getData("field_data_type");

		// 读取fieldId对应的BasicField上的数据类型
		BasicField basicField = FreeQueryDAOFactory.getBasicFieldDAO().load(
				fieldId);
		// The stored type comes from the field's BasicField; without one, no data type comparison
		// is made at all.
		if (basicField != null) {
			oldFieldDataType = basicField.getDataType().name();
		}

		AlterElement el = null;

		// 若新旧别名不同，记录之
		if (!newFieldAlias.equals(oldFieldAlias)) {
			el = new AlterElement(field);
			el.addAliasAlter(newFieldAlias, oldFieldAlias);
		}

		// 若字段类型不同，记录之，用于更新BasicField，同时用于后面处理关联计算字段
		// 注：dataType为空时，默认为STR类型，故有时数据库值为null，类型为STR，有时数据库值为STR，但是类型为空
		if (oldFieldDataType != null
				&& !oldFieldDataType.equals(newFeildDataType)) {
			if (el == null) {
				el = new AlterElement(field);
			}
			el.addDataTypeAlter(newFeildDataType, oldFieldDataType);
		}

		// At most one AlterElement is queued per field, even when both the alias and the type
		// changed.
		if (el != null) {
			dsModifyList.add(el);
		}
	}

	/**
	 * Picks stored siblings whose id is TABREF, optional digits, then the table id minus its first
	 * three characters. For example, TAB123 gives ^TABREF\d*123$, which matches TABREF123. The
	 * table id must have at least three characters.
	 */
	private List<String[]> getRefTables(String[] table,
			Map<String, String[]> tables) {
		List<String[]> result = new ArrayList<String[]>();
		String tableId = table[0];
		// tabref id 就是在表的id前面加个TABREF
		String regex = "^TABREF\\d*" + tableId.substring("TAB".length()) + "$";
		Pattern pat = Pattern.compile(regex);
		for (String key : tables.keySet()) {
			String[] tbls = tables.get(key);
			String tid = tbls[0];
			if (pat.matcher(tid).matches()) {
				result.add(tbls);
			}
		}
		return result;
	}

	/**
	 * The delete step is the only one that reads table links, attribute parameters and the
	 * metadata module; all three steps read relateBizNodeMap.
	 */
	private void analyzeBizThemesEffect() throws SQLException {
		log.debug("begin analyzeBizThemesEffect.");
		analyzeAddEffect();
		analyzeModifyEffect();
		analyzeDeleteEffect();
		log.debug("end analyzeBizThemesEffect.");
	}

	/**
	 * For each added field, proposes a business attribute with the same name and alias under every
	 * business object stored against its parent table. Added fields occur only under stored tables
	 * or reference tables, because new tables never descend, so parent_id is always a stored table
	 * id.
	 */
	private void analyzeAddEffect() throws SQLException {
		log.debug("begin analyzeAddEffect.");
		if (dsAddList == null || dsAddList.size() == 0) {
			return;
		}

		for (DictNode node : dsAddList) {
			if (CatalogElementType.FIELD != node.getNodeType()) {
				continue;
			}

			String tableId = node.getData("parent_id");
			// The log text drops the first three characters of the table id.
			log.debug("analyzeAddEffect: FIELD"
					+ tableId.substring("TAB".length()) + "."
					+ node.getName());
			List<String[]> bizObjs = relateBizNodeMap.get(tableId);
			if (bizObjs != null) {
				String name = node.getName();
				String alias = node.getAlias();
				for (String[] bizObj : bizObjs) {
					DictNode bizAttrNode = new DictNode(name, alias,
							CatalogElementType.BUSINESS_ATTRIBUTE);
					bizAttrNode.setData("parent_id", bizObj[0]);
					bizAttrNode.setData("parent_related_id", tableId);
					btAddList.add(bizAttrNode);
				}
			}
		}
		log.debug("end analyzeAddEffect.");
	}

	/**
	 * Carries alias renames of tables, reference tables and fields over to the business nodes
	 * stored under the same id, keeping any numeric suffix.
	 */
	private void analyzeModifyEffect() throws SQLException {
		log.debug("begin analyzeModifyEffect.");
		if (dsModifyList == null || dsModifyList.size() == 0) {
			return;
		}

		for (AlterElement dsEl : dsModifyList) {
			// Entry 1 is used as the new alias and entry 2 as the old one; an element without an
			// array of at least three entries is skipped.
			String[] firstAliasAlter = dsEl.getFirstAliasAlter();
			if (firstAliasAlter == null || firstAliasAlter.length < 3) {
				continue;
			}
			// Enum valueOf throws IllegalArgumentException for a type name that is not a constant.
			CatalogElementType type = CatalogElementType.valueOf(dsEl
					.getElementType());
			switch (type) {
			case BASETABLE:
			case BASETABLE_REF:
			case FIELD:
				String id = dsEl.getId();
				log.debug("analyzeModifyEffect: " + id);
				// 只处理这些修改后别名有变化的字段
				List<String[]> bizInfos = relateBizNodeMap.get(id);
				if (bizInfos == null || bizInfos.size() == 0) {
					continue;
				}
				// Example: a field alias changes from Amount to Total. An attribute alias Amount2
				// matches with group 2 and becomes Total2, while Amount_x fails to match and is
				// left alone.
				String regex = "^" + Pattern.quote(String.valueOf(firstAliasAlter[2])) + "(\\d*)$";
				Pattern pat = Pattern.compile(regex);
				for (String[] info : bizInfos) {
					Matcher mat = pat.matcher(info[2]);
					if (!mat.matches()) {
						continue;
					}
					AlterElement bizEl = new AlterElement(info);
					bizEl.addAliasAlter(firstAliasAlter[1] + mat.group(1),
							info[2]);
					btModifyList.add(bizEl);
				}
				break;
			default:
				continue;
			}
		}
		log.debug("end analyzeModifyEffect.");
	}

	/**
	 * Sorts the delete records by their type entry into schema, table and field id sets; any other
	 * type is ignored.
	 */
	private void analyzeDeleteEffect() throws SQLException {
		log.debug("begin analyzeDeleteEffect.");
		if (dsDeleteList == null || dsDeleteList.size() == 0) {
			return;
		}

		Set<String> schemaIds = new HashSet<String>();
		Set<String> tableIds = new HashSet<String>();
		Set<String> fieldIds = new HashSet<String>();
		for (String[] infos : dsDeleteList) {
			CatalogElementType type = CatalogElementType.valueOf(infos[4]);
			switch (type) {
			case BASETABLE:
			case BASETABLE_REF:
				tableIds.add(infos[0]);
				break;
			case FIELD:
				fieldIds.add(infos[0]);
				break;
			case SCHEMA:
				schemaIds.add(infos[0]);
				break;
			default:
				break;
			}
		}

		// Order matters: the table step adds the children of deleted schemas to tableIds, and the
		// field step then widens those tables to their fields.
		analyzeDeleteTableEffect(schemaIds, tableIds);
		analyzeDeleteFieldEffect(tableIds, fieldIds);
		log.debug("end analyzeDeleteEffect.");
	}

	/**
	 * Adds every stored child of a deleted schema to the deleted tables, marks each table link
	 * touching a deleted table at either end, and queues the business objects stored against those
	 * tables.
	 */
	private void analyzeDeleteTableEffect(Set<String> schemaIds,
			Set<String> tableIds) throws SQLException {
		log.debug("analyzeDeleteTableEffect.");
		for (String id : schemaIds) {
			List<? extends ICatalogElement> childs = treeModule
					.getAllChildrenIgnorePurview(id);
			if (childs != null) {
				for (ICatalogElement child : childs) {
					tableIds.add(child.getId());
				}
			}
		}

		List<TableLink> links = FreeQueryDAOFactory.getTableLinkDAO()
				.findAll();
		if (links != null) {
			for (TableLink link : links) {
				if (!tableIds.contains(link.getSrcTableId())
						&& !tableIds.contains(link.getDestTableId())) {
					continue;
				}
				deleteTableLinkSet.add(link.getId());
			}
		}

		for (Object tableId : tableIds.toArray()) {
			List<String[]> bos = relateBizNodeMap.get((String) tableId);
			if (bos != null) {
				btDeleteList.addAll(bos);
			}
		}
	}

	/**
	 * Adds every child of a deleted table to the deleted fields and marks links touching them. It
	 * deletes the business attributes built on those fields along with their parameter relations.
	 * It then reports other business attributes, and table link expressions, that reference any
	 * deleted id as possibly affected.
	 */
	private void analyzeDeleteFieldEffect(Set<String> tableIds,
			Set<String> fieldIds) throws SQLException {
		log.debug("begin analyzeDeleteFieldEffect.");
		for (String id : tableIds) {
			List<? extends ICatalogElement> childs = treeModule
					.getAllChildrenIgnorePurview(id);
			if (childs != null) {
				for (ICatalogElement child : childs) {
					fieldIds.add(child.getId());
				}
			}
		}

		List<TableLink> links = FreeQueryDAOFactory.getTableLinkDAO()
				.findAll();
		if (links != null) {
			for (TableLink link : links) {
				if (!fieldIds.contains(link.getSrcFieldId())
						&& !fieldIds.contains(link.getDestFieldId())) {
					continue;
				}
				deleteTableLinkSet.add(link.getId());
			}
		}

		Set<String> bizAttrIds = new HashSet<String>();
		for (Object fieldId : fieldIds.toArray()) {
			List<String[]> bas = relateBizNodeMap.get((String) fieldId);
			if (bas != null) {
				btDeleteList.addAll(bas);
				for (String[] ba : bas) {
					bizAttrIds.add(ba[0]);
				}
			}
		}

		List<BusinessAttrRefParam> attrRefParams = FreeQueryDAOFactory
				.getBusinessAttrRefParamDAO().findAll();
		if (attrRefParams != null) {
			for (BusinessAttrRefParam attrRefParam : attrRefParams) {
				// Relations are matched by attribute id but recorded by relation id.
				if (bizAttrIds.contains(attrRefParam.getAttrid())) {
					deleteAttrParamLinkSet.add(attrRefParam.getRelationid());
				}
			}
		}

		// 删除了的id，放在这3个Set里面
		Set<String> deleteIds = new HashSet<String>();
		deleteIds.addAll(tableIds);
		log.debug("to delete table size: " + tableIds.size());
		deleteIds.addAll(fieldIds);
		log.debug("to delete field size: " + fieldIds.size());
		deleteIds.addAll(bizAttrIds);
		log.debug("to delete businessattribute size: " + bizAttrIds.size());

		IMetadataModule metaModule = CatalogTreeModule.getInstance()
				.getMetadataModule();
		String type = CatalogElementType.BUSINESS_ATTRIBUTE.name();
		List<String> filters = Arrays.asList(type);
		// 用来暂存已经找到的用到过下面按照数据表、字段id创建出来的业务对象的id，用来防止重复，因为可能有相同生命周期的两个元数据引用了相同的数据表或字段
		Set<String> ignoreIds = new HashSet<String>();
		ignoreIds.addAll(bizAttrIds);
		for (Object id : deleteIds.toArray()) {
			String deleteId = (String) id;
			log.debug("analyz effect: " + deleteId);
			CategoryResource res = new CategoryResource();
			res.setId((String) id);
			List<IDocument> docs = metaModule.searchByReferenced(res, filters);
			if (docs != null && docs.size() > 0) {
				for (IDocument doc : docs) {
					String docId = doc.getId();
					if (ignoreIds.contains(docId)) {
						continue;
					}
					if (type.equals(doc.getType())) {// 只在业务对象（类型为BizAttribute）中搜索关联的元数据对象
						mayEffectList.add(new String[] { docId,
								doc.getName(), doc.getAlias(), doc.getDesc(),
								type });
						ignoreIds.add(docId);
					}
				}
			}
			if (links != null) {
				for (TableLink link : links) {
					String expr = link.getExpression();
					if (StringUtil.isNullOrEmpty(expr)) {
						continue;
					}
					// A plain substring test: the deleted id may appear anywhere in the
					// expression. A link can be reported once for each deleted id its expression
					// contains, unless it is already being deleted.
					if (expr.indexOf(deleteId) == -1) {
						continue;
					}
					String tableLinkId = link.getId();
					if (deleteTableLinkSet.contains(tableLinkId)) {
						continue;
					}
					// Table link records carry only the id and a localized type label.
					mayEffectList
							.add(new String[] {
									tableLinkId,
									null,
									null,
									null,
									StringUtil
											.getLanguageValue("Atablerelationship") });
				}
			}
		}
		log.debug("end analyzeDeleteFieldEffect.");
	}

	private void initRelateBizNodeByDsId(String dsId) {
		initRelateBizAttrNodes(dsId);
		initRelateBizObjNodes(dsId);
	}

	/**
	 * Indexes each business attribute of the data source under the field id read from its
	 * expression, skipping empty expressions and fields no longer stored.
	 */
	private void initRelateBizAttrNodes(String dsId) {
		log.debug("begin initRelateBizAttrNodes");
		List<BusinessAttribute> attrs = FreeQueryDAOFactory
				.getBusinessAttributeDAO().findObjectsByDsID(dsId);
		if (attrs != null) {
			String type = CatalogElementType.BUSINESS_ATTRIBUTE.name();
			BasicFieldDAO fieldDAO = FreeQueryDAOFactory.getBasicFieldDAO();
			for (BusinessAttribute attr : attrs) {
				log.debug("init: " + attr.getAlias());
				String expr = attr.getExpressionText();
				if (StringUtil.isNullOrEmpty(expr)) {
					continue;
				}
				// The id is the expression minus its first three characters and its last one; only
				// the length of "^C_" is used. For example, a 9-character expression yields the
				// characters at indexes 3 to 7.
				String fieldId = expr.substring("^C_".length(),
						expr.length() - 1);

				// 判断字段是否存在，如不存在，则不用处理此条
				if (fieldDAO.load(fieldId) == null) {
					continue;
				}

				// Several attributes can share one field, so records are appended to that field's
				// list.
				List<String[]> nodes = relateBizNodeMap.get(fieldId);
				if (nodes == null) {
					nodes = new ArrayList<String[]>();
				}
				// id, oldname, oldalias, olddesc, type, bo_id
				String[] ba = new String[] { attr.getId(), attr.getName(),
						attr.getAlias(), attr.getDesc(), type,
						attr.getObject().getId() };
				nodes.add(ba);
				relateBizNodeMap.put(fieldId, nodes);
			}
		}
		log.debug("end initRelateBizAttrNodes");
	}

	/**
	 * Indexes each root business object under one table id, but only when every attribute names a
	 * stored field and all those fields belong to the same table. An object is skipped if it has
	 * no attributes, an empty expression, a missing field, or fields from two tables.
	 */
	private void initRelateBizObjNodes(String dsId) {
		log.debug("begin initRelateBizObjNodes");
		List<BusinessObject> objs = FreeQueryDAOFactory
				.getBusinessObjectDAO().getAllRootByDsId(dsId);
		if (objs != null) {
			String type = CatalogElementType.BUSINESS_OBJECT.name();
			BasicFieldDAO fieldDAO = FreeQueryDAOFactory.getBasicFieldDAO();
			for (BusinessObject obj : objs) {
				log.debug("init: " + obj.getAlias());
				String tableId = null;
				List<BusinessAttribute> attrs = obj.getAttributes();
				for (BusinessAttribute attr : attrs) {
					String expr = attr.getExpressionText();
					if (StringUtil.isNullOrEmpty(expr)) {
						tableId = null;
						break;
					}
					String fieldId = expr.substring("^C_".length(),
							expr.length() - 1);
					BasicField field = fieldDAO.load(fieldId);
					if (field == null) {
						tableId = null;
						break;
					}
					String tblId = field.getTable().getId();
					if (tableId == null) {
						tableId = tblId;
						continue;
					} else {
						// A field from a second table means the object spans tables, so it is
						// dropped.
						if (!tableId.equals(tblId)) {
							tableId = null;
							break;
						}
					}
				}
				if (tableId != null) {
					List<String[]> nodes = relateBizNodeMap.get(tableId);
					if (nodes == null) {
						nodes = new ArrayList<String[]>();
					}
					// id, oldname, oldalias, olddesc, type, p_id(bt ID)
					String pid = obj.getTheme().getId();
					String[] bo = new String[] { obj.getId(), obj.getName(),
							obj.getAlias(), obj.getDesc(), type, pid };
					nodes.add(bo);
					relateBizNodeMap.put(tableId, nodes);
				}
			}
		}
		log.debug("end initRelateBizObjNodes");
	}
}
