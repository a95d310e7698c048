/*
 * Keeps the editable set of tables in one link view and the join links between them, and holds
 * link edits in memory until save or update writes them. Links are tracked in three sets: stored
 * links, pending additions and pending deletions. addTable pulls in the stored links that reach
 * tables already in the view. addLink and the auto-add methods all go through addTableLink, which
 * revives a pending deletion for the same table pair, rejects a pair that is already linked and
 * otherwise records a new link. saveLinks applies deletions, then insertions, then updates, and
 * folds the pending additions into the stored set. getXmlNode and loadXmlNode carry all three sets
 * through a DOM tree.
 */
package quararix.freequery.basicdata;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.PurviewType;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.client.businesstheme.BusinessThemeService;
import quararix.freequery.client.relationpane.RelationPaneService;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.IField;
import quararix.freequery.repository.ITable;
import quararix.freequery.repository.ITableLink;
import quararix.freequery.repository.TableLink;
import quararix.freequery.repository.TableLinkDAO;
import quararix.freequery.repository.TableLinkView;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.ITableLinks;
import quararix.freequery.util.TableLinkType;
import quararix.freequery.util.TableType;
import quararix.oltp.FreeQueryModule;
import quararix.pool.BusinessViewBOPool;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public class TableLinksViewBO implements ITableLinks {
	private static final Logger log = Logger.getLogger(TableLinksViewBO.class);

	private DataSource dataSource;
	private List<ITable> tables = new java.util.ArrayList<ITable>();

	/**
	 * Links that exist in the store for tables in the view. A link marked for deletion stays here
	 * until saveLinks runs.
	 */
	private Set<TableLink> existLinks = new HashSet<TableLink>();
	/**
	 * Links created in this session and not yet written to the store. addTableLink refuses a new
	 * link whose table pair, in either direction, is already here or in existLinks.
	 */
	private Set<TableLink> addedLinks = new HashSet<TableLink>();
	/**
	 * Links marked for deletion. saveLinks deletes them by id, and getTableLinks subtracts them so
	 * they are hidden before saving.
	 */
	private Set<TableLink> removedLinks = new HashSet<TableLink>();

	private String layout;
	private String name = "";
	private String alias = "";
	private String desc = "";
	/**
	 * Null for a view built from a data source until save assigns the new view's id.
	 * deleteTableWithLinks skips the sibling lookup while it is null.
	 */
	private String viewId;//当前视图的id
	/**
	 * When true, update and save write link changes only if BusinessThemeService reports global
	 * table links. When false, they always write them.
	 */
	private boolean detectLocalTableLink = false;//指定表连接是为业务主题或者为本地的

	/**
	 * Starts a new, unsaved view with no tables and no links.
	 */
	TableLinksViewBO(DataSource ds) {
		dataSource = ds;
		dataSource.getDriver();
	}

	/**
	 * Loads a stored view and throws META_LINK_VIEW_NOT_EXIST if it is missing. Each id in the
	 * comma-separated table list goes through addTable, which also collects the stored links
	 * between the tables loaded so far. Example: for "t1,t2," StringTokenizer yields t1 and then
	 * t2, with no empty third token. When t2 is added, the stored links between t1 and t2 enter
	 * existLinks.
	 */
	TableLinksViewBO(String viewId) {
		this.viewId = viewId;
		TableLinkView view = FreeQueryDAOFactory.getTableLinkViewDAO().load(viewId);
		if (view == null)
			throw new QuararixException(FreeQueryErrorCode.META_LINK_VIEW_NOT_EXIST);

		this.dataSource = view.getDataSource();
		this.dataSource.getDriver();

		// A null table list leaves the view empty.
		if (view.getTableList() != null) {
			StringTokenizer st = new StringTokenizer(view.getTableList(), ",");
			while (st.hasMoreTokens()) {
				addTable(st.nextToken(), TableType.BASIC_TABLE);
			}
		}

		this.layout = view.getLayout();
		this.name = view.getName();
		this.alias = view.getAlias();
		this.desc = view.getDesc();
	}

	/**
	 * Returns the live list, so a caller that changes it changes this view.
	 */
	@Override
	public List<ITable> getTables() {
		return tables;
	}

	/**
	 * Resolves the id as a basic table first and then as a business view. If both lookups fail, it
	 * deletes every stored link that references the id and returns null. It also returns null when
	 * the table is already in the view. Otherwise it returns the stored links joining the table to
	 * tables already present, followed by any pending added links that touch it.
	 */
	@Override
	public List<ITableLink> addTable(String tableId, TableType type) {

		ITable table = (ITable) FreeQueryDAOFactory.getBasicTableDAO().load(tableId);
		if(table == null){
			table = (ITable) FreeQueryDAOFactory.getBusinessViewDAO().load(tableId);
			if(table != null){
				MetaDataRuntimeContext.getInstance().searchBusinessView(tableId);
			}
		}
		if (table == null) {
			FreeQueryDAOFactory.getTableLinkDAO().deleteByTable(tableId);
			return null;
		}
		// Keeps only the fields that also appear as children of the table in the catalog tree, in
		// catalog order. Example: tree children [f2, f1] and table fields [f1, f2, f3] give [f2,
		// f1].
		if(table instanceof BasicTable)
		{
			BasicTable basicTable = (BasicTable)table;
			List<? extends ICatalogElement> lst = FreeQueryModule.getInstance().getCatalogTreeModule().getChildElements(tableId);
			List<BasicField> tmpFields = ((BasicTable)table).getFields();
			List<BasicField> fields = new ArrayList<BasicField>();
			for(int i=0; i<lst.size();i++)
				for(int j=0; j<tmpFields.size();j++)
				{
					if(tmpFields.get(j).getId().equals(((ICatalogElement)lst.get(i)).getId()))
					{
						fields.add(tmpFields.get(j));
						break;
					}
				}
			basicTable.setFields(fields);

		}

		// This duplicate check runs after the field filtering and the business-view registration,
		// so those steps also happen for a table that is already present.
		boolean exist = false;
		Iterator<ITable> tablesIt = tables.iterator();
		while (tablesIt.hasNext()) {
			if (table.getId().equals(tablesIt.next().getId())) {
				exist = true;
			}
		}
		if (exist) {
			return null;
		}

		Set<String> fieldIds = new HashSet<String>();
		if(table.getFields() != null){
			int size = table.getFields().size();
			for(IField f : table.getFields()){
				fieldIds.add(f.getId());
			}
		}

		List<TableLink> list = FreeQueryDAOFactory.getTableLinkDAO().getByTable(table.getId());
		// Walks backwards so that list.remove(i) does not shift entries not yet visited. A stored
		// link is deleted from the database only when neither of its fields belongs to this table.
		// Every visited link also leaves removedLinks, so adding a table again cancels pending
		// deletions of its links. The whole pass is skipped when the table has no fields.
		if (fieldIds.size() > 0) {
			for (int i = list.size() - 1; i >= 0; i--) {
				TableLink link = list.get(i);
				if ((!fieldIds.contains(link.getSrcFieldId())) && (!fieldIds.contains(link.getDestFieldId()))) { // 字段不存在，删除该关联
					FreeQueryDAOFactory.getTableLinkDAO().delete(link);// 彻底删除数据库里面的连接
					list.remove(i);
				}
				//从待删除的连接中删掉要恢复的连接
				if(removedLinks.contains(link))
					removedLinks.remove(link);
			}
		}
		// Only links whose other end is already in tables are reported. A link to a table that
		// arrives later is found when that table is added, because getByTable is queried for it.
		List<TableLink> result = new ArrayList<TableLink>();
		for (TableLink link : list) {
			for (ITable tmpTable : tables) {
				if (tmpTable.getId().equals(link.getSrcTableId())
						|| tmpTable.getId().equals(link.getDestTableId())) {
					result.add(link);
				}
			}
		}
		// Stored matches go into existLinks. Pending added links are only appended to the returned
		// list, because they already live in addedLinks.
		tables.add(table);
		existLinks.addAll(result);
		for (TableLink link : addedLinks) {
			if (tableId.equals(link.getSrcTableId()) || tableId.equals(link.getDestTableId())) {
				result.add(link);
			}
		}

		// The raw cast is needed because List<TableLink> is not a List<ITableLink>.
		return (List<ITableLink>) (List) result;
	}

	/**
	 * Compares only the two table ids, in either direction, and ignores fields, join type and
	 * expression. Example: A.x→B.y matches both A.z→B.w and B.q→A.r.
	 */
	private boolean tableLinkEquals(TableLink srcLink, TableLink destLink) {
		if ((srcLink.getSrcTableId().equals(destLink.getSrcTableId()))
				&& (srcLink.getDestTableId().equals(destLink.getDestTableId()))) {
			return true;
		}

		if ((srcLink.getSrcTableId().equals(destLink.getDestTableId()))
				&& (srcLink.getDestTableId().equals(destLink.getSrcTableId())))
			return true;
		return false;
	}

	@Override
	public List<ITableLink> autoAddLinksByColumnsName() {
		Map<String, IField> columnNameMapping = new HashMap<String, IField>();
		List<TableLink> result = new ArrayList<TableLink>();
		for (ITable table : tables) {
			// A table whose getFields returns null makes this loop throw NullPointerException.
			for (IField field : table.getFields()) {
				String name = field.getName();
				IField sameNameField = columnNameMapping.get(name);
				if (sameNameField == null) {
					columnNameMapping.put(name, field);
					continue;
				}

				TableLink link = new TableLink();
				link.setId(UUIDGenerator.generate());
				link.setSrcTableId(sameNameField.getTable().getId());
				link.setSrcFieldId(sameNameField.getId());
				link.setDestTableId(field.getTable().getId());
				link.setDestFieldId(field.getId());
				link.setLinkType(TableLinkType.InnerJoin);
				// Only links that addTableLink accepts are returned.
				if (addTableLink(link)) {
					result.add(link);
				}
			}
		}

		return (List<ITableLink>) (List) result;
	}

	@Override
	public List<ITableLink> autoAddLinksByColumnsAlias() {
		Map<String, IField> columnNameMapping = new HashMap<String, IField>();
		List<TableLink> result = new ArrayList<TableLink>();
		for (ITable table : tables) {
			for (IField field : table.getFields()) {
				String alias = field.getAlias();
				if (StringUtil.isNullOrEmpty(alias)) {
					alias = field.getName();
				}
				IField sameNameField = columnNameMapping.get(alias);
				if (sameNameField == null) {
					columnNameMapping.put(alias, field);
					continue;
				}

				TableLink link = new TableLink();
				link.setId(UUIDGenerator.generate());
				link.setSrcTableId(sameNameField.getTable().getId());
				link.setSrcFieldId(sameNameField.getId());
				link.setDestTableId(field.getTable().getId());
				link.setDestFieldId(field.getId());
				link.setLinkType(TableLinkType.InnerJoin);
				if (addTableLink(link)) {
					result.add(link);
				}
			}
		}

		return (List<ITableLink>) (List) result;
	}

	@Override
	public List<ITableLink> autoAddLinksByForeignKey() {
		List<TableLink> result = new ArrayList<TableLink>();

		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection(dataSource);
			DatabaseMetaData meta = conn.getMetaData();
			for (ITable fkT : tables) {
				if (!(fkT instanceof BasicTable)) {
					continue;
				}
				BasicTable fkTable = (BasicTable) fkT;
				// A stored name such as "sales.orders" is passed as "orders", with the schema
				// taken from the table and the catalog taken from the connection.
				String[] names = fkTable.getName().split("\\.");
				String tableName = names[names.length - 1];
				ResultSet rs = meta.getImportedKeys(conn.getCatalog(),
						fkTable.getSchema(), tableName);
				while (rs.next()) {
					String schema = rs.getString("PKTABLE_SCHEM");
					String name = rs.getString("PKTABLE_NAME");
					for (ITable pkT : tables) {
						if (!(pkT instanceof BasicTable)) {
							continue;
						}
						BasicTable pkTable = (BasicTable) pkT;
						// The referenced table name from JDBC is compared with the last
						// dot-separated part of the stored name.
						String[] pkNames = pkTable.getName().split("\\.");
						if (StringUtil.equals(schema, pkTable.getSchema())
								&& StringUtil.equals(name, pkNames[pkNames.length - 1])) {
							String pkColumnName = rs
									.getString("PKCOLUMN_NAME");
							String fkColumnName = rs
									.getString("FKCOLUMN_NAME");
							TableLink link = addForeignLink(fkTable, pkTable,
									pkColumnName, fkColumnName);
							if (link != null) {
								result.add(link);
							}
						}
					}
				}
				rs.close();
			}
		} catch (QuararixException e) {
			throw e;
		} catch (Exception e) {
			throw new QuararixException(
					FreeQueryErrorCode.META_GET_FOREIGN_KEY_ERROR, e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					log.error("Close connection fail.", e);
				}
			}
		}
		return (List<ITableLink>) (List) result;
	}

	/**
	 * Finds each column by exact name, taking the first match in the table's field list. addTable
	 * may have removed fields missing from the catalog tree. Returns null when either column is
	 * not found or when addTableLink rejects the link.
	 */
	private TableLink addForeignLink(BasicTable fkTable, BasicTable pkTable,
			String pkColumnName, String fkColumnName) {
		BasicField pkField = null;
		for (BasicField field : pkTable.getFields()) {
			if (field.getName().equals(pkColumnName)) {
				pkField = field;
				break;
			}
		}

		BasicField fkField = null;
		for (BasicField field : fkTable.getFields()) {
			if (field.getName().equals(fkColumnName)) {
				fkField = field;
				break;
			}
		}

		if ((pkField == null) || (fkField == null)) {
			return null;
		}

		TableLink link = new TableLink();
		link.setId(UUIDGenerator.generate());
		// The foreign-key side becomes the source and the primary-key side the destination.
		link.setSrcTable(fkTable);
		link.setSrcField(fkField);
		link.setDestTable(pkTable);
		link.setDestField(pkField);
		link.setLinkType(TableLinkType.InnerJoin);
		if (addTableLink(link)) {
			return link;
		}
		return null;
	}

	@Override
	public String addLink(String srcTableId, String srcFieldId,
			String destTableId, String destFieldId, TableLinkType linkType,
			String expression) {
		TableLink link = new TableLink();
		link.setId(UUIDGenerator.generate());

		ITable table = (ITable) FreeQueryDAOFactory.getBasicTableDAO().load(
				srcTableId);
		if (table == null) {
			table = (ITable) FreeQueryDAOFactory.getBusinessViewDAO().load(
					srcTableId);
		}
		if (table == null) {
			throw new QuararixException(
					FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
		}
		link.setSrcTableId(table.getId());

		IField field = (IField) FreeQueryDAOFactory.getBasicFieldDAO().load(
				srcFieldId);
		if (field == null) {
			field = (IField) FreeQueryDAOFactory.getBusinessViewFieldDAO()
					.load(srcFieldId);
		}
		if (field == null) {
			throw new QuararixException(
					FreeQueryErrorCode.META_BASE_FIELD_NOT_EXIST);
		}
		link.setSrcFieldId(field.getId());

		table = (ITable) FreeQueryDAOFactory.getBasicTableDAO().load(
				destTableId);
		if (table == null) {
			table = (ITable) FreeQueryDAOFactory.getBusinessViewDAO().load(
					destTableId);
		}
		if (table == null) {
			throw new QuararixException(
					FreeQueryErrorCode.META_BASE_TABLE_NOT_EXIST);
		}
		link.setDestTableId(table.getId());

		field = (IField) FreeQueryDAOFactory.getBasicFieldDAO().load(
				destFieldId);
		if (field == null) {
			field = (IField) FreeQueryDAOFactory.getBusinessViewFieldDAO()
					.load(destFieldId);
		}
		if (field == null) {
			throw new QuararixException(
					FreeQueryErrorCode.META_BASE_FIELD_NOT_EXIST);
		}
		link.setDestFieldId(field.getId());

		link.setLinkType(linkType);
		link.setExpression(expression);
		if (addTableLink(link)) {
			return link.getId();
		}
		throw new QuararixException(FreeQueryErrorCode.META_DUPLICATE_LINK);
	}

	/**
	 * Pending deletions are checked first, so linking a pair again revives its stored row under
	 * the old id instead of inserting a new row. Example: stored L1 A→B is deleted through
	 * deleteLink, then addLink A.x→B.y is called. L1 leaves removedLinks, the new link takes id
	 * L1, the existLinks entry L1 is rewritten to A.x→B.y, and true is returned without touching
	 * addedLinks.
	 */
	private boolean addTableLink(TableLink link) {
		Iterator<TableLink> it=this.removedLinks.iterator();
		while (it.hasNext()) {
			TableLink removedLink=it.next();
			if(tableLinkEquals(removedLink, link)){
				it.remove();
				link.setId(removedLink.getId());

				for(TableLink existLink:this.existLinks){
					if(existLink.getId().equals(link.getId())){
						existLink.setSrcFieldId(link.getSrcFieldId());
						existLink.setSrcTableId(link.getSrcTableId());
						existLink.setDestFieldId(link.getDestFieldId());
						existLink.setDestTableId(link.getDestTableId());
						existLink.setExpression(link.getExpression());
						existLink.setLinkType(link.getLinkType());
						break;
					}
				}
				return true;
			}
		}

		// Otherwise the link is rejected if its table pair, in either direction, matches a pending
		// or stored link, and a new pair is recorded as added.
		Iterator<TableLink> it1 = this.addedLinks.iterator();
		while (it1.hasNext()) {
			if (tableLinkEquals(it1.next(), link)) {
				return false;
			}
		}
		Iterator<TableLink> it2 = this.existLinks.iterator();
		while (it2.hasNext()) {
			if (tableLinkEquals(it2.next(), link)) {
				return false;
			}
		}
		this.addedLinks.add(link);

		return true;
	}

	@Override
	public void deleteLink(String linkId) {
		Iterator<TableLink> it = this.addedLinks.iterator();
		while (it.hasNext()) {
			if (it.next().getId().equals(linkId))
				it.remove();
		}
		Iterator<TableLink> it1 = this.existLinks.iterator();
		while (it1.hasNext()) {
			TableLink link = it1.next();
			if (link.getId().equals(linkId)) {
				this.removedLinks.add(link);
			}
		}
	}

	@Override
	public List<ITableLink> deleteTable(String tableId) {
		boolean removed = false;
		List<ITableLink> result = new ArrayList<ITableLink>();
		Iterator<ITable> it = tables.iterator();
		while (it.hasNext()) {
			if (tableId.equals(it.next().getId())) {
				Iterator<TableLink> addedIt = this.addedLinks.iterator();
				while (addedIt.hasNext()) {
					TableLink link = addedIt.next();
					if (link.getSrcTableId().equals(tableId)
							|| link.getDestTableId().equals(tableId)) {
						result.add(link);
					}
				}
				Iterator<TableLink> removeIt = this.removedLinks.iterator();
				while (removeIt.hasNext()) {
					TableLink link = removeIt.next();
					if (link.getSrcTableId().equals(tableId)
							|| link.getDestTableId().equals(tableId)) {
						result.add(link);
					}
				}
				Iterator<TableLink> existIt = this.existLinks.iterator();
				while (existIt.hasNext()) {
					TableLink link = existIt.next();
					if (link.getSrcTableId().equals(tableId)
							|| link.getDestTableId().equals(tableId)) {
						result.add(link);
					}
				}
				it.remove();
				removed = true;
				break;
			}
		}
		if (removed) {
			return result;
		} else {
			return null;
		}

	}
	
	/**
	 * 将表以及和该表相关的连接删除
	 */
	@Override
	public List<ITableLink> deleteTableWithLinks(String tableId) {
		boolean removed = false;
		List<ITableLink> result = new ArrayList<ITableLink>();
		RelationPaneService relationPaneService = RelationPaneService.getInstance();
		Set<ITableLink> siblingLinks = new HashSet<ITableLink>();
		// Without a view id the sibling set stays empty, so every link touching the table is
		// processed.
		if(viewId != null) {
			siblingLinks = relationPaneService.getSiblingLinks(viewId);
		}
		Iterator<ITable> it = tables.iterator();
		while (it.hasNext()) {
			if (tableId.equals(it.next().getId())) {
				Iterator<TableLink> addedIt = this.addedLinks.iterator();
				while (addedIt.hasNext()) {
					TableLink link = addedIt.next();
					if (link.getSrcTableId().equals(tableId)
							|| link.getDestTableId().equals(tableId)) {
						//兄弟连接保留，不删除
						if(!siblingLinks.contains(link)) {
							addedIt.remove();
							result.add(link);
						}				
					}
				}
				Iterator<TableLink> removeIt = this.removedLinks.iterator();
				while (removeIt.hasNext()) {
					TableLink link = removeIt.next();
					if (link.getSrcTableId().equals(tableId)
							|| link.getDestTableId().equals(tableId)) {
						//兄弟连接保留，不删除
						if(!siblingLinks.contains(link)) {
							result.add(link);
						}					
					}
				}
				Iterator<TableLink> existIt = this.existLinks.iterator();
				while (existIt.hasNext()) {
					TableLink link = existIt.next();
					if (link.getSrcTableId().equals(tableId)
							|| link.getDestTableId().equals(tableId)) {
						//兄弟连接保留，不删除
						if(!siblingLinks.contains(link)) {
							existIt.remove();
							this.removedLinks.add(link);
							result.add(link);
						}
					}
				}
				
				it.remove();
				removed = true;
				break;
			}
		}
		if (removed) {
			return result;
		} else {
			return null;
		}
		
	}

	@Override
	public String getLayout() {
		return layout;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Only a null alias falls back to the name. An empty alias is returned as it is.
	 */
	@Override
	public String getAlias() {
		if (alias == null) {
			return getName();
		}
		return alias;
	}

	@Override
	public String getDesc() {
		return desc;
	}

	public boolean getDetectLocalTableLink() {
		return detectLocalTableLink;
	}

	@Override
	public void setDetectLocalTableLink(boolean detectLocalTableLink) {
		this.detectLocalTableLink = detectLocalTableLink;
	}

	/**
	 * Builds a new list of stored links plus pending additions, minus pending deletions. The
	 * subtraction is what hides deleted links, since they stay in existLinks until saving.
	 */
	@Override
	public List<ITableLink> getTableLinks() {
		List<TableLink> result = new ArrayList<TableLink>();
		result.addAll(existLinks);
		result.addAll(addedLinks);
		result.removeAll(removedLinks);
		return (List<ITableLink>) (List) result;
	}

	@Override
	public String updateLink(String linkId, TableLinkType linkType,
			String expression) {
		Iterator<TableLink> it = addedLinks.iterator();
		while (it.hasNext()) {
			TableLink link = it.next();
			if (link.getId().equals(linkId)) {
				link.setLinkType(linkType);
				link.setExpression(expression);
			}
		}
		Iterator<TableLink> it1 = existLinks.iterator();
		while (it1.hasNext()) {
			TableLink link = it1.next();
			if (link.getId().equals(linkId)) {
				link.setLinkType(linkType);
				link.setExpression(expression);
			}
		}
		return linkId;
	}

	@Override
	public void update(String layout) {
		TableLinkView view = FreeQueryDAOFactory
				.getTableLinkViewDAO().load(viewId);
		if (view == null) {
			throw new QuararixException(
					FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
		}
		ICatalogElement viewElement = FreeQueryModule.getInstance()
				.getCatalogTreeModule().getCatalogElementById(viewId);
		if (viewElement != null) {
			FreeQueryModule
					.getInstance()
					.getCatalogTreeModule()
					.assertAccessible(viewElement.getId(),
							PurviewType.WRITE);
		}
		this.layout = layout;

		// The condition reduces to this: links are skipped only when detectLocalTableLink is true
		// and the theme links are not global.
		if (!detectLocalTableLink
				|| (detectLocalTableLink && isGlobalTableLinks()))
			saveLinks();

		view.setTableList(getTableListStr());
		view.setLayout(layout);
		FreeQueryDAOFactory.getTableLinkViewDAO().update(view);
		BusinessViewBOPool.getInstance().clear();
	}

	@Override
	public String save(String layout, String name, String alias, String desc,
			boolean showInTree) {
		ICatalogElement catalog = null;
		if (showInTree) {
			catalog = FreeQueryModule.getInstance().getCatalogTreeModule()
					.getCatalogElementById(dataSource.getId());
			if (catalog == null) {
				throw new QuararixException(
						FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
			}
			catalog = FreeQueryModule
					.getInstance()
					.getCatalogTreeModule()
					.getChildElementByType(catalog.getId(),
							CatalogElementType.LINK_VIEWS.name());
			if (catalog == null) {
				throw new QuararixException(
						FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
			}
		}

		if (!detectLocalTableLink
				|| (detectLocalTableLink && isGlobalTableLinks()))
			saveLinks();

		TableLinkView view = new TableLinkView();
		view.setId(UUIDGenerator.generate());
		view.setName(name);
		view.setAlias(alias);
		view.setDesc(desc);
		view.setDataSource(dataSource);
		view.setLayout(layout);
		view.setTableList(getTableListStr());
		FreeQueryDAOFactory.getTableLinkViewDAO().save(view);
		if (showInTree) {
			FreeQueryModule
					.getInstance()
					.getCatalogTreeModule()
					.createResourceNode(catalog.getId(), view,
							CatalogElementType.LINK_VIEW.name());
		}
		// From here on, update targets the view just created.
		this.viewId = view.getId();
		BusinessViewBOPool.getInstance().clear();
		return view.getId();
	}

	private void clearInvalidateBizViewBOFromPool() {

		BusinessViewBOPool.getInstance().updateResource(dataSource);
	}

	private boolean isGlobalTableLinks() {
		return BusinessThemeService.getInstance().isGlobalTableLinks();
	}

	/**
	 * Appends a comma after every id, for example "t1,t2,", and returns an empty string for no
	 * tables. The loading constructor's StringTokenizer ignores the trailing comma.
	 */
	private String getTableListStr() {
		StringBuilder buff = new StringBuilder();
		for (ITable table : tables) {
			buff.append(table.getId()).append(',');
		}

		return buff.toString();
	}

	/**
	 * Deletes each pending deletion by id and drops from existLinks every link with the same table
	 * pair, not only the one with that id. It then inserts the pending additions, updates all
	 * stored links in one call, and merges the additions into existLinks. Both pending sets are
	 * empty afterwards.
	 */
	private void saveLinks() {
		TableLinkDAO linkDAO = FreeQueryDAOFactory.getTableLinkDAO();
		for (TableLink link : removedLinks) {
			linkDAO.deleteById(link.getId());
			Iterator<TableLink> it = existLinks.iterator();
			while(it.hasNext()){
				TableLink existLink = it.next();
				if(tableLinkEquals(link,existLink))
					it.remove();
			}
		}
		removedLinks.clear();

		for (TableLink link : addedLinks) {
			linkDAO.save(link);
		}
		linkDAO.update(existLinks);

		existLinks.addAll(addedLinks);
		addedLinks.clear();
	}

	@Override
	public ITableLink getTableLinkById(String linkId) {
		Iterator<TableLink> it = addedLinks.iterator();
		while (it.hasNext()) {
			TableLink link = it.next();
			if(link.getId().equals(linkId)){
				return link;
			}
		}
		Iterator<TableLink> it1 = existLinks.iterator();
		while (it1.hasNext()) {
			TableLink link = it1.next();
			if(link.getId().equals(linkId)){
				return link;
			}
		}
		return null;
	}

	/**
	 * These are the element and attribute names shared by getXmlNode and loadXmlNode.
	 */
	public static final String EL_RELATION = "relation";
	public static final String EL_EXIST_LINKS = "exist-links";
	public static final String EL_ADDED_LINKS = "added-links";
	public static final String EL_DELETED_LINKS = "deleted-links";
	public static final String EL_LINK = "link";
	public static final String ATTR_JOIN_TYPE = "join-type";
	public static final String ATTR_SRC_TABLE_ID = "src-table-id";
	public static final String ATTR_SRC_FIELD_ID = "src-field-id";
	public static final String ATTR_DEST_TABLE_ID = "dest-table-id";
	public static final String ATTR_DEST_FIELD_ID = "dest-field-id";
	public static final String ATTR_EXPRESSION_TEXT = "expr-text";
	public static final String ATTR_ID = "id";

	/**
	 * Writes ids only, not table or field objects. The join type is read back with
	 * TableLinkType.valueOf, so its toString must give the constant name.
	 */
	private Element createLinkElement(Document doc, TableLink link) {
		Element rtn = doc.createElement(EL_LINK);
		rtn.setAttribute(ATTR_ID, link.getId());
		rtn.setAttribute(ATTR_SRC_TABLE_ID, link.getSrcTableId());
		rtn.setAttribute(ATTR_SRC_FIELD_ID, link.getSrcFieldId());
		rtn.setAttribute(ATTR_DEST_TABLE_ID, link.getDestTableId());
		rtn.setAttribute(ATTR_DEST_FIELD_ID, link.getDestFieldId());
		rtn.setAttribute(ATTR_JOIN_TYPE, link.getLinkType().toString());
		rtn.setAttribute(ATTR_EXPRESSION_TEXT, link.getExpression());
		return rtn;
	}

	@Override
	public Element getXmlNode(Document doc) {
		Element root = doc.createElement(EL_RELATION);
		doc.appendChild(root);

		Element exist = doc.createElement(EL_EXIST_LINKS);
		root.appendChild(exist);
		Element added = doc.createElement(EL_ADDED_LINKS);
		root.appendChild(added);
		Element deleted = doc.createElement(EL_DELETED_LINKS);
		root.appendChild(deleted);

		Iterator<TableLink> it = addedLinks.iterator();
		while (it.hasNext()) {
			TableLink link = it.next();
			Element rtn = createLinkElement(doc, link);
			added.appendChild(rtn);
		}
		Iterator<TableLink> it1 = removedLinks.iterator();
		while (it1.hasNext()) {
			TableLink link = it1.next();
			Element rtn = createLinkElement(doc, link);
			deleted.appendChild(rtn);
		}

		Iterator<TableLink> it2 = existLinks.iterator();
		while (it2.hasNext()) {
			TableLink link = it2.next();
			Element rtn = createLinkElement(doc, link);
			exist.appendChild(rtn);
		}
		return root;
	}

	@Override
	public void loadXmlNode(Element node) {
		existLinks.clear();
		Element existEls = (Element) node.getElementsByTagName(EL_EXIST_LINKS)
				.item(0);
		NodeList existNodeList = existEls.getElementsByTagName(EL_LINK);
		for (int i = 0; i < existNodeList.getLength(); i++) {
			Element tmpNode = (Element) existNodeList.item(i);
			existLinks.add(createTableLink(tmpNode));
		}

		Element addedEls = (Element) node.getElementsByTagName(EL_ADDED_LINKS)
				.item(0);
		NodeList addedNodeList = addedEls.getElementsByTagName(EL_LINK);
		for (int i = 0; i < addedNodeList.getLength(); i++) {
			Element tmpNode = (Element) addedNodeList.item(i);
			TableLink link = createTableLink(tmpNode);
			// A table object may be null when the id is not a basic table, so the business-view
			// store is tried here.
			ITable destTable = link.getDestTable();
			if (destTable == null) {
				destTable = (ITable) FreeQueryDAOFactory.getBusinessViewDAO().load(link.getDestTableId());
			}

			ITable srcTable = link.getSrcTable();
			if (srcTable == null) {
				srcTable = (ITable) FreeQueryDAOFactory.getBusinessViewDAO().load(link.getSrcTableId());
			}

			Set<String> fieldIds = new HashSet<String>();
			if(destTable != null && destTable.getFields() != null){
				for(IField f : destTable.getFields()){
					fieldIds.add(f.getId());
				}
			}
			if(srcTable != null && srcTable.getFields() != null){
				for(IField f : srcTable.getFields()){
					fieldIds.add(f.getId());
				}
			}

			// An added link is kept only when both of its field ids belong to its two resolved
			// tables. Otherwise it is dropped silently.
			if (fieldIds.contains(link.getSrcFieldId()) && fieldIds.contains(link.getDestFieldId())) {
				addedLinks.add(link);
			}
		}

		// A deleted entry is matched to a stored link by exact source and destination table ids.
		// Unlike tableLinkEquals, this match depends on direction: a deleted A→B matches a stored
		// A→B but not B→A. A match marks that same stored object, and an unmatched entry is
		// rebuilt from the XML.
		Element deletedEls = (Element) node.getElementsByTagName(
				EL_DELETED_LINKS).item(0);
		NodeList deletedNodeList = deletedEls.getElementsByTagName(EL_LINK);
		for (int i = 0; i < deletedNodeList.getLength(); i++) {
			Element tmpNode = (Element) deletedNodeList.item(i);
			boolean flag = false;
			for (TableLink existLink : existLinks) {
				String existScrTableId = existLink.getSrcTableId();
				String existDestTableId = existLink.getDestTableId();
				String scrTableId = tmpNode.getAttribute(ATTR_SRC_TABLE_ID);
				String destTableId = tmpNode.getAttribute(ATTR_DEST_TABLE_ID);
				if ((existScrTableId.equals(scrTableId))
						&& (existDestTableId.equals(destTableId))) {
					removedLinks.add(existLink);
					flag = true;
					break;
				}
			}
			if (!flag) {
				removedLinks.add(createTableLink(tmpNode));
			}
		}
	}

	/**
	 * Each end holds the loaded basic table or field when the store has it, and only the id
	 * otherwise. valueOf throws IllegalArgumentException for an empty or unknown join type.
	 */
	private TableLink createTableLink(Element node) {
		String id = node.getAttribute(ATTR_ID);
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
	public String getViewId(){
		return viewId;
	}
}
