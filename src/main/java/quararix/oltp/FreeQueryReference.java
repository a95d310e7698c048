/*
 * Collects, for one catalog element at a time, the IDs of the resources it depends on and of the
 * resources it affects, plus any text worth indexing, and wraps them with the element's full
 * catalog path in a RefResource. getResource first filters the element with accept. It then
 * switches on the element type and reads the matching definition from metadata services, DAOs, XML
 * definitions or JSON settings. Expression and script text found along the way is scanned for
 * embedded IDs by getIdsFromText, while link and jump-rule text goes through getTargetReportIds
 * after removeCommentText strips comments. The count and resourcePacks fields carry state across
 * calls during a full rebuild until resetObjectCache clears them, and beforeRebuildAll and
 * afterRebuildAll fill and drop the basic-field cache around such a pass.
 */
package quararix.oltp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.QuararixException;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.chart.IChartService;
import quararix.freequery.basicdata.HANAHelper;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.basicdata.ReIndexingCache;
import quararix.freequery.client.businesstheme.BusinessThemeService;
import quararix.freequery.client.filter.FilterService;
import quararix.freequery.client.permission.GroupElement;
import quararix.freequery.client.permission.RoleElement;
import quararix.freequery.client.permission.RowPermissionApplyRange;
import quararix.freequery.client.permission.RowPermissionBO;
import quararix.freequery.client.permission.UserElement;
import quararix.freequery.jump.JumpRuleMatcher;
import quararix.freequery.metadata.AbstractFieldBO;
import quararix.freequery.metadata.AbstractQuery;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.metadata.ProcedureQuery;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicProcedureField;
import quararix.freequery.repository.BasicProcedureResultSet;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.BusinessObject;
import quararix.freequery.repository.BusinessTheme;
import quararix.freequery.repository.BusinessView;
import quararix.freequery.repository.BusinessViewOutputField;
import quararix.freequery.repository.CalcField;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.ExtractTable;
import quararix.freequery.repository.Filter;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.freequery.repository.JumpRule;
import quararix.freequery.repository.OrderRule;
import quararix.freequery.repository.Parameter;
import quararix.freequery.repository.Report;
import quararix.freequery.repository.RowPermission;
import quararix.freequery.repository.TableLinkView;
import quararix.freequery.repository.TempTable;
import quararix.freequery.repository.TransformRule;
import quararix.freequery.repository.URLLink;
import quararix.freequery.repository.UserProperty;
import quararix.freequery.repository.ViewBindParam;
import quararix.freequery.repository.mask.MaskingRuleField;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.macro.IMacroGuide;
import quararix.macro.IMacroService;
import quararix.macro.IResourcePack;
import quararix.metadata.IReference;
import quararix.metadata.MetadataErrorCode;
import quararix.metadata.assist.RefResource;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.pool.BusinessViewBOPool;
import quararix.scheduletask.ITask;
import quararix.scheduletask.TaskType;
import quararix.scheduletask.schedule.ScheduleBO;
import quararix.scheduletask.schedule.ScheduleFactory;
import quararix.scheduletask.task.ExportPageTaskBO;
import quararix.scheduletask.task.ExportReportTaskBO;
import quararix.scheduletask.task.ExportReportsTaskBO;
import quararix.scheduletask.task.FillDataTaskBO;
import quararix.scheduletask.task.OfflinePageTaskBO;
import quararix.scheduletask.task.SelfDefineTaskBO;
import quararix.scheduletask.task.TaskBO;
import quararix.scheduletask.task.TaskFactory;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * 即席查询的引用关系 .
 */
public class FreeQueryReference implements IReference, IReference.RebuildAllIndexListener {

	/**
	 * Loaded lazily, under the instance lock, the first time a SIMPLE_REPORT element is processed
	 * while a macro service exists; later reports reuse the same list until resetObjectCache sets
	 * it back to null.
	 */
	private List<? extends IResourcePack> resourcePacks = null;  //重建索引时，缓存资源包对象
	/**
	 * Raised once for every element that passes accept in getResource, whatever branch it then
	 * takes and even if that branch throws; each time it reaches a multiple of 1000 the composite
	 * catalog cache is cleared.
	 */
	private int count = 0;	// 重建索引时，统计已获取引用资源的条数

	/**
	 * 清除全局缓存如：resourcePacks，并重置计数
	 */
	public void resetObjectCache() {
		// With count back at zero the cache clearing restarts its 1000-element cadence, and a null
		// resourcePacks makes the next report fetch the packs from the macro service again.
		count = 0;
		resourcePacks = null;
	}
	
	/**
	 * Returns true only for an exact, case-sensitive match against the name of one of the listed
	 * CatalogElementType constants; a null or unlisted type gives false. Several listed types,
	 * such as SECURITY_MANAGER or TASKS, have no case in getResource's switch and so yield a
	 * RefResource with empty ID lists and null content. The list is rebuilt on every call.
	 */
	public boolean accept(String type) {
		List<String> types = Arrays.asList(CatalogElementType.SECURITY_MANAGER.name(), CatalogElementType.ROLE_MANAGER.name(),
			CatalogElementType.ADVANCED_SECURITY.name(), CatalogElementType.USER_PROPERTIES.name(), CatalogElementType.MACROS.name(),
			CatalogElementType.JUMPRULES.name(), CatalogElementType.TRANSFORMRULES.name(), CatalogElementType.ORDERRULES.name(),
			CatalogElementType.TASKS.name(), CatalogElementType.SCHEDULES.name(), CatalogElementType.DATAFORMATS.name(), 
			CatalogElementType.DATATYPE_REF_PARAM.name(), CatalogElementType.OPTIONS.name(), CatalogElementType.ROW_PERMISSION.name(),
			CatalogElementType.DATASOURCES.name(), CatalogElementType.CALC_FIELDS.name(), CatalogElementType.FILTERS.name(),
			CatalogElementType.LINK_VIEWS.name(), CatalogElementType.BUSINESS_THEMES.name(), CatalogElementType.FUNCTIONS.name(),
			CatalogElementType.SYSTEM_FUNCTIONS.name(), CatalogElementType.DB_FUNCTIONS.name(), CatalogElementType.PARAMS.name(),
			CatalogElementType.DEFAULT_TREENODE.name(), CatalogElementType.SYSTEM_TREENODE.name(), CatalogElementType.SELF_TREENODE.name(),
			CatalogElementType.DB_FUNCTION.name(), CatalogElementType.FAVORITE_TREENODE.name(), CatalogElementType.DATA_MANAGEMENT.name(),
			CatalogElementType.PUBLISH_THEMES.name(), CatalogElementType.PUBLISH_THEME.name(), CatalogElementType.MANAGEMENT_TOOL.name(), 
			CatalogElementType.SCHEDULETASK.name(), CatalogElementType.SCHEDULEMANAGE.name(), CatalogElementType.BUSINESSVIEWS.name(),
		    CatalogElementType.FILE_RESOURCE.name(), CatalogElementType.MACRO.name(), CatalogElementType.JUMPRULE.name(), 
			CatalogElementType.DATASOURCE.name(), CatalogElementType.UNIONDATASOURCE.name(), CatalogElementType.SCRIPTDATASOURCE.name(), 
			CatalogElementType.JAVA_DATASOURCE.name(), CatalogElementType.SCHEMA.name(), CatalogElementType.JAVA_QUERY_DEFINE.name(), 
			CatalogElementType.BASETABLE_REF.name(), CatalogElementType.BASETABLE.name(), CatalogElementType.BASEVIEW_REF.name(),
			CatalogElementType.BASEVIEW.name(), CatalogElementType.FIELD.name(), CatalogElementType.JAVA_QUERY_DEFINE_FIELD.name(), 
			CatalogElementType.BASEPROCEDURE.name(), CatalogElementType.PROC_RESULTSET.name(), CatalogElementType.PROC_SUBQUERY.name(), 
			CatalogElementType.PROC_FIELD.name(), CatalogElementType.TEMPTABLEWORKSPACE.name(), CatalogElementType.FUNCTION.name(), 
			CatalogElementType.BUSINESS_VIEW_FIELD.name(), CatalogElementType.BI3OLAP_REPORT.name(), CatalogElementType.URL.name(), 
			CatalogElementType.CALC_FIELD.name(), CatalogElementType.FILTER.name(), CatalogElementType.LINK_VIEW.name(), 
			CatalogElementType.BUSINESS_THEME.name(), CatalogElementType.BUSINESS_OBJECT.name(), CatalogElementType.BUSINESS_ATTRIBUTE.name(),
			CatalogElementType.USER_PROPERTY.name(), CatalogElementType.PARAM.name(), CatalogElementType.PROC_BUSINESS_VIEW.name(), 
			CatalogElementType.TEXT_BUSINESS_VIEW.name(), CatalogElementType.RAWSQL_BUSINESS_VIEW.name(), CatalogElementType.JAVA_BUSINESS_VIEW.name(), 
			CatalogElementType.BUSINESS_VIEW.name(), CatalogElementType.SIMPLE_REPORT.name(), CatalogElementType.TRANSFORMRULE.name(), 
			CatalogElementType.ORDERRULE.name(), CatalogElementType.TASK.name(), CatalogElementType.SCHEDULE.name(), 
			CatalogElementType.QUARARIX_UNIONDB.name(), CatalogElementType.QUARARIX_CACHE.name(), CatalogElementType.MASKINGRULE.name(),
			CatalogElementType.MASKINGRULES.name());
		return types.contains(type);
	}
	
	/**
	 * Returns null for a null element or one whose type accept rejects; otherwise the result holds
	 * refIdList (what the element depends on) and affIdList (what it affects, filled only on the
	 * jump-rule path that macros also reach). In many branches a definition that cannot be loaded
	 * just leaves both lists empty. Neither list is deduplicated apart from the masking-rule sets
	 * and getIdsFromText's own check. Elements under certain OLAP dataset nodes make it throw a
	 * QuararixException with PROHIBIT_BUILD_INDEX instead of returning.
	 */
	public RefResource getResource(ICatalogElement catalog) {
		if (catalog == null || !accept(catalog.getType())) {
			return null;
		}
		// Counted before any lookup, so the 1000-element cadence below tracks accepted elements
		// rather than successful ones.
		count++;
		MetaDataServiceImpl metaDataServiceImpl = MetaDataServiceImpl.getInstance();
		ICatalogTreeModule catalogTreeModule = FreeQueryModule.getInstance().getCatalogTreeModule();
		IMacroService macroService = FreeQueryModule.getInstance().getMacroService();
		IChartService chartService = FreeQueryModule.getInstance().getChartService();
		// accept only lets through names of existing constants, so valueOf cannot fail at this
		// point.
		CatalogElementType elementType = CatalogElementType.valueOf(catalog.getType());
		String id = catalog.getId();
		String path = catalogTreeModule.getCatalogElementFullPath(id);
		List<String> refIdList = new ArrayList<String>();  //存储引用它的资源Id的集合
		List<String> affIdList = new ArrayList<String>();  //存储将影响的资源Id的集合
		// Stays null unless a branch sets it; when non-null it is scanned for embedded IDs after
		// the switch and is also stored in the result.
		String content = null;  //新建索引的内容
		
		switch (elementType) {
		// A schema references its datasource node. The parent is checked first; if its type does
		// not end in DATASOURCE the grandparent is tried, which covers schemas sitting under an
		// intermediate node. The suffix test matches DATASOURCE, UNIONDATASOURCE, SCRIPTDATASOURCE
		// and JAVA_DATASOURCE alike; if neither level matches, nothing is referenced.
		case SCHEMA:  //数据模式 .
			ICatalogElement pEl = catalogTreeModule.getParentCatalogElement(id);  //上级节点(数据源)
			if (pEl == null) {
				break;
			}
			if (!pEl.getType().endsWith("DATASOURCE")) {
				pEl = catalogTreeModule.getParentCatalogElement(pEl.getId());  //上级节点(智能数据集数据源节点)
			}
			if (pEl == null || !pEl.getType().endsWith("DATASOURCE")) {
				break;
			}
			refIdList.add(pEl.getId());
			break;
		// Tables, views and their REF forms reference their schema, a temp-space owner when stored
		// there, view bind parameters, extract tables on the cache datasource and, for union
		// datasources, the source table in the origin datasource.
		case BASETABLE_REF:
		case BASETABLE:
		case BASEVIEW_REF:
		case BASEVIEW:
			BasicTable basicTab = metaDataServiceImpl.getTable(id);
			if (basicTab == null) {
				break;
			}
			String tabSchemaName = basicTab.getSchema();
			DataSource tableDs = basicTab.getDataSource();
			//表所属的数据模式Id
			String tabSchemaId = this.buildSchemaId(tableDs, tabSchemaName, id);
			if (tabSchemaId != null) {
				refIdList.add(tabSchemaId);
			}
			
			// Example: for datasource name DS1, an id containing .TEMP.DS1. marks a temp-space
			// table, and its TempTable record supplies the ID of the resource that owns it.
			boolean isTempTable = (id.indexOf(".TEMP." + tableDs.getName() + ".") != -1);	//表是否为临时存储空间下存放的表
			if(isTempTable) {
				TempTable tmpTable = metaDataServiceImpl.getTempTable(id);
				if (tmpTable != null && tmpTable.getResId() != null) {
					refIdList.add(tmpTable.getResId());
				}
			}
			
			// Bind parameters and the cache-datasource lookup are checked only for BASEVIEW; the
			// REF forms and plain tables skip this block.
			if(elementType == CatalogElementType.BASEVIEW) {
				//获取参数信息
				List<ViewBindParam> viewBindParams = FreeQueryDAOFactory.getViewBindParamDAO().findByViewId(basicTab.getId());
				if(viewBindParams != null && viewBindParams.size() > 0) {
					for(ViewBindParam p : viewBindParams) {
						String bindParamId = p.getBindParamId();
						// Each non-empty bind parameter string is expanded by
						// HANAHelper.getBindParamIds, and every ID it returns is referenced.
						if(!StringUtil.isNullOrEmpty(bindParamId)) {
							refIdList.addAll(HANAHelper.getBindParamIds(bindParamId));
						}
					}
				}
				
				//QuararixCache数据源下的视图
				if (tableDs != null && ("DS.QuararixCache".equals(tableDs.getId()) || "QuararixCache".equals(tableDs.getId()))) {
					//根据表名称获取数据表
					ExtractTable existTable = FreeQueryDAOFactory.getExtractTableDao().getOneByTableName(basicTab.getName());
					// A view on the cache datasource, whose id is DS.QuararixCache or
					// QuararixCache, references the extract table that carries the view's name,
					// and falls back to the bare name when no extract table or extract table id is
					// found.
					if(existTable != null && existTable.getId() != null) {
						refIdList.add(existTable.getId());
					}else {
						refIdList.add(basicTab.getName());
					}
				}
			}
			
			//表属于联合数据源，添加其来源表的id
			if (tableDs != null && tableDs.getId().startsWith("DS.QuararixUnionDB.")) {
				// For a table in a DS.QuararixUnionDB. datasource, the ID of its source table is
				// rebuilt from the name (or the id of the extract table found by that name) plus
				// an origin datasource and schema. The origin comes from this table's schema,
				// which has the form origin datasource name, dot, schema name.
				String name = basicTab.getName();
				
				//根据表名称获取数据表
				ExtractTable existTable = FreeQueryDAOFactory.getExtractTableDao().getOneByTableName(basicTab.getName());
				if(existTable != null && existTable.getId() != null) {
					name = existTable.getId();
				}
				
				//schema：来源数据源名.数据模式名
			    String schema = basicTab.getSchema();
				// Without a name or schema no source ID can be formed; this break leaves the whole
				// switch, not only the if.
				if (StringUtil.isNullOrEmpty(name) || StringUtil.isNullOrEmpty(schema)) {
					break;
				}
				
				//原数据源/数据模式
				String originDsName = "";
				String originSchema = "";					
				//如果是导入SmartbiCache的节点，如果原数据源是SmartbiCache，原Schema：固定值smartbicache.shive
				if (tableDs.getId().startsWith("DS.QuararixUnionDB.QuararixCache") && "smartbicache.shive".equals(schema)) {
					// For a union datasource whose id starts with DS.QuararixUnionDB.QuararixCache
					// and whose schema is that fixed literal, the origin is the QuararixCache
					// datasource with the same schema.
					originDsName = "QuararixCache";
					originSchema = "smartbicache.shive";
				} else {
					// Otherwise the schema is split on dots, and only exactly two parts set the
					// origin: ORA.HR gives datasource ORA and schema HR, while any other shape
					// leaves both parts empty.
					String[] dsnameAndSchemaName = schema.split("\\.");
					if (dsnameAndSchemaName.length == 2) {
						originDsName = dsnameAndSchemaName[0];
						originSchema = dsnameAndSchemaName[1];
						//schema为DEFAULT特殊处理
						if ("DEFAULT".equals(originSchema)) {
							// DEFAULT becomes the literal null, the same text buildSchemaId uses
							// for a missing schema.
							originSchema = "null";
						}
					}
				}
				// Example: origin ORA and HR with name EMP gives TAB.ORA.HR.EMP, while name
				// REF.EMP drops its prefix and gives TABREF.ORA.HR.EMP.
				if(name.startsWith("REF.") ) {
					//名称以REF.开头，拼接TABREF
					refIdList.add("TABREF." + originDsName + "." + originSchema + "." + name.substring("REF.".length()));
				} else {
					//拼接TAB
					refIdList.add("TAB." + originDsName + "." + originSchema + "." + name);
				}
			}
			break;
		// Procedures reference only their schema, built by buildSchemaId the same way as for
		// tables.
		case BASEPROCEDURE:
			BasicProcedure basicProc = metaDataServiceImpl.getProcedure(id);
			if (basicProc == null) {
				break;
			}
			String procSchemaName = basicProc.getSchema();
			String procSchemaId = this.buildSchemaId(basicProc.getDataSource(), procSchemaName, id);
			if (procSchemaId != null) {
				refIdList.add(procSchemaId);
			}
			
			break;
		// A procedure subquery references its parent catalog node.
		case PROC_SUBQUERY:
			ICatalogElement subQueryParentElement = catalogTreeModule.getParentCatalogElement(id);
			if(subQueryParentElement == null)
				break;
			
			refIdList.add(subQueryParentElement.getId());
			break;
		// A procedure field references the result set it belongs to, and that result set in turn
		// references its procedure in the next case.
		case PROC_FIELD:
			BasicProcedureField basicProcField = metaDataServiceImpl.getProcedureField(id);
			if (basicProcField == null) {
				break;
			}
			refIdList.add(basicProcField.getProcedureResult().getId());
			break;
		case PROC_RESULTSET:
			BasicProcedureResultSet basicProcResultSet = metaDataServiceImpl.getProcedureResultSet(id);
			if (basicProcResultSet != null) {
				refIdList.add(basicProcResultSet.getProcedure().getId());
			}
			break;
		// A field references its table and every masking rule applied to it; the set keeps each
		// rule id to one entry, while the masking-rule field id is added once per masking-rule
		// field.
		case FIELD:
			BasicField basicField = metaDataServiceImpl.getField(id);
			if (basicField != null) {
				refIdList.add(basicField.getTable().getId());
				List<MaskingRuleField> maskingRuleFields = metaDataServiceImpl.getMaskingRuleFieldByFieldId(id);
				if (maskingRuleFields != null) {
					Set<String> set = new HashSet<String>();
					for (MaskingRuleField maskingRuleField : maskingRuleFields) {
						String ruleId = maskingRuleField.getMaskingRule().getId();
						if (!set.contains(ruleId)) {
							refIdList.add(ruleId);
							set.add(ruleId);
						}
						refIdList.add(maskingRuleField.getFieldId());
					}
				}
			}
			break;
		case BUSINESS_VIEW_FIELD:
			// A business-view field under an OLAP_DATASET node is refused with
			// PROHIBIT_BUILD_INDEX before anything is loaded.
			ICatalogElement parent = catalogTreeModule.getParentCatalogElement(id);
			if (parent != null && "OLAP_DATASET".equals(parent.getType())) {
				throw new QuararixException(MetadataErrorCode.PROHIBIT_BUILD_INDEX);
			}
			BusinessViewOutputField field = FreeQueryDAOFactory.getBusinessViewFieldDAO().load(id);
			if (field == null) {
				break;
			}
			BusinessView fieldView = field.getView();
			if (fieldView == null) {
				break;
			}
			ICatalogElement viewCatalog = catalogTreeModule.getCatalogElementById(fieldView.getId());
			// viewType is null when the view has no catalog node, which skips both special cases
			// below and leaves just the view id.
			CatalogElementType viewType = (viewCatalog == null) ? null : CatalogElementType.valueOf(viewCatalog.getType());
			// A field of a procedure view references its parent catalog node instead of the view,
			// and the break also skips the view id added at the end.
			if (viewType == CatalogElementType.PROC_BUSINESS_VIEW && parent != null) {
				//存储过程视图的字段引用其上级节点
				refIdList.add(parent.getId());
				break;
			}
			if (viewType == CatalogElementType.BUSINESS_VIEW) {
				//在视图定义中查找当前字段引用的字段及脱敏规则
				Document fieldDoc = XmlUtility.parse(fieldView.getDefineXml());
				// For a regular view, the define XML is searched under its first outputfields
				// element for the child whose id attribute equals this field's id. That child's
				// masking-rule-id list and referenced-field-id are added, and the loop stops at
				// the first match. Every child of outputfields must be an element for the cast to
				// succeed.
				Element fieldRoot = (Element) fieldDoc.getFirstChild();
				NodeList viewFieldNodeList = fieldRoot.getElementsByTagName("outputfields");
				if (viewFieldNodeList != null && viewFieldNodeList.getLength() > 0) {
					viewFieldNodeList = viewFieldNodeList.item(0).getChildNodes();
				}
				if (viewFieldNodeList != null && viewFieldNodeList.getLength() > 0) {
					for (int i = 0; i < viewFieldNodeList.getLength(); i++) {
						Element node = (Element) viewFieldNodeList.item(i);
						if (StringUtil.equals(id, node.getAttribute("id"))) {
							String refFieldId = node.getAttribute("referenced-field-id");
							String maskingRuleId = node.getAttribute("masking-rule-id");
							if (!StringUtil.isNullOrEmpty(maskingRuleId)) {
								// Masking rule ids are comma-separated, so R1,R2 adds R1 and R2; a
								// missing attribute comes back from DOM as an empty string and is
								// skipped.
								refIdList.addAll(Arrays.asList(maskingRuleId.split(",")));
							}
							if (!StringUtil.isNullOrEmpty(refFieldId)) {
								refIdList.add(refFieldId);
							}
							break;
						}
					}
				}
			}
			// Every field that is not a procedure-view field also references its own view.
			refIdList.add(fieldView.getId());
			break;
		case JAVA_QUERY_DEFINE:
			// A Java query definition under an OLAP_DATASET_REF_RES node is refused; otherwise it
			// references its parent node.
			ICatalogElement pe = catalogTreeModule.getParentCatalogElement(id);  //上级节点(智能数据集数据源节点)
			if (pe != null) {
				if("OLAP_DATASET_REF_RES".equals(pe.getType())) {
					throw new QuararixException(MetadataErrorCode.PROHIBIT_BUILD_INDEX/**禁止重建索引**/);
				}
				refIdList.add(pe.getId());
			}
			JavaQueryDefine javaQueryDefine = FreeQueryDAOFactory.getJavaQueryDefineDAO().load(id);
			String defineClass = (javaQueryDefine == null) ? null : javaQueryDefine.getClassName();
			// Only the four listed OLAP query classes are read for a ReportId; any other class, or
			// a missing definition, ends the case here.
			if (!"quararix.olap.meta.OlapQueryData".equals(defineClass) && !"quararix.olap.meta.OlapQueryDataWithFixedGrid".equals(defineClass)
				&& !"quararix.olap.meta.OlapDatasetWithFixedGrid".equals(defineClass) && !"quararix.olap.meta.OlapQueryDataWithMDX".equals(defineClass)) {
				break;
			}
			// The configs string is parsed as a JSON object, and its ReportId, when present, is
			// referenced.
			JSONObject jObj = JSONObject.fromString(javaQueryDefine.getConfigs());
			if (jObj.has("ReportId")) {
				refIdList.add(jObj.getString("ReportId"));
			}
			break;
		case JAVA_QUERY_DEFINE_FIELD:
			// pe is the variable declared in the JAVA_QUERY_DEFINE case, reused because all switch
			// cases share one scope. A Java query field is refused when its grandparent is an
			// OLAP_DATASET_REF_RES node, and otherwise references its parent definition.
			ICatalogElement pEle = catalogTreeModule.getParentCatalogElement(id);
			if (pEle != null) {
				pe = catalogTreeModule.getParentCatalogElement(pEle.getId());
				if(pe != null && "OLAP_DATASET_REF_RES".equals(pe.getType())) {
					throw new QuararixException(MetadataErrorCode.PROHIBIT_BUILD_INDEX/**禁止重建索引**/);
				}
				refIdList.add(pEle.getId());
			}
			break;
		case DATASOURCE:
		case UNIONDATASOURCE:
		case SCRIPTDATASOURCE:
		case JAVA_DATASOURCE:
		case QUARARIX_UNIONDB:
		case QUARARIX_CACHE:
			// A union-datasource id maps to the datasource it wraps: DS.QuararixUnionDB.ORA
			// references DS.ORA.
			if (id != null && id.startsWith("DS.QuararixUnionDB.")) {
				//数据源SmartbiUnionDB作为一种服务，以DS.QuararixUnionDB类似的命名规范，将能被识别能用的DS作为真正的数据源id加入refId中
				refIdList.add("DS." + id.substring("DS.QuararixUnionDB.".length()));
			}
			// A plain datasource with the QUARARIX_EXCEL driver whose URL starts with the
			// file-resource prefix references that file resource;
			// jdbc:quararix:excel:fileresource: RES1 yields RES1 after trimming.
			if (elementType == CatalogElementType.DATASOURCE) {
				DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(id);
				if (ds != null && ds.getDriverType() == DBType.QUARARIX_EXCEL) {
					String prefix = "jdbc:quararix:excel:fileresource:";
					if (!StringUtil.isNullOrEmpty(ds.getUrl()) && ds.getUrl().startsWith(prefix)) {
						String resId = ds.getUrl().substring(prefix.length()).trim();
						refIdList.add(resId);
					}
				}
			}
			break;
		case URL:
		case BI3OLAP_REPORT:
			// URL links index their URL text and reference the report id that getTargetReportIds
			// finds in it in URL mode, plus every non-empty biParamId in the customParams array of
			// the JSON setting.
			URLLink url = metaDataServiceImpl.getURLLink(id);
			if (url == null) {
				break;
			}
			content = url.getUrl();
			List<String> urlTargetIds = getTargetReportIds(content, true);
			if (urlTargetIds != null && urlTargetIds.size() > 0) {
				refIdList.addAll(urlTargetIds);
			}
			String setting = url.getSetting();
			if (!StringUtil.isNullOrEmpty(setting)) {
				JSONArray customParams = JSONObject.fromString(setting).optJSONArray("customParams");
				if (customParams != null) {
					for (int i = 0; i < customParams.length(); i++) {
						String paramId = customParams.getJSONObject(i).optString("biParamId");
						if (!StringUtil.isNullOrEmpty(paramId)) {
							refIdList.add(paramId);
						}
					}
				}
			}
			break;
		case MACRO:
			// No break follows this case, so a macro continues into the jump-rule handling with
			// the same id.
			JumpRule macroRule = metaDataServiceImpl.getJumpRule(id);
			if (macroRule != null) {
				content = macroRule.getDisplay();
			}
			// 继续按跳转规则处理
		case JUMPRULE:
			JumpRule jumpRule = metaDataServiceImpl.getJumpRule(id);
			if (jumpRule == null) {
				break;
			}
			// The matcher's datasource, business-view and simple-report lists go to affIdList: the
			// resources this rule affects, not ones it depends on.
			JumpRuleMatcher ruleMatcher = jumpRule.getMatcher();
			if (ruleMatcher.getDatasourceIDList() != null) {
				affIdList.addAll(ruleMatcher.getDatasourceIDList());
			}
			if (ruleMatcher.getBusinessViewIDList() != null) {
				affIdList.addAll(ruleMatcher.getBusinessViewIDList());
			}
			if (ruleMatcher.getSimpleReportIDList() != null) {
				affIdList.addAll(ruleMatcher.getSimpleReportIDList());
			}
			
			// The action script is scanned for context.open calls to find the reports it opens,
			// which become references.
			String actionText = jumpRule.getAction();
			List<String> targetReportIds = getTargetReportIds(actionText, false);
			if (targetReportIds != null && targetReportIds.size() > 0) {
				refIdList.addAll(targetReportIds);
			}
			// Content is the display text, a space and the action; when both are null or blank it
			// becomes null, so nothing is scanned or indexed.
			content = "";
			String displayText = jumpRule.getDisplay();
			if (displayText != null) {
				content += displayText;
			}
			if (actionText != null) {
				content += " " + actionText;
			}
			if ("".equals(content.trim())) {
				content = null;
			}
			break;
		// Calculated fields, user properties, transform rules and order rules follow one pattern:
		// reference the owning datasource and index the expression or rule text.
		case CALC_FIELD:
			CalcField calcField = metaDataServiceImpl.getCalcField(id);
			if (calcField != null) {
				refIdList.add(calcField.getDataSource().getId());
				content = calcField.getExpression();
			}
			break;
		// A filter also references its theme when it has one, besides its datasource and
		// expression.
		case FILTER:
			Filter filter = metaDataServiceImpl.getFilterById(id);
			if (filter != null) {
				refIdList.add(filter.getDataSourceId());
				if (filter.getThemeId() != null) {
					refIdList.add(filter.getThemeId());
				}
				content = filter.getExpression();
			}
			break;
		case LINK_VIEW:
			TableLinkView tableLinkView = metaDataServiceImpl.getTableLinkView(id);
			if (tableLinkView == null) {
				break;
			}
			// The table list is split on commas with the whitespace around them removed, and empty
			// items are dropped: T1 , T2,,T3 gives T1, T2 and T3.
			String tableList = tableLinkView.getTableList();
			if (tableList != null) {
				String[] tblIds = tableList.split("\\s*,\\s*");
				for (String tblId : tblIds) {
					if (!"".equals(tblId)) {
						refIdList.add(tblId);
					}
				}
			}
			break;
		case BUSINESS_THEME:
			// A theme references its datasource and every filter element that FilterService lists
			// for it.
			BusinessTheme businessTheme = metaDataServiceImpl.getBusinessTheme(id);
			if (businessTheme != null) {
				String themeDsId = businessTheme.getDataSource().getId();
				refIdList.add(themeDsId);
				List<ICatalogElement> filters = FilterService.getInstance().getFilterElementsByTheme(id);
				for (ICatalogElement ft : filters) {
					refIdList.add(ft.getId());
				}
				// With global table links, the theme references every link view on its datasource,
				// read from the rebuild cache when MetaDataServiceImpl holds one and from the DAO
				// otherwise; without global links only the theme's own link view is referenced.
				if (BusinessThemeService.getInstance().isGlobalTableLinks()) {
					ReIndexingCache reIndexingCache = MetaDataServiceImpl.getInstance().reIndexingCache;
					List<TableLinkView> linkViews = null;
					if (reIndexingCache != null) {
						linkViews = reIndexingCache.tableLinkViewsByDsCache.get(themeDsId);
					} else {
						linkViews = FreeQueryDAOFactory.getTableLinkViewDAO().getByDsId(themeDsId);
					}
					if (linkViews != null) {
						for (TableLinkView linkView : linkViews) {
							refIdList.add(linkView.getId());
						}
					}
				} else {
					refIdList.add(businessTheme.getTableLinkView().getId());
				}
			}
			break;
		// A business object references its theme and, when nested, its parent object.
		case BUSINESS_OBJECT:
			BusinessObject bizObj = metaDataServiceImpl.getBusinessObject(id);
			if (bizObj != null) {
				refIdList.add(bizObj.getTheme().getId());
				BusinessObject pObj = bizObj.getParentObject();
				if (pObj != null) {
					refIdList.add(pObj.getId());
				}
			}
			break;
		// An attribute references its object, its transform rule unless the rule is none in any
		// letter case, and its masking rules as for FIELD; its expression text is indexed.
		case BUSINESS_ATTRIBUTE:
			BusinessAttribute bizAttr = metaDataServiceImpl.getBusinessAttribute(id);
			if (bizAttr != null) {
				refIdList.add(bizAttr.getObject().getId());
				String ruleId = bizAttr.getTransformRule();
				if (ruleId != null && !"none".equalsIgnoreCase(ruleId)) {
					refIdList.add(ruleId);
				}
				content = bizAttr.getExpressionText();
				List<MaskingRuleField> maskingRuleFields = metaDataServiceImpl.getMaskingRuleFieldByFieldId(id);
				if (maskingRuleFields != null) {
					Set<String> set = new HashSet<String>();
					for (MaskingRuleField maskingRuleField : maskingRuleFields) {
						ruleId = maskingRuleField.getMaskingRule().getId();
						if (!set.contains(ruleId)) {
							refIdList.add(ruleId);
							set.add(ruleId);
						}
						refIdList.add(maskingRuleField.getFieldId());
					}
				}
			}
			break;
		case USER_PROPERTY:
			UserProperty userProperty = metaDataServiceImpl.getUserProperty(id);
			if (userProperty != null) {
				refIdList.add(userProperty.getDataSource().getId());
				content = userProperty.getExpression();
			}
			break;
		// The standby, default and root values are joined with no separator, so a^P_X^, null and b
		// give a^P_X^b; a blank result becomes null.
		case PARAM:
			Parameter param = metaDataServiceImpl.getParameter(id);
			if (param != null) {
				refIdList.add(param.getDataSource().getId());
				content = "";
				String txt = param.getStandByValue();
				if (txt != null) {
					content += txt;
				}
				txt = param.getDefaultValue();
				if (txt != null) {
					content += txt;
				}
				txt = param.getRootValue();
				if (txt != null) {
					content += txt;
				}
				if ("".equals(content.trim())) {
					content = null;
				}
			}
			break;
		case PROC_BUSINESS_VIEW:
			// The view comes from MetaDataRuntimeContext and is handed back to BusinessViewBOPool
			// both on the early exit below and after its fields are read.
			BusinessViewBO procViewBO = MetaDataRuntimeContext.getInstance().searchBusinessView(id);
			ProcedureQuery procQuery = null;
			if (procViewBO != null) {
				// The first ProcedureQuery in the HashMap's iteration order is the one used.
				HashMap<String, AbstractQuery> procViewMap = procViewBO.getQueries();
				for (String key : procViewMap.keySet()) {
					if (procViewMap.get(key) instanceof ProcedureQuery) {
						procQuery = (ProcedureQuery) procViewMap.get(key);
						break;
					}
				}
			}
			if (procQuery == null) {
				if (procViewBO != null) {
					BusinessViewBOPool.getInstance().returnObject(procViewBO.getId(), procViewBO);
				}
				break;
			}
			// procViewBO is non-null here, because procQuery can only have been set from it.
			refIdList.add(procViewBO.getDataSourceID());
			refIdList.add(procQuery.getProcedureId());
			List<AbstractFieldBO> procFieldList = procQuery.getSelectFields();
			if (procFieldList != null) {
				for (AbstractFieldBO procField : procFieldList) {
					refIdList.add(procField.getId());
				}
			}
			// Parameter map values are referenced as IDs, and each output field then adds its
			// transform rule (unless none) and its comma-separated masking rules.
			Map<String, String> procParamMap = procQuery.getParamMap();
			if (procParamMap != null) {
				refIdList.addAll(procParamMap.values());
			}
			List<BusinessViewOutputFieldBO> outFields = procViewBO.getWorkspace().getOutputFieldList();
			if (outFields != null) {
				for (BusinessViewOutputFieldBO outField : outFields) {
					String ruleId = outField.getTransformRule();
					if (ruleId != null && !"none".equalsIgnoreCase(ruleId)) {
						refIdList.add(ruleId);
					}
					String maskingRuleId = outField.getMaskingRule();
					if (!StringUtil.isNullOrEmpty(maskingRuleId)) {
						refIdList.addAll(Arrays.asList(maskingRuleId.split(",")));
					}
				}
			}
			// The select-part expression of the procedure query is the indexed text.
			content = procQuery.getSelectPartExpressionText();
			if (procViewBO != null) {
				BusinessViewBOPool.getInstance().returnObject(procViewBO.getId(), procViewBO);
			}
			break;
		case RAWSQL_BUSINESS_VIEW:
			// Raw SQL views are read from the define XML: the root's datasource-id, each child of
			// the first outputfields, each paraminfo under output-parameters, and the first
			// expression's TextValue as the indexed text.
			BusinessView bizView = FreeQueryDAOFactory.getBusinessViewDAO().load(id);
			Document doc = XmlUtility.parse(bizView.getDefineXml());
			Element root = (Element) doc.getFirstChild();
			// DOM returns an empty string for a missing attribute, which is why each attribute is
			// tested with isNullOrEmpty before use.
			String dsId = root.getAttribute("datasource-id");
			if (!StringUtil.isNullOrEmpty(dsId)) {
				refIdList.add(dsId);
			}
			NodeList outputFieldNodeList = root.getElementsByTagName("outputfields");
			if (outputFieldNodeList != null && outputFieldNodeList.getLength() > 0) {
				outputFieldNodeList = outputFieldNodeList.item(0).getChildNodes();
			}
			if (outputFieldNodeList != null && outputFieldNodeList.getLength() > 0) {
				for (int i = 0; i < outputFieldNodeList.getLength(); i++) {
					Element node = (Element) outputFieldNodeList.item(i);
					String ruleId = node.getAttribute("transform-rule-id");
					if (!StringUtil.isNullOrEmpty(ruleId)) {
						refIdList.add(ruleId);
					}
					String orderBy = node.getAttribute("orderby");
					// orderby holds either a direction keyword or the id of a custom order rule;
					// only the latter is a reference.
					if (isCustomOrderBy(orderBy)) {
						refIdList.add(orderBy);
					}
					String maskingRuleId = node.getAttribute("masking-rule-id");
					if (!StringUtil.isNullOrEmpty(maskingRuleId)) {
						refIdList.addAll(Arrays.asList(maskingRuleId.split(",")));
					}
				}
			}
			NodeList outputParamNodeList = root.getElementsByTagName("output-parameters");
			if (outputParamNodeList != null && outputParamNodeList.getLength() > 0) {
				outputParamNodeList = outputParamNodeList.item(0).getChildNodes();
			}
			if (outputParamNodeList != null && outputParamNodeList.getLength() > 0) {
				for (int i = 0; i < outputParamNodeList.getLength(); i++) {
					Element node = (Element) outputParamNodeList.item(i);
					// Only the first paraminfo of each output parameter supplies an id.
					NodeList infoNodeList = node.getElementsByTagName("paraminfo");
					if (infoNodeList != null && infoNodeList.getLength() > 0) {
						String paramId = ((Element) infoNodeList.item(0)).getAttribute("id");
						if (!StringUtil.isNullOrEmpty(paramId)) {
							refIdList.add(paramId);
						}
					}
				}
			}
			NodeList expressionNodeList = root.getElementsByTagName("expression");
			if (expressionNodeList != null && expressionNodeList.getLength() > 0) {
				Element node = (Element) expressionNodeList.item(0);
				content = node.getAttribute("TextValue");
			}
			break;
		case TEXT_BUSINESS_VIEW:
			// Text views follow the raw SQL layout and additionally reference each output field's
			// referenced-field-id.
			BusinessView bizView5 = FreeQueryDAOFactory.getBusinessViewDAO().load(id);
			Document doc5 = XmlUtility.parse(bizView5.getDefineXml());
			Element root5 = (Element) doc5.getFirstChild();
			String dsId5 = root5.getAttribute("datasource-id");
			if (!StringUtil.isNullOrEmpty(dsId5)) {
				refIdList.add(dsId5);
			}
			NodeList outputFieldNodeList5 = root5.getElementsByTagName("outputfields");
			if (outputFieldNodeList5 != null && outputFieldNodeList5.getLength() > 0) {
				outputFieldNodeList5 = outputFieldNodeList5.item(0).getChildNodes();
			}
			if (outputFieldNodeList5 != null && outputFieldNodeList5.getLength() > 0) {
				for (int i = 0; i < outputFieldNodeList5.getLength(); i++) {
					Element node = (Element) outputFieldNodeList5.item(i);
					String ruleId = node.getAttribute("transform-rule-id");
					if (!StringUtil.isNullOrEmpty(ruleId)) {
						refIdList.add(ruleId);
					}
					String orderBy = node.getAttribute("orderby");
					if (isCustomOrderBy(orderBy)) {
						refIdList.add(orderBy);
					}
					String refFieldId = node.getAttribute("referenced-field-id");
					if (!StringUtil.isNullOrEmpty(refFieldId)) {
						refIdList.add(refFieldId);
					}
					String maskingRuleId = node.getAttribute("masking-rule-id");
					if (!StringUtil.isNullOrEmpty(maskingRuleId)) {
						refIdList.addAll(Arrays.asList(maskingRuleId.split(",")));
					}
				}
			}
			NodeList outputParamNodeList5 = root5.getElementsByTagName("output-parameters");
			if (outputParamNodeList5 != null && outputParamNodeList5.getLength() > 0) {
				outputParamNodeList5 = outputParamNodeList5.item(0).getChildNodes();
			}
			if (outputParamNodeList5 != null && outputParamNodeList5.getLength() > 0) {
				for (int i = 0; i < outputParamNodeList5.getLength(); i++) {
					Element node = (Element) outputParamNodeList5.item(i);
					NodeList infoNodeList = node.getElementsByTagName("paraminfo");
					if (infoNodeList != null && infoNodeList.getLength() > 0) {
						String paramId = ((Element) infoNodeList.item(0)).getAttribute("id");
						if (!StringUtil.isNullOrEmpty(paramId)) {
							refIdList.add(paramId);
						}
					}
				}
			}
			NodeList expressionNodeList5 = root5.getElementsByTagName("expression");
			if (expressionNodeList5 != null && expressionNodeList5.getLength() > 0) {
				Element node = (Element) expressionNodeList5.item(0);
				content = node.getAttribute("TextValue");
			}
			break;
		case BUSINESS_VIEW:
			// Regular business views reference their datasource and all link views on it, then the
			// contents of every query, calculated field, output parameter and output field in the
			// define XML.
			BusinessView bizView6 = FreeQueryDAOFactory.getBusinessViewDAO().load(id);
			Document doc6 = XmlUtility.parse(bizView6.getDefineXml());
			Element root6 = (Element) doc6.getFirstChild();
			String dsId6 = root6.getAttribute("datasource-id");
			if (!StringUtil.isNullOrEmpty(dsId6)) {
				refIdList.add(dsId6);
				ReIndexingCache reIndexingCache = MetaDataServiceImpl.getInstance().reIndexingCache;
				List<TableLinkView> linkViews = null;
				if (reIndexingCache != null) {
					linkViews = reIndexingCache.tableLinkViewsByDsCache.get(dsId6);
				} else {
					linkViews = FreeQueryDAOFactory.getTableLinkViewDAO().getByDsId(dsId6);
				}
				if (linkViews != null) {
					for (TableLinkView linkView : linkViews) {
						refIdList.add(linkView.getId());
					}
				}
			}
			// Content starts empty and collects where, having and expression texts, each followed
			// by a space; it stays non-null even when nothing is added.
			content = "";
			NodeList queryNodeList = root6.getElementsByTagName("query");
			if (queryNodeList != null && queryNodeList.getLength() > 0) {
				for (int i = 0; i < queryNodeList.getLength(); i++) {
					Element queryNode = (Element) queryNodeList.item(i);
					String type = queryNode.getAttribute("type");
					// For an SQL query, every field under the-select and every table descendant is
					// referenced, and the first expression of the-where and of the-having is
					// indexed. getElementsByTagName searches all descendants, so nested field and
					// table elements count too.
					if (StringUtil.equals("SQL", type)) {
						NodeList selectNodeList = queryNode.getElementsByTagName("the-select");
						if (selectNodeList != null && selectNodeList.getLength() > 0) {
							NodeList fieldNodeList = ((Element) selectNodeList.item(0)).getElementsByTagName("field");
							if (fieldNodeList != null && fieldNodeList.getLength() > 0) {
								for (int j = 0; j < fieldNodeList.getLength(); j++) {
									Element fieldNode = (Element) fieldNodeList.item(j);
									refIdList.add(fieldNode.getAttribute("id"));
								}
							}
						}
						NodeList tableNodeList = queryNode.getElementsByTagName("table");
						if (tableNodeList != null && tableNodeList.getLength() > 0) {
							for (int j = 0; j < tableNodeList.getLength(); j++) {
								Element tableNode = (Element) tableNodeList.item(j);
								refIdList.add(tableNode.getAttribute("id"));
							}
						}
						NodeList whereNodeList = queryNode.getElementsByTagName("the-where");
						if (whereNodeList != null && whereNodeList.getLength() > 0) {
							whereNodeList = ((Element) whereNodeList.item(0)).getElementsByTagName("expression");
							if (whereNodeList != null && whereNodeList.getLength() > 0) {
								Element whereNode = (Element) whereNodeList.item(0);
								String text = whereNode.getAttribute("TextValue");
								if(!StringUtil.isNullOrEmpty(text)) {
									content += text + " ";
								}
							}
						}
						NodeList havingNodeList = queryNode.getElementsByTagName("the-having");
						if (havingNodeList != null && havingNodeList.getLength() > 0) {
							havingNodeList = ((Element) havingNodeList.item(0)).getElementsByTagName("expression");
							if (havingNodeList != null && havingNodeList.getLength() > 0) {
								Element havingNode = (Element) havingNodeList.item(0);
								String text = havingNode.getAttribute("TextValue");
								if(!StringUtil.isNullOrEmpty(text)) {
									content += text + " ";
								}
							}
						}
					} else {
						// A query of any other type contributes the first expression element found
						// anywhere under the root, once per such query.
						NodeList expressionNodeList6 = root6.getElementsByTagName("expression");
						if(expressionNodeList6 != null && expressionNodeList6.getLength() > 0) {
							Element node6 = (Element)expressionNodeList6.item(0);
							content += node6.getAttribute("TextValue") + " ";
						}
					}
				}
			}
			// Calculated fields are read from the children of the first caclfields element, with
			// the tag spelled as the XML stores it.
			NodeList calcFieldNodeList5 = root6.getElementsByTagName("caclfields");
			if (calcFieldNodeList5 != null && calcFieldNodeList5.getLength() > 0) {
				calcFieldNodeList5 = calcFieldNodeList5.item(0).getChildNodes();
				if (calcFieldNodeList5 != null && calcFieldNodeList5.getLength() > 0) {
					for (int j = 0; j < calcFieldNodeList5.getLength(); j++) {
						Element calcFieldNode = (Element) calcFieldNodeList5.item(j);
						refIdList.add(calcFieldNode.getAttribute("id"));
					}
				}
			}
			NodeList outputParamNodeList6 = root6.getElementsByTagName("output-parameters");
			if (outputParamNodeList6 != null && outputParamNodeList6.getLength() > 0) {
				outputParamNodeList6 = outputParamNodeList6.item(0).getChildNodes();
			}
			if (outputParamNodeList6 != null && outputParamNodeList6.getLength() > 0) {
				for (int i = 0; i < outputParamNodeList6.getLength(); i++) {
					Element node6 = (Element) outputParamNodeList6.item(i);
					NodeList infoNodeList = node6.getElementsByTagName("paraminfo");
					if (infoNodeList != null && infoNodeList.getLength() > 0) {
						String paramId = ((Element) infoNodeList.item(0)).getAttribute("id");
						if (!StringUtil.isNullOrEmpty(paramId)) {
							refIdList.add(paramId);
						}
					}
				}
			}
			NodeList outputFieldNodeList6 = root6.getElementsByTagName("outputfields");
			if (outputFieldNodeList6 != null && outputFieldNodeList6.getLength() > 0) {
				outputFieldNodeList6 = outputFieldNodeList6.item(0).getChildNodes();
			}
			if (outputFieldNodeList6 != null && outputFieldNodeList6.getLength() > 0) {
				for (int i = 0; i < outputFieldNodeList6.getLength(); i++) {
					Element node6 = (Element) outputFieldNodeList6.item(i);
					String ruleId = node6.getAttribute("transform-rule-id");
					if (!StringUtil.isNullOrEmpty(ruleId)) {
						refIdList.add(ruleId);
					}
					String orderBy = node6.getAttribute("orderby");
					if (isCustomOrderBy(orderBy)) {
						refIdList.add(orderBy);
					}
					String maskingRuleId = node6.getAttribute("masking-rule-id");
					if (!StringUtil.isNullOrEmpty(maskingRuleId)) {
						refIdList.addAll(Arrays.asList(maskingRuleId.split(",")));
					}
				}
			}
			break;
		case JAVA_BUSINESS_VIEW:
			// A Java view under an OLAP_DATASET_REF_RES node is refused, like its definition and
			// its fields.
			ICatalogElement parent7 = catalogTreeModule.getParentCatalogElement(id);
			if(parent7 != null && "OLAP_DATASET_REF_RES".equals(parent7.getType())) {
				throw new QuararixException(MetadataErrorCode.PROHIBIT_BUILD_INDEX/**禁止重建索引**/);
			}
			BusinessView bizView7 = FreeQueryDAOFactory.getBusinessViewDAO().load(id);
			Document doc7 = XmlUtility.parse(bizView7.getDefineXml());
			Element root7 = (Element) doc7.getFirstChild();
			// Masking rules come from every field element inside the first outputfields.
			NodeList outputFieldsList = root7.getElementsByTagName("outputfields");
			if(outputFieldsList != null && outputFieldsList.getLength() > 0) {
				Element item = (Element) outputFieldsList.item(0);
				NodeList list = item.getElementsByTagName("field");
				for(int i=0; i<list.getLength(); i++) {
					Element node6 = (Element) list.item(i);
					String maskingRuleId = node6.getAttribute("masking-rule-id");
					if(!StringUtil.isNullOrEmpty(maskingRuleId)) {
						refIdList.addAll(Arrays.asList(maskingRuleId.split(",")));
					}
				}
			}
			// Only the first query is read: its JAVA_QUERY_DEFINE_Id and that definition's parent
			// node, the id of each child of the-select, and the param attribute of each paramMap
			// child.
			NodeList queryNodeList7 = root7.getElementsByTagName("query");
			if (queryNodeList7 != null && queryNodeList7.getLength() > 0) {
				Element queryNode7 = (Element) queryNodeList7.item(0);
				String defineId = queryNode7.getAttribute("JAVA_QUERY_DEFINE_Id");
				if (!StringUtil.isNullOrEmpty(defineId)) {
					refIdList.add(defineId);
					ICatalogElement dsE = catalogTreeModule.getParentCatalogElement(defineId);
					if (dsE != null) {
						refIdList.add(dsE.getId());
					}
				}
				NodeList selectFieldNodeList = queryNode7.getElementsByTagName("the-select");
				if (selectFieldNodeList != null && selectFieldNodeList.getLength() > 0) {
					selectFieldNodeList = selectFieldNodeList.item(0).getChildNodes();
				}
				if (selectFieldNodeList != null && selectFieldNodeList.getLength() > 0) {
					for (int i = 0; i < selectFieldNodeList.getLength(); i++) {
						Element node7 = (Element) selectFieldNodeList.item(i);
						refIdList.add(node7.getAttribute("id"));
					}
				}
				NodeList paramNodeList = queryNode7.getElementsByTagName("paramMap");
				if (paramNodeList != null && paramNodeList.getLength() > 0) {
					paramNodeList = paramNodeList.item(0).getChildNodes();
				}
				if (paramNodeList != null && paramNodeList.getLength() > 0) {
					for (int i = 0; i < paramNodeList.getLength(); i++) {
						Element node7 = (Element) paramNodeList.item(i);
						refIdList.add(node7.getAttribute("param"));
					}
				}
			}
			break;
		case SIMPLE_REPORT:
			// A simple report references its chart map interval colors and chart themes, then the
			// business view named in the report XML.
			Report report = FreeQueryDAOFactory.getReportDAO().load(id);
			if (report != null) {
				refIdList.addAll(chartService.getMapIntervalColorsIdList(id));
				refIdList.addAll(chartService.getChartThemesIdList(id));
				Document doc2 = XmlUtility.parse(report.getContent());
				Element root2 = (Element) doc2.getElementsByTagName("report").item(0);
				Element bizViewElem = (Element) root2.getElementsByTagName("businessview").item(0);
				String bizViewId = bizViewElem.getAttribute("id");
				// When that view sits under an OLAP_DATASET_REF_RES node, the reference goes to
				// that node's parent rather than to the view.
				ICatalogElement catalogE = catalogTreeModule.getParentCatalogElement(bizViewId);
				if(catalogE != null && catalogE.getType().equals("OLAP_DATASET_REF_RES")) {
					//上级是多维引用资源时，引用该资源的上级节点
					refIdList.add(catalogTreeModule.getParentElement(catalogE).getId());
				}else {
					//智能数据集
					refIdList.add(bizViewId);
				}
				// Resource packs and macro guides are consulted only when a macro service is
				// available.
				if (macroService != null) {
					String resType = CatalogElementType.SIMPLE_REPORT.name();
					// resourcePacks is shared across calls, so loading it and matching against it
					// both happen under the instance lock.
					synchronized(this) {
						if(resourcePacks == null) {
							resourcePacks = macroService.getResourcePacksByType(resType);
						}
						if (resourcePacks != null && resourcePacks.size() > 0) {
							BusinessView bv = FreeQueryDAOFactory.getBusinessViewDAO().load(bizViewId);
							// Each pack is matched against the report id, the view's datasource-id
							// and the view id, and every matching pack is referenced.
							if(bv != null) { //资源包校验需要数据源id
								doc2 = XmlUtility.parse(bv.getDefineXml());
								root2 = (Element) doc2.getFirstChild();
								String dsId2 = root2.getAttribute("datasource-id");
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("SIMPLEREPORTID", id);
								map.put("DATASOURCEID", dsId2);
								map.put("BUSINESSVIEWID", bizViewId);
								for (IResourcePack pack : resourcePacks) {
									if (pack.matches(map)) {
										refIdList.add(pack.getId());
									}
								}
							}
						}
					}
					// Each macro guide's XML root supplies a tresourceid; a guide that fails to
					// parse is logged and skipped while the others are still read.
					List<? extends IMacroGuide> guides = macroService.getMacroGuidesByResId(id);
					if (guides != null) {
						for (IMacroGuide g : guides) {
							String content2 = g.getContent();
							try {
								doc2 = XmlUtility.parse(content2);
								root2 = doc2.getDocumentElement();
								String tresourceid = root2.getAttribute("tresourceid");
								refIdList.add(tresourceid);
							} catch (Exception e) {
								LoggerFactory.getLogger(this.getClass()).error(e.getMessage(), e);
							}
						}
					}
				}
			}
			break;
		case TRANSFORMRULE:
			TransformRule transformRule = metaDataServiceImpl.getTransformRule(id);
			if (transformRule == null) {
				break;
			}
			refIdList.add(transformRule.getDataSource().getId());
			content = transformRule.getRuleValue();
			break;
		case ORDERRULE:
			OrderRule orderRule = metaDataServiceImpl.getOrderRule(id);
			if (orderRule == null) {
				break;
			}
			refIdList.add(orderRule.getDataSourceId());
			content = orderRule.getDefine();
			break;
		case ROW_PERMISSION:
			// Row permissions are gathered as a whole: the element id is not used, and every
			// stored permission contributes its table, the table's datasource, each role, group
			// and user in its apply range, and its expression.
			List<RowPermission> rpList = FreeQueryDAOFactory.getRowPermissionDAO().findAll();
			if (rpList != null) {
				content = "";
				for (RowPermission rp : rpList) {
					RowPermissionBO rpBO = new RowPermissionBO(rp);
					refIdList.add(rpBO.getTable().getDataSource().getId());
					refIdList.add(rpBO.getTable().getId());
					RowPermissionApplyRange applyRange = rpBO.getApplyRange();
					if (applyRange != null) {
						List<RoleElement> roleEls = applyRange.getRoles();
						for (RoleElement roleEl : roleEls) {
							refIdList.add(roleEl.getId());
						}
						List<GroupElement> groupEls = applyRange.getGroups();
						for (GroupElement groupEl : groupEls) {
							refIdList.add(groupEl.getId());
						}
						List<UserElement> userEls = applyRange.getUsers();
						for (UserElement userEl : userEls) {
							refIdList.add(userEl.getId());
						}
					}
					// Expressions are appended with no separator; content stays null when findAll
					// returns null.
					content += rpBO.getExpression();
				}
			}
			break;
		case TASK:
			// Tasks branch on type: a self-defined task indexes its template script, a fill-data
			// task references its datasource and table, export tasks reference their report or
			// reports, an offline page references its id array, and other types add nothing.
			TaskBO taskBean = TaskFactory.load(id);
			if (taskBean == null) {
				break;
			}
			if (taskBean.getType() == TaskType.SELFDEFINE) {
				SelfDefineTaskBO selfDefineTaskBean = (SelfDefineTaskBO) taskBean;
				content = selfDefineTaskBean.getTemplateScript();
				break;
			}
			if (taskBean.getType() == TaskType.FILLDATA) {
				FillDataTaskBO fillDataTaskBean = (FillDataTaskBO) taskBean;
				refIdList.add(fillDataTaskBean.getDatasrcid());
				refIdList.add(fillDataTaskBean.getTableid());
				break;
			}
			if (taskBean.getType() == TaskType.EXPORTREPORT) {
				ExportReportTaskBO exportReportTaskBean = (ExportReportTaskBO) taskBean;
				refIdList.add(exportReportTaskBean.getReportId());
				break;
			}
			if (taskBean.getType() == TaskType.EXPORTREPORTS) {
				ExportReportsTaskBO exportReportsTaskBean = (ExportReportsTaskBO) taskBean;
				// Report ids are comma-separated, so R1,R2 adds R1 and R2.
				String[] reportIds = exportReportsTaskBean.getReportIds().split(",");
				for (String reportId : reportIds) {
					refIdList.add(reportId);
				}
				break;
			}
			if (taskBean.getType() == TaskType.EXPORTPAGE) {
				ExportPageTaskBO exportPageTaskBean = (ExportPageTaskBO) taskBean;
				refIdList.add(exportPageTaskBean.getReportId());
				break;
			}
			if (taskBean.getType() == TaskType.OFFLINEPAGE) {
				OfflinePageTaskBO taskBO = (OfflinePageTaskBO) taskBean;
				refIdList.addAll(Arrays.asList(taskBO.getIds()));
			}
			break;
		case SCHEDULE:
			// A schedule references each of its tasks by id.
			ScheduleBO scheduleBean = ScheduleFactory.load(id);
			if (scheduleBean == null) {
				break;
			}
			for (ITask task : scheduleBean.getAlltask()) {
				TaskBO taskBO = (TaskBO)task;
				refIdList.add(taskBO.getId());
			}
			break;
		default:
			break;
		}
		
		// IDs found in the text are appended after the branch's own references, so the same id can
		// appear twice.
		if (content != null) {
			refIdList.addAll(getIdsFromText(content));
		}
		
		// 每获取1000条清除一次缓存
		if (count % 1000 == 0) {
			CatalogTreeModule.getInstance().getCompositeModule().clearCache();
		}
		
		return new RefResource(refIdList, affIdList, content, path);
	}
	
	/**
	 * 获取文本中所有的类似^X_ID^的全部ID，以及^F_函数名(形式的函数
	 */
	private List<String> getIdsFromText(String text) {
		List<String> result = new ArrayList<String>();
		if (text != null) {
			Pattern pattern = null;
			Matcher matcher = null;
			String part = null;
			pattern = Pattern.compile("\\^[TCPSAI]_([\\S^]+?)\\^");
			matcher = pattern.matcher(text);
			while (matcher.find()) {
				part = matcher.group(1);
				if (!result.contains(part)) {
					result.add(part);
				}
			}
			pattern = Pattern.compile("\\^F_([\\S]+?)\\s*\\(");
			matcher = pattern.matcher(text);
			while (matcher.find()) {
				part = "func_" + matcher.group(1);
				if (!result.contains(part)) {
					result.add(part);
				}
			}
		}
		return result;
	}
	
	/**
	 * 根据数据源及模式生成引用的SchemaId
	 * 
	 * @param ds 数据源
	 * @param schemaName 模式名
	 * @param resId 资源Id
	 * @return SchemaId，数据源或资源Id为空时返回null
	 */
	private String buildSchemaId(DataSource ds, String schemaName, String resId) {
		// A null schema name becomes the literal null. Example: datasource ORA with schema HR
		// gives SCHEMA.ORA.HR, or SCHEMA.TEMP.ORA.HR when the resource id contains .TEMP.ORA., and
		// SCHEMA.ORA.null without a schema.
		if(ds == null || resId == null)
			return null;
		
		if (schemaName == null) {
			schemaName = "null";
		}
		String dsName = ds.getName();
		boolean isTemp = (resId.indexOf(".TEMP." + dsName + ".") != -1);	//表是否为临时存储空间下存放的表
		return ((isTemp) ? "SCHEMA.TEMP." : "SCHEMA.") + dsName + "." + schemaName;
	}
	
	/**
	 * 获取文本链接中所有打开报表ID.
	 * 
	 * @param text 表达式 
	 * @param isUrl 否是URL多维报表
	 * 
	 * @return 所有打开报表ID的集合
	 */
	private List<String> getTargetReportIds(String text, boolean isUrl) {
		// In URL mode only the first id= value is taken: an optional quote, then the shortest run
		// of non-space characters up to a quote or an ampersand. A quote is appended to the text
		// so that an id at the very end still terminates. Example: view.jsp?id=R1&m=2 gives R1 and
		// view.jsp?id=R2 gives R2.
		List<String> result = new ArrayList<String>();
		text = removeCommentText(text);
		if (text == null) {
			return result;
		}
		Pattern pattern = null;
		Matcher matcher = null;
		String regex = null;
		String value = null;
		if (isUrl) {
			pattern = Pattern.compile("id=([\"'])?(\\S+?)[\"'&]", Pattern.CASE_INSENSITIVE);
			matcher = pattern.matcher(text + "'");
			if (matcher.find()) {
				result.add(matcher.group(2));
			}
		} else {
			// Whitespace is collapsed to single spaces, so calls split over lines still match and
			// the variable lookup below sees one space before a name.
			text = text.replaceAll("\\s+", " ");
			
			// Matches context.openURL, openReport, openReportWithExtraFields and
			// openReportInNewWindow; group 1 tells URL from report, and group 3 is the first
			// argument up to a space, comma or closing parenthesis.
			regex = "context\\.open(URL|Report(WithExtraFields|InNewWindow|))\\s*\\(\\s*([\\S]+?)[\\s,)]";
			pattern = Pattern.compile(regex);
			matcher = pattern.matcher(text);
			Matcher matcher2 = null;
			while (matcher.find()) {
				// isUrl is reassigned for each call found and is true only for openURL.
				isUrl = "URL".equals(matcher.group(1));
				String firstParam = matcher.group(3);
				// A quoted first argument gives the text inside the quotes, so 'RPT2' gives RPT2.
				pattern = Pattern.compile("^[\"'](.+)[\"']$");
				matcher2 = pattern.matcher(firstParam);
				value = null;
				if (matcher2.find()) {
					value = matcher2.group(1);
				} else {
					// 第一个参数是变量
					pattern = Pattern.compile("\\s+" + Pattern.quote(firstParam) + "\\s*=\\s*[\"'](\\S+)[\"']");
					// An unquoted first argument is treated as a variable whose quoted value is
					// assigned elsewhere in the script: with var r = "RPT1" and
					// context.openReport(r, x), r resolves to RPT1. The assignment needs
					// whitespace before the name, and only its first occurrence is used.
					matcher2 = pattern.matcher(text);
					if (matcher2.find()) {
						value = matcher2.group(1);
					}
				}
				if (value != null) {
					// For openURL the resolved value is itself a URL and yields its id= value as
					// in URL mode; for the report calls the value is the report id itself.
					if (isUrl) {
						// 第一个参数是URL
						pattern = Pattern.compile("id=([\"'])?(\\S+?)[\"'&]", Pattern.CASE_INSENSITIVE);
						matcher2 = pattern.matcher(value + "'");
						if (matcher2.find()) {
							result.add(matcher2.group(2));
						}
					} else {
						result.add(value);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 去除文本里的注释，包括"//..."和"/*...* /"两种
	 * @param text 文本
	 * @return 去除注释后的文本
	 */
	private static String removeCommentText(String text) {
		if (text != null) {
			text = text.replaceAll("(?<!:)//.*", "");
			Pattern p = Pattern.compile("/[*].*?[*]/", Pattern.DOTALL);
			Matcher m = p.matcher(text);
			text = m.replaceAll("");
		}
		return text;
	}
	
	/**
	 * 判断某个OrderBy属性值是否为自定义排序的id值
	 * 
	 * @param orderBy 排序属性值
	 * 
	 * @return 是否为自定义排序的id值
	 */
	private boolean isCustomOrderBy(String orderBy) {
		// Anything other than empty, ASC, DESC or NONE counts as a custom order id; the comparison
		// is case-sensitive.
		return !StringUtil.isNullOrEmpty(orderBy) && !"ASC".equals(orderBy) && !"DESC".equals(orderBy) && !"NONE".equals(orderBy);
	}
	
	/**
	 * Paired with afterRebuildAll: the basic-field cache is filled here before a rebuild's
	 * getResource calls and dropped there afterwards.
	 */
	@Override
	public void beforeRebuildAll() {
		MetaDataServiceImpl.getInstance().cacheBasicFields();	// 缓存全部字段，加快重建索引的速度，{@link #getResource(ICatalogElement)}
	}

	@Override
	public void afterRebuildAll() {
		MetaDataServiceImpl.getInstance().clearBasicFieldsCache();	// 清除缓存
	}
}
