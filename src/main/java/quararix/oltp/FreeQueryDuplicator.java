/*
 * Copies free-query catalog elements to a new place in the catalog tree. accept checks the
 * element's type name against a fixed set, and duplicate picks a per-type routine. Each routine
 * loads the stored object, builds a copy under a new id and returns that id; most also register
 * the copy under the target element, directly or through a helper or service. New ids are either
 * random UUIDs or the source's dotted id with its tail replaced by the new name. Business themes
 * are rebuilt deeply (table link view, object and attribute tree, child order, filters), and
 * business views get re-keyed output fields and refreshed extraction scheduling.
 */
package quararix.oltp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import quararix.GbkJsp;
import quararix.QuararixException;
import quararix.catalogtree.Duplicator;
import quararix.catalogtree.ICatalogElement;
import quararix.chart.IChartBO;
import quararix.chart.repository.ChartThemes;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.catalogtree.FreeQueryCatalogTreeHelper;
import quararix.freequery.client.businesstheme.BusinessThemeService;
import quararix.freequery.client.businessview.BusinessViewScheduleService;
import quararix.freequery.client.businessview.BusinessViewService;
import quararix.freequery.client.datasource.DataSourceService;
import quararix.freequery.client.filter.FilterService;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.publish.PublishCatalog;
import quararix.freequery.publish.PublishTheme;
import quararix.freequery.report.IReportListener;
import quararix.freequery.report.SimpleReportBO;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.BusinessObject;
import quararix.freequery.repository.BusinessTheme;
import quararix.freequery.repository.BusinessView;
import quararix.freequery.repository.BusinessViewOutputField;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.DatasetExtractMark;
import quararix.freequery.repository.Filter;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.freequery.repository.TableLinkView;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.net.sf.json.JSONObject;
import quararix.util.CatalogElementType;
import quararix.util.CommonErrorCode;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.XmlUtility;

/**
 * Catalog-tree duplicator for free-query resources; all tree work goes through the inherited
 * catalogTreeModule set by the constructor.
 */
public class FreeQueryDuplicator extends Duplicator {
	
	/**
	 * Type names, as returned by ICatalogElement.getType(), that accept lets through; a type
	 * outside this set is never handed to duplicate by way of accept.
	 */
	private Set<String> acceptableTypes = new HashSet<String>(Arrays.asList(
		    CatalogElementType.PROC_BUSINESS_VIEW.name(),
		    CatalogElementType.TEXT_BUSINESS_VIEW.name(),
		    CatalogElementType.RAWSQL_BUSINESS_VIEW.name(),
		    CatalogElementType.BUSINESS_VIEW.name(),
		    CatalogElementType.JAVA_BUSINESS_VIEW.name(),
		    CatalogElementType.SIMPLE_REPORT.name(),
		    CatalogElementType.PARAM.name(),
		    CatalogElementType.CALC_FIELD.name(),
		    CatalogElementType.FILTER.name(),
		    CatalogElementType.JAVA_QUERY_DEFINE.name(),
		    CatalogElementType.USER_PROPERTY.name(),
		    CatalogElementType.TRANSFORMRULE.name(),
		    CatalogElementType.URL.name(),
		    CatalogElementType.FILE_RESOURCE.name(),
		    CatalogElementType.BUSINESS_THEME.name(),
		    CatalogElementType.PUBLISH_THEME.name(),
		    CatalogElementType.CHART_THEME.name(),
		    CatalogElementType.DATASOURCE.name(),
		    CatalogElementType.JAVA_DATASOURCE.name()));

	/**
	 * Binds the inherited duplicator to the catalog tree module of the FreeQueryModule singleton,
	 * which every tree call below uses.
	 */
	protected FreeQueryDuplicator() {
		super(FreeQueryModule.getInstance().getCatalogTreeModule());
	}

	/**
	 * Exact, case-sensitive lookup of the element's type name in acceptableTypes.
	 */
	@Override
	public boolean accept(ICatalogElement srcElement) {
		return acceptableTypes.contains(srcElement.getType());
	}

	/**
	 * Dispatches on the source type and returns the id of the new stored object; name, alias and
	 * desc are the copy's new labels, and toElement is the parent it goes under.
	 */
	@Override
	public String duplicate(ICatalogElement toElement, ICatalogElement srcElement, String name, String alias, String desc) {
		// valueOf throws IllegalArgumentException for a type string that is not an enum constant,
		// before any case is reached.
		CatalogElementType type = CatalogElementType.valueOf(srcElement.getType());
		String srcId;
		int index;
		switch (type) {
			case FILE_RESOURCE :
				

				try {
					// The connection comes from the module's DAO layer, so the insert runs in
					// whatever transaction that layer manages.
					Connection conn = FreeQueryModule.getInstance().getDaoModule().getConnection();
					String newId = UUIDGenerator.generate();
					// Copies the row inside the database with insert-select: every column but c_id
					// is taken from the source row, and c_id is the new UUID written into the SQL
					// text.
					PreparedStatement prep = conn.prepareStatement("insert into t_fileresource(c_id, c_name, c_alias, c_type, c_content, c_desc, c_setting, c_orgname) select '" + newId + "',c_name, c_alias, c_type, c_content, c_desc, c_setting, c_orgname from t_fileresource where c_id = ?");
					prep.setString(1, srcElement.getId());
					prep.executeUpdate();
					prep.close();
					// After the row exists, the catalog node is cloned with the same new id so
					// tree and table stay keyed alike.
					this.catalogTreeModule.duplicateCatalogElement(toElement, srcElement, newId, name, alias, desc);
					return newId;
				}catch (SQLException e) {
					// Any SQL failure is wrapped as a QuararixException with the SQL_ERROR code.
					throw new QuararixException(CommonErrorCode.SQL_ERROR, e);
				}
			case URL :
				return duplicateSimpleResource(toElement, srcElement, UUIDGenerator.generate(), name, alias, desc);
			// Listeners hear about the new report id before its charts are copied over.
			case SIMPLE_REPORT:{
				String id = UUIDGenerator.generate();
				duplicateSimpleResource(toElement, srcElement, id, name, alias, desc);
				for (IReportListener listener : FreeQueryModule.getInstance().getReportListeners()) {
					listener.onReportSaved(id);
				}
				duplicateReportCharts(id, srcElement.getId());
				return id;
			}
			case CALC_FIELD:{
				

				srcId = srcElement.getId();
				index = srcId.indexOf('.');
				
				// The data source name sits between the first and second dots; for example
				// "A.sales.total" gives index 1, index2 7 and dsName "sales".
				int index2 = srcId.indexOf('.', index+1);
				String dsName = srcId.substring(index+1, index2);
				// the target must lie under the data source the calculated field belongs to
				ICatalogElement dsCatalogElement = toElement;
				// Walks up from the target through its ancestors until it meets a DATASOURCE
				// element, which must carry the same name as the field's data source.
				while(dsCatalogElement != null)
				{
					if(!dsCatalogElement.getType().equals(CatalogElementType.DATASOURCE.name()))
					{
						dsCatalogElement = this.catalogTreeModule.getParentCatalogElement(dsCatalogElement.getId());
					}else
					{
						if(!dsCatalogElement.getName().equals(dsName))
						throw new QuararixException(FreeQueryErrorCode.COPY_CALC_FIELD_DIFFERENCE_DATASOURCE)
							.setDetail(srcId);
						break;
					}
				}
				// Reaching the root without any DATASOURCE ancestor is rejected with the same
				// error as a name mismatch.
				if(dsCatalogElement == null)
				{
					throw new QuararixException(FreeQueryErrorCode.COPY_CALC_FIELD_DIFFERENCE_DATASOURCE)
					.setDetail(srcId);
				}
				index = index2;
				// Keeps the id up to the second dot and appends the new name, so "A.sales.total"
				// copied as "net" becomes "A.sales.net".
				return duplicateSimpleResource(toElement, srcElement, srcId.substring(0, index) + "." + name, name, alias, desc);
			}
			case PARAM:
			case TRANSFORMRULE:
			case DATAFORMATS:
				// Same id scheme as for calculated fields, without the data source check; an id
				// with fewer than two dots makes indexOf return -1 and substring throw.
				srcId = srcElement.getId();
				index = srcId.indexOf('.');
				index = srcId.indexOf('.', index+1);
				return duplicateSimpleResource(toElement, srcElement, srcId.substring(0, index) + "." + name, name, alias, desc);
			case JAVA_QUERY_DEFINE:
				srcId = srcElement.getId();
				index = srcId.indexOf('.');
				index = srcId.indexOf('.', index+1);
				return duplicateJavaQueryDefine(toElement, srcElement, name, alias, desc);
			case USER_PROPERTY:
				return duplicateSimpleResource(toElement, srcElement, UUIDGenerator.generate(), name, alias, desc);
			case FILTER :
				return duplicateFilter(toElement, srcElement, name, alias, desc);
			case BUSINESS_VIEW :
			case TEXT_BUSINESS_VIEW :
			case RAWSQL_BUSINESS_VIEW :
			case JAVA_BUSINESS_VIEW :
			case PROC_BUSINESS_VIEW :
				return duplicateBusinessView(toElement, srcElement, name, alias, desc);
			case BUSINESS_THEME:
				return duplicateBusinessTheme(toElement, srcElement, name, alias, desc);
			case PUBLISH_THEME :
				return duplicatePublishTheme(toElement, srcElement, name, alias, desc);
			case CHART_THEME :
				return duplicateChartThemes(toElement, srcElement, name, alias, desc);
			case DATASOURCE :
				return duplicateDatasource(toElement, srcElement, name, alias, desc);
			case JAVA_DATASOURCE:
				return duplicateJavaDatasource(toElement, srcElement, name, alias, desc);
			default :
				throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_TYPE_ERROR).setDetail(srcElement.getId());
		}
	}

	
	/**
	 * Creates a fresh Java data source under the target from the new name, alias and description
	 * alone, through the catalog tree helper.
	 */
	private String duplicateJavaDatasource(ICatalogElement toElement,
			ICatalogElement srcElement, String name, String alias, String desc) {

		return FreeQueryCatalogTreeHelper.getInstance().createJavaDataSource(toElement.getId(), name, alias, desc);
	}

	
	/**
	 * Builds the copy's id as "DS." plus the new name, so copying as "sales2" yields "DS.sales2";
	 * the connection settings, credentials included, are carried over one by one.
	 */
	private String duplicateDatasource(ICatalogElement toElement,
			ICatalogElement srcElement, String name, String alias, String desc) {
		DataSourceService dataSourceService = DataSourceService.getInstance();
		DataSource dataSource = dataSourceService.getDataSource(srcElement.getId());
		DataSource toDataSource = new DataSource();
		String dsid = "DS." + name;
		toDataSource.setId(dsid);
		toDataSource.setName(name);
		toDataSource.setAlias(alias);
		toDataSource.setDesc(desc);
		toDataSource.setDriver(dataSource.getDriver());
		toDataSource.setDbCharset(dataSource.getDbCharset());
		toDataSource.setDbToCharset(dataSource.getDbToCharset());
		toDataSource.setUrl(dataSource.getUrl());
		toDataSource.setUser(dataSource.getUser());
		toDataSource.setDriverType(dataSource.getDriverType());
		toDataSource.setMaxConnection(dataSource.getMaxConnection());
		toDataSource.setValidationQuery(dataSource.getValidationQuery());
		toDataSource.setPassword(dataSource.getPassword());
		toDataSource.setTransactionIsolation(dataSource.getTransactionIsolation());
		toDataSource.setValidationQueryMethod(dataSource.getValidationQueryMethod());
		
		toDataSource.setAuthenticationType(dataSource.getAuthenticationType());
		
		toDataSource.setIdentifierQuoteString(dataSource.getIdentifierQuoteString());
		
		toDataSource.setExtendProp(dataSource.getExtendProp());
		
		toDataSource.setDriverCatalog(dataSource.getDriverCatalog());
		
		// Saving and placing under the target are both left to DataSourceService.createDataSource.
		DataSourceService.getInstance().createDataSource(toElement.getId(), toDataSource);
		return dsid;
	}

	
	/**
	 * Reads the theme script named after the source id and stores its text as a new ChartThemes
	 * record under a UUID.
	 */
	private String duplicateChartThemes(ICatalogElement toElement,
			ICatalogElement srcElement, String name, String alias, String desc) {
		String newId = UUIDGenerator.generate();
		InputStream is = null;
		// Takes the part of the id after its last underscore; an id "chart_dark" maps to
		// ".../theme/ect_dark.js", and an id with no underscore uses the whole id.
		String filePath = "/vision/js/quararix/echarts/theme/ect_" + 
							srcElement.getId().substring(srcElement.getId().lastIndexOf("_") + 1, srcElement.getId().length()) + ".js";
		try{
			is = GbkJsp.resourceLocator.getResourceAsStream(filePath);
			if (is == null){
				File f = new File(filePath);
				if (f.exists()){
					is = new FileInputStream(f);
				}
			}
			if (is == null){
				throw new FileNotFoundException(filePath);
			}
			is = new BOMInputStream(is);
			Reader reader = new InputStreamReader(is, "UTF-8");
			int bufferSize = 1024;
			char[] buffer = new char[bufferSize];
			StringBuilder sb = new StringBuilder();
			int count; 
			// Reads 1024 chars at a time and appends only the count actually read, so a short last
			// read adds no stale chars.
			while ((count = reader.read(buffer, 0, bufferSize)) != -1){
				sb.append(buffer, 0, count);
			}
			reader.close();
			ChartThemes newTheme = new ChartThemes();
			newTheme.setContent(sb.toString());
			newTheme.setId(newId);
			newTheme.setName(name);
			newTheme.setAlias(alias);
			newTheme.setDesc(desc);
			FreeQueryDAOFactory.getChartThemesDAO().save(newTheme);
			// The new node reuses the source's type and order, so it sorts like the original.
			this.catalogTreeModule.createResourceNode(toElement.getId(), newTheme, srcElement.getType(), srcElement.getOrder());
		} catch (IOException e) {
			Logger.getLogger(this.getClass()).error(e.getMessage(), e);
		}
		finally
		{
			if (is != null){
				try {
					is.close();
				} catch (IOException e) {}
			}
		}
		return newId;
	}

	
	/**
	 * Loads the source report's charts and saves each one into the new report through saveAsInner;
	 * a null chart list copies nothing.
	 */
	private void duplicateReportCharts(String toReportId, String srcReportId) {
		SimpleReportBO reportBO = new SimpleReportBO(srcReportId);
		@SuppressWarnings("unchecked")
		List<IChartBO> charts = reportBO.getCharts();
		if(charts != null)
		{
			for(IChartBO chart : charts)
			{
				chart.saveAsInner(toReportId, false);
			}
		}
	}

	
	/**
	 * Copies a filter after checking that the target sits under the same data source and theme
	 * named in the filter's dotted id.
	 */
	private String duplicateFilter(ICatalogElement toElement,
			ICatalogElement srcElement, String name, String alias, String desc) {
		String pid = toElement.getId();
		// A target inside a business theme takes its data source from that theme; otherwise the
		// data source is looked up from the target's tree id.
		String themeId = BusinessThemeService.getInstance().getThemeIdFromFilter(pid);
		String themeName = null;
		BusinessTheme theme = null;
		DataSource ds = null;
		if (themeId != null) {
			theme = FreeQueryDAOFactory.getBusinessThemeDAO().load(themeId);
			if(theme != null)
			{
				themeName = theme.getName();
				ds = theme.getDataSource();
			}
		}else{
			String dsId = BusinessViewService.getInstance().getDataSourceIdByTreeId(pid);
			ds = FreeQueryDAOFactory.getDataSourceDAO().load(dsId);
		}
		String srcId = srcElement.getId();
		// split takes a regex, so the dot is escaped; an id with no dots gives one part and passes
		// through unchanged.
		String[] idParts = srcId.split("\\.");
		
		
		
		
		int len = idParts.length;
		if(len > 1){
			// Part 1 must equal the data source name, checked only when a data source was found.
			if(ds != null && !ds.getName().equals(idParts[1]))
				throw new QuararixException(FreeQueryErrorCode.COPY_FILTER_DIFFERENCE_DATASOURCE).setDetail(srcId);
			// The last part becomes the new name, so "F.sales.orders.old" copied as "new" becomes
			// "F.sales.orders.new".
			idParts[len-1] = name;
			// Concatenating an empty string turns a null theme name into the text "null", so the
			// next comparison never calls equals on null.
			themeName = themeName + "";
			if (!themeName.equals(idParts[len-2]))
				throw new QuararixException(FreeQueryErrorCode.COPY_FILTER_DIFFERENCE_DATASOURCE).setDetail(srcId);
		}
		// Rejoins the parts with dots to form the new id.
		StringBuffer buff = new StringBuffer();
		for(String part : idParts)
		{
			if (buff.length() > 0){
				buff.append(".");
			}
			buff.append(part);
		}
		String newId = buff.toString();
		return duplicateSimpleResource(toElement, srcElement, newId, name, alias, desc);
	}

	/**
	 * Rebuilds the define through the helper with the source's class name and configs, placing it
	 * under the target with the new labels.
	 */
	private String duplicateJavaQueryDefine(ICatalogElement toElement, ICatalogElement srcElement, String name, String alias, String desc) {
		
		@SuppressWarnings("unchecked")
		JavaQueryDefine javaQueryDefine = FreeQueryDAOFactory.getJavaQueryDefineDAO().load(srcElement.getId());
		
		String className = javaQueryDefine.getClassName();
		return FreeQueryCatalogTreeHelper.getInstance().createJavaQueryDefine(toElement.getId(), name, alias, desc, className, javaQueryDefine.getConfigs());
	}

	/**
	 * Copies a business view under a new UUID, re-keys its define XML and output fields, saves it,
	 * registers its tree node and then refreshes its extraction task.
	 */
	private String duplicateBusinessView(ICatalogElement toElement, ICatalogElement srcElement, String name, String alias, String desc) {
		
		BusinessView view = FreeQueryDAOFactory.getBusinessViewDAO().load(srcElement.getId());
		
		
		String newViewId = UUIDGenerator.generate();
		
		
		BusinessView newView = this.cloneProperties(view, newViewId, name, alias, desc);
		
		
		String defineXml = newView.getDefineXml();
		Document doc = XmlUtility.parse(defineXml);
		// Only the first client-config element is edited; its text holds the view's client
		// settings as JSON.
		NodeList list = doc.getElementsByTagName("client-config");
		if((list != null) && (list.getLength() > 0))
		{
			Node node = list.item(0);
			String clientConfig =  XmlUtility.getTextContent(node);
			if(!StringUtil.isNullOrEmpty(clientConfig))
			{
				JSONObject config = JSONObject.fromString(clientConfig);
				JSONObject extractSettings = config.optJSONObject("extractSettings");
				if(extractSettings != null)
				{
					// The source's extraction table name is dropped from the copy's settings,
					// while createTask later sets up a mark and table for the new id.
					extractSettings.remove("tableName");
				}
				Node next;
				// The next sibling is read before each removal, since removing a child cuts its
				// sibling link; all children go, then one text node holds the edited JSON.
				for(Node child = node.getFirstChild() ; child != null; child = next)
				{
					next = child.getNextSibling();
					node.removeChild(child);
				}
				node.appendChild(doc.createTextNode(config.toString()));
				defineXml = XmlUtility.save(doc);
				newView.setDefineXml(defineXml);
			}
		}
		
		// Every occurrence of the source id in the define XML is replaced with the new id, after
		// the JSON edit.
		newView.setDefineXml(StringUtil.replace(newView.getDefineXml(), srcElement.getId(), newViewId));
		
		List<BusinessViewOutputField> outputFields = new ArrayList<BusinessViewOutputField>();
		newView.setFields(outputFields);
		// Each field id is re-keyed by the same replace, so "V1.amount" becomes "<newId>.amount",
		// and each copy points back to the new view.
		for(BusinessViewOutputField outputField : view.getFields())
		{
			String oldFieldId = outputField.getId();
			
			String newFieldId = StringUtil.replace(oldFieldId, srcElement.getId(), newViewId);
			BusinessViewOutputField newOutputField = this.cloneProperties(outputField, newFieldId, outputField.getName(), outputField.getAlias(), outputField.getDesc());
			
			newOutputField.setView(newView);
			outputFields.add(newOutputField);
		}
		
		FreeQueryDAOFactory.getBusinessViewDAO().save(newView);
		
		FreeQueryCatalogTreeHelper.getInstance().createBusinessView(toElement.getId(), newView, CatalogElementType.valueOf(srcElement.getType()));
		// Runs after save and tree registration, since it finds the view by id through
		// MetaDataRuntimeContext.
		this.createTask(newView.getId());
		return newViewId;
	}
	

	/**
	 * Brings extraction scheduling in line with the view's client config; nothing happens when the
	 * view is not found or its config is empty.
	 */
	private void  createTask(String id)
	{
		BusinessViewBO bo =  MetaDataRuntimeContext.getInstance().searchBusinessView(id);
		if(bo != null)
		{
			String clientConfig = bo.getClientConfig();
			if(!StringUtil.isNullOrEmpty(clientConfig))
			{
				JSONObject json = JSONObject.fromString(clientConfig);
				if(json.has("extractSettings"))
				{
					// With extractSettings present, the extraction mark keyed by the view id is
					// created with placeholder table and destination, or reused, and set to READY
					// with the current time.
					DatasetExtractMark mark = FreeQueryDAOFactory.getDatasetExtractMarkDAO().load(bo.getId());
					if(mark == null)
					{
						mark = new DatasetExtractMark();
						mark.setId(bo.getId());
						mark.setDatasetId(bo.getId());
						mark.setTable(" ");
						mark.setDestDSId(" ");
						mark.setState("READY");
						mark.setTime(new Date());
						FreeQueryDAOFactory.getDatasetExtractMarkDAO().save(mark);
					}else
					{
						mark.setState("READY");
						mark.setTime(new Date());
						FreeQueryDAOFactory.getDatasetExtractMarkDAO().save(mark);
					}
					// The schedule is created first, then overwritten with scheduleInfo when
					// given, and only then is the extraction table created from the view's output
					// fields.
					BusinessViewScheduleService.getInstance().create(bo);
					JSONObject extractSettings = json.getJSONObject("extractSettings");
					if(extractSettings.has("scheduleInfo"))
					{
						JSONObject scheduleInfo = extractSettings.getJSONObject("scheduleInfo");
						BusinessViewScheduleService.getInstance().updateSchedule(scheduleInfo.toString());
					}
					BusinessViewScheduleService.getInstance().createTable(bo, bo.getOutputFieldList());
				}else
				{
					// Without extractSettings, any marks and schedule left for this view are
					// removed.
					FreeQueryDAOFactory.getDatasetExtractMarkDAO().delByDatasetId(bo.getId());
					BusinessViewScheduleService.getInstance().delete(bo);
				}
			}
		}
	}
	
	/**
	 * Copies a publish theme under a UUID together with fresh copies of its catalogs.
	 */
	private String duplicatePublishTheme(ICatalogElement toElement, ICatalogElement srcElement, String name, String alias, String desc) {
		PublishTheme theme = FreeQueryDAOFactory.getPublishThemeDAO().load(srcElement.getId());
		String newId = UUIDGenerator.generate();
		PublishTheme newTheme = this.cloneProperties(theme, newId, name, alias, desc);
		List<PublishCatalog> newCatalogs = new ArrayList<PublishCatalog>();
		newTheme.setCatalogs(newCatalogs);
		// The theme is saved with an empty catalog list first, so each catalog saved in the loop
		// refers to a stored theme.
		FreeQueryDAOFactory.getPublishThemeDAO().save(newTheme);
		// Catalogs are visited sorted; each copy gets a new UUID but keeps the source's catId,
		// related page and order.
		for(PublishCatalog catalog : theme.getSortedCatalogs())
		{
			PublishCatalog newCatalog = new PublishCatalog();
			newCatalog.setId(UUIDGenerator.generate());
			newCatalog.setCatId(catalog.getCatId());
			newCatalog.setRelatePage(catalog.getRelatePage());
			newCatalog.setOrder(catalog.getOrder());
			newCatalog.setTheme(newTheme);
			newCatalogs.add(newCatalog);
			FreeQueryDAOFactory.getPublishCatalogDAO().save(newCatalog);
		}
		
		newTheme.setCatalogs(newCatalogs);
		
		// The update writes the filled catalog list back to the saved theme.
		FreeQueryDAOFactory.getPublishThemeDAO().update(newTheme);
		
		this.catalogTreeModule.createResourceNode(toElement.getId(), newTheme, srcElement.getType(), srcElement.getOrder());
		return newId;
	}
	
	/**
	 * Gives each child of destId the order of the source child with the same name, then recurses
	 * into that pair; unmatched children keep their order, and with repeated names the last source
	 * child wins.
	 */
	private void synchronizedChildrenOrder(String srcId, String destId) {
		List<? extends ICatalogElement> srcChildren=this.catalogTreeModule.getChildElements(srcId);
		List<? extends ICatalogElement> destChildren = this.catalogTreeModule.getChildElements(destId);
		Map<String,ICatalogElement> srcChildrenMap = new HashMap<String,ICatalogElement>();
		for(ICatalogElement destChild : srcChildren)
		{
			srcChildrenMap.put(destChild.getName(), destChild);
		}
		for(ICatalogElement destChild : destChildren)
		{
			ICatalogElement srcChild = srcChildrenMap.get(destChild.getName());
			if(srcChild!=null)
			{
				this.catalogTreeModule.changeOrder(destChild.getId(), srcChild.getOrder());
				synchronizedChildrenOrder(srcChild.getId(), destChild.getId());
			}
		}
	}

	/**
	 * Rebuilds a business theme on the source's data source with id "THEME.<ds name>.<new name>",
	 * then aligns child order and copies the filter tree.
	 */
	private String duplicateBusinessTheme(ICatalogElement toElement, ICatalogElement srcElement, String name, String alias, String desc) {

		String oldThemeId = srcElement.getId();
		BusinessTheme oldTheme = FreeQueryDAOFactory.getBusinessThemeDAO().load(oldThemeId);
		DataSource ds = oldTheme.getDataSource();
		String dsId = ds.getId();
		BusinessTheme theme = new BusinessTheme();
		String themeParentId = toElement.getId();
		try {
			theme.setId("THEME." + ds.getName() + "." + name);
			theme.setName(name);
			theme.setAlias(alias);
			theme.setDesc(desc);
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_NOT_EXIST,e);
		}
		
		
		
		
		
		// The table link view is copied under a new UUID and saved before the theme that refers to
		// it.
		TableLinkView tlv = oldTheme.getTableLinkView();
		TableLinkView tlvn = new TableLinkView();
		tlvn.setAlias(tlv.getAlias());
		tlvn.setDataSource(ds);
		tlvn.setDesc(tlv.getDesc());
		tlvn.setLayout(tlv.getLayout());
		tlvn.setName(tlv.getName());
		tlvn.setTableList(tlv.getTableList());
		String tlvId = UUIDGenerator.generate();
		tlvn.setId(tlvId);
		FreeQueryDAOFactory.getTableLinkViewDAO().save(tlvn);
		theme.setTableLinkView(tlvn);
		theme.setDefineXml(oldTheme.getDefineXml());
		theme.setDataSource(ds);
		// Replaces the theme's root objects with rebuilt copies of the old theme's object tree.
		theme=rebuildTheme(theme,oldThemeId);
		
		
		String newThemeId = MetaDataServiceImpl.getInstance().saveBizTheme(themeParentId, theme, null);
		// Flushes pending writes before the catalog tree is read for the new theme's children.
		FreeQueryDAOFactory.getBusinessThemeDAO().flush();
		
		
		synchronizedChildrenOrder(oldThemeId, newThemeId);
		String rootFilterId="";
		// Finds the first FILTERS child of the old theme, then of the new one, to pair the two
		// filter roots.
		List<? extends ICatalogElement> themeChilds = this.catalogTreeModule.getChildElements(oldThemeId);
		for(ICatalogElement themeChild : themeChilds)
		{
			String ntype = themeChild.getType();
			if(ntype.equals(CatalogElementType.FILTERS.name())){
				rootFilterId = themeChild.getId();
				break;
			}
		}
		String newRootFilterId="";
		List<? extends ICatalogElement> newThemeChilds = this.catalogTreeModule.getChildElements(newThemeId);
		for(ICatalogElement themeChild : newThemeChilds)
		{
			String ntype = themeChild.getType();
			if(ntype.equals(CatalogElementType.FILTERS.name())){
				newRootFilterId = themeChild.getId();
				break;
			}
		}
		createFilters(rootFilterId, newRootFilterId, dsId, newThemeId);
		return newThemeId;
	}
	
	
	/**
	 * Recreates the filter tree below newRootFilterId: elements with children become folders of
	 * the same type and are walked recursively, leaves are reloaded and recreated for the new
	 * theme and data source.
	 */
	private void createFilters(String rootFilterId ,String newRootFilterId, String dsId, String newThemeId){
		List<? extends ICatalogElement> filters = this.catalogTreeModule.getChildElements(rootFilterId);
		for(ICatalogElement filter:filters)
		{
			if(filter.isHasChild()){
				ICatalogElement newFolder = this.catalogTreeModule.createFolder(newRootFilterId, filter.getName(), filter.getAlias(), filter.getDesc(), filter.getType(), false);
				createFilters(filter.getId(), newFolder.getId(), dsId, newThemeId);
			}else {
				Filter filterObj = FilterService.getInstance().getFilterById(filter.getId());
				FilterService.getInstance().createFilter(newRootFilterId, dsId, newThemeId, filterObj.getName(), filterObj.getAlias(), filterObj.getDesc(), filterObj.getType().toString(), filterObj.getExpression(), filterObj.getApplyType().toString());
			}
		}
	}
	
	/**
	 * Only the root objects are set on the theme; children hang under them through
	 * rebuildBusinessObject.
	 */
	private BusinessTheme rebuildTheme(BusinessTheme newTheme,String oldThemeId){
		List<BusinessObject> rootObjs = new ArrayList<BusinessObject>();
		List<BusinessObject> boList2 = FreeQueryDAOFactory.getBusinessObjectDAO().getRoot(oldThemeId);
		if(boList2 != null){
			for(BusinessObject obj:boList2){
				BusinessObject newObj=rebuildBusinessObject(newTheme,null,obj);
				newObj.setTheme(newTheme);
				rootObjs.add(newObj);
			}
		}
		newTheme.setRootObjects(rootObjs);
		return newTheme;
	}
	
	
	/**
	 * Deep-copies a business object and its subtree, attaching the copy to the given theme and
	 * parent (null for roots).
	 */
	private BusinessObject rebuildBusinessObject(BusinessTheme theme,BusinessObject parentObj,BusinessObject obj){
		BusinessObject newObj=new BusinessObject();
		// The id is built from the data source and name of the theme the source object points to,
		// plus the object name.
		newObj.setId("BIZOBJ." + obj.getTheme().getDataSource().getName() + "." + obj.getTheme().getName() + "." + obj.getName());
		newObj.setName(obj.getName());
		newObj.setAlias(obj.getAlias());
		newObj.setDesc(obj.getDesc());
		newObj.setParentObject(parentObj);
		newObj.setTheme(theme);
		newObj.setDataSource(obj.getDataSource());
		List<BusinessObject> childObjects =new ArrayList<BusinessObject>();
		if(obj.getChildObjects()!= null){
			for(BusinessObject child:obj.getChildObjects()){
				childObjects.add(rebuildBusinessObject(theme, newObj, child));
			}
		}
		newObj.setChildObjects(childObjects);
		// The attribute list is set only when the source has one, while the child list is always
		// set, empty when there are none.
		List<BusinessAttribute> attributes = new ArrayList<BusinessAttribute>();
		if(obj.getAttributes() != null){
			for(BusinessAttribute attr:obj.getAttributes()){
				attributes.add(rebuildBusinessAttribute(newObj,attr));
			}
			newObj.setAttributes(attributes);
		}
		return newObj;
	}
	
	/**
	 * Copies an attribute field by field and attaches it to the new object and to that object's
	 * theme.
	 */
	private BusinessAttribute rebuildBusinessAttribute(BusinessObject parentObj,BusinessAttribute attr){
		BusinessAttribute newAttr=new BusinessAttribute();
		// Id pattern "BIZATTR.<ds>.<theme>.<attribute>", taken from the source attribute's theme.
		newAttr.setId("BIZATTR." + attr.getTheme().getDataSource().getName() + "." + attr.getTheme().getName() + "." + attr.getName());
		newAttr.setName(attr.getName());
		newAttr.setAlias(attr.getAlias());
		newAttr.setDesc(attr.getDesc());
		newAttr.setExpressionText(attr.getExpressionText());
		newAttr.setDataType(attr.getDataType());
		newAttr.setDataFormat(attr.getDataFormat());
	
		newAttr.setCondition(attr.getCondition());
		newAttr.setIsInGroup(attr.getIsInGroup());
		newAttr.setIsBuildSql(attr.getIsBuildSql());
		newAttr.setAsInsightCaclField(attr.getAsInsightCaclField());
		newAttr.setGeo(attr.getGeo());
		newAttr.setObject(parentObj);
		newAttr.setDataSource(attr.getDataSource());
		newAttr.setTheme(parentObj.getTheme());
		newAttr.setTransformRule(attr.getTransformRule());
		newAttr.setAggregationMode(attr.getAggregationMode());
		newAttr.setTimeLevel(attr.getTimeLevel());
		newAttr.setTimeCalcFunction(attr.getTimeCalcFunction());
		newAttr.setTimeCalcLevel(attr.getTimeCalcLevel());
		newAttr.setTimeCalcText(attr.getTimeCalcText());
		// An association is copied only when its property name is non-blank, and its id is rebuilt
		// with the same BIZATTR pattern from that name.
		if (StringUtils.isNotBlank(attr.getAssociationPropertyName())) {
			newAttr.setAssociationPropertyId("BIZATTR." + attr.getTheme().getDataSource().getName() + "." + attr.getTheme().getName() + "." + attr.getAssociationPropertyName());
			newAttr.setAssociationPropertyName(attr.getAssociationPropertyName());
		}
		return newAttr;
	}
	
}
