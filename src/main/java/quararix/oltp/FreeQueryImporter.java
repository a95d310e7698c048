/*
 * Turns exported catalog XML back into repository resources and catalog nodes. importResource
 * dispatches on the item's type: folder types go to the catalog tree module, business view types
 * go to importBizView, and each of the rest goes through a switch to one importer per kind. Most
 * importers follow the same order. First load copies id, name, alias and desc onto the stored
 * resource or a new one. Then the kind's own attributes and child texts are set, save updates or
 * inserts the resource, and saveNode creates or renames its node. Data sources recurse into their
 * child elements, passing the saved DataSource down so tables, procedures and link views point at
 * it.
 */
package quararix.oltp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.ImportResourceItem;
import quararix.catalogtree.Importer;
import quararix.chart.ChartService;
import quararix.chart.define.ChartDefine;
import quararix.chart.repository.ChartDefineDAO;
import quararix.freequery.basicdata.JDBCTableType;
import quararix.freequery.catalogtree.FreeQueryCatalogTreeHelper;
import quararix.freequery.client.businessview.BusinessViewScheduleService;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicProcedureField;
import quararix.freequery.repository.BasicProcedureParam;
import quararix.freequery.repository.BasicProcedureResultSet;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.BusinessView;
import quararix.freequery.repository.BusinessViewOutputField;
import quararix.freequery.repository.CalcField;
import quararix.freequery.repository.DataFormat;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.ExcelTemplate;
import quararix.freequery.repository.FileResource;
import quararix.freequery.repository.Filter;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.JumpRule;
import quararix.freequery.repository.OrderRule;
import quararix.freequery.repository.Parameter;
import quararix.freequery.repository.Report;
import quararix.freequery.repository.TableLink;
import quararix.freequery.repository.TableLinkView;
import quararix.freequery.repository.TransformRule;
import quararix.freequery.repository.URLLink;
import quararix.freequery.repository.UserProperty;
import quararix.freequery.repository.WarningStyle;
import quararix.freequery.util.ComponentType;
import quararix.freequery.util.DataFormatViewType;
import quararix.freequery.util.DropDownTreeExtendType;
import quararix.freequery.util.FilterApplyType;
import quararix.freequery.util.FilterType;
import quararix.freequery.util.ParamExprType;
import quararix.freequery.util.TableLinkType;
import quararix.freequery.util.TakePartInGroup;
import quararix.repository.AbstractDAO;
import quararix.repository.IEditableResource;
import quararix.repository.IResource;
import quararix.repository.OperationLogType;
import quararix.repository.OperationLogTypeDAO;
import quararix.uploadimg.UploadImageService;
import quararix.util.AESCryption;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.ValueType;
import quararix.util.XmlUtility;

/**
 * Reads back the elements that FreeQueryExporter writes: each resource is created under the parent
 * with its exported id, or updated when it exists, together with its catalog node. A data source brings
 * its tables and fields, procedures, link views, calculated fields, filters, table links and business
 * views along.
 */
public class FreeQueryImporter extends Importer {
	/**
	 * Used only for the warning about data source children that are not imported.
	 */
	private static final Logger log = Logger.getLogger(FreeQueryImporter.class);

	/**
	 * The container types: only their nodes are imported.
	 */
	private static final Set<String> FOLDER_TYPES = new HashSet<String>(Arrays.asList(
			CatalogElementType.DEFAULT_TREENODE.name(), CatalogElementType.MACRO_PACKAGE.name(),
			CatalogElementType.RESOURCE_PACKS.name(), CatalogElementType.DATASOURCES.name(),
			CatalogElementType.BUSINESS_THEMES.name(), CatalogElementType.ADVANCED_SECURITY.name(),
			CatalogElementType.PARAMS.name(), CatalogElementType.TRANSFORMRULES.name(),
			CatalogElementType.PAGE_THEMES.name(), CatalogElementType.CHART_COLORS_SETTING.name(),
			CatalogElementType.MAP_INTERVALCOLORS.name(), CatalogElementType.USER_PROPERTIES.name(),
			CatalogElementType.SCHEDULETASK.name(), CatalogElementType.TASKS.name(),
			CatalogElementType.SCHEDULES.name(), CatalogElementType.AP_WARNING_STYLE_SETTTING.name(),
			CatalogElementType.PUBLIC_PAGES.name(), CatalogElementType.SELF_PAGES.name(),
			CatalogElementType.DATA_MANAGEMENT.name(), CatalogElementType.PUBLISH_THEMES.name(),
			CatalogElementType.SELF_TREENODE.name(), CatalogElementType.MASKINGRULES.name()));

	/**
	 * Every business view kind goes to importBizView, and the element name then becomes the node's
	 * type.
	 */
	private static final Set<String> BUSINESS_VIEW_TYPES = new HashSet<String>(Arrays.asList(
			CatalogElementType.BUSINESS_VIEW.name(), CatalogElementType.TEXT_BUSINESS_VIEW.name(),
			CatalogElementType.RAWSQL_BUSINESS_VIEW.name(), CatalogElementType.PROC_BUSINESS_VIEW.name(),
			CatalogElementType.JAVA_BUSINESS_VIEW.name()));

	/**
	 * Each of these has a case in importResource's switch. A name added here without a case would
	 * be accepted and then pass through the default branch doing nothing.
	 */
	private static final Set<String> RESOURCE_TYPES = new HashSet<String>(Arrays.asList(
			CatalogElementType.SIMPLE_REPORT.name(), CatalogElementType.PARAM.name(),
			CatalogElementType.CALC_FIELD.name(), CatalogElementType.FILTER.name(),
			CatalogElementType.DATASOURCE.name(), CatalogElementType.UNIONDATASOURCE.name(),
			CatalogElementType.SCRIPTDATASOURCE.name(), CatalogElementType.MACRO.name(),
			CatalogElementType.JUMPRULE.name(), CatalogElementType.USER_PROPERTY.name(),
			CatalogElementType.TRANSFORMRULE.name(), CatalogElementType.ORDERRULE.name(),
			CatalogElementType.DATAFORMATS.name(), CatalogElementType.OPTIONS.name(),
			CatalogElementType.FILE_RESOURCE.name(), CatalogElementType.URL.name(),
			CatalogElementType.BI3OLAP_REPORT.name(), CatalogElementType.OLAP_WARNING_STYLE.name()));

	public FreeQueryImporter(ICatalogTreeModule catalogTreeModule) {
		super(catalogTreeModule);
	}

	/**
	 * The three sets share no name, so the order of the checks in importResource doesn't change
	 * where an item goes.
	 */
	public boolean accept(ImportResourceItem item) {
		String type = item.getType();
		return FOLDER_TYPES.contains(type) || BUSINESS_VIEW_TYPES.contains(type) || RESOURCE_TYPES.contains(type);
	}

	public void importByType(String type, Object[] datas) {
	}

	public void importResource(ImportResourceItem item, ICatalogElement parent) {
		String type = item.getType();
		// Folders are handled before the element is read, so their XML never reaches the
		// element-based importers.
		if (FOLDER_TYPES.contains(type)) {
			catalogTreeModule.importFolder(item, parent);
			return;
		}
		Element el = item.getElement();
		// A null parent gives a null pid, which is passed on as the parent of any node created
		// below.
		String pid = parent == null ? null : parent.getId();
		if (BUSINESS_VIEW_TYPES.contains(type)) {
			importBizView(el, pid);
			return;
		}
		// valueOf throws IllegalArgumentException for a name that is not a CatalogElementType
		// constant; every name in RESOURCE_TYPES is one.
		switch (CatalogElementType.valueOf(type)) {
		case SIMPLE_REPORT:
			importSimpleReport(el, pid);
			break;
		case PARAM:
			importParam(el, pid);
			break;
		case CALC_FIELD:
			importCalcField(el, pid);
			break;
		case FILTER:
			importFilter(el, pid);
			break;
		case DATASOURCE:
		case UNIONDATASOURCE:
		case SCRIPTDATASOURCE:
			importDataSource(el, pid);
			break;
		// MACRO elements are read as JumpRule resources; because the node type comes from the
		// element name, their node stays a MACRO node.
		case MACRO:
		case JUMPRULE:
			importJumpRule(el, pid);
			break;
		case USER_PROPERTY:
			importUserProperty(el, pid);
			break;
		case TRANSFORMRULE:
			importTransformRule(el, pid);
			break;
		case ORDERRULE:
			importOrderRule(el, pid);
			break;
		// Data formats and options get no node here, so pid is not passed.
		case DATAFORMATS:
			importDataFormats(el);
			break;
		case OPTIONS:
			importOptions(el);
			break;
		case FILE_RESOURCE:
			importFileResource(el, pid);
			break;
		// Both kinds are stored as URLLink, and each keeps its element name as node type.
		case URL:
		case BI3OLAP_REPORT:
			importUrlLink(el, pid);
			break;
		case OLAP_WARNING_STYLE:
			importWarningStyle(el, pid);
			break;
		default:
			break;
		}
	}

	// ---- business views, reports

	private void importBizView(Element el, String pid) {
		String id = el.getAttribute("id");
		// Precondition: the element has a define child; without one, the reads of its dsID and
		// text below throw NullPointerException.
		Element define = child(el, "define");
		BusinessView view = load(FreeQueryDAOFactory.getBusinessViewDAO(), el, new BusinessView());
		// Checked before save. The result decides, after the save, between renaming the existing
		// node and creating one under pid.
		boolean exists = catalogTreeModule.getCatalogElementByIdIgnorePurview(id) != null;
		// A stored or new view may have no field list, so an empty one is set and the view is
		// never saved with a null list.
		if (view.getFields() == null)
			view.setFields(new ArrayList<BusinessViewOutputField>());
		// An empty or absent dsID gives a null data source without a lookup (see dataSource).
		view.setDataSource(dataSource(define.getAttribute("dsID")));
		view.setDefineXml(XmlUtility.getTextContent(define));
		save(FreeQueryDAOFactory.getBusinessViewDAO(), view);
		// A new node takes its type from the element name, e.g. a TEXT_BUSINESS_VIEW element gives
		// a TEXT_BUSINESS_VIEW node, and sits at the element's order, 0 when absent.
		if (exists)
			catalogTreeModule.updateCatalogElement(id, view.getAlias(), view.getDesc());
		else
			FreeQueryCatalogTreeHelper.getInstance().createBusinessView(pid, view,
					CatalogElementType.valueOf(el.getNodeName()), order(el));
		// the output fields and their nodes come from the definition
		new BusinessViewBO(id, false).overwrite(id);

		// The Excel template shares the view's id. It is looked up by that id and created only
		// when none is stored. Empty template or define text is stored as null.
		Element excel = child(el, "excelTemplate");
		if (excel != null) {
			ExcelTemplate template = FreeQueryDAOFactory.getExcelTemplateDAO().load(id);
			boolean templateExists = template != null;
			if (!templateExists) {
				template = new ExcelTemplate();
				template.setId(id);
			}
			template.setView(view);
			template.setExcelTemplateBase64(emptyToNull(text(excel, "template")));
			template.setExcelDefineBase64(emptyToNull(text(excel, "define")));
			save(FreeQueryDAOFactory.getExcelTemplateDAO(), template, templateExists);
		}
		// Task and schedule are optional, and each is handed to the schedule service together with
		// the view saved above.
		Element task = child(el, "TASK");
		if (task != null)
			BusinessViewScheduleService.getInstance().importTask(task, view);
		Element schedule = child(el, "SCHEDULE");
		if (schedule != null)
			BusinessViewScheduleService.getInstance().importSchedule(schedule, view);
	}

	private void importSimpleReport(Element el, String pid) {
		// Precondition: a content child, whose type attribute and text become the report's type
		// and content.
		Element content = child(el, "content");
		Report report = load(FreeQueryDAOFactory.getReportDAO(), el, new Report());
		report.setType(content.getAttribute("type"));
		report.setContent(XmlUtility.getTextContent(content));
		// Checked before save, so a report stored for the first time still gets a new node created
		// under pid.
		boolean exists = catalogTreeModule.getCatalogElementByIdIgnorePurview(report.getId()) != null;
		save(FreeQueryDAOFactory.getReportDAO(), report);
		if (exists)
			catalogTreeModule.updateCatalogElement(report.getId(), report.getAlias(), report.getDesc());
		else
			FreeQueryCatalogTreeHelper.getInstance().createSimpleReport(pid, report, order(el));
		// Charts come after the report is saved, and each is pointed at the report's id.
		importCharts(el, report.getId());
	}

	/**
	 * The report's charts, as the chart module exports them.
	 */
	private static void importCharts(Element el, String reportId) {
		// One DAO serves every chart of the report.
		ChartDefineDAO dao = new ChartDefineDAO();
		for (Element chart : children(el)) {
			// Only children named ELEMENT_CHART are charts; other children such as content are
			// skipped.
			if (!chart.getNodeName().equals(ChartService.ELEMENT_CHART))
				continue;
			// Each chart keeps its exported id. An existing definition is updated in place and
			// re-pointed at this report; otherwise a new one is inserted.
			ChartDefine define = dao.load(chart.getAttribute("id"));
			boolean exists = define != null;
			if (!exists) {
				define = new ChartDefine();
				define.setId(chart.getAttribute("id"));
			}
			define.setResId(reportId);
			// An empty chartType attribute is stored as null.
			define.setChartType(emptyToNull(chart.getAttribute("chartType")));
			define.setChartDefine(XmlUtility.getTextContent(chart));
			save(dao, define, exists);
		}
	}

	// ---- resources of data sources

	private void importParam(Element el, String pid) {
		Parameter param = load(FreeQueryDAOFactory.getParameterDAO(), el, new Parameter());
		// Each enum attribute goes through enumOf, so an absent or empty one stores null, e.g. a
		// parameter without treeExtType gets a null tree extension type.
		param.setComponentType(enumOf(ComponentType.class, el.getAttribute("componentType")));
		param.setType(enumOf(ValueType.class, el.getAttribute("paramType")));
		param.setDefaultType(enumOf(ParamExprType.class, el.getAttribute("defaultType")));
		param.setStandByType(enumOf(ParamExprType.class, el.getAttribute("standByType")));
		param.setRootType(enumOf(ParamExprType.class, el.getAttribute("rootType")));
		param.setTreeExtType(enumOf(DropDownTreeExtendType.class, el.getAttribute("treeExtType")));
		// Boolean.parseBoolean gives true only for "true" in any letter case; anything else,
		// including an absent attribute, gives false.
		param.setDisplay(Boolean.parseBoolean(el.getAttribute("isDisplay")));
		param.setMultSelect(Boolean.parseBoolean(el.getAttribute("mulSelect")));
		param.setManual(Boolean.parseBoolean(el.getAttribute("isManual")));
		// attr keeps these three null when the attribute is missing, rather than storing what
		// getAttribute would return.
		param.setCheckedInStandby(attr(el, "checkInStandBy"));
		param.setExtension(attr(el, "extension"));
		param.setCacheable(attr(el, "cacheable"));
		param.setDataSource(dataSource(el.getAttribute("dsID")));
		// The four texts come from child elements and are null when the child is absent.
		param.setDefaultValue(text(el, "default"));
		param.setStandByValue(text(el, "standBy"));
		param.setComponentDefine(text(el, "componentDefine"));
		param.setRootValue(text(el, "root"));
		save(FreeQueryDAOFactory.getParameterDAO(), param);
		// The node type is fixed to PARAM whatever the element name, so the same method also
		// serves parameters nested under table fields.
		saveNode(el, pid, param, CatalogElementType.PARAM.name());
	}

	private void importCalcField(Element el, String pid) {
		CalcField field = load(FreeQueryDAOFactory.getCalcFieldDAO(), el, new CalcField());
		field.setDataFormat(attr(el, "dataFormat"));
		field.setDataType(enumOf(ValueType.class, el.getAttribute("dataType")));
		// The data source is looked up by dsID; an empty id leaves the calculated field without
		// one.
		field.setDataSource(dataSource(el.getAttribute("dsID")));
		field.setIsInGroup(enumOf(TakePartInGroup.class, el.getAttribute("isInGroup")));
		// isBuildSql is false unless the attribute reads "true".
		field.setIsBuildSql(Boolean.parseBoolean(el.getAttribute("isBuildSql")));
		field.setCondition(text(el, "condition"));
		field.setExpression(text(el, "expression"));
		save(FreeQueryDAOFactory.getCalcFieldDAO(), field);
		saveNode(el, pid, field, CatalogElementType.CALC_FIELD.name());
	}

	/**
	 * The element's "type" and "extended" attributes are the filter's own (the exporter writes them over
	 * the node's).
	 */
	private void importFilter(Element el, String pid) {
		Filter filter = load(FreeQueryDAOFactory.getFilterDAO(), el, new Filter());
		// The filter keeps its data source and theme as plain ids, null when absent; no DataSource
		// is loaded.
		filter.setDataSourceId(attr(el, "dsID"));
		filter.setThemeId(attr(el, "themeID"));
		// The FilterType used here is the free-query one from the imports, whose constants are
		// matched against the element's type attribute.
		filter.setType(enumOf(FilterType.class, el.getAttribute("type")));
		filter.setApplyType(enumOf(FilterApplyType.class, el.getAttribute("applyType")));
		filter.setExtended(attr(el, "extended"));
		filter.setExpression(text(el, "expression"));
		save(FreeQueryDAOFactory.getFilterDAO(), filter);
		saveNode(el, pid, filter, CatalogElementType.FILTER.name());
	}

	private void importDataSource(Element el, String pid) {
		String id = el.getAttribute("id");
		DataSource ds = load(FreeQueryDAOFactory.getDataSourceDAO(), el, new DataSource());
		ds.setDbCharset(attr(el, "dbCharset"));
		ds.setDbToCharset(attr(el, "dbToCharset"));
		ds.setDriver(attr(el, "driver"));
		// The password is copied as the element carries it, while url and user pass through
		// decrypt first. decrypt leaves null or empty values unchanged.
		ds.setEncryptedPassword(attr(el, "encryptedPassword"));
		ds.setEncryptType(attr(el, "encryptType"));
		ds.setUrl(decrypt(attr(el, "encryptedurl")));
		ds.setUser(decrypt(attr(el, "encrypteduser")));
		ds.setValidationQuery(attr(el, "validationQuery"));
		ds.setDriverType(enumOf(DBType.class, el.getAttribute("driverType")));
		// Absent or empty numbers become 0 through intOf; a non-numeric value throws
		// NumberFormatException and stops the import.
		ds.setMaxConnection(intOf(el.getAttribute("maxConnection"), 0));
		ds.setTransactionIsolation(intOf(el.getAttribute("transactionIsolation"), 0));
		ds.setIdentifierQuoteString(attr(el, "identifierQuoteString"));
		ds.setExtendProp(attr(el, "extendProp"));
		ds.setDriverCatalog(attr(el, "driverCatalog"));
		// Checked before save; the node update or creation below depends on it.
		boolean exists = catalogTreeModule.getCatalogElementByIdIgnorePurview(id) != null;
		save(FreeQueryDAOFactory.getDataSourceDAO(), ds);
		// A new node takes the element name as its type, e.g. UNIONDATASOURCE, at the element's
		// order.
		if (exists)
			catalogTreeModule.updateCatalogElement(id, ds.getAlias(), ds.getDesc());
		else
			FreeQueryCatalogTreeHelper.getInstance().createDataSource(pid, ds, el.getNodeName(), order(el));

		// Children are read in document order, and only after the data source and its node exist,
		// since tables, procedures and folders are placed beneath them.
		for (Element child : children(el)) {
			String childType = child.getNodeName();
			// Tables and views share one importer, which keeps the element name as the node type.
			if (childType.equals(CatalogElementType.BASETABLE.name()) || childType.equals(CatalogElementType.BASEVIEW.name()))
				importBasicTable(child, ds);
			else if (childType.equals(CatalogElementType.BASEPROCEDURE.name()))
				importBasicProcedure(child, ds);
			else if (childType.equals(CatalogElementType.LINK_VIEWS.name())) {
				// Link views, calculated fields and filters each go under the data source's folder
				// of their group's type (see folderOf).
				String folderId = folderOf(id, childType);
				for (Element view : children(child))
					importTableLinkView(view, ds, folderId);
			} else if (childType.equals(CatalogElementType.CALC_FIELDS.name())) {
				String folderId = folderOf(id, childType);
				for (Element field : children(child))
					importCalcField(field, folderId);
			} else if (childType.equals(CatalogElementType.FILTERS.name())) {
				String folderId = folderOf(id, childType);
				for (Element filter : children(child))
					importFilter(filter, folderId);
			} else if (childType.equals("links")) {
				for (Element link : children(child))
					importTableLink(link);
			} else if (BUSINESS_VIEW_TYPES.contains(childType))
				importBizView(child, folderOf(id, CatalogElementType.BUSINESSVIEWS.name()));
			else if (!childType.equals("Permissions"))
				log.warn("Import of " + childType + " in data source " + id + " is not supported.");
		}
	}

	/**
	 * The data source's child of the given type, or the data source itself when it has none. For
	 * example, a data source without a CALC_FIELDS folder gets its calculated field nodes directly
	 * beneath it.
	 */
	private String folderOf(String dataSourceId, String type) {
		ICatalogElement folder = catalogTreeModule.getChildElementByType(dataSourceId, type);
		return folder == null ? dataSourceId : folder.getId();
	}

	private void importBasicTable(Element el, DataSource ds) {
		BasicTable table = load(FreeQueryDAOFactory.getBasicTableDAO(), el, new BasicTable());
		table.setSchema(attr(el, "schema"));
		table.setDataSource(ds);
		save(FreeQueryDAOFactory.getBasicTableDAO(), table);
		// The node goes under the schema element the helper returns for the table, not under the
		// data source. Because the node type is the element name, a BASEVIEW stays a view.
		saveNode(el, FreeQueryCatalogTreeHelper.getInstance().getSchemaCatalogElement(table).getId(), table, el.getNodeName());

		// Only FIELD children are fields. Each field's node goes under the table, and a field's
		// PARAM children become parameters under that field's node.
		for (Element child : children(el)) {
			if (!child.getNodeName().equals(CatalogElementType.FIELD.name()))
				continue;
			BasicField field = load(FreeQueryDAOFactory.getBasicFieldDAO(), child, new BasicField());
			field.setDataFormat(attr(child, "dataFormat"));
			field.setDataType(enumOf(ValueType.class, child.getAttribute("dataType")));
			field.setTable(table);
			save(FreeQueryDAOFactory.getBasicFieldDAO(), field);
			saveNode(child, table.getId(), field, CatalogElementType.FIELD.name());
			for (Element param : children(child))
				if (param.getNodeName().equals(CatalogElementType.PARAM.name()))
					importParam(param, field.getId());
		}
	}

	/**
	 * Parameters come first, then each result set followed by its fields.
	 */
	private void importBasicProcedure(Element el, DataSource ds) {
		BasicProcedure proc = load(FreeQueryDAOFactory.getBasicProcedureDAO(), el, new BasicProcedure());
		proc.setSchema(attr(el, "schema"));
		proc.setCatalog(attr(el, "catalog"));
		proc.setResultIndexs(attr(el, "resultIndex"));
		proc.setTableType(enumOf(JDBCTableType.class, el.getAttribute("tableType")));
		proc.setDataSource(ds);
		save(FreeQueryDAOFactory.getBasicProcedureDAO(), proc);
		// The node type is fixed to BASEPROCEDURE and placed under the procedure's schema element.
		saveNode(el, FreeQueryCatalogTreeHelper.getInstance().getSchemaCatalogElement(proc).getId(), proc,
				CatalogElementType.BASEPROCEDURE.name());

		// Holds the most recent result set. Fields attach to it, so a PROC_FIELD must follow its
		// PROC_RESULTSET in document order, and fields before the first result set are skipped.
		BasicProcedureResultSet resultSet = null;
		for (Element child : children(el)) {
			String childType = child.getNodeName();
			if (childType.equals(CatalogElementType.PARAM.name())) {
				// Procedure parameters get no catalog node; an absent index becomes 0.
				BasicProcedureParam param = load(FreeQueryDAOFactory.getBasicProcedureParamDAO(), child, new BasicProcedureParam());
				param.setDataType(enumOf(ValueType.class, child.getAttribute("dataType")));
				param.setIndex(intOf(child.getAttribute("index"), 0));
				param.setProcedure(proc);
				save(FreeQueryDAOFactory.getBasicProcedureParamDAO(), param);
			} else if (childType.equals(CatalogElementType.PROC_RESULTSET.name())) {
				// From here on, later fields belong to this result set, whose node goes under the
				// procedure.
				resultSet = load(FreeQueryDAOFactory.getBasicProcedureResultSetDAO(), child, new BasicProcedureResultSet());
				resultSet.setProcedure(proc);
				save(FreeQueryDAOFactory.getBasicProcedureResultSetDAO(), resultSet);
				saveNode(child, proc.getId(), resultSet, childType);
			} else if (childType.equals(CatalogElementType.PROC_FIELD.name()) && resultSet != null) {
				BasicProcedureField field = load(FreeQueryDAOFactory.getBasicProcedureFieldDAO(), child, new BasicProcedureField());
				field.setDataFormat(attr(child, "dataFormat"));
				field.setDataType(enumOf(ValueType.class, child.getAttribute("dataType")));
				field.setIndex(intOf(child.getAttribute("index"), 0));
				field.setProcedure(proc);
				field.setProcedureResult(resultSet);
				save(FreeQueryDAOFactory.getBasicProcedureFieldDAO(), field);
				saveNode(child, resultSet.getId(), field, childType);
			}
		}
	}

	private void importTableLinkView(Element el, DataSource ds, String folderId) {
		TableLinkView view = load(FreeQueryDAOFactory.getTableLinkViewDAO(), el, new TableLinkView());
		// Table list and layout come from child texts, null when the child is missing.
		view.setTableList(text(el, "tableList"));
		view.setLayout(text(el, "viewDefine"));
		view.setDataSource(ds);
		save(FreeQueryDAOFactory.getTableLinkViewDAO(), view);
		saveNode(el, folderId, view, CatalogElementType.LINK_VIEW.name());
	}

	private void importTableLink(Element el) {
		String id = el.getAttribute("id");
		// Looked up directly by id rather than through load, since a link has no name, alias or
		// desc to copy. The lookup result decides between update and insert.
		TableLink link = FreeQueryDAOFactory.getTableLinkDAO().load(id);
		boolean exists = link != null;
		if (!exists) {
			link = new TableLink();
			link.setId(id);
		}
		link.setLinkType(enumOf(TableLinkType.class, el.getAttribute("linkType")));
		// The table ids use getAttribute, so an absent one is stored as an empty string; field ids
		// and expression use attr and stay null when absent.
		link.setSrcTableId(el.getAttribute("srcTable"));
		link.setSrcFieldId(attr(el, "srcFieldId"));
		link.setDestTableId(el.getAttribute("destTable"));
		link.setDestFieldId(attr(el, "destFieldId"));
		link.setExpression(attr(el, "expression"));
		save(FreeQueryDAOFactory.getTableLinkDAO(), link, exists);
	}

	// ---- other resources

	private void importJumpRule(Element el, String pid) {
		JumpRule rule = load(FreeQueryDAOFactory.getJumpRuleDAO(), el, new JumpRule());
		rule.setMatcherDefine(attr(el, "matcherDefine"));
		rule.setDisplay(attr(el, "display"));
		rule.setAction(attr(el, "action"));
		save(FreeQueryDAOFactory.getJumpRuleDAO(), rule);
		// The node type is the element name, so MACRO and JUMPRULE elements each keep their own
		// kind.
		saveNode(el, pid, rule, el.getNodeName());
	}

	private void importUserProperty(Element el, String pid) {
		UserProperty prop = load(FreeQueryDAOFactory.getUserPropertyDAO(), el, new UserProperty());
		prop.setExpression(attr(el, "expression"));
		// Unlike params and calculated fields, the id is read from the dataSource attribute.
		prop.setDataSource(dataSource(el.getAttribute("dataSource")));
		// written as the SQL type name of the value type
		String dataType = el.getAttribute("dataType");
		// Every ValueType is compared, and the last one whose SQL type equals the attribute is
		// set. With no match, the data type is left as it was.
		for (ValueType valueType : ValueType.values())
			if (StringUtil.equals(valueType.getSQLType(), dataType))
				prop.setDataType(valueType);
		save(FreeQueryDAOFactory.getUserPropertyDAO(), prop);
		saveNode(el, pid, prop, CatalogElementType.USER_PROPERTY.name());
	}

	private void importTransformRule(Element el, String pid) {
		TransformRule rule = load(FreeQueryDAOFactory.getTransformRuleDAO(), el, new TransformRule());
		rule.setDataSource(dataSource(el.getAttribute("dataSource")));
		// The rule type shares ParamExprType with parameter expressions; absent means null.
		rule.setRuleType(enumOf(ParamExprType.class, el.getAttribute("ruleType")));
		rule.setRuleValue(attr(el, "ruleValue"));
		rule.setRuleDefine(attr(el, "ruleDefine"));
		save(FreeQueryDAOFactory.getTransformRuleDAO(), rule);
		saveNode(el, pid, rule, CatalogElementType.TRANSFORMRULE.name());
	}

	private void importOrderRule(Element el, String pid) {
		OrderRule rule = load(FreeQueryDAOFactory.getOrderRuleDAO(), el, new OrderRule());
		// All five are plain strings, null when the attribute is missing.
		rule.setDataSourceId(attr(el, "dataSourceId"));
		rule.setDefine(attr(el, "define"));
		rule.setMatchField(attr(el, "matchfield"));
		rule.setOrderField(attr(el, "orderfield"));
		rule.setType(attr(el, "ordertype"));
		save(FreeQueryDAOFactory.getOrderRuleDAO(), rule);
		saveNode(el, pid, rule, CatalogElementType.ORDERRULE.name());
	}

	private void importDataFormats(Element el) {
		// Formats are keyed by name, not id, and get no catalog node; only row children count.
		for (Element row : children(el)) {
			if (!row.getNodeName().equals("row"))
				continue;
			DataFormat format = FreeQueryDAOFactory.getDataFormatDAO().load(row.getAttribute("name"));
			boolean exists = format != null;
			if (!exists) {
				format = new DataFormat();
				format.setName(row.getAttribute("name"));
			}
			format.setType(enumOf(ValueType.class, row.getAttribute("type")));
			// These four use getAttribute, so an absent attribute is stored as an empty string
			// rather than null.
			format.setPrefix(row.getAttribute("prefix"));
			format.setSuffix(row.getAttribute("suffix"));
			format.setViewType(enumOf(DataFormatViewType.class, row.getAttribute("viewType")));
			format.setDecimal(intOf(row.getAttribute("decimal"), 0));
			// decimal defaults to 0 and scale to 0.0 when empty; scale="0.01" parses to 0.01,
			// while text that is not a number throws NumberFormatException.
			format.setScale(StringUtil.isNullOrEmpty(row.getAttribute("scale")) ? 0 : Double.parseDouble(row.getAttribute("scale")));
			format.setDate(row.getAttribute("date"));
			format.setTime(row.getAttribute("time"));
			save(FreeQueryDAOFactory.getDataFormatDAO(), format, exists);
		}
	}

	/**
	 * The system settings, the operation-log switches of the log types that exist, and the setting file
	 * resources.
	 */
	private void importOptions(Element el) {
		for (Element child : children(el)) {
			String name = child.getNodeName();
			// Each row sets one system setting from its key, value and longValue attributes.
			if (name.equals("row")) {
				FreeQueryModule.getInstance().getSystemConfigService().updateSystemConfig(child.getAttribute("key"),
						child.getAttribute("value"), child.getAttribute("longValue"));
			} else if (name.equals("operationLogType")) {
				for (Element logType : children(child)) {
					// Only log types that already exist are touched; an unknown id is skipped
					// without creating one.
					OperationLogType type = OperationLogTypeDAO.getInstance().load(logType.getAttribute("id"));
					if (type != null) {
						// Only the exact lowercase "true" turns logging on, unlike the
						// case-insensitive Boolean.parseBoolean used elsewhere here.
						type.setWriteLog("true".equals(logType.getAttribute("write")));
						OperationLogTypeDAO.getInstance().update(type);
					}
				}
			} else if (name.equals("settingFileResource")) {
				// Setting file resources are saved without a catalog node.
				for (Element res : children(child)) {
					FileResource file = load(FreeQueryDAOFactory.getFilesResourceDAO(), res, new FileResource());
					file.setType(res.getAttribute("type"));
					file.setContent(res.getAttribute("content"));
					file.setSetting(res.getAttribute("setting"));
					file.setOrgname(res.getAttribute("orgname"));
					save(FreeQueryDAOFactory.getFilesResourceDAO(), file);
				}
			}
		}
	}

	/**
	 * The node's image information comes from the imageinfo attribute.
	 */
	private void importFileResource(Element el, String pid) {
		FileResource file = load(FreeQueryDAOFactory.getFilesResourceDAO(), el, new FileResource());
		file.setSetting(attr(el, "setting"));
		file.setOrgname(attr(el, "orgname"));
		file.setType(attr(el, "filetype"));
		file.setContent(text(el, "content"));
		save(FreeQueryDAOFactory.getFilesResourceDAO(), file);
		saveNode(el, pid, file, CatalogElementType.FILE_RESOURCE.name());
		// Applied after saveNode, because it updates the node that saveNode has just created or
		// renamed.
		String imageInfo = attr(el, "imageinfo");
		if (!StringUtil.isNullOrEmpty(imageInfo))
			catalogTreeModule.updateCatalogElementExtended(file.getId(), imageInfo);
	}

	private void importUrlLink(Element el, String pid) {
		URLLink link = load(FreeQueryDAOFactory.getUrlLinkDAO(), el, new URLLink());
		link.setUrl(text(el, "url"));
		link.setSetting(text(el, "setting"));
		save(FreeQueryDAOFactory.getUrlLinkDAO(), link);
		saveNode(el, pid, link, el.getNodeName());
		// The uploaded image, when present, is handed to the upload service after the link and its
		// node are saved.
		Element image = child(el, UploadImageService.ELEMENT_UPLOAD_IMAGE);
		if (image != null)
			UploadImageService.getInstance().importUploadImage(image);
	}

	/**
	 * The element's "type" attribute is the style's own (the exporter writes it over the node's).
	 */
	private void importWarningStyle(Element el, String pid) {
		WarningStyle style = load(FreeQueryDAOFactory.getWarningStyleDAO(), el, new WarningStyle());
		// An absent number becomes 0.
		style.setNumber(intOf(el.getAttribute("number"), 0));
		style.setType(attr(el, "type"));
		style.setFontColor(attr(el, "fontColor"));
		style.setBackgroundColor(attr(el, "backgroundColor"));
		style.setImageURL(attr(el, "imageURL"));
		save(FreeQueryDAOFactory.getWarningStyleDAO(), style);
		saveNode(el, pid, style, el.getNodeName());
	}

	// ---- helpers

	/**
	 * The resource of the element's id with the element's names, or the new one with them.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static <T extends IEditableResource> T load(AbstractDAO dao, Element el, T created) {
		String id = el.getAttribute("id");
		// The DAO must return a T for this id, or the cast fails with ClassCastException where the
		// result is used.
		T resource = (T) dao.load(id);
		if (resource == null) {
			resource = created;
			resource.setId(id);
		}
		// The stored resource is reused, so fields the element doesn't carry keep their stored
		// values. Name, alias and desc are always overwritten, though, with an empty string when
		// an attribute is absent.
		resource.setName(el.getAttribute("name"));
		resource.setAlias(el.getAttribute("alias"));
		resource.setDesc(el.getAttribute("desc"));
		return resource;
	}

	/**
	 * Updates the resource when it is the one the session holds, else saves it.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void save(AbstractDAO dao, IEditableResource resource) {
		// The choice rests on identity. When dao.load returns the very object passed in, it is
		// updated. A resource that load built from created is not what dao.load returns, so it is
		// inserted.
		save(dao, resource, dao.load(resource.getId()) == resource);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void save(AbstractDAO dao, Object object, boolean exists) {
		// The caller's flag picks update over save; callers take it from a lookup made before the
		// object's fields were set.
		if (exists)
			dao.update(object);
		else
			dao.save(object);
	}

	/**
	 * Creates the node of the resource under the parent, or updates its names when it exists.
	 */
	private void saveNode(Element el, String pid, IResource resource, String type) {
		// A node that already exists keeps its place: only alias and desc are updated, and pid and
		// order are ignored.
		if (catalogTreeModule.getCatalogElementByIdIgnorePurview(resource.getId()) == null)
			catalogTreeModule.createResourceNode(pid, resource, type, order(el));
		else
			catalogTreeModule.updateCatalogElement(resource.getId(), resource.getAlias(), resource.getDesc());
	}

	private static DataSource dataSource(String id) {
		// A null or empty id gives null without a lookup; an unknown id gives whatever the DAO
		// returns for it.
		return StringUtil.isNullOrEmpty(id) ? null : FreeQueryDAOFactory.getDataSourceDAO().load(id);
	}

	private static String decrypt(String text) {
		// Null and empty text are returned unchanged; anything else is passed to AESCryption.
		return StringUtil.isNullOrEmpty(text) ? text : AESCryption.decrypt(text);
	}

	private static int order(Element el) {
		// The element's order attribute, 0 when absent or empty.
		return intOf(el.getAttribute("order"), 0);
	}

	private static int intOf(String text, int defaultValue) {
		// The text is trimmed before parsing, so " 12 " gives 12; text that is not an integer
		// throws NumberFormatException.
		return StringUtil.isNullOrEmpty(text) ? defaultValue : Integer.parseInt(text.trim());
	}

	private static <E extends Enum<E>> E enumOf(Class<E> type, String name) {
		// The name must match a constant exactly, in case too; an unknown name throws
		// IllegalArgumentException.
		return StringUtil.isNullOrEmpty(name) ? null : Enum.valueOf(type, name);
	}

	/**
	 * The attribute, or null when the element doesn't have it.
	 */
	private static String attr(Element el, String name) {
		return el.hasAttribute(name) ? el.getAttribute(name) : null;
	}

	private static String emptyToNull(String text) {
		// Null and empty text both become null.
		return StringUtil.isNullOrEmpty(text) ? null : text;
	}

	private static List<Element> children(Element el) {
		List<Element> result = new ArrayList<Element>();
		// Only element children, in document order: whitespace text, comments and CDATA nodes
		// between elements are skipped.
		for (Node child = el.getFirstChild(); child != null; child = child.getNextSibling())
			if (child instanceof Element)
				result.add((Element) child);
		return result;
	}

	private static Element child(Element el, String name) {
		// The first child with the name wins; later ones with the same name are ignored.
		for (Element child : children(el))
			if (child.getNodeName().equals(name))
				return child;
		return null;
	}

	/**
	 * The text (CDATA) of the named child, or null when there is no such child.
	 */
	private static String text(Element el, String name) {
		Element child = child(el, name);
		// Only the first child of that name is read.
		return child == null ? null : XmlUtility.getTextContent(child);
	}
}
