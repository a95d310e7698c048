/*
 * Builds and maintains the catalog tree entries behind free-query resources: reports, jump rules,
 * macros, user properties, transform rules, data sources with their fixed sub-folders, schemas,
 * Java query definitions, and business views with their fields. A single eagerly created instance
 * holds the catalog tree module, and every method goes through it. The nested resource classes are
 * fixed placeholder folders that createDataSource hangs under a new data source. Their names are
 * constants and their setters discard input. The business-view methods persist each field through
 * the field DAO before attaching it to the tree. Earlier fields get higher order values than later
 * ones.
 */
package quararix.freequery.catalogtree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.NonUniqueObjectException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.CommonConfiguration;
import quararix.QuararixException;
import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.CatalogTreeErrorCode;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.IResourcePermission;
import quararix.catalogtree.PurviewType;
import quararix.catalogtree.ResourceTreeNode;
import quararix.catalogtree.ResourceTreeNodeDAO;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.client.businessview.BusinessViewService;
import quararix.freequery.client.datasource.DataSourceService;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.metadata.IJavaQueryData;
import quararix.freequery.metadata.JavaQueryDataFactory;
import quararix.freequery.metadata.JavaQueryOutputField;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.BusinessView;
import quararix.freequery.repository.BusinessViewOutputField;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.freequery.repository.JavaQueryDefineField;
import quararix.freequery.repository.JumpRule;
import quararix.freequery.repository.Parameter;
import quararix.freequery.repository.Report;
import quararix.freequery.repository.TransformRule;
import quararix.freequery.repository.UserProperty;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.repository.IEditableResource;
import quararix.repository.IObjectPoolNotifier;
import quararix.repository.IResource;
import quararix.util.CatalogElementType;
import quararix.util.JSONUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.ValueType;
import quararix.util.XmlUtility;

public class FreeQueryCatalogTreeHelper {
    /**
     * Built when the class is initialised. The constructor reads the catalog tree module from
     * FreeQueryModule at that moment, so that module must already be available.
     */
    private static FreeQueryCatalogTreeHelper instance = new FreeQueryCatalogTreeHelper();
    private ICatalogTreeModule catalogTreeModule;
    
    private FreeQueryCatalogTreeHelper() {
        catalogTreeModule = FreeQueryModule.getInstance().getCatalogTreeModule();
    }
    
    public static FreeQueryCatalogTreeHelper getInstance() {
        return instance;
    }
    
    /**
     * Placeholder folder for table relationship views, placed at order 900 under each data source
     * that is not a script data source. Each instance gets a fresh UUID as its id.
     */
    public static class LinkViews implements IEditableResource, IObjectPoolNotifier {
        private static final long serialVersionUID = -9113156986826450872L;
        private String id;

        public LinkViews() {
            id = UUIDGenerator.generate();
        }

        public String getId() {
            return id;
        }

        /**
         * Empty, so the id stays the UUID generated in the constructor whatever is passed. The
         * other setters of these placeholder classes likewise leave their fixed values unchanged.
         */
        public void setId(String id) {

        }

        public String getName() {
            return "TABLE_RELATIONSHIP_VIEW";
        }

        public void setName(String name) {

        }

        /**
         * Resolved on every call against the locale currently held by CommonConfiguration. Alias
         * and description always use the same language key.
         */
        public String getAlias() {
            return StringUtil.getLanguageValue("Tablerelationshipviews", CommonConfiguration.getInstance().getLocale());
        }

        public void setAlias(String alias) {

        }

        public String getDesc() {
            return StringUtil.getLanguageValue("Tablerelationshipviews", CommonConfiguration.getInstance().getLocale());
        }

        public void setDesc(String desc) {

        }
    }
    
    /**
     * Placeholder folder for calculated fields, placed at order 800 under each data source that is
     * not a script data source.
     */
    public static class CalcFields implements IEditableResource, IObjectPoolNotifier {
        private static final long serialVersionUID = 1L;
        private String id;

        public CalcFields() {
            id = UUIDGenerator.generate();
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {

        }

        public String getName() {
            return "CALCULATED_FIELD";
        }

        public void setName(String name) {

        }

        public String getAlias() {
            return StringUtil.getLanguageValue("Calculatedfields", CommonConfiguration.getInstance().getLocale());
        }

        public void setAlias(String alias) {

        }

        public String getDesc() {
            return StringUtil.getLanguageValue("Calculatedfields", CommonConfiguration.getInstance().getLocale());
        }

        public void setDesc(String desc) {

        }
    }
    
    /**
     * Placeholder folder for filters, placed at order 700 under each data source that is not a
     * script data source.
     */
    public static class Filters implements IEditableResource, IObjectPoolNotifier {
        private static final long serialVersionUID = 1L;
        private String id;

        public Filters() {
            id = UUIDGenerator.generate();
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {

        }

        public String getName() {
            return "Filter";
        }

        public void setName(String name) {

        }

        public String getAlias() {
            return StringUtil.getLanguageValue("Filter", CommonConfiguration.getInstance().getLocale());
        }

        public void setAlias(String alias) {
        }

        public String getDesc() {
            return StringUtil.getLanguageValue("Filter", CommonConfiguration.getInstance().getLocale());
        }

        public void setDesc(String desc) {

        }
    }
    
    /**
     * Placeholder folder for business views, placed at order 600 under each data source that is
     * not a script data source.
     */
    public static class BusinessViews implements IEditableResource, IObjectPoolNotifier {
        private static final long serialVersionUID = 1L;
        private String id;

        public BusinessViews() {
            id = UUIDGenerator.generate();
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {

        }

        public String getName() {
            return "BusinessView";
        }

        public void setName(String name) {

        }

        public String getAlias() {
            return StringUtil.getLanguageValue("BusinessView", CommonConfiguration.getInstance().getLocale());
        }

        public void setAlias(String alias) {

        }

        public String getDesc() {
            return StringUtil.getLanguageValue("BusinessView", CommonConfiguration.getInstance().getLocale());
        }

        public void setDesc(String desc) {

        }
    }

    /**
     * Schema folder resource. Id and name are fixed at construction, and the description is always
     * null. Only the alias can be changed afterwards, which the union-database branch of
     * getSchemaCatalogElement uses. Unlike the other nested classes it does not implement
     * IObjectPoolNotifier.
     */
    public static class Schema implements IEditableResource {
        private String id;
        private String name;
        private String alias;

        public Schema(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Schema(String id, String name, String alias) {
            this.id = id;
            this.name = name;
            this.alias = alias;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {

        }

        public String getName() {
            return name;
        }

        public void setName(String name) {

        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public String getDesc() {
            return null;
        }

        public void setDesc(String desc) {

        }
    }
    
    /**
     * 临时表
     */
    public static class TempTables implements IEditableResource, IObjectPoolNotifier {
        /**
         * Temporary table space folder, created only for UNIONDATASOURCE data sources. Its
         * constant name is the key getTempSchemaCatalogElement uses to find it under a data
         * source.
         */
        private static final long serialVersionUID = 2L;
        private String id;

        public TempTables() {
            id = UUIDGenerator.generate();
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {

        }

        public String getName() {
            return "TEMPORARY_TABLE_SPACE";
        }

        public void setName(String name) {

        }

        public String getAlias() {
            return StringUtil.getLanguageValue("Temporarytablespace", CommonConfiguration.getInstance().getLocale());
        }

        public void setAlias(String alias) {

        }

        public String getDesc() {
            return StringUtil.getLanguageValue("Temporarytablespace", CommonConfiguration.getInstance().getLocale());
        }

        public void setDesc(String desc) {

        }
    }
    
    // 创建简单报表目录项
    public void createSimpleReport(String parentNodeId, Report report) {
        // The parent is looked up first only to fail early with CATALOG_ELEMENT_NOT_FOUND. This
        // overload leaves the order to the tree module's default.
        ICatalogElement catalog = catalogTreeModule.getCatalogElementById(parentNodeId);
        if (catalog == null) {
            throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
        }
        catalogTreeModule.createResourceNode(catalog.getId(), report, CatalogElementType.SIMPLE_REPORT.name());
    }

    /**
     * Same as the overload above, but the caller sets the node's order among its siblings.
     */
    public void createSimpleReport(String parentNodeId, Report report, int order) {
        ICatalogElement catalog = catalogTreeModule.getCatalogElementById(parentNodeId);
        if (catalog == null) {
            throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
        }
        catalogTreeModule.createResourceNode(catalog.getId(), report, CatalogElementType.SIMPLE_REPORT.name(), order);
    }
    
    /**
     * 创建跳转链接
     */
    public void createMacro(String parentNodeId, JumpRule jumpRule, int order) {
        // Registers a JumpRule under the MACRO element type; createJumpRule registers the same
        // class under JUMPRULE.
        ICatalogElement catalog = catalogTreeModule.getCatalogElementById(parentNodeId);
        if (catalog == null) {
            throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
        }
        catalogTreeModule.createResourceNode(catalog.getId(), jumpRule, CatalogElementType.MACRO.name(), order);
    }
    
    public void createJumpRule(String parentNodeId, JumpRule jumpRule, int order) {
        ICatalogElement catalog = catalogTreeModule.getCatalogElementById(parentNodeId);
        if (catalog == null) {
            throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
        }
        catalogTreeModule.createResourceNode(catalog.getId(), jumpRule, CatalogElementType.JUMPRULE.name(), order);
    }

    public void createUserProperty(String parentNodeId, UserProperty userProperty, int order) {
        ICatalogElement catalog = catalogTreeModule.getCatalogElementById(parentNodeId);
        if (catalog == null) {
            throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
        }
        catalogTreeModule.createResourceNode(catalog.getId(), userProperty, CatalogElementType.USER_PROPERTY.name(), order);
    }
    
    public void createTransformRule(String parentNodeId, TransformRule transformRule, int order) {
        ICatalogElement catalog = catalogTreeModule.getCatalogElementById(parentNodeId);
        if (catalog == null) {
            throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
        }
        catalogTreeModule.createResourceNode(catalog.getId(), transformRule, CatalogElementType.TRANSFORMRULE.name(), order);
    }
    
    public void createDataSource(String parentId, DataSource dataSource, String type) {
        // parentId must not be null. A data source created directly under the union database
        // parent gets order 10000, and any other gets 0.
        if(parentId.equals("DS.QuararixUnionDB")) {
        	createDataSource(parentId, dataSource, type, 10000);
        }
        else {
        	createDataSource(parentId, dataSource, type, 0);
        }
    }

    public void createDataSource(String parentId, DataSource dataSource, String type, int order) {
        // Reads the permissions the new node received and writes the same permission items back
        // with the flag set to true.
        ICatalogElement dsElement = catalogTreeModule.createResourceNode(parentId, dataSource, type, order);
        IResourcePermission perm = catalogTreeModule.getAssignedPermissions(dsElement.getId());
        catalogTreeModule.setAssignedPermissions(dsElement.getId(), true, perm.getPermissionItems());
        // Script data sources get none of the four placeholder folders. Every other type gets link
        // views (900), calculated fields (800), filters (700) and business views (600).
        if(!type.equals(CatalogElementType.SCRIPTDATASOURCE.name())){
        	catalogTreeModule.createResourceNode(dsElement.getId(), new LinkViews(), CatalogElementType.LINK_VIEWS.name(), 900);
        	catalogTreeModule.createResourceNode(dsElement.getId(), new CalcFields(), CatalogElementType.CALC_FIELDS.name(), 800);
        	catalogTreeModule.createResourceNode(dsElement.getId(), new Filters(), CatalogElementType.FILTERS.name(), 700);
        	catalogTreeModule.createResourceNode(dsElement.getId(), new BusinessViews(), CatalogElementType.BUSINESSVIEWS.name(), 600);
        }
        // Compared as a string literal. A union data source therefore gets the temp table space at
        // order 800 alongside the calculated fields folder.
        if (type.equals("UNIONDATASOURCE")) {
            catalogTreeModule.createResourceNode(dsElement.getId(), new TempTables(), CatalogElementType.TEMPTABLEWORKSPACE.name(), 800);            
        }
    }
    
    public ICatalogElement getSchemaCatalogElement(BasicTable table) {
    	// An empty or null schema is looked up by the name DEFAULT.
    	String schemaName = StringUtil.isNullOrEmpty(table.getSchema())?"DEFAULT":table.getSchema();
        ICatalogElement schemaCatalog = catalogTreeModule.getChildElementByName(table.getDataSource().getId(), schemaName);
        // The fallback id uses the raw schema value rather than schemaName. For data source name
        // "sales" and schema "dbo" it is "SCHEMA.sales.dbo".
        String id = "SCHEMA."+table.getDataSource().getName()+"."+table.getSchema();
        if (schemaCatalog == null) {
        	schemaCatalog = catalogTreeModule.getCatalogElementById(id);
        }
        if (schemaCatalog == null) {
            Schema schema = new Schema(id, schemaName);
            // For union database schemas, except those whose name starts with the cache prefix
            // tested here, the alias is the second dot-separated segment. For example,
            // "db1.public" gets alias "public", and "a.b.c" gets "b".
            if (schema.getId().startsWith("SCHEMA.QuararixUnionDB.") && !schemaName.startsWith("smartbicache.")) {
            	int preIndex = schemaName.indexOf(".");
            	if (preIndex > 0) {
            		schema.setAlias(schemaName.split("\\.")[1]);
            	}
            }
            // Within the current request, the data source id is recorded as writable in the
            // request-scoped ACCESSIBLE_MAP before the schema node is created under it. The map
            // and its WRITE entry are created on first use and stored back into the request.
            Map<PurviewType, Map<String, Boolean>> accessibleMap =(Map<PurviewType, Map<String, Boolean>>)CatalogTreeModule.getInstance().getStateModule().getRequestAttribute("ACCESSIBLE_MAP");
            if (accessibleMap == null) {
                accessibleMap = new HashMap<PurviewType, Map<String, Boolean>>();
                CatalogTreeModule.getInstance().getStateModule().setRequestAttribute("ACCESSIBLE_MAP", accessibleMap);
            }
            Map<String, Boolean> map = accessibleMap.get(PurviewType.WRITE);
            if (map == null) {
                map = new HashMap<String, Boolean>();
                accessibleMap.put(PurviewType.WRITE , map);
            }
            map.put(table.getDataSource().getId(), Boolean.TRUE);
            schemaCatalog = catalogTreeModule.createResourceNode(table.getDataSource().getId(), schema, CatalogElementType.SCHEMA.name(), 10000);
        }
        return schemaCatalog;
    }
    
    /**
     * dsId must already have a TEMPORARY_TABLE_SPACE child, or tempSpace is null when its id is
     * read. The schema node is looked up and created under that space, while its id is built from
     * the table's own data source name.
     */
    public ICatalogElement getTempSchemaCatalogElement(BasicTable table, String dsId) {
    	String schemaName = StringUtil.isNullOrEmpty(table.getSchema())?"DEFAULT":table.getSchema();
    	ICatalogElement tempSpace = catalogTreeModule.getChildElementByName(dsId, "TEMPORARY_TABLE_SPACE");
    	ICatalogElement schemaCatalog = catalogTreeModule.getChildElementByName(tempSpace.getId(), schemaName);
    	if (schemaCatalog == null) {
    		Schema schema = new Schema("SCHEMA.TEMP."+table.getDataSource().getName()+"."+table.getSchema(), schemaName);
    		schemaCatalog = catalogTreeModule.createResourceNode(tempSpace.getId(), schema, CatalogElementType.SCHEMA.name(), 10000);
    	}
    	return schemaCatalog;
    }
    
    /**
     * Procedure variant. It finds or creates the schema by name only, with no id fallback, no
     * alias and no access-map entry.
     */
    public ICatalogElement getSchemaCatalogElement(BasicProcedure proc) {
    	String schemaName = StringUtil.isNullOrEmpty(proc.getSchema())?"DEFAULT":proc.getSchema();
        ICatalogElement schemaCatalog = catalogTreeModule.getChildElementByName(proc.getDataSource().getId(), schemaName);
        if (schemaCatalog == null) {
            Schema schema = new Schema("SCHEMA."+proc.getDataSource().getName()+"."+proc.getSchema(), schemaName);
            schemaCatalog = catalogTreeModule.createResourceNode(proc.getDataSource().getId(), schema, CatalogElementType.SCHEMA.name(), 10000);
        }
        return schemaCatalog;
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public String createJavaQueryDefine(String dsId, String name, String alias, String desc, String className, String configs) {
    	ICatalogElement catalogElement = catalogTreeModule.getCatalogElementById(dsId);
    	JavaQueryDefine javaQueryDefine = new JavaQueryDefine();
    	javaQueryDefine.setId("JAVAQUERYDEFINE."+catalogElement.getName()+"."+name);
    	javaQueryDefine.setName(name);
    	javaQueryDefine.setAlias(alias);
    	javaQueryDefine.setDesc(desc);
    	javaQueryDefine.setClassName(className);
    	
    	try {
    		// The query class is instantiated by name. Its configs are loaded and then saved
    		// again, so the stored config string is the form produced by saveConfigs rather than
    		// the raw input.
    		IJavaQueryData javaQueryData = JavaQueryDataFactory.newJavaQueryData(className);

    		javaQueryData.loadConfigs(configs);
    		String config = javaQueryData.saveConfigs();
    		javaQueryDefine.setConfigs(config);
    		
        	// The define is saved and placed in the tree before the query object is initialised
        	// and asked for its fields.
        	FreeQueryDAOFactory.getJavaQueryDefineDAO().save(javaQueryDefine);
        	catalogTreeModule.createResourceNode(dsId, javaQueryDefine, CatalogElementType.JAVA_QUERY_DEFINE.name());
    		
			if(javaQueryData instanceof IJavaQueryData.IDataSourceAware){	
				((IJavaQueryData.IDataSourceAware)javaQueryData).setDataSourceId(dsId);
			}
			javaQueryData.init();
	        
	    	String pid = javaQueryDefine.getId();
				// The data source name is taken back out of the id, between the first and second
				// dot. "JAVAQUERYDEFINE.sales.q1" yields "sales", and a data source name
				// containing a dot would yield only its first segment.
				int index = pid.indexOf('.');
				int index2 = pid.indexOf('.',index+1);
				String dsName = pid.substring(index+1, index2);
				
				// Any children already under the define's node are deleted before the field nodes
				// are generated.
				java.util.List<? extends ICatalogElement> children = catalogTreeModule.getChildElements(pid);
				
				for(ICatalogElement child:children ){
					catalogTreeModule.deleteCatalogElement(child.getId());
				}
				
				List<JavaQueryDefineField> defineFields = new ArrayList();
				// Queries that support catalog fields build their own catalog and fields. Others
				// have their output fields turned into define fields under the define's id. Both
				// fill defineFields, which is then stored with the update below.
				if(javaQueryData instanceof IJavaQueryData.ICatalogFieldSupport)
					MetaDataServiceImpl.getInstance().createJavaQueryCatalogAndFields(javaQueryData,null,dsName, defineFields, javaQueryDefine);
				else{
					java.util.List<JavaQueryOutputField> fields = javaQueryData.getOutputFields();
				       MetaDataServiceImpl.getInstance().createJavaQueryFields(fields, pid, dsName, defineFields, javaQueryDefine);
				}
				javaQueryDefine.setFields(defineFields);	
				FreeQueryDAOFactory.getJavaQueryDefineDAO().update(javaQueryDefine);
			javaQueryData.close();
			return javaQueryDefine.getId();
		} catch (Exception e) {
			// A Hibernate NonUniqueObjectException (another object with the same identifier
			// already in the session) becomes a duplicate-folder error. Every other exception,
			// including a QuararixException raised inside, is wrapped as a Java query class error.
			if(e instanceof NonUniqueObjectException)
				throw new QuararixException(FreeQueryErrorCode.CATALOG_DUPLICATE_FOLDER, e);
			throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
		}
    }
    
    public void createBusinessView(String parentNodeId, BusinessView view, CatalogElementType type) {
        // Defaults to order 0, with no folder nodes and no field-to-parent mapping.
        createBusinessView(parentNodeId, view, type, 0);
    }
    
    public void createBusinessView(String parentNodeId, BusinessView view, CatalogElementType type, int order) {
        createBusinessView(parentNodeId, view, type, order, null, null);
    }
    
    /**
     * folderNodes are sub-folders to create under the new view, and fieldId2pid maps a field id to
     * the folder it belongs in. Either may be null.
     */
    public void createBusinessView(String parentNodeId, BusinessView view, CatalogElementType type, int order, final Map<String,String> fieldId2pid, final List<ResourceTreeNode> folderNodes) {
        ICatalogElement catalog = catalogTreeModule.getCatalogElementById(parentNodeId);
        if (catalog == null) {
            throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
        }

        // Write access is checked on the parent before anything is created. A view id that is
        // already in the tree is rejected with its id as detail.
        catalogTreeModule.assertAccessible(catalog.getId(), PurviewType.WRITE);
        ICatalogElement viewCatalog = catalogTreeModule.getCatalogElementById(view.getId());
        if (viewCatalog != null) {
            throw new QuararixException(FreeQueryErrorCode.CATALOG_DUPLICATE_BIZ_VIEW).setDetail(view.getId());
        }
        viewCatalog = catalogTreeModule.createResourceNode(catalog.getId(), view, type.name(), order);
        
        if(folderNodes != null){
                for (ResourceTreeNode node : folderNodes) {
                    String nodeId = node.getId();
                    ICatalogElement folderCatalog = catalogTreeModule.getCatalogElementById(nodeId);
                    if (folderCatalog != null) {
                        throw new QuararixException(FreeQueryErrorCode.CATALOG_DUPLICATE_FOLDER).setDetail(nodeId);
                    }
                    // createFolderById takes no order or extended value. Each saved node is
                    // therefore reloaded from the DAO so those two values can be copied from the
                    // supplied node and persisted.
                    catalogTreeModule.createFolderById(viewCatalog.getId(), nodeId, node.getName(), node.getAlias(), node.getDesc(), node.getType(), false);
                    ResourceTreeNode savedNode = ResourceTreeNodeDAO.getInstance().load(nodeId);
                    savedNode.setOrder(node.getOrder());
                    savedNode.setExtended(node.getExtended());
                    ResourceTreeNodeDAO.getInstance().update(savedNode);
                }
        }
        
        // Procedure views keep their fields under this fixed sub-query node. It is created only
        // when the view is a PROC_BUSINESS_VIEW and the node does not exist yet.
        String defaultSubQueryElementId = "PROCSUBQUERY." + view.getId()+".subquery1";
        ICatalogElement defaultSubQueryElement = catalogTreeModule.getCatalogElementById(defaultSubQueryElementId);
        
        if (CatalogElementType.PROC_BUSINESS_VIEW == type && defaultSubQueryElement == null){
            IResource res = new IResource() {
                public String getName() {
                    return StringUtil.getLanguageValue("subquery1");
                }
                
                public String getId() {
                    return defaultSubQueryElementId;
                }
                
                public String getDesc() {
                    return null;
                }
                
                public String getAlias() {
                    return StringUtil.getLanguageValue("subquery1");
                }
            };
            catalogTreeModule.createResourceNode(view.getId(), res, CatalogElementType.PROC_SUBQUERY.name(), 0);
        }
        
        int size = 0;
        if (view.getFields() != null) {
            size = view.getFields().size();
        }
        boolean isProc = CatalogElementType.PROC_BUSINESS_VIEW == type;
        String resType = CatalogElementType.BUSINESS_VIEW_FIELD.name();
        for (int i = 0; i < size; i++) {
        	BusinessViewOutputField field = view.getFields().get(i);
            FreeQueryDAOFactory.getBusinessViewFieldDAO().save(field);
            // Procedure views always use the sub-query node as parent. Other views use the folder
            // given by fieldId2pid, falling back to the view itself when no mapping or an empty
            // one is found.
            String parentId = isProc ? defaultSubQueryElementId:(fieldId2pid==null ? null:fieldId2pid.get(field.getId()));
            if(StringUtil.isNullOrEmpty(parentId)){
                parentId = view.getId();
            }
            // Orders count down from the field count. With 3 fields the first gets 3, the second 2
            // and the third 1, so the first field has the highest order.
            catalogTreeModule.createResourceNode(parentId, field, resType, size-i);
        }
        
        BusinessViewService.getInstance().updatePublicMaskingRule(view);
    }
    
    public void updateBusinessView(BusinessView view) {
        // Collects the tree nodes of the existing field elements so that, on a runtime failure,
        // they can be handed to the DAO cache cleanup before the exception is rethrown.
        List<ResourceTreeNode> updateNodes = new ArrayList<ResourceTreeNode>();
        try{
            ICatalogElement viewCatalog = catalogTreeModule.getCatalogElementById(view.getId());
                if (viewCatalog == null) {
                    throw new QuararixException(FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND);
                }
                boolean isProcQuery = "PROC_BUSINESS_VIEW".equals(viewCatalog.getType());
                catalogTreeModule.assertAccessible(viewCatalog.getId(), PurviewType.WRITE);
                List<? extends ICatalogElement> children = catalogTreeModule.getChildElements(viewCatalog.getId());

                Map<String,JSONObject> parameterSettingMap = new HashMap<String,JSONObject>();
                List<BusinessViewOutputField> myfields = view.getFields();
                // Starts with every incoming field id. The loop below removes ids already in the
                // tree, leaving only the fields that need new nodes.
                List<String> existFieldList = new ArrayList<String>();
                for(BusinessViewOutputField f:myfields){
                    existFieldList.add(f.getId());
                }

                String defaultSubQueryElementId = "PROCSUBQUERY." + viewCatalog.getId()+".subquery1";
                ICatalogElement defaultSubQueryElement = catalogTreeModule.getCatalogElementById(defaultSubQueryElementId);
                if(isProcQuery){
                    if(defaultSubQueryElement!=null){
                        // For a procedure view with its default sub-query present, the search
                        // starts from the children of the first child, which is taken to be that
                        // sub-query node.
                        children = catalogTreeModule.getChildElements(children.get(0).getId());
                    }
                }

                List<ICatalogElement> fieldElems = new ArrayList<ICatalogElement>();
                // Folders are flattened away, so children becomes the list of field elements at
                // any depth.
                collectFieldElements(children, fieldElems);
                children = fieldElems;

                for (ICatalogElement child : children) {
                    updateNodes.add(((CatalogElement)child).getNode());
                    //获取参数设置
                    List<? extends ICatalogElement> fieldChildrenElems = catalogTreeModule.getChildElements(child.getId());

                    for(ICatalogElement fieldChildElem : fieldChildrenElems){
                       //参数
                       if("PARAM".equals(fieldChildElem.getType())){
                           Parameter param = FreeQueryDAOFactory.getParameterDAO().load(fieldChildElem.getId());
                           if(param != null){
                               JSONObject paramJObj = JSONObject.fromBean(param);
                               paramJObj.remove("checkDescendents");
                               paramJObj.remove("paramType");
                               parameterSettingMap.put(child.getId(), paramJObj);
                           }
                       }
                    }
                    boolean isExist = false;
                    for(BusinessViewOutputField f:myfields){
                        if(child.getId().equals(f.getId())){
                            isExist = true;
                            existFieldList.remove(child.getId());
                        }
                    }
                    // Fields in the tree but absent from the incoming view are deleted. Matching
                    // ones are removed from existFieldList.
                    if(!isExist){
                        catalogTreeModule.deleteCatalogElement(child.getId());
                    }
                }

                int size = view.getFields().size();
                Map<String, Object> fieldAliasMap = new HashMap<String, Object>();
                for (int i = 0; i < size; i++) {
                    BusinessViewOutputField field = view.getFields().get(i);
                    // Duplicates are detected on the alias only. Each field is recorded under its
                    // alias, or under its name when the alias is empty. So a later field whose
                    // alias equals an earlier alias, or an earlier alias-less field's name, is
                    // rejected.
                    if(fieldAliasMap.containsKey(field.getAlias())){
                        throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER).setDetail(": " + field.getAlias());
                    }
                    if(!StringUtil.isNullOrEmpty(field.getAlias())){
                        fieldAliasMap.put(field.getAlias(), field);    
                    }
                    else{
                        fieldAliasMap.put(field.getName(), field);
                    }
                   // Fields that already have a node are matched by name, not id. Their alias and
                   // description are updated and they are reordered to size-i, the same descending
                   // scheme as createBusinessView.
                   if(!existFieldList.contains(field.getId())){
                       for(ICatalogElement child:children){
                           if(child.getName().equals(field.getName())){
                        	   JSONObject obj = new JSONObject();
                        	   obj.put("alias", field.getAlias());
                        	   obj.put("desc", field.getDesc());
                        	   obj.put("checkedAlias", true);
                               catalogTreeModule.updateCatalogNode(child.getId(), obj.toString(), null);
                               catalogTreeModule.changeOrder(child.getId(), size-i);
                           }
                       }
                   }
                   else{
                        FreeQueryDAOFactory.getBusinessViewFieldDAO().save(field);

                        // defaultSubQueryElement is the value read before the loop, so the
                        // sub-query node is created here only if it was missing at that point.
                        if (isProcQuery && defaultSubQueryElement == null){
                            IResource res = new IResource() {
                                public String getName() {
                                    return StringUtil.getLanguageValue("subquery1");
                                }

                                public String getId() {
                                    return defaultSubQueryElementId;
                                }

                                public String getDesc() {
                                    return null;
                                }

                                public String getAlias() {
                                    return StringUtil.getLanguageValue("subquery1");
                                }
                            };
                            catalogTreeModule.createResourceNode(view.getId(), res, CatalogElementType.PROC_SUBQUERY.name(), 0);
                        }

                        catalogTreeModule.createResourceNode(CatalogElementType.PROC_BUSINESS_VIEW.name().equals(viewCatalog.getType())? defaultSubQueryElementId:viewCatalog.getId(), field, CatalogElementType.BUSINESS_VIEW_FIELD.name(), size-i);
                        //基于SQL的业务主题存储字段前缀参数
                        if("TEXT_BUSINESS_VIEW".equals(viewCatalog.getType())
                                || "BUSINESS_VIEW".equals(viewCatalog.getType())
                                || "RAWSQL_BUSINESS_VIEW".equals(viewCatalog.getType())){
                            JSONObject paramJObj = parameterSettingMap.get(field.getId());
                            String dsId = view.getDataSource().getId();
                            if(paramJObj != null){
                                try {
                                    Parameter p = (Parameter)JSONUtil.jsonToObject(paramJObj, Parameter.class, Parameter.class);
                                    MetaDataServiceImpl.getInstance().createFieldDefaultParameterInner(dsId, field.getId(), field.getName(), field.getAlias(), field.getDataType(), null, "", p, false);
                                }catch (Exception e){}
                            }
                        }
                   }
                }
            // The view's own alias and description are written last, after all field nodes are in
            // place.
            catalogTreeModule.updateCatalogElement(viewCatalog.getId(), view.getAlias(), view.getDesc());
        }catch(RuntimeException ex){
            ResourceTreeNodeDAO.getInstance().removeNullObjectFromCache(updateNodes);
            throw ex;
        }
    }
    
    /**
     * Walks the tree depth first. Field elements are collected as leaves and their children are
     * not searched. Any other element is descended into, so fields inside folders are found in
     * tree order.
     */
    private void collectFieldElements(List<? extends ICatalogElement> elems, List<ICatalogElement> result) {
        for (ICatalogElement elem : elems) {
            if (CatalogElementType.BUSINESS_VIEW_FIELD.name().equals(elem.getType())) {
                result.add(elem);
            } else {
                collectFieldElements(catalogTreeModule.getChildElements(elem.getId()), result);
            }
        }
    }
    
    // 返回的是字段主键Id和类型对照表
    public Map<String, ValueType> getValueTypeMap(String xml) {
        Map<String, ValueType> map = new HashMap<String, ValueType>();
        Document doc = XmlUtility.parse(xml);
        Element root = (Element) doc.getFirstChild();
        NodeList tmpNodeList = root.getElementsByTagName("workspace");
        if (tmpNodeList.getLength() > 0) {
            Element node = (Element) tmpNodeList.item(0);
            Element elFields = (Element) node.getElementsByTagName("outputfields").item(0);
            NodeList fieldList = elFields.getElementsByTagName("field");
            int count = fieldList.getLength();
            for (int i = 0; i < count; i++) {
                Element fieldNode = (Element) fieldList.item(i);
                String businessViewId = fieldNode.getAttribute("business-view-id");
                String tmp = fieldNode.getAttribute("id");
                String fid = "";
                ValueType dataType = null;
                // DOM returns an empty string for a missing attribute. A field with no id
                // therefore keys its type under "", and later such fields overwrite earlier ones.
                if (tmp != null && !"".equals(tmp.trim())) {
                    // With business-view-id "bv1", the key is "BizViewOutField.bv1." followed by
                    // the fid that getFidFromId extracts from the id attribute.
                    fid = "BizViewOutField." + businessViewId + "." + BusinessViewOutputFieldBO.getFidFromId(tmp);
                }
                // Only fields with a non-blank data-type are added. valueOf uses the untrimmed
                // attribute and throws IllegalArgumentException for a name that is not a ValueType
                // constant.
                if (fieldNode.getAttribute("data-type").trim().length() > 0) {
                    dataType = ValueType.valueOf(fieldNode.getAttribute("data-type"));
                    map.put(fid, dataType);
                }

            }

        }
        return map;
    }

	public String createJavaDataSource(String id, String name, String alias,
			String desc) {
		// Passes the arguments unchanged to DataSourceService and returns its result.
		return DataSourceService.getInstance().createJavaDataSource(id, name, alias, desc);
	}
}
