/*
 * Keeps one query's editable set of table links: link definitions loaded for its data source or
 * business theme, the user's added links, links the user has deleted, and the ids of the tables
 * placed in the view. getAllLinks combines these as added plus loaded minus deleted, and most read
 * methods filter that result down to links whose both ends are in the table list. The Element
 * constructor and getXmlNode read and write the same relation-graph layout. execute hands the
 * combined links to a TableLinksGraphBO to find which tables the selected fields need. Loaded
 * links come from a data-source DAO, or, when links are not global and the query has a business
 * theme, from that theme's XML through loadXmlNode.
 */
package quararix.freequery.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.client.businesstheme.BusinessThemeService;
import quararix.freequery.client.common.CommonService;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.BusinessTheme;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.IField;
import quararix.freequery.repository.ITable;
import quararix.freequery.repository.ITableLink;
import quararix.freequery.repository.TableLink;
import quararix.freequery.util.ITableLinks;
import quararix.freequery.util.TableLinkType;
import quararix.freequery.util.TableType;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

public class BusinessViewTableLinksBO implements ITableLinks, Serializable {

	/**
	 * Element and attribute names for the view's own relation-graph XML. The singular added-link
	 * and deleted-link are used by getXmlNode and the Element constructor, while the plural
	 * exist-links, added-links and deleted-links belong to the theme definition read by
	 * loadXmlNode.
	 */
	public static final String ATTR_LAYOUT = "layout";
	public static final String EL_RELATION_GRAPH = "relation-graph";
	public static final String EL_ADDED_LINK = "added-link";
	public static final String EL_DELETED_LINK = "deleted-link";
	public static final String EL_TABLES = "tables";
	public static final String EL_TABLE = "table";
	public static final String ATTR_ID = "id";
	public static final String ATTR_TYPE = "type";
	public static final String EL_EXIST_LINKS = "exist-links";
	public static final String EL_ADDED_LINKS = "added-links";
	public static final String EL_DELETED_LINKS = "deleted-links";
	public static final String EL_LINK = "link";

	/**
	 * Per-link attributes read by createTableLink; deleted entries in the view XML carry only the
	 * two table ids.
	 */
	public static final String ATTR_SRC_TABLE_ID = "src-table-id";
	public static final String ATTR_SRC_FIELD_ID = "src-field-id";
	public static final String ATTR_DEST_TABLE_ID = "dest-table-id";
	public static final String ATTR_DEST_FIELD_ID = "dest-field-id";
	public static final String ATTR_EXPRESSION_TEXT = "expr-text";
	public static final String ATTR_JOIN_TYPE = "join-type";

	/**
	 * Ids of the tables shown in the view, in insertion order; addTable keeps them free of
	 * duplicates.
	 */
	private List<String> tables = new ArrayList<String>();
	/**
	 * Loaded lazily by getGlobalLinks; null means not yet loaded.
	 */
	private List<TableLink> globalLinks = null;
	private List<BusinessViewLinkBO> addedLinks = new ArrayList<BusinessViewLinkBO>();
	private List<TableLink> deletedLinks = new ArrayList<TableLink>();
	/**
	 * Filled from the business theme definition, or from the data source when the theme has no
	 * definition XML.
	 */
	private List<TableLink> localLinks = new ArrayList<>();  //加载本地模型的关联和主题引用的公共模型关联
	private String layout = null;
	private SQLQuery parentQuery;
	private String dataSourceId = null;
	private HashMap<String, ITable> tempViews = new HashMap<String, ITable>();

	/**
	 * On first call, picks the link source. In local-theme mode globalLinks becomes the same list
	 * object as localLinks, so a later loadXmlNode that clears localLinks also changes
	 * globalLinks. Otherwise links come from the table link DAO, with a separate DAO method for
	 * the one named union data source.
	 */
	private List<TableLink> getGlobalLinks() {
		if (globalLinks == null) {
			if (!this.isGlobalTableLinks() && !StringUtil.isNullOrEmpty(parentQuery.bizThemeId)) {
				initLocalTableLink(parentQuery.bizThemeId);
				globalLinks = localLinks;
			} else {
				if ("DS.QuararixUnionDB".equals(this.dataSourceId)) {
					globalLinks = FreeQueryDAOFactory.getTableLinkDAO().getByDataSourceByPresto(this.dataSourceId);
				} else {
					globalLinks = FreeQueryDAOFactory.getTableLinkDAO().getByDataSource(this.dataSourceId);
				}
			}

		}
		return globalLinks;
	}

	private boolean isGlobalTableLinks() {
		return BusinessThemeService.getInstance().isGlobalTableLinks();
	}

	/**
	 * Order is added links first, then loaded links. removeAll drops every element that equals a
	 * deleted entry, so a deleted link stays hidden only while an equal object is in deletedLinks.
	 */
	public List<ITableLink> getAllLinks() {
		List<ITableLink> rtn = new ArrayList<ITableLink>();
		rtn.addAll(addedLinks);
		rtn.addAll(this.getGlobalLinks());
		rtn.removeAll(deletedLinks);
		return rtn;
	}

	public BusinessViewTableLinksBO(SQLQuery q) {
		this.parentQuery = q;
		this.dataSourceId = parentQuery.getPar().getDataSourceID();
	}

	/**
	 * The size check makes this a one-time load, so a second call reuses the same list. If the
	 * theme id resolves to no theme, localLinks stays empty.
	 */
	private void initLocalTableLink(String bizThemeId) {
		if (localLinks.size() > 0)
			return;

		BusinessTheme theme = FreeQueryDAOFactory.getBusinessThemeDAO().load(bizThemeId);
		if (theme != null) {
			String defineXml = theme.getDefineXml();
			if (!StringUtil.isNullOrEmpty(defineXml)) {
				Document doc = XmlUtility.parse(defineXml);
				Element element = doc.getDocumentElement();
				this.loadXmlNode(element);
			} else {
				localLinks = FreeQueryDAOFactory.getTableLinkDAO().getByDataSource(dataSourceId);
			}
		}
	}

	/**
	 * getElementsByTagName searches all descendants, and item(0) is cast without a null check. The
	 * added-link, deleted-link and tables elements therefore must all be present. A null node
	 * leaves an empty view.
	 */
	public BusinessViewTableLinksBO(Element node, SQLQuery q) {
		this.parentQuery = q;
		this.dataSourceId = parentQuery.getPar().getDataSourceID();

		if (node == null)
			return;

		// Local links have to be in memory before the deleted entries below are resolved against
		// them.
		if (!this.isGlobalTableLinks() && !StringUtil.isNullOrEmpty(parentQuery.bizThemeId)) {
			initLocalTableLink(parentQuery.bizThemeId);
		}

		Element addedEls = (Element) node.getElementsByTagName(EL_ADDED_LINK).item(0);
		NodeList addedNodeList = addedEls.getElementsByTagName(EL_LINK);
		for (int i = 0; i < addedNodeList.getLength(); i++) {
			Element tmpNode = (Element) addedNodeList.item(i);
			BusinessViewLinkBO linkBO = new BusinessViewLinkBO(tmpNode);
			// An added link missing its join type or either field is dropped silently instead of
			// being kept half-built.
			if (linkBO.getLinkType() == null || linkBO.getSrcField() == null || linkBO.getDestField() == null) {
				continue;
			}
			addedLinks.add(linkBO);
		}

		// Deleted entries hold only table ids. They are resolved back to TableLink objects so that
		// getAllLinks can subtract them. The match is direction-sensitive, and an entry with no
		// match is skipped.
		Element deletedEls = (Element) node.getElementsByTagName(EL_DELETED_LINK).item(0);
		NodeList deletedNodeList = deletedEls.getElementsByTagName(EL_LINK);
		for (int i = 0; i < deletedNodeList.getLength(); i++) {
			Element tmpNode = (Element) deletedNodeList.item(i);
			String srcTableId = (tmpNode.getAttribute(ATTR_SRC_TABLE_ID));
			String destTableId = tmpNode.getAttribute(ATTR_DEST_TABLE_ID);
			TableLink tmpTableLink = null;
			if (!this.isGlobalTableLinks() && !StringUtil.isNullOrEmpty(parentQuery.bizThemeId)) {
				tmpTableLink = getTableLinkForLocalLinks(srcTableId, destTableId);
			} else {
				tmpTableLink = FreeQueryDAOFactory.getTableLinkDAO().getExistLink(srcTableId, destTableId);
			}
			if (tmpTableLink != null) {
				deletedLinks.add(tmpTableLink);
			}
		}

		Element tablesEl = (Element) node.getElementsByTagName(EL_TABLES).item(0);
		NodeList tablesNodes = tablesEl.getElementsByTagName(EL_TABLE);
		for (int i = 0; i < tablesNodes.getLength(); i++) {
			tables.add(((Element) tablesNodes.item(i)).getAttribute(ATTR_ID));
		}

		layout = node.getAttribute(ATTR_LAYOUT);
	}

	/**
	 * Exact src/dest match in the stored direction, so a link saved as B->A is not found for
	 * (A,B); returns the first hit or null.
	 */
	private TableLink getTableLinkForLocalLinks(String srcTableId, String destTableId) {
		for (TableLink link : localLinks) {
			if (link.getSrcTableId().equals(srcTableId) && link.getDestTableId().equals(destTableId)) {
				return link;
			}
		}
		return null;
	}

	@Override
	public Element getXmlNode(Document doc) {
		Element rtn = doc.createElement(EL_RELATION_GRAPH);
		Element added = doc.createElement(EL_ADDED_LINK);
		rtn.appendChild(added);
		Element deleted = doc.createElement(EL_DELETED_LINK);
		rtn.appendChild(deleted);
		Element tables = doc.createElement(EL_TABLES);
		rtn.appendChild(tables);

		for (BusinessViewLinkBO tmpAdded : addedLinks) {
			added.appendChild(tmpAdded.getXmlNode(doc));
		}
		for (TableLink tmpDelLink : deletedLinks) {
			Element delEl = doc.createElement(EL_LINK);
			delEl.setAttribute(ATTR_SRC_TABLE_ID, tmpDelLink.getSrcTableId());
			delEl.setAttribute(ATTR_DEST_TABLE_ID, tmpDelLink.getDestTableId());
			deleted.appendChild(delEl);
		}
		for (String tmpTableId : this.tables) {
			Element tabEl = doc.createElement(EL_TABLE);
			tabEl.setAttribute(ATTR_ID, tmpTableId);
			tables.appendChild(tabEl);
		}

		rtn.setAttribute(ATTR_LAYOUT, layout);
		return rtn;
	}

	/**
	 * Added links pass through as they are, and every other link is wrapped in a TableLinkBO, so
	 * the graph works on one link type.
	 */
	private void setAllRelations(TableLinksGraphBO graph) {
		List<ITableLink> tmpLinks = this.getAllLinks();
		List<AbstractLinkBO> allRelations = new ArrayList<AbstractLinkBO>();

		for (ITableLink tmpLink : tmpLinks) {
			if (tmpLink instanceof BusinessViewLinkBO) {
				allRelations.add((BusinessViewLinkBO) tmpLink);
			} else {
				allRelations.add(new TableLinkBO((TableLink) tmpLink));
			}
		}
		graph.setAllRelations(allRelations);
	}

	/**
	 * Returns a raw two-element list: [0] holds table ids the graph needs but the view lacks, and
	 * [1] holds view tables the graph no longer reaches. For example, with tables [A,B] and
	 * related ids {B,C}, the result is [[C],[A]]. Order inside each list follows HashSet iteration
	 * and is not guaranteed.
	 */
	public List execute(LinkedHashSet<AbstractFieldBO> fields) {
		TableLinksGraphBO graph = new TableLinksGraphBO();
		setAllRelations(graph);
		graph.setRelatedField(fields);
		graph.execute();

		List rtn = new ArrayList();

		// 新增的关联表id
		Set<String> curTableIDs = graph.getAllRelatedTableID();
		Set<String> tmpIDs = new HashSet<String>();
		tmpIDs.addAll(curTableIDs);
		tmpIDs.removeAll(this.tables);

		List<String> addedTablesIDList = new ArrayList<String>();
		addedTablesIDList.addAll(tmpIDs);
		rtn.add(addedTablesIDList);

		// 删除的关联表

		tmpIDs = new HashSet<String>();
		tmpIDs.addAll(this.tables);
		tmpIDs.removeAll(curTableIDs);

		List<String> deletedTablesIDList = new ArrayList<String>();
		deletedTablesIDList.addAll(tmpIDs);
		rtn.add(deletedTablesIDList);
		return rtn;
	}

	/**
	 * Keeps links that touch tableID and whose two ends are both in the view. addTable calls it
	 * after adding the id, so the new table already counts.
	 */
	private List<ITableLink> getLinksByTableId(String tableID) {
		List<ITableLink> rtn = new ArrayList<ITableLink>();

		for (ITableLink tmpLink : this.getAllLinks()) {
			if ((tableID.equals(tmpLink.getSrcTableId()) || tableID.equals(tmpLink.getDestTableId()))) {
				if (this.tables.contains(tmpLink.getSrcTableId()) && this.tables.contains(tmpLink.getDestTableId())) {
					rtn.add(tmpLink);
				}
			}
		}

		return rtn;
	}

	/**
	 * Removes matching entries from both addedLinks and deletedLinks. Dropping a deletion record
	 * means a loaded link on that table is no longer subtracted by getAllLinks.
	 */
	private List<ITableLink> removeLinksByTableId(String tableID) {
		List<ITableLink> rtn = new ArrayList<ITableLink>();

		Iterator<BusinessViewLinkBO> it = addedLinks.iterator();

		while (it.hasNext()) {
			ITableLink tmpLink = it.next();
			if ((tableID.equals(tmpLink.getSrcTableId()) || tableID.equals(tmpLink.getDestTableId()))) {
				it.remove();
				rtn.add(tmpLink);
			}
		}

		Iterator<TableLink> it1 = deletedLinks.iterator();

		while (it1.hasNext()) {
			ITableLink tmpLink = it1.next();
			if ((tableID.equals(tmpLink.getSrcTableId()) || tableID.equals(tmpLink.getDestTableId()))) {
				it1.remove();
				rtn.add(tmpLink);
			}
		}

		return rtn;
	}

	@Override
	public String addLink(String srcTableId, String srcFieldId, String destTableId, String destFieldId, TableLinkType linkType, String expression) {
		BusinessViewLinkBO tmpLink = new BusinessViewLinkBO(srcTableId, srcFieldId, destTableId, destFieldId, linkType, expression);

		// A loaded link between the same two tables, in either direction, blocks the add unless it
		// has already been deleted. An existing added link also blocks it.
		if (exsistLink((List) globalLinks, srcTableId, destTableId) && !exsistLink((List) deletedLinks, srcTableId, destTableId)) {
			throw new QuararixException(FreeQueryErrorCode.TABLE_LINK_DUPLICATED);
		}

		if (!exsistLink((List) addedLinks, srcTableId, destTableId)) {
			addedLinks.add(tmpLink);
			return tmpLink.getId();
		} else {
			throw new QuararixException(FreeQueryErrorCode.TABLE_LINK_DUPLICATED);
		}

	}

	/**
	 * Direction-insensitive: a stored link A->B matches a query for (A,B) or (B,A). A null or
	 * empty list gives false. srcTableId and destTableId must be non-null, since equals is called
	 * on them.
	 */
	public boolean exsistLink(List<ITableLink> links, String srcTableId, String destTableId) {
		if (links == null || links.size() == 0) {
			return false;
		} else {
			for (ITableLink tmpLink : links) {
				String tmpSrcTableId = tmpLink.getSrcTableId();
				String tmpDestTableId = tmpLink.getDestTableId();
				if ((srcTableId.equals(tmpSrcTableId) && destTableId.equals(tmpDestTableId)) || (srcTableId.equals(tmpDestTableId) && destTableId.equals(tmpSrcTableId))) {
					return true;
				}
			}
			return false;
		}

	}

	@Override
	public List<ITable> getTables() {
		List<ITable> rtn = new ArrayList<ITable>();
		for (String tableID : tables) {
			rtn.add(CommonService.getInstance().getTableInfo(tableID, null));
		}
		return rtn;
	}

	@Override
	public List<ITableLink> getTableLinks() {
		List<ITableLink> rtn = new ArrayList<ITableLink>();
		for (ITableLink tmpLink : this.getAllLinks()) {
			if (this.tables.contains(tmpLink.getSrcTableId()) && this.tables.contains(tmpLink.getDestTableId())) {
				rtn.add(tmpLink);
			}
		}
		return rtn;
	}

	@Override
	public List<ITableLink> addTable(String tableId, TableType tableType) {
		List<ITableLink> rtn = new ArrayList<ITableLink>();

		if (this.tables.contains(tableId)) {
			return rtn;
		}

		this.tables.add(tableId);

		rtn = this.getLinksByTableId(tableId);

		return rtn;
	}

	@Override
	public List<ITableLink> deleteTable(String tableId) {
		List<ITableLink> rtn = new ArrayList<ITableLink>();
		this.tables.remove(tableId);
		this.removeLinksByTableId(tableId);
		return rtn;
	}

	@Override
	public List<ITableLink> deleteTableWithLinks(String tableId) {
		return this.deleteTable(tableId);
	}

	@Override
	public String updateLink(String linkId, TableLinkType linkType, String expression) {
		BusinessViewLinkBO tmp = (BusinessViewLinkBO) getAddedLinkById(linkId);
		if (tmp != null) {
			tmp.setLinkType(linkType);
			tmp.setExpression(expression);
			return linkId;
		}

		if (this.getGlobalLinkById(linkId) != null) {
			TableLink tmpLink = this.getGlobalLinkById(linkId);

			this.deleteLink(linkId);
			return addLink(tmpLink.getSrcTableId(), tmpLink.getSrcFieldId(), tmpLink.getDestTableId(), tmpLink.getDestFieldId(), linkType, expression);
		}

		throw new QuararixException(FreeQueryErrorCode.TABLE_LINK_NOT_EXIST);
	}

	public ITableLink getAddedLinkById(String linkId) {
		for (ITableLink tableLink : this.addedLinks) {
			if (tableLink.getId().equals(linkId)) {
				return tableLink;
			}
		}
		return null;
	}

	/**
	 * Calling getGlobalLinks here may trigger the first load of links.
	 */
	public TableLink getGlobalLinkById(String linkId) {
		for (TableLink tableLink : this.getGlobalLinks()) {
			if (tableLink.getId().equals(linkId)) {
				return tableLink;
			}
		}
		return null;
	}

	@Override
	public void deleteLink(String linkId) {
		ITableLink tmpLink = getAddedLinkById(linkId);
		if (tmpLink != null) {
			addedLinks.remove(tmpLink);
		}

		tmpLink = this.getGlobalLinkById(linkId);
		if (tmpLink != null) {
			this.deletedLinks.add((TableLink) tmpLink);
		}
	}

	@Override
	public String save(String layout, String name, String alias, String desc, boolean showInTree) {
		this.layout = layout;
		return null;
	}

	@Override
	public void update(String layout) {
		this.layout = layout;
	}

	@Override
	public List<ITableLink> autoAddLinksByForeignKey() {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<ITableLink> autoAddLinksByColumnsName() {
		List<ITableLink> result = new ArrayList<ITableLink>();
		List<ITable> tableList = new ArrayList<ITable>();
		for (String tableID : tables) {
			tableList.add(CommonService.getInstance().getTableInfo(tableID, null));
		}
		Map<String, IField> columnNameMapping = new HashMap<String, IField>();
		for (ITable table : tableList) {
			List<? extends IField> fields = table.getFields();
			for (IField field : fields) {
				String name = field.getName();
				IField sameNameField = columnNameMapping.get(name);
				if (sameNameField == null) {
					columnNameMapping.put(name, field);
				} else {
					String srcTableId = sameNameField.getTable().getId();
					String srcFieldId = sameNameField.getId();
					String destTableId = field.getTable().getId();
					String destFieldId = field.getId();
					TableLinkType linkType = TableLinkType.InnerJoin;
					String expression = "";
					if (!exsistLink((List) addedLinks, srcTableId, destTableId)) {
						BusinessViewLinkBO tmpLink = new BusinessViewLinkBO(srcTableId, srcFieldId, destTableId, destFieldId, linkType, expression);
						addedLinks.add(tmpLink);
						result.add(tmpLink);
					}

				}
			}
		}

		return result;
	}

	@Override
	public List<ITableLink> autoAddLinksByColumnsAlias() {
		List<ITableLink> result = new ArrayList<ITableLink>();
		List<ITable> tableList = new ArrayList<ITable>();
		for (String tableID : tables) {
			tableList.add(CommonService.getInstance().getTableInfo(tableID, null));
		}
		Map<String, IField> columnNameMapping = new HashMap<String, IField>();
		for (ITable table : tableList) {
			List<? extends IField> fields = table.getFields();
			for (IField field : fields) {
				String alias = field.getAlias();
				if (StringUtil.isNullOrEmpty(alias)) {
					alias = field.getName();
				}
				IField sameAliasField = columnNameMapping.get(alias);
				if (sameAliasField == null) {
					columnNameMapping.put(alias, field);
				} else {
					String srcTableId = sameAliasField.getTable().getId();
					String srcFieldId = sameAliasField.getId();
					String destTableId = field.getTable().getId();
					String destFieldId = field.getId();
					TableLinkType linkType = TableLinkType.InnerJoin;
					String expression = "";
					if (!exsistLink((List) addedLinks, srcTableId, destTableId)) {
						BusinessViewLinkBO tmpLink = new BusinessViewLinkBO(srcTableId, srcFieldId, destTableId, destFieldId, linkType, expression);
						addedLinks.add(tmpLink);
						result.add(tmpLink);
					}

				}
			}
		}

		return result;
	}

	@Override
	public String getLayout() {
		return layout;
	}

	@Override
	public String getAlias() {
		return null;
	}

	@Override
	public String getDesc() {
		return null;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public ITableLink getTableLinkById(String linkId) {
		ITableLink rtn = this.getAddedLinkById(linkId);

		if (rtn != null) {
			return rtn;
		}
		rtn = this.getGlobalLinkById(linkId);
		if (rtn != null) {
			return rtn;
		}
		return null;
	}

	@Override
	public void loadXmlNode(Element node) {
		localLinks.clear();
		Element existEls = (Element) node.getElementsByTagName(EL_EXIST_LINKS).item(0);
		NodeList existNodeList = existEls.getElementsByTagName(EL_LINK);
		for (int i = 0; i < existNodeList.getLength(); i++) {
			Element tmpNode = (Element) existNodeList.item(i);
			localLinks.add(createTableLink(tmpNode));
		}

		Element addedEls = (Element) node.getElementsByTagName(EL_ADDED_LINKS).item(0);
		NodeList addedNodeList = addedEls.getElementsByTagName(EL_LINK);
		for (int i = 0; i < addedNodeList.getLength(); i++) {
			Element tmpNode = (Element) addedNodeList.item(i);
			localLinks.add(createTableLink(tmpNode));
		}

		Element deletedEls = (Element) node.getElementsByTagName(EL_DELETED_LINKS).item(0);
		NodeList deletedNodeList = deletedEls.getElementsByTagName(EL_LINK);
		for (int i = 0; i < deletedNodeList.getLength(); i++) {
			Element tmpNode = (Element) deletedNodeList.item(i);
			for (TableLink localLink : localLinks) {
				String scrTableId = tmpNode.getAttribute(ATTR_SRC_TABLE_ID);
				String destTableId = tmpNode.getAttribute(ATTR_DEST_TABLE_ID);
				String localScrTableId = localLink.getSrcTableId();
				String localDestTableId = localLink.getDestTableId();
				if (localScrTableId.equals(scrTableId) && localDestTableId.equals(destTableId)) {
					// The break is required. Removing from the list inside a for-each and then
					// continuing would make the iterator throw ConcurrentModificationException.
					localLinks.remove(localLink);
					break;
				}
			}
		}
	}

	private TableLink createTableLink(Element node) {
		String id = node.getAttribute(ATTR_ID);
		// valueOf throws IllegalArgumentException when join-type is missing, empty or not a
		// TableLinkType constant name.
		TableLinkType joinType = TableLinkType.valueOf(node.getAttribute(ATTR_JOIN_TYPE));

		String srcTableID = node.getAttribute(ATTR_SRC_TABLE_ID);
		BasicTable srcTable = FreeQueryDAOFactory.getBasicTableDAO().load(srcTableID);

		String srcFieldID = node.getAttribute(ATTR_SRC_FIELD_ID);
		BasicField srcField = FreeQueryDAOFactory.getBasicFieldDAO().load(srcFieldID);

		String destTableID = node.getAttribute(ATTR_DEST_TABLE_ID);
		BasicTable destTable = FreeQueryDAOFactory.getBasicTableDAO().load(destTableID);

		String destFieldID = node.getAttribute(ATTR_DEST_FIELD_ID);
		BasicField destField = FreeQueryDAOFactory.getBasicFieldDAO().load(destFieldID);

		String expression = node.getAttribute(ATTR_EXPRESSION_TEXT);

		TableLink tableLink = new TableLink();
		tableLink.setLinkType(joinType);
		tableLink.setId(id);
		// When a table or field id does not resolve through its DAO, only the raw id is stored.
		// The link still keeps its ends for matching by id.
		if (srcTable == null) {
			tableLink.setSrcTableId(srcTableID);
		} else {
			tableLink.setSrcTable(srcTable);
		}

		if (srcField == null) {
			tableLink.setSrcFieldId(srcFieldID);
		} else {
			tableLink.setSrcField(srcField);
		}

		if (destTable == null) {
			tableLink.setDestTableId(destTableID);
		} else {
			tableLink.setDestTable(destTable);
		}

		if (destField == null) {
			tableLink.setDestFieldId(destFieldID);
		} else {
			tableLink.setDestField(destField);
		}

		tableLink.setExpression(expression);

		return tableLink;
	}

	@Override
	public void setDetectLocalTableLink(boolean detectLocalTableLink) {

	}

	@Override
	public String getViewId() {
		return null;
	}
}
