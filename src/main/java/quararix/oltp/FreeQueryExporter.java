/*
 * Writes catalog-tree elements of the query module out as XML by pushing SAX events into a
 * TransformerHandler. accept checks an element's type string against a fixed set of names, and
 * export switches on that type to a writer for each kind: folders, data sources with their tables,
 * procedures, temp tables, link views, calc fields, filters and business views, themes,
 * parameters, reports, rules, options and more. Most writers load the backing object through a DAO
 * or service, copy its properties into the attributes from buildAttributes, open an element named
 * after the type, nest child content, and close it; many also call exportPermission. Several
 * writers walk the tree through catalogTreeModule and skip nodes the current user cannot read.
 * Each startElement must be closed by its endElement on the same path, because the handler builds
 * one well-formed document.
 */
package quararix.oltp;

import java.io.CharArrayWriter;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.sax.TransformerHandler;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import quararix.QuararixException;
import quararix.catalogtree.CatalogTreeErrorCode;
import quararix.catalogtree.Exporter;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.catalogtree.ResourceTreeNode;
import quararix.catalogtree.ResourceTreeNodeDAO;
import quararix.config.ISystemConfig;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.basicdata.HANAHelper;
import quararix.freequery.client.relationpane.RelationPaneService;
import quararix.freequery.client.warningstyle.WarningStyleService;
import quararix.freequery.publish.PublishCatalog;
import quararix.freequery.publish.PublishTheme;
import quararix.freequery.repository.BasicField;
import quararix.freequery.repository.BasicProcedure;
import quararix.freequery.repository.BasicProcedureField;
import quararix.freequery.repository.BasicProcedureParam;
import quararix.freequery.repository.BasicProcedureResultSet;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.BusinessTheme;
import quararix.freequery.repository.BusinessView;
import quararix.freequery.repository.CalcField;
import quararix.freequery.repository.DataFormat;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.ExcelTemplate;
import quararix.freequery.repository.FileResource;
import quararix.freequery.repository.FileResourceDAO;
import quararix.freequery.repository.Filter;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.ITableLink;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.freequery.repository.JavaQueryDefineField;
import quararix.freequery.repository.JumpRule;
import quararix.freequery.repository.OrderRule;
import quararix.freequery.repository.Parameter;
import quararix.freequery.repository.Report;
import quararix.freequery.repository.RowPermission;
import quararix.freequery.repository.TableLink;
import quararix.freequery.repository.TableLinkView;
import quararix.freequery.repository.TempTable;
import quararix.freequery.repository.TransformRule;
import quararix.freequery.repository.URLLink;
import quararix.freequery.repository.UserProperty;
import quararix.freequery.repository.ViewBindParam;
import quararix.freequery.repository.WarningStyle;
import quararix.freequery.repository.mask.MaskingRule;
import quararix.freequery.repository.mask.MaskingRuleField;
import quararix.macro.IMacroGuide;
import quararix.macro.IMacroModule;
import quararix.macro.IMacroService;
import quararix.repository.IDAOModule;
import quararix.repository.OperationLogType;
import quararix.repository.OperationLogTypeDAO;
import quararix.scheduletask.ScheduleTaskExporter;
import quararix.uploadimg.UploadImageService;
import quararix.usermanager.IUserManagerModule;
import quararix.util.AESCryption;
import quararix.util.CatalogElementType;
import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * Exporter for query-module catalog nodes; the catalogTreeModule field that the writers below use
 * for lookups, child lists and READ checks is not declared here and comes from Exporter.
 */
public class FreeQueryExporter extends Exporter
{
    /**
     * Used only by export, to warn when a type reaches the switch without a matching case.
     */
    private static final Logger log = Logger.getLogger(FreeQueryExporter.class);
    
    /**
     * Type names this exporter takes; accept looks up the raw type string here. A new kind must be
     * added both to this set and as a case in export: missing from the set, it is refused by
     * accept; missing from the switch, it reaches the default branch and writes nothing.
     */
    private Set<String> acceptableTypes = new HashSet<String>(Arrays.asList(new String[] {
    		CatalogElementType.DEFAULT_TREENODE.name(), CatalogElementType.MACRO_PACKAGE.name(),
            CatalogElementType.RESOURCE_PACKS.name(), CatalogElementType.DATASOURCES.name(),
            CatalogElementType.BUSINESS_THEMES.name(), CatalogElementType.ADVANCED_SECURITY.name(),
            CatalogElementType.PARAMS.name(), CatalogElementType.TRANSFORMRULES.name(),
            CatalogElementType.AP_WARNING_STYLE_SETTTING.name(), CatalogElementType.DATAFORMATS.name(),
            CatalogElementType.PAGE_THEMES.name(), CatalogElementType.CHART_COLORS_SETTING.name(),
            CatalogElementType.MAP_INTERVALCOLORS.name(), CatalogElementType.USER_PROPERTIES.name(),
            CatalogElementType.SCHEDULETASK.name(), CatalogElementType.TASKS.name(),
            CatalogElementType.SCHEDULES.name(), CatalogElementType.PUBLIC_PAGES.name(),
            CatalogElementType.SELF_PAGES.name(), CatalogElementType.PROC_BUSINESS_VIEW.name(),
            CatalogElementType.TEXT_BUSINESS_VIEW.name(), CatalogElementType.RAWSQL_BUSINESS_VIEW.name(),
            CatalogElementType.BUSINESS_VIEW.name(), CatalogElementType.SIMPLE_REPORT.name(),
            CatalogElementType.BUSINESS_THEME.name(), CatalogElementType.PARAM.name(),
            CatalogElementType.CALC_FIELD.name(), CatalogElementType.FILTER.name(),
            CatalogElementType.DATASOURCE.name(), CatalogElementType.UNIONDATASOURCE.name(), CatalogElementType.SCRIPTDATASOURCE.name(),
            CatalogElementType.JAVA_DATASOURCE.name(), CatalogElementType.JAVA_QUERY_DEFINE.name(),
            CatalogElementType.JAVA_BUSINESS_VIEW.name(), CatalogElementType.MACRO.name(),
            CatalogElementType.JUMPRULE.name(), CatalogElementType.USER_PROPERTY.name(),
            CatalogElementType.TRANSFORMRULE.name(), CatalogElementType.ORDERRULE.name(),
            CatalogElementType.DATAFORMATS.name(), CatalogElementType.OPTIONS.name(),
            CatalogElementType.FILE_RESOURCE.name(), CatalogElementType.URL.name(),
            CatalogElementType.BI3OLAP_REPORT.name(), CatalogElementType.SECURITY_MANAGER.name(),
            CatalogElementType.OLAP_WARNING_STYLE.name(), CatalogElementType.PUBLISH_THEME.name(),
            CatalogElementType.DATA_MANAGEMENT.name(), CatalogElementType.PUBLISH_THEMES.name(),
            CatalogElementType.SELF_TREENODE.name(), CatalogElementType.MASKINGRULE.name(),
            CatalogElementType.MASKINGRULES.name()
    }));

    /**
     * Hands both modules to Exporter; nothing else is set up, and acceptableTypes is filled by its
     * field initializer before any call.
     */
    public FreeQueryExporter(IUserManagerModule userManagerModule, ICatalogTreeModule catalogTreeModule)
    {
        super(userManagerModule, catalogTreeModule);
    }

    /**
     * Exact, case-sensitive match on the element's type string; a type outside the set, null
     * included, gives false.
     */
    public boolean accept(ICatalogElement element)
    {
        return acceptableTypes.contains(element.getType());
    }

    /**
     * CatalogElementType.valueOf throws IllegalArgumentException for a string that names no
     * constant, so only strings accept admits, which are all built from enum names, always convert
     * cleanly.
     */
    public void export(ICatalogElement element, TransformerHandler handler) throws SAXException
    {
        CatalogElementType type = CatalogElementType.valueOf(element.getType());
        switch (type)
        {
            // Container nodes write only their own attributes and permissions through
            // exportFolder; their children are not visited by this call and are written only if
            // exported as separate elements.
            case DEFAULT_TREENODE:
            case MACRO_PACKAGE:
            case RESOURCE_PACKS:
            case DATASOURCES:
            case BUSINESS_THEMES:
            case ADVANCED_SECURITY:
            case PARAMS:
            case TRANSFORMRULES:
            case PAGE_THEMES:
            case CHART_COLORS_SETTING:
            case MAP_INTERVALCOLORS:
            case USER_PROPERTIES:
            case SCHEDULETASK:
            case TASKS:
            case SCHEDULES:
            case AP_WARNING_STYLE_SETTTING:
            case PUBLIC_PAGES:
            case SELF_PAGES:
            case DATA_MANAGEMENT:
            case PUBLISH_THEMES:
            case SELF_TREENODE:
            case MASKINGRULES:
                exportFolder(element, handler);
                break;
            // All business-view kinds share exportBizView, which branches internally only for
            // PROC_BUSINESS_VIEW; JAVA_BUSINESS_VIEW below goes the same way.
            case PROC_BUSINESS_VIEW:
                exportBizView(element, handler);
                break;
            case TEXT_BUSINESS_VIEW:
                exportBizView(element, handler);
                break;
            case RAWSQL_BUSINESS_VIEW:
                exportBizView(element, handler);
                break;
            case BUSINESS_VIEW:
                exportBizView(element, handler);
                break;
            case SIMPLE_REPORT:
                exportSimpleReport(element, handler);
                break;
            case BUSINESS_THEME:
                exportBizTheme(element, handler);
                break;
            case PARAM:
                exportParam(element, handler);
                break;
            case CALC_FIELD:
                exportCalcField(element, handler);
                break;
            case FILTER:
                exportFilter(element, handler);
                break;
            case DATASOURCE:
                exportDataSource(element, handler);
                break;
            case SCRIPTDATASOURCE:
            	exportDataSource(element, handler);
                break;
            case UNIONDATASOURCE:
        	exportDataSource(element, handler);
            	break;
            // MACRO and JUMPRULE both load a JumpRule by the node id and write it as one empty
            // element with its fields as attributes.
            case MACRO:
                exportMacro(element, handler);
                break;
            case JUMPRULE:
                exportMacro(element, handler);
                break;
            case USER_PROPERTY:
                exportUserProperty(element, handler);
                break;
            case TRANSFORMRULE:
                exportTransformRule(element, handler);
                break;
            case DATAFORMATS:
                exportDataFormats(element, handler);
                break;
            case OPTIONS:
                exportOptions(element, handler);
                break;
            case JAVA_DATASOURCE:
                exportJavaDataSource(element, handler);
                break;
            case JAVA_QUERY_DEFINE:
                exportJavaQueryDefine(element, handler);
                break;
            case JAVA_BUSINESS_VIEW:
                exportBizView(element, handler);
                break;
            case FILE_RESOURCE:
                exportFileResource(element, handler);
                break;
            // URL and BI3OLAP_REPORT share the URL link writer, so both need a stored URLLink
            // under the node id.
            case URL:
            case BI3OLAP_REPORT:
                exportUrlLink(element, handler);
                break;
            case SECURITY_MANAGER:
            	exportUserManagerInfo(element, handler);
            	break;
            case ORDERRULE:
            	exportOrderRule(element, handler);
            	break;
            case OLAP_WARNING_STYLE:
            	exportWarningStyle(element, handler);
            	break;
            case PUBLISH_THEME:
            	exportPublishTheme(element, handler);
            	break;
            case MASKINGRULE:
            	exportMaskingRule(element, handler);
            	break;
            // Every name in acceptableTypes has a case above, so this is reached only when export
            // is called without accept first, as exportDataSourceResources does for business
            // views; such a node logs a warning and leaves no element in the output.
            default:
                log.warn("Unknown type:" + type.name());
                break;
        }
    }

    
    
	/**
	 * Reads type, content, setting and orgname from t_fileresource by id over a plain JDBC
	 * statement; attributes come from that row and from the resource tree node, and the content
	 * column is copied in full into a CDATA block under a content child.
	 */
	private void exportFileResource(ICatalogElement element, TransformerHandler handler) throws SAXException {
		AttributesImpl attrs = buildAttributes(element);

		IDAOModule idaom = FreeQueryModule.getInstance().getDaoModule();
		Connection conn = idaom.getConnection();

		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			// Column order in the select fixes the indexes used below: 1 type, 2 content, 3
			// setting, 4 orgname.
			stmt = conn.prepareStatement("select c_type,c_content,c_setting,c_orgname from t_fileresource where c_id = ?");
			stmt.setString(1, element.getId());
			rs = stmt.executeQuery();
			// Only the first matching row is used; no row raises IllegalArgumentException, which
			// the RuntimeException branch below rethrows unchanged.
			if (rs.next()) {

				XmlUtility.addAttribute(attrs, "setting", rs.getString(3));
				XmlUtility.addAttribute(attrs, "orgname", rs.getString(4));
				// imageinfo is the extended text of the resource tree node loaded separately by
				// the same id, not a column of t_fileresource.
				ResourceTreeNode node = ResourceTreeNodeDAO.getInstance().load(element.getId());
				XmlUtility.addAttribute(attrs, "imageinfo", node.getExtended());
	            XmlUtility.addAttribute(attrs, "filetype", rs.getString(1));

				// The element is opened only after every attribute has been added, because SAX
				// takes the attribute set at startElement and later additions would not appear.
				handler.startElement("", "", element.getType(), attrs);
				handler.startElement("", "", "content", new AttributesImpl());

				// The content stream is drained in 4096-char chunks into a CharArrayWriter until
				// read returns -1, then sent in one characters call; e.g. 10000 chars take reads
				// of 4096, 4096 and 1808 before the end.
				handler.startCDATA();
				char[] buff = new char[4096];
				CharArrayWriter caw = new CharArrayWriter();
				Reader r = rs.getCharacterStream(2);
				int readed = 0;
				while ((readed = r.read(buff)) > 0) {
					caw.write(buff, 0, readed);
				}
				r.close();
				caw.close();
				buff = caw.toCharArray();

				handler.characters(buff, 0, buff.length);
				handler.endCDATA();

				handler.endElement("", "", "content");
				handler.endElement("", "", element.getType());
			} else {
				throw new IllegalArgumentException("FileResource '" + element.getId() + "' not exist.");
			}
		} catch (SAXException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new SAXException(e);
		} finally {
			// Failures while closing are swallowed so they cannot replace the exception thrown
			// from the try block.
			try {
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Writes a jump rule as a single empty element carrying id, name, alias, desc, matcherDefine,
	 * display and action on top of the node attributes; a missing rule throws
	 * IllegalArgumentException before anything is sent.
	 */
	private void exportMacro(ICatalogElement element, TransformerHandler handler) throws SAXException
	{
		AttributesImpl attrs = buildAttributes(element);
		JumpRule jumpRule = FreeQueryDAOFactory.getJumpRuleDAO().load(element.getId());
		if (jumpRule == null)
		{
			throw new IllegalArgumentException("JumpRule '" + element.getId() + "' not exist.");
		}
		XmlUtility.addAttribute(attrs, "id", jumpRule.getId());
		XmlUtility.addAttribute(attrs, "name", jumpRule.getName());
		XmlUtility.addAttribute(attrs, "alias", jumpRule.getAlias());
		XmlUtility.addAttribute(attrs, "desc", jumpRule.getDesc());
		XmlUtility.addAttribute(attrs, "matcherDefine", jumpRule.getMatcherDefine());
		XmlUtility.addAttribute(attrs, "display", jumpRule.getDisplay());
		XmlUtility.addAttribute(attrs, "action", jumpRule.getAction());
		
		handler.startElement("", "", element.getType(), attrs);
		
		handler.endElement("", "", element.getType());
	}
    
    /**
     * Writes a user property as an empty element; the property must have a data source and a data
     * type, both read directly, with dataType written as its SQL type.
     */
    private void exportUserProperty(ICatalogElement element, TransformerHandler handler) throws SAXException
    {
        AttributesImpl attrs = buildAttributes(element);
        UserProperty userProperty = FreeQueryDAOFactory.getUserPropertyDAO().load(element.getId());
        if (userProperty == null)
        {
            throw new IllegalArgumentException("UserProperty '" + element.getId() + "' not exist.");
        }
        XmlUtility.addAttribute(attrs, "id", userProperty.getId());
    	XmlUtility.addAttribute(attrs, "name", userProperty.getName());
    	XmlUtility.addAttribute(attrs, "alias", userProperty.getAlias());
    	XmlUtility.addAttribute(attrs, "desc", userProperty.getDesc());
    	XmlUtility.addAttribute(attrs, "expression", userProperty.getExpression());
    	// dataSource is exported as an id reference only, so the data source itself has to be
    	// present in the same export or on the target for the reference to resolve.
    	XmlUtility.addAttribute(attrs, "dataSource", userProperty.getDataSource().getId());
    	XmlUtility.addAttribute(attrs, "dataType", userProperty.getDataType().getSQLType());
		
        handler.startElement("", "", element.getType(), attrs);
        
        handler.endElement("", "", element.getType());
    }
    
    /**
     * Writes a transform rule as an empty element; only the data source id is written, and the
     * rule must have a data source since getDataSource is read directly.
     */
    private void exportTransformRule(ICatalogElement element, TransformerHandler handler) throws SAXException
    {
        AttributesImpl attrs = buildAttributes(element);
        TransformRule transformRule = FreeQueryDAOFactory.getTransformRuleDAO().load(element.getId());
        if (transformRule == null)
        {
            throw new IllegalArgumentException("TransformRule '" + element.getId() + "' not exist.");
        }
        XmlUtility.addAttribute(attrs, "id", transformRule.getId());
    	XmlUtility.addAttribute(attrs, "name", transformRule.getName());
    	XmlUtility.addAttribute(attrs, "alias", transformRule.getAlias());
    	XmlUtility.addAttribute(attrs, "dataSource", transformRule.getDataSource().getId());
    	XmlUtility.addAttribute(attrs, "ruleType", transformRule.getRuleType());
    	XmlUtility.addAttribute(attrs, "ruleValue", transformRule.getRuleValue());
    	XmlUtility.addAttribute(attrs, "ruleDefine", transformRule.getRuleDefine());
    	XmlUtility.addAttribute(attrs, "desc", transformRule.getDesc());
		
        handler.startElement("", "", element.getType(), attrs);
        
        handler.endElement("", "", element.getType());
    }
    
    /**
     * Writes each row permission of the data source under rowPermissions; a row holds id, table
     * id, priority, applicability and the bound business theme id, with the expression and apply
     * range as CDATA children. Called by exportDataSource only when the request asks for row
     * permissions.
     */
    private void exportRowPermission(DataSource dataSource, TransformerHandler handler) throws SAXException
    {
        List<RowPermission> lRowPermission = FreeQueryDAOFactory.getRowPermissionDAO().findObjectsByDsID(
                dataSource.getId());
        // rowPermissions is always opened, so a data source without row permissions still yields
        // an empty rowPermissions element.
        handler.startElement("", "", "rowPermissions", new AttributesImpl());
        for (RowPermission rowPermission : lRowPermission)
        {
            AttributesImpl attrs = new AttributesImpl();
            XmlUtility.addAttribute(attrs, "id", rowPermission.getId());
            XmlUtility.addAttribute(attrs, "table", rowPermission.getTable().getId());
            // Concatenating with "" turns the priority and applicability values into text.
            XmlUtility.addAttribute(attrs, "priority", rowPermission.getPriority() + "");
            XmlUtility.addAttribute(attrs, "isapplicable", rowPermission.getIsApplicable() + "");
            BusinessTheme bizTheme = rowPermission.getBizTheme();
            String bizThemeId = bizTheme == null ? "" : bizTheme.getId();
            XmlUtility.addAttribute(attrs, "biztheme", bizThemeId);
            handler.startElement("", "", "row", attrs);
            handler.startElement("", "", "expression", new AttributesImpl());
            handler.startCDATA();
            char[] buffExpr = StringUtil.nullToEmpty(rowPermission.getExpression()).toCharArray();
            handler.characters(buffExpr, 0, buffExpr.length);
            handler.endCDATA();
            handler.endElement("", "", "expression");
            handler.startElement("", "", "applyrange", new AttributesImpl());
            handler.startCDATA();
            char[] buffRange = StringUtil.nullToEmpty(rowPermission.getApplyRangeDefine()).toCharArray();
            handler.characters(buffRange, 0, buffRange.length);
            handler.endCDATA();
            handler.endElement("", "", "applyrange");
            handler.endElement("", "", "row");
        }
        handler.endElement("", "", "rowPermissions");
    }
    
    /**
     * The node id is not used to choose data: every DataFormat in the repository is written as a
     * row, so this node acts as the single holder of all formats.
     */
    private void exportDataFormats(ICatalogElement element, TransformerHandler handler) throws SAXException
    {
        List<DataFormat> lDataFormat = FreeQueryDAOFactory.getDataFormatDAO().findAll();
        handler.startElement("", "", element.getType(), buildAttributes(element));
        for (DataFormat dataFormat : lDataFormat)
        {
            AttributesImpl attrs = new AttributesImpl();
            XmlUtility.addAttribute(attrs, "name", dataFormat.getName());
            // type and viewType are written by enum name and must be non-null; prefix, suffix,
            // date and time become empty text when null.
            XmlUtility.addAttribute(attrs, "type", dataFormat.getType().name());
            XmlUtility.addAttribute(attrs, "prefix", StringUtil.nullToEmpty(dataFormat.getPrefix()));
            XmlUtility.addAttribute(attrs, "suffix", StringUtil.nullToEmpty(dataFormat.getSuffix()));
            XmlUtility.addAttribute(attrs, "viewType", dataFormat.getViewType().name());
            XmlUtility.addAttribute(attrs, "decimal", String.valueOf(dataFormat.getDecimal()));
            XmlUtility.addAttribute(attrs, "scale", String.valueOf(dataFormat.getScale()));
            XmlUtility.addAttribute(attrs, "date", StringUtil.nullToEmpty(dataFormat.getDate()));
            XmlUtility.addAttribute(attrs, "time", StringUtil.nullToEmpty(dataFormat.getTime()));
            handler.startElement("", "", "row", attrs);
            handler.endElement("", "", "row");
        }
        handler.endElement("", "", element.getType());
    }
    
    /**
     * Writes, inside one element for the node, the system config rows, then every operation log
     * type with its write flag, then the setting file resources.
     */
    private void exportOptions(ICatalogElement element, TransformerHandler handler) throws SAXException
    {
        List<ISystemConfig> lSystemConfig = FreeQueryModule.getInstance().getSystemConfigService()
                .getSystemConfigs();
        handler.startElement("", "", element.getType(), buildAttributes(element));
        for (ISystemConfig systemConfig : lSystemConfig)
        {
            // A fresh attribute set per row keeps one row's key and values from leaking into the
            // next.
            AttributesImpl attrs = new AttributesImpl();
            // Keys with the "quararix." prefix are left out of the export entirely.
            if (systemConfig.getKey().startsWith("quararix."))
            {
                continue;
            }
            XmlUtility.addAttribute(attrs, "key", systemConfig.getKey());
            XmlUtility.addAttribute(attrs, "value", StringUtil.nullToEmpty(systemConfig.getValue()));
            XmlUtility.addAttribute(attrs, "longValue", StringUtil.nullToEmpty(systemConfig.getLongValue()));
            handler.startElement("", "", "row", attrs);
            handler.endElement("", "", "row");
        }
        // Each operation log type becomes a log element whose write attribute is the literal true
        // or false from isWriteLog.
        handler.startElement("", "", "operationLogType", new AttributesImpl());
        for (OperationLogType type : OperationLogTypeDAO.getInstance().findAll())
        {
        	AttributesImpl attrs = new AttributesImpl();
        	XmlUtility.addAttribute(attrs, "id", type.getId());
            XmlUtility.addAttribute(attrs, "write", type.isWriteLog()?"true":"false");
        	handler.startElement("", "", "log", attrs);
        	handler.endElement("", "", "log");
		}
        handler.endElement("", "", "operationLogType");
        // Setting file resources are nested before the closing tag so they sit inside the options
        // element rather than after it.
        exportSettingFileResource(element, handler);
        handler.endElement("", "", element.getType());

    }
    
    //导出配置文件资源
    private void exportSettingFileResource(ICatalogElement element, TransformerHandler handler) throws SAXException
    {
    	// A null or empty list writes nothing, not even an empty settingFileResource element;
    	// otherwise each resource becomes a fileRes element with every field null-to-empty and its
    	// content placed inline as an attribute.
    	List<FileResource> resources = FileResourceDAO.getInstance().getSettingFileResource();
    	if (resources != null && resources.size() > 0) {
    		handler.startElement("", "", "settingFileResource", new AttributesImpl());
            for (FileResource res : resources) {
        		AttributesImpl attrs = new AttributesImpl();
        		XmlUtility.addAttribute(attrs, "id", StringUtil.nullToEmpty(res.getId()));
                XmlUtility.addAttribute(attrs, "name", StringUtil.nullToEmpty(res.getName()));
                XmlUtility.addAttribute(attrs, "alias", StringUtil.nullToEmpty(res.getAlias()));
                XmlUtility.addAttribute(attrs, "type", StringUtil.nullToEmpty(res.getType()));
                XmlUtility.addAttribute(attrs, "content", StringUtil.nullToEmpty(res.getContent()));
                XmlUtility.addAttribute(attrs, "desc", StringUtil.nullToEmpty(res.getDesc()));
                XmlUtility.addAttribute(attrs, "setting", StringUtil.nullToEmpty(res.getSetting()));
                XmlUtility.addAttribute(attrs, "orgname", StringUtil.nullToEmpty(res.getOrgname()));
                handler.startElement("", "", "fileRes", attrs);
                handler.endElement("", "", "fileRes");
			}
            handler.endElement("", "", "settingFileResource");
    	}
    }

    /**
     * Writes a relational, script or union data source: connection settings as attributes, then
     * its tables, procedures and other resources through exportDataSourceResources, and row
     * permissions when requested. A missing data source throws IllegalArgumentException before
     * anything is sent.
     */
    private void exportDataSource(ICatalogElement element, TransformerHandler handler) throws SAXException
    {
        DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(element.getId());
        if (dataSource == null)
        {
            throw new IllegalArgumentException("DataSource '" + element.getId() + "' not exist.");
        }
        // Runs before any attribute or resource is written, so the many getChildElements and
        // isAccessible calls in the resource walk that follows come after it; the three request
        // attributes removed at the end are cleared once this data source is done.
        catalogTreeModule.initDescendantsByQuery(element.getId());
        AttributesImpl attrs = buildAttributes(element);
        XmlUtility.addAttribute(attrs, "dbCharset", dataSource.getDbCharset());
        XmlUtility.addAttribute(attrs, "dbToCharset", dataSource.getDbToCharset());
        XmlUtility.addAttribute(attrs, "driver", dataSource.getDriver());
        // The password goes out as the value getEncryptedPassword returns, together with its
        // encryptType, while url and user are passed through AESCryption.encrypt here and written
        // under the encryptedurl and encrypteduser names.
        XmlUtility.addAttribute(attrs, "encryptedPassword", dataSource.getEncryptedPassword());
        XmlUtility.addAttribute(attrs, "encryptType", dataSource.getEncryptType());
        XmlUtility.addAttribute(attrs, "encryptedurl",AESCryption.encrypt(dataSource.getUrl()));
        XmlUtility.addAttribute(attrs, "encrypteduser",AESCryption.encrypt(dataSource.getUser()));
        XmlUtility.addAttribute(attrs, "validationQuery", dataSource.getValidationQuery());
        XmlUtility.addAttribute(attrs, "driverType", dataSource.getDriverType());
        // maxConnection and transactionIsolation are int values turned into decimal text.
        XmlUtility.addAttribute(attrs, "maxConnection", Integer.toString(dataSource.getMaxConnection()));
        XmlUtility.addAttribute(attrs, "transactionIsolation", Integer.toString(dataSource.getTransactionIsolation()));
        XmlUtility.addAttribute(attrs, "identifierQuoteString", dataSource.getIdentifierQuoteString());
        XmlUtility.addAttribute(attrs, "extendProp", dataSource.getExtendProp());
        XmlUtility.addAttribute(attrs, "driverCatalog", dataSource.getDriverCatalog());

        handler.startElement("", "", element.getType(), attrs);

        exportDataSourceResources(dataSource, element, handler);
        // Row permissions are added only when the current request's withRowPermission parameter
        // parses as true; Boolean.parseBoolean is case-insensitive and gives false for a missing
        // parameter, so "TRUE" includes them while "yes" or no parameter leaves them out.
        boolean exportRowPermission = Boolean.parseBoolean(FreeQueryModule.getInstance().getStateModule().getRequest().getParameter("withRowPermission"));
        if(exportRowPermission)
        {
            exportRowPermission(dataSource, handler);
        }
        handler.endElement("", "", element.getType());
        
        //移除catalogTreeModule中的缓存节点数据
        FreeQueryModule.getInstance().getStateModule().getRequest().removeAttribute("CATALOGELEMENT_PARENT_MAP");
        FreeQueryModule.getInstance().getStateModule().getRequest().removeAttribute("CATALOGELEMENT_CHILDREN_MAP");
        FreeQueryModule.getInstance().getStateModule().getRequest().removeAttribute("CATALOGELEMENT_MAP");
    }

    /**
     * Writes, in fixed order, the data source's tables with fields, procedures, the temp-table
     * workspace, link views, calc fields, filters, table links, the node's permissions and finally
     * its business views. A NO_PERMISSION error raised anywhere inside is rethrown with a readable
     * message naming the data source alias and the node id.
     */
    public void exportDataSourceResources(DataSource dataSource, ICatalogElement element,
            TransformerHandler handler) throws SAXException
    {
        try
        {
            AttributesImpl attrs = null;
            // Loads all basic fields of the data source in one query and groups them by table id,
            // so exportBasicTable can take a table's fields from the map; e.g. fields f1 and f2 of
            // T1 and f3 of T2 give {T1:[f1,f2], T2:[f3]}.
            List<BasicField> fields = FreeQueryDAOFactory.getBasicFieldDAO().getByDataSourceId(dataSource.getId());
            Map<String, List<BasicField>> tableFieldsMap = new HashMap<String, List<BasicField>>();
            for (BasicField field : fields)
            {
                String tableId = field.getTable().getId();
                List<BasicField> tableFields = tableFieldsMap.get(tableId);
                if (tableFields == null)
                {
                    tableFields = new ArrayList<BasicField>();
                    tableFieldsMap.put(tableId, tableFields);
                }
                tableFields.add(field);
            }
            
            // Tables come from the DataSource object itself; each table makes its own READ check
            // in exportBasicTable.
            for (BasicTable table : dataSource.getTables())
            {
                exportBasicTable(table, handler, tableFieldsMap);
            }

            // Procedures are written after all tables; exportBasicProcedure makes no READ check on
            // the procedure itself.
            for (BasicProcedure proc : dataSource.getProcedures())
            {
                exportBasicProcedure(proc, handler);
            }

            // Only the first TEMPTABLEWORKSPACE child is used; the loop stops as soon as it finds
            // one.
            ICatalogElement tempTableSpace = null;
            List<? extends ICatalogElement> children = catalogTreeModule.getChildElements(dataSource.getId());
            for (ICatalogElement child : children)
            {
                if (StringUtil.equals(CatalogElementType.TEMPTABLEWORKSPACE.name(), child.getType()))
                {
                    tempTableSpace = child;
                    break;
                }
            }

            if (tempTableSpace != null)
            {
                handler.startElement("", "", CatalogElementType.TEMPTABLEWORKSPACE.name(), new AttributesImpl());

                // A temp table is written only when both its schema and the table itself pass a
                // READ check, so an unreadable schema hides every table under it; a table the DAO
                // cannot load is skipped by exportTempTable.
                for (ICatalogElement schema : catalogTreeModule.getChildElements(tempTableSpace.getId()))
                {
                    if (catalogTreeModule.isAccessible(schema.getId(), PurviewType.READ))
                    {
                        for (ICatalogElement table : catalogTreeModule.getChildElements(schema.getId()))
                        {
                            if (catalogTreeModule.isAccessible(table.getId(), PurviewType.READ))
                            {
                                TempTable tempTable = FreeQueryDAOFactory.getTempTableDAO().load(
                                        table.getId());
                                exportTempTable(tempTable, handler);
                            }
                        }
                    }
                }

                handler.endElement("", "", CatalogElementType.TEMPTABLEWORKSPACE.name());
            }

            // Link views live under a LINK_VIEWS child; without one, no LINK_VIEWS element is
            // written at all, and unreadable views inside it are skipped.
            ICatalogElement views = catalogTreeModule.getChildElementByType(element.getId(),
                    CatalogElementType.LINK_VIEWS.name());
            if (views != null)
            {
                handler.startElement("", "", CatalogElementType.LINK_VIEWS.name(), new AttributesImpl());

                for (ICatalogElement view : catalogTreeModule.getChildElements(views.getId()))
                {
                    if (catalogTreeModule.isAccessible(view.getId(), PurviewType.READ))
                    {
                        TableLinkView linkView = FreeQueryDAOFactory.getTableLinkViewDAO().load(
                                view.getId());
                        exportTableLinkView(linkView, handler);
                    }
                }
                handler.endElement("", "", CatalogElementType.LINK_VIEWS.name());
            }
            
            // Calc fields and, below, filters are each wrapped in one outer element, with
            // subfolders flattened into it by the recursive writers.
            ICatalogElement calcFields = catalogTreeModule.getChildElementByType(element.getId(),
                    CatalogElementType.CALC_FIELDS.name());
            if (calcFields != null)
            {
                handler.startElement("", "", CatalogElementType.CALC_FIELDS.name(), new AttributesImpl());
                exportCalcFields(calcFields, handler);
                handler.endElement("", "", CatalogElementType.CALC_FIELDS.name());
            }

            ICatalogElement filters = catalogTreeModule.getChildElementByType(element.getId(),
                    CatalogElementType.FILTERS.name());
            if (filters != null)
            {
                handler.startElement("", "", CatalogElementType.FILTERS.name(), new AttributesImpl());
                exportFilters(filters, handler);
                handler.endElement("", "", CatalogElementType.FILTERS.name());
            }
            // Every table link of the data source is written under links with no permission check;
            // an empty list still produces an empty links element.
            List<TableLink> links = FreeQueryDAOFactory.getTableLinkDAO().getByDataSource(dataSource.getId());
            handler.startElement("", "", "links", new AttributesImpl());
            for (TableLink link : links)
            {
                attrs = new AttributesImpl();
                XmlUtility.addAttribute(attrs, "id", link.getId());
                XmlUtility.addAttribute(attrs, "linkType", link.getLinkType());
                XmlUtility.addAttribute(attrs, "srcTable", link.getSrcTableId());
                XmlUtility.addAttribute(attrs, "srcFieldId", link.getSrcFieldId());
                XmlUtility.addAttribute(attrs, "destTable", link.getDestTableId());
                XmlUtility.addAttribute(attrs, "destFieldId", link.getDestFieldId());
                XmlUtility.addAttribute(attrs, "expression", link.getExpression());
                handler.startElement("", "", "link", attrs);
                handler.endElement("", "", "link");
            }
            handler.endElement("", "", "links");

            // 导出权限
            exportPermission(element, handler);

            // Business views are written last by calling export on each child of the BUSINESSVIEWS
            // folder, with no READ check here and without passing through accept, so a child of a
            // type outside acceptableTypes only logs a warning.
            ICatalogElement datasets = catalogTreeModule.getChildElementByType(element.getId(),
                    CatalogElementType.BUSINESSVIEWS.name());
            if (datasets != null)
            {
                List<? extends ICatalogElement> bizViews = catalogTreeModule.getChildElements(datasets.getId());
                for (ICatalogElement bizView : bizViews)
                {
                    export(bizView, handler);
                }
            }
        }
        catch (QuararixException e)
        {
            // Only NO_PERMISSION is rewritten: the node id taken from the detail is appended to a
            // message assembled from language keys, so the user sees which data source and which
            // node blocked the export; any other QuararixException propagates as is.
            if (e.getErrorCode().equals(FreeQueryErrorCode.NO_PERMISSION))
            {
                String id = e.getDetail();
                throw new QuararixException(FreeQueryErrorCode.NO_PERMISSION).setDetail(
                        StringUtil.getLanguageValue("CurrentUser")
                                + StringUtil.getLanguageValue("Thereisno")
                                + StringUtil.getLanguageValue("Datasource")
                                + StringUtil.getLanguageValue("Leftdoublequote") + dataSource.getAlias()
                                + StringUtil.getLanguageValue("Rightdoublequote")
                                + StringUtil.getLanguageValue("Of") + StringUtil.getLanguageValue("subNode")
                                + StringUtil.getLanguageValue("Viewpermissions")
                                + StringUtil.getLanguageValue("Comma")
                                + StringUtil.getLanguageValue("Itisrecommendedthattheexportbeexecutedbytheadministrator")
                                + StringUtil.getLanguageValue("common.Node_ID")
                                + StringUtil.getLanguageValue("Colon") + id);
            }
            else
            {
                throw e;
            }
        }
    }

    /**
     * Writes a stored procedure: its params first, then each result set followed by that result
     * set's fields, then its permissions. A procedure missing from the tree throws
     * CATALOG_ELEMENT_NOT_FOUND with its id.
     */
    private void exportBasicProcedure(BasicProcedure proc, TransformerHandler handler) throws SAXException
    {
        ICatalogElement node = catalogTreeModule.getCatalogElementById(proc.getId());
        if (node == null)
        {
            throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(proc.getId());
        }
        AttributesImpl attrs = buildAttributes(node);
        XmlUtility.addAttribute(attrs, "schema", proc.getSchema());
        XmlUtility.addAttribute(attrs, "catalog", proc.getCatalog());
        XmlUtility.addAttribute(attrs, "resultIndex", proc.getResultIndexs());
        XmlUtility.addAttribute(attrs, "tableType", proc.getTableType());
        handler.startElement("", "", node.getType(), attrs);

        // Procedure params go out before any result set, giving the PARAM elements a fixed
        // position at the start of the procedure element.
        for (BasicProcedureParam param : proc.getParams())
        {
            exportBasicProcedureParam(param, handler);
        }

        // Fields are emitted as siblings after their result set, not inside it, and each field
        // makes its own READ check, so the fields of an unreadable result set can still appear.
        for (BasicProcedureResultSet resultSet : proc.getResultSets())
        {
            exportBasicProcedureResult(resultSet, handler);

            for (BasicProcedureField field : resultSet.getFields())
            {
                exportBasicProcedureField(field, handler);
            }
        }

        exportPermission(node, handler);
        handler.endElement("", "", node.getType());
    }

    /**
     * Writes one procedure result set with id, name, alias and desc added to the node attributes,
     * plus its permissions.
     */
    private void exportBasicProcedureResult(BasicProcedureResultSet resultSet, TransformerHandler handler)
            throws SAXException
    {
        ICatalogElement node = catalogTreeModule.getCatalogElementById(resultSet.getId());
        if (node == null)
        {
            throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(resultSet
                    .getId());
        }

        // An unreadable result set returns without output, while one missing from the tree throws;
        // the two cases are told apart because the tree lookup comes first.
        if (!catalogTreeModule.isAccessible(node.getId(), PurviewType.READ))
        {
            return;
        }

        AttributesImpl attrs = buildAttributes(node);
        XmlUtility.addAttribute(attrs, "id", resultSet.getId());
        XmlUtility.addAttribute(attrs, "name", resultSet.getName());
        XmlUtility.addAttribute(attrs, "alias", StringUtil.nullToEmpty(resultSet.getAlias()));
        XmlUtility.addAttribute(attrs, "desc", StringUtil.nullToEmpty(resultSet.getDesc()));
        handler.startElement("", "", node.getType(), attrs);

        exportPermission(node, handler);

        handler.endElement("", "", node.getType());
    }

    /**
     * Writes one procedure field with dataFormat, dataType and its index as text; like result
     * sets, a missing node throws and an unreadable one is silently skipped.
     */
    private void exportBasicProcedureField(BasicProcedureField field, TransformerHandler handler)
            throws SAXException
    {
        ICatalogElement node = catalogTreeModule.getCatalogElementById(field.getId());
        if (node == null)
        {
            throw new QuararixException(CatalogTreeErrorCode.CATALOG_ELEMENT_NOT_FOUND).setDetail(field
                    .getId());
        }

        if (!catalogTreeModule.isAccessible(node.getId(), PurviewType.READ))
        {
            return;
        }

        AttributesImpl attrs = buildAttributes(node);
        XmlUtility.addAttribute(attrs, "dataFormat", field.getDataFormat());
        XmlUtility.addAttribute(attrs, "dataType", field.getDataType());
        XmlUtility.addAttribute(attrs, "index", Integer.toString(field.getIndex()));
        handler.startElement("", "", node.getType(), attrs);

        exportPermission(node, handler);

        handler.endElement("", "", node.getType());
    }

    /**
     * Procedure params are not looked up in the tree: no READ check and no permissions, just a
     * PARAM element built from the param's own fields, unlike the full parameter written by
     * exportParam.
     */
    private void exportBasicProcedureParam(BasicProcedureParam param, TransformerHandler handler)
            throws SAXException
    {
        AttributesImpl attrs = new AttributesImpl();
        XmlUtility.addAttribute(attrs, "id", param.getId());
        XmlUtility.addAttribute(attrs, "name", param.getName());
        XmlUtility.addAttribute(attrs, "alias", StringUtil.nullToEmpty(param.getAlias()));
        XmlUtility.addAttribute(attrs, "desc", StringUtil.nullToEmpty(param.getDesc()));
        XmlUtility.addAttribute(attrs, "dataFormat", param.getDataFormat());
        XmlUtility.addAttribute(attrs, "dataType", param.getDataType());
        XmlUtility.addAttribute(attrs, "index", Integer.toString(param.getIndex()));
        handler.startElement("", "", CatalogElementType.PARAM.name(), attrs);
        handler.endElement("", "", CatalogElementType.PARAM.name());
    }

    /**
     * Writes a basic table with its schema, fields, HANA bind params and permissions. A table
     * missing from the tree raises NO_PERMISSION with the table id, which
     * exportDataSourceResources may turn into its readable message.
     */
    private void exportBasicTable(BasicTable table, TransformerHandler handler,
            Map<String, List<BasicField>> tableFieldsMap) throws SAXException
    {
        ICatalogElement node = catalogTreeModule.getCatalogElementById(table.getId());
        if (node == null)
        {
            throw new QuararixException(CatalogTreeErrorCode.NO_PERMISSION).setDetail(table.getId());
        }

        // Admins export every table; other users get only tables they can read, and an unreadable
        // table returns without any element.
        if (!FreeQueryModule.getInstance().getUserManagerModule().isCurrentUserAdmin() && !catalogTreeModule.isAccessible(node.getId(), PurviewType.READ))
        {
            return;
        }

        AttributesImpl attrs = buildAttributes(node);
        XmlUtility.addAttribute(attrs, "schema", table.getSchema());
        handler.startElement("", "", node.getType(), attrs);

        // Falls back to table.getFields() when no field from the one-query load pointed at this
        // table, so the grouped map is the first source and the table object the second.
        List<BasicField> fields = tableFieldsMap.get(table.getId());
        if (fields == null)
        {
            fields = table.getFields();
        }
        for (BasicField field : fields)
        {
            exportBasicField(field, handler);
        }
        // Only tables whose data source driver is HANA look up view bind params, and the
        // VIEW_BIND_PARAMS block is written only when at least one exists.
        if(table.getDataSource() != null && table.getDataSource().getDriverType() == DBType.HANA){
            List<ViewBindParam> viewBindParams =  FreeQueryDAOFactory.getViewBindParamDAO().findByViewId(table.getId());
            if(viewBindParams.size()>0){
                exportViewBindParams(viewBindParams, handler);
            }
        }
        exportPermission(node, handler);

        handler.endElement("", "", node.getType());
    }
    //导出HANA视图绑定的参数
    private void exportViewBindParams(List<ViewBindParam> viewBindParams ,TransformerHandler handler) throws SAXException{
        // Bind params with a null or empty bindParamId are skipped entirely. For the rest,
        // HANAHelper.getBindParamIds expands the id into a list, and each id still found in the
        // tree is written in full through exportParam inside that VIEW_BIND_PARAM element; ids no
        // longer in the tree are passed over.
        handler.startElement("", "", "VIEW_BIND_PARAMS", null);

        for (ViewBindParam viewBindParam : viewBindParams) {
            String bindParamId = viewBindParam.getBindParamId();
            if(StringUtil.isNullOrEmpty(bindParamId)){
                continue;
            }

            AttributesImpl attrs = new AttributesImpl();
            XmlUtility.addAttribute(attrs, "id", viewBindParam.getId());
            XmlUtility.addAttribute(attrs, "viewId", viewBindParam.getViewId());
            XmlUtility.addAttribute(attrs, "viewParamName", viewBindParam.getViewParamName());
            XmlUtility.addAttribute(attrs, "bindParamId", bindParamId);
            handler.startElement("", "", "VIEW_BIND_PARAM", attrs);
            //导出绑定的参数
            List<String> bindParamIds = HANAHelper.getBindParamIds(bindParamId);
            for (String id : bindParamIds) {
                ICatalogElement element = catalogTreeModule.getCatalogElementById(id);
                if(element==null){
                    continue;
                }
                exportParam(element, handler);
            }
            handler.endElement("", "", "VIEW_BIND_PARAM");
        }

        handler.endElement("", "", "VIEW_BIND_PARAMS");
    }
    /**
     * Writes a basic field with its data format and type, then every child under it as a parameter
     * through exportParam, then its permissions.
     */
    private void exportBasicField(BasicField field, TransformerHandler handler) throws SAXException
    {
        ICatalogElement node = catalogTreeModule.getCatalogElementById(field.getId());
        if (node == null && !catalogTreeModule.isAccessible(field.getId(), PurviewType.READ))
        {
            throw new QuararixException(FreeQueryErrorCode.NO_PERMISSION).setDetail(field.getId());
        }

        // As with tables, admins get every field and other users skip unreadable ones without
        // output.
        if (!FreeQueryModule.getInstance().getUserManagerModule().isCurrentUserAdmin() && !catalogTreeModule.isAccessible(node.getId(), PurviewType.READ))
        {
            return;
        }

        AttributesImpl attrs = buildAttributes(node);
        XmlUtility.addAttribute(attrs, "dataFormat", field.getDataFormat());
        XmlUtility.addAttribute(attrs, "dataType", field.getDataType());
        handler.startElement("", "", node.getType(), attrs);

        // getAllChildren is used here, so each node below the field is passed to exportParam and
        // must have a stored Parameter, otherwise exportParam throws IllegalArgumentException.
        List<? extends ICatalogElement> params = catalogTreeModule.getAllChildren(node.getId());
        for (ICatalogElement param : params)
        {
            exportParam(param, handler);
        }

        exportPermission(node, handler);
        handler.endElement("", "", node.getType());
    }

    /**
     * Writes a calc field; the field must have a data source, read directly for dsID. A missing
     * field throws IllegalArgumentException before the element opens.
     */
    private void exportCalcField(ICatalogElement element, TransformerHandler handler) throws SAXException
    {
        AttributesImpl attrs = buildAttributes(element);
        CalcField field = FreeQueryDAOFactory.getCalcFieldDAO().load(element.getId());
        if (field == null)
        {
            throw new IllegalArgumentException("CalcField '" + element.getId() + "' not exist.");
        }
        XmlUtility.addAttribute(attrs, "dataFormat", field.getDataFormat());
        XmlUtility.addAttribute(attrs, "dsID", field.getDataSource().getId());
        XmlUtility.addAttribute(attrs, "dataType", field.getDataType());
        XmlUtility.addAttribute(attrs, "isInGroup", field.getIsInGroup());
        XmlUtility.addAttribute(attrs, "isBuildSql", String.valueOf(field.getIsBuildSql()));
       
        handler.startElement("", "", element.getType(), attrs);
        // Condition and expression become CDATA children only when non-null, so an absent child
        // means the value was null rather than empty.
        if (field.getCondition() != null)
        {
            handler.startElement("", "", "condition", new AttributesImpl());
            handler.startCDATA();
            char[] buff = field.getCondition().toCharArray();
            handler.characters(buff, 0, buff.length);
            handler.endCDATA();
            handler.endElement("", "", "condition");
        }
        if (field.getExpression() != null)
        {
            handler.startElement("", "", "expression", new AttributesImpl());
            handler.startCDATA();
            char[] buff = field.getExpression().toCharArray();
            handler.characters(buff, 0, buff.length);
            handler.endCDATA();
            handler.endElement("", "", "expression");
        }

        exportPermission(element, handler);
        handler.endElement("", "", element.getType());

    }

    /**
     * Writes a filter with its data source, optional theme, type, apply type and extended text,
     * the expression as CDATA, and its permissions.
     */
    private void exportFilter(ICatalogElement element, TransformerHandler handler) throws SAXException
    {
        AttributesImpl attrs = buildAttributes(element);
        Filter filter = FreeQueryDAOFactory.getFilterDAO().load(element.getId());
        if (filter == null)
        {
            throw new IllegalArgumentException("Filter '" + element.getId() + "' not exist.");
        }
        XmlUtility.addAttribute(attrs, "dsID", filter.getDataSourceId());
		// themeID is added only for filters bound to a theme, so its absence marks a filter not
		// tied to any theme.
		if(filter.getThemeId() != null)
		{
			XmlUtility.addAttribute(attrs, "themeID", filter.getThemeId());
		}
        // type and applyType are written by enum name and must be non-null.
        XmlUtility.addAttribute(attrs, "type", filter.getType().name());
        XmlUtility.addAttribute(attrs, "applyType", filter.getApplyType().name());
        XmlUtility.addAttribute(attrs, "extended", filter.getExtended());

        handler.startElement("", "", element.getType(), attrs);
        if (filter.getExpression() != null)
        {
            handler.startElement("", "", "expression", new AttributesImpl());
            handler.startCDATA();
            char[] buff = filter.getExpression().toCharArray();
            handler.characters(buff, 0, buff.length);
            handler.endCDATA();
            handler.endElement("", "", "expression");
        }

        exportPermission(element, handler);

        handler.endElement("", "", element.getType());
    }

    /**
     * Writes a parameter: scalar settings as attributes, the four free-text parts (default,
     * standBy, componentDefine, root) as CDATA children, then permissions. Called for PARAM nodes
     * and also from field, business attribute and HANA bind param writers, so the same layout
     * appears at several depths.
     */
    private void exportParam(ICatalogElement element, TransformerHandler handler) throws SAXException
    {
        AttributesImpl attrs = buildAttributes(element);
        Parameter param = FreeQueryDAOFactory.getParameterDAO().load(element.getId());
        if (param == null)
        {
            throw new IllegalArgumentException("Param '" + element.getId() + "' not exist.");
        }
        XmlUtility.addAttribute(attrs, "componentType", param.getComponentType());
        XmlUtility.addAttribute(attrs, "paramType", param.getType());
        XmlUtility.addAttribute(attrs, "defaultType", param.getDefaultType());
        XmlUtility.addAttribute(attrs, "standByType", param.getStandByType());
        // The three boolean flags become the text true or false through Boolean.toString.
        XmlUtility.addAttribute(attrs, "isDisplay", Boolean.toString(param.isDisplay()));
        XmlUtility.addAttribute(attrs, "mulSelect", Boolean.toString(param.isMultSelect()));
        XmlUtility.addAttribute(attrs, "isManual", Boolean.toString(param.isManual()));
        XmlUtility.addAttribute(attrs, "rootType", param.getRootType());
        XmlUtility.addAttribute(attrs, "treeExtType", param.getTreeExtType());
        XmlUtility.addAttribute(attrs, "checkInStandBy", param.getCheckedInStandby());
        XmlUtility.addAttribute(attrs, "extension", param.getExtension());
        XmlUtility.addAttribute(attrs, "cacheable", param.getCacheable());
        XmlUtility.addAttribute(attrs, "dsID", param.getDataSource().getId());

        // Each text child is written only when non-null, so a missing child means null; an empty
        // string still yields an empty CDATA child.
        handler.startElement("", "", element.getType(), attrs);
        if (param.getDefaultValue() != null)
        {
            handler.startElement("", "", "default", new AttributesImpl());
            handler.startCDATA();
            char[] buff = param.getDefaultValue().toCharArray();
            handler.characters(buff, 0, buff.length);
            handler.endCDATA();
            handler.endElement("", "", "default");
        }
        if (param.getStandByValue() != null)
        {
            handler.startElement("", "", "standBy", new AttributesImpl());
            handler.startCDATA();
            char[] buff = param.getStandByValue().toCharArray();
            handler.characters(buff, 0, buff.length);
            handler.endCDATA();
            handler.endElement("", "", "standBy");
        }
        if (param.getComponentDefine() != null)
        {
            handler.startElement("", "", "componentDefine", new AttributesImpl());
            handler.startCDATA();
            char[] buff = param.getComponentDefine().toCharArray();
            handler.characters(buff, 0, buff.length);
            handler.endCDATA();
            handler.endElement("", "", "componentDefine");
        }
        if (param.getRootValue() != null)
        {
            handler.startElement("", "", "root", new AttributesImpl());
            handler.startCDATA();
            char[] buff = param.getRootValue().toCharArray();
            handler.characters(buff, 0, buff.length);
            handler.endCDATA();
            handler.endElement("", "", "root");
        }

        exportPermission(element, handler);

        handler.endElement("", "", element.getType());
    }

    /**
     * Writes a business theme: ids of its data source and link view, optional defineXml, then
     * permissions, the link view itself, the table links from RelationPaneService, and its child
     * business objects and filter folders. The theme must have both a data source and a link view.
     */
    private void exportBizTheme(ICatalogElement element, TransformerHandler handler) throws SAXException
    {
        AttributesImpl attrs = buildAttributes(element);
        BusinessTheme theme = FreeQueryDAOFactory.getBusinessThemeDAO().load(element.getId());
        if (theme == null)
        {
            throw new IllegalArgumentException("Theme '" + element.getId() + "' not exist.");
        }
        // dsID and viewID are references; the link view is also written out in full below, so both
        // forms travel together.
        XmlUtility.addAttribute(attrs, "dsID", theme.getDataSource().getId());
        XmlUtility.addAttribute(attrs, "viewID", theme.getTableLinkView().getId());
        
        String defineXml = theme.getDefineXml();
        if(!StringUtil.isNullOrEmpty(defineXml)){
            XmlUtility.addAttribute(attrs, "defineXml",defineXml);
        }

        // openRelationPane yields a client id for the view; when it returns null no links are
        // fetched and exportTableLinks writes an empty TABLE_LINKS element.
        String vid = theme.getTableLinkView().getId();
        String clientId = RelationPaneService.getInstance().openRelationPane(vid);
        List<ITableLink> tableLinks = null;
        if (clientId != null)
        {
            tableLinks = RelationPaneService.getInstance().getTableLinks(clientId);
        }

        // Links are fetched before the element opens but are written only after permissions and
        // the link view, which fixes their order inside the theme element.
        handler.startElement("", "", element.getType(), attrs);

        // 导出权限
        exportPermission(element, handler);

        exportTableLinkView(theme.getTableLinkView(), handler);
        exportTableLinks(tableLinks, handler);

        // BUSINESS_OBJECT children become object trees; any other child is taken as a filter
        // folder and wrapped in FILTERS, and exportFilters writes nothing inside that wrapper
        // unless the child's type is FILTERS.
        for (ICatalogElement obj : catalogTreeModule.getChildElements(element.getId()))
        {
            if (obj.getType().equals(CatalogElementType.BUSINESS_OBJECT.name()))
            {
                exportBizObject(obj, handler);
            }
            else
            {
                handler.startElement("", "", CatalogElementType.FILTERS.name(), new AttributesImpl());
                exportFilters(obj, handler);
                handler.endElement("", "", CatalogElementType.FILTERS.name());
            }
        }
        
        // The same three request attributes are cleared as after a data source export, before the
        // theme element is closed.
        FreeQueryModule.getInstance().getStateModule().getRequest().removeAttribute("CATALOGELEMENT_PARENT_MAP");
        FreeQueryModule.getInstance().getStateModule().getRequest().removeAttribute("CATALOGELEMENT_CHILDREN_MAP");
        FreeQueryModule.getInstance().getStateModule().getRequest().removeAttribute("CATALOGELEMENT_MAP");

        handler.endElement("", "", element.getType());
    }

    /**
     * Recursive walk: inside a CALC_FIELDS folder, readable CALC_FIELD children are written and
     * every other readable child is descended into, which produces output only if that child is
     * itself CALC_FIELDS. Subfolders are thus flattened: CALC_FIELDS > [C1, CALC_FIELDS > [C2]]
     * writes C1 then C2, both directly under the one outer element.
     */
    private void exportCalcFields(ICatalogElement element, TransformerHandler handler) throws SAXException
    {
        if (element.getType().equals(CatalogElementType.CALC_FIELDS.name()))
        {
            for (ICatalogElement field : catalogTreeModule.getChildElements(element.getId()))
            {
                if (field.getType().equals(CatalogElementType.CALC_FIELD.name()))
                {
                    if (catalogTreeModule.isAccessible(field.getId(), PurviewType.READ))
                    {
                        exportCalcField(field, handler);
                    }
                }
                else
                {
                    if (catalogTreeModule.isAccessible(field.getId(), PurviewType.READ))
                    {
                        exportCalcFields(field, handler);
                    }
                }
            }
        }
    }

    /**
     * Same flattening walk as for calc fields: readable FILTER children are written, readable
     * FILTERS subfolders are descended into without their own element, and a node whose type is
     * not FILTERS yields nothing.
     */
    private void exportFilters(ICatalogElement element, TransformerHandler handler) throws SAXException
    {
        if (element.getType().equals(CatalogElementType.FILTERS.name()))
        {
            for (ICatalogElement field : catalogTreeModule.getChildElements(element.getId()))
            {
                if (field.getType().equals(CatalogElementType.FILTER.name()))
                {
                    if (catalogTreeModule.isAccessible(field.getId(), PurviewType.READ))
                    {
                        exportFilter(field, handler);
                    }
                }
                else
                {
                    if (catalogTreeModule.isAccessible(field.getId(), PurviewType.READ))
                    {
                        exportFilters(field, handler);
                    }
                }
            }
        }
    }

    /**
     * A null temp table from the DAO writes nothing; otherwise one empty TEMPTABLE element carries
     * every field, null values as empty text, the SQL included inline.
     */
    private void exportTempTable(TempTable tempTable, TransformerHandler handler) throws SAXException
    {
        if (tempTable != null)
        {
            AttributesImpl attrs = new AttributesImpl();
            XmlUtility.addAttribute(attrs, "id", tempTable.getId());
            XmlUtility.addAttribute(attrs, "name", StringUtil.nullToEmpty(tempTable.getName()));
            XmlUtility.addAttribute(attrs, "alias", StringUtil.nullToEmpty(tempTable.getAlias()));
            XmlUtility.addAttribute(attrs, "desc", StringUtil.nullToEmpty(tempTable.getDesc()));
            XmlUtility.addAttribute(attrs, "resid", StringUtil.nullToEmpty(tempTable.getResId()));
            XmlUtility.addAttribute(attrs, "restype", StringUtil.nullToEmpty(tempTable.getResType()));
            XmlUtility.addAttribute(attrs, "dsid", StringUtil.nullToEmpty(tempTable.getDsId()));
            XmlUtility.addAttribute(attrs, "schema", StringUtil.nullToEmpty(tempTable.getSchema()));
            XmlUtility.addAttribute(attrs, "sql", StringUtil.nullToEmpty(tempTable.getSql()));
            handler.startElement("", "", CatalogElementType.TEMPTABLE.name(), attrs);
            handler.endElement("", "", CatalogElementType.TEMPTABLE.name());
        }
    }

    /**
     * A null view writes nothing; otherwise the table list and the layout become CDATA children
     * named tableList and viewDefine, each only when non-null.
     */
    private void exportTableLinkView(TableLinkView view, TransformerHandler handler) throws SAXException
    {
        if (view != null)
        {
            AttributesImpl attrs = new AttributesImpl();
            XmlUtility.addAttribute(attrs, "id", view.getId());
            XmlUtility.addAttribute(attrs, "name", StringUtil.nullToEmpty(view.getName()));
            XmlUtility.addAttribute(attrs, "alias", StringUtil.nullToEmpty(view.getAlias()));
            XmlUtility.addAttribute(attrs, "desc", StringUtil.nullToEmpty(view.getDesc()));
            handler.startElement("", "", CatalogElementType.LINK_VIEW.name(), attrs);

            if (view.getTableList() != null)
            {
                handler.startElement("", "", "tableList", new AttributesImpl());
                handler.startCDATA();
                char[] buff = view.getTableList().toCharArray();
                handler.characters(buff, 0, buff.length);
                handler.endCDATA();
                handler.endElement("", "", "tableList");
            }

            if (view.getLayout() != null)
            {
                handler.startElement("", "", "viewDefine", new AttributesImpl());
                handler.startCDATA();
                char[] buff = view.getLayout().toCharArray();
                handler.characters(buff, 0, buff.length);
                handler.endCDATA();
                handler.endElement("", "", "viewDefine");
            }

            handler.endElement("", "", CatalogElementType.LINK_VIEW.name());
        }
    }

    /**
     * TABLE_LINKS is always written, empty when the list is null or empty; each link's type goes
     * out through toString and must be non-null.
     */
    private void exportTableLinks(List<ITableLink> tableLinks, TransformerHandler handler)
            throws SAXException
    {
        AttributesImpl attrs = new AttributesImpl();
        handler.startElement("", "", "TABLE_LINKS", attrs);
        if (tableLinks != null)
        {
            for (ITableLink link : tableLinks)
            {
                attrs = new AttributesImpl();
                XmlUtility.addAttribute(attrs, "id", link.getId());
                XmlUtility.addAttribute(attrs, "srctableid", link.getSrcTableId());
                XmlUtility.addAttribute(attrs, "srcfieldid", link.getSrcFieldId());
                XmlUtility.addAttribute(attrs, "desttableid", link.getDestTableId());
                XmlUtility.addAttribute(attrs, "destfieldid", link.getDestFieldId());
                XmlUtility.addAttribute(attrs, "linktype", link.getLinkType().toString());
                XmlUtility.addAttribute(attrs, "expression", link.getExpression());
                handler.startElement("", "", "tableLink", attrs);
                handler.endElement("", "", "tableLink");
            }
        }
        handler.endElement("", "", "TABLE_LINKS");
    }

    /**
     * Recursive: nested BUSINESS_OBJECT children become nested elements, and any other child is
     * taken as a business attribute. No READ checks and no permissions are written at this level.
     */
    private void exportBizObject(ICatalogElement obj, TransformerHandler handler) throws SAXException
    {
        AttributesImpl attrs = buildAttributes(obj);
        handler.startElement("", "", obj.getType(), attrs);

        for (ICatalogElement childObj : catalogTreeModule.getChildElements(obj.getId()))
        {
            if (childObj.getType().equals(CatalogElementType.BUSINESS_OBJECT.name()))
            {
                exportBizObject(childObj, handler);
            }
            else
            {
                exportBizAttr(childObj, handler);
            }
        }

        handler.endElement("", "", obj.getType());
    }

    /**
     * Writes a business attribute with its many settings as attributes, condition and expression
     * text as CDATA children when non-null, and each node below it as a parameter; a missing
     * attribute throws IllegalArgumentException before the element opens.
     */
    private void exportBizAttr(ICatalogElement attr, TransformerHandler handler) throws SAXException
    {
        AttributesImpl attrs = buildAttributes(attr);
        BusinessAttribute bizAttr = FreeQueryDAOFactory.getBusinessAttributeDAO().load(
                attr.getId());
        if (bizAttr == null)
        {
            throw new IllegalArgumentException("BizAttr '" + attr.getId() + "' not exist.");
        }
        XmlUtility.addAttribute(attrs, "dataFormat", bizAttr.getDataFormat());
        XmlUtility.addAttribute(attrs, "dataType", bizAttr.getDataType());
        XmlUtility.addAttribute(attrs, "isInGroup", bizAttr.getIsInGroup());
        XmlUtility.addAttribute(attrs, "isBuildSql", String.valueOf(bizAttr.getIsBuildSql()));
        XmlUtility.addAttribute(attrs, "asInsightCaclField", String.valueOf(bizAttr.getAsInsightCaclField()));
        XmlUtility.addAttribute(attrs, "geo", bizAttr.getGeo());
        XmlUtility.addAttribute(attrs, "transformRule", bizAttr.getTransformRule());
        XmlUtility.addAttribute(attrs, "aggregationMode", bizAttr.getAggregationMode());
        XmlUtility.addAttribute(attrs, "timeLevel", bizAttr.getTimeLevel());
        XmlUtility.addAttribute(attrs, "associationPropertyId", bizAttr.getAssociationPropertyId());
        XmlUtility.addAttribute(attrs, "associationPropertyName", bizAttr.getAssociationPropertyName());
        XmlUtility.addAttribute(attrs, "timeCalcFunction", bizAttr.getTimeCalcFunction());
        XmlUtility.addAttribute(attrs, "timeCalcLevel", bizAttr.getTimeCalcLevel());
        XmlUtility.addAttribute(attrs, "timeCalcText", bizAttr.getTimeCalcText());
        XmlUtility.addAttribute(attrs, "orderBy", bizAttr.getOrderBy());
        XmlUtility.addAttribute(attrs, "orderBySettings", bizAttr.getOrderBySettings());

        handler.startElement("", "", attr.getType(), attrs);

        if (bizAttr.getCondition() != null)
        {
            handler.startElement("", "", "condition", new AttributesImpl());
            handler.startCDATA();
            char[] buff = bizAttr.getCondition().toCharArray();
            handler.characters(buff, 0, buff.length);
            handler.endCDATA();
            handler.endElement("", "", "condition");
        }

        if (bizAttr.getExpressionText() != null)
        {
            handler.startElement("", "", "expression", new AttributesImpl());
            handler.startCDATA();
            char[] buff = bizAttr.getExpressionText().toCharArray();
            handler.characters(buff, 0, buff.length);
            handler.endCDATA();
            handler.endElement("", "", "expression");
        }

        // Every node under the attribute, at any depth, is passed to exportParam, so each must
        // have a stored Parameter.
        List<? extends ICatalogElement> params = catalogTreeModule.getAllChildren(attr.getId());
        for (ICatalogElement param : params)
        {
            exportParam(param, handler);
        }

        handler.endElement("", "", attr.getType());
    }

    /**
     * Public entry that writes only plain BUSINESS_VIEW nodes; any other type returns silently
     * without output.
     */
    public void exportVisualBizView(ICatalogElement element, TransformerHandler handler) throws SAXException
    {
        if (!CatalogElementType.BUSINESS_VIEW.name().equals(element.getType()))
        {
            return;
        }
        exportBizView(element, handler);
    }

    /**
     * Opens the view element and writes permissions before loading the view, so a missing view
     * throws after the opening tag has already been sent. Then writes define, the child fields, an
     * optional Excel template and any attached schedule task and schedule.
     */
    private void exportBizView(ICatalogElement element, TransformerHandler handler) throws SAXException
    {
        AttributesImpl attrs = buildAttributes(element);
        handler.startElement("", "", element.getType(), attrs);

        // 导出权限
        exportPermission(element, handler);

        attrs = new AttributesImpl();
        BusinessView view = FreeQueryDAOFactory.getBusinessViewDAO().load(element.getId());
        if (view == null)
        {
            throw new IllegalArgumentException("View '" + element.getId() + "' not exist.");
        }
        DataSource ds = view.getDataSource();
        String dsId = "";
        if (ds != null)
        {
            dsId = ds.getId();
        }
        XmlUtility.addAttribute(attrs, "dsID", dsId);

        handler.startElement("", "", "define", attrs);
        handler.startCDATA();
        // getDefineXml is read directly, so a stored view needs non-null define XML; dsID above
        // falls back to empty text when the view has no data source.
        char[] define = view.getDefineXml().toCharArray();
        handler.characters(define, 0, define.length);
        handler.endCDATA();
        handler.endElement("", "", "define");

        // Procedure views have a two-level layout: each child and each of its children are written
        // as flat sibling elements with permissions, not nested, and deeper levels are not
        // visited.
        if (CatalogElementType.PROC_BUSINESS_VIEW.name().equals(element.getType()))
        {
            for (ICatalogElement subQueryElement : catalogTreeModule.getChildElements(element.getId()))
            {
                exportBizViewField(subQueryElement, handler);

                for (ICatalogElement field : catalogTreeModule.getChildElements(subQueryElement.getId()))
                {
                    exportBizViewField(field, handler);
                }
            }
        }
        else{
            // Other view kinds use exportChildren, which nests the whole subtree and records each
            // parent id in pid.
            this.exportChildren(element, handler);
        }

        // An Excel template stored under the view id adds template and define CDATA blocks; a null
        // base64 part leaves that block empty but still present.
        ExcelTemplate excelTemplate = FreeQueryDAOFactory.getExcelTemplateDAO().load(
                element.getId());
        if (excelTemplate != null)
        {
            attrs = new AttributesImpl();
            handler.startElement("", "", "excelTemplate", attrs);

            handler.startElement("", "", "template", attrs);
            handler.startCDATA();
            if (excelTemplate.getExcelTemplateBase64() != null)
            {
                char[] templateClob = excelTemplate.getExcelTemplateBase64().toCharArray();
                handler.characters(templateClob, 0, templateClob.length);
            }
            handler.endCDATA();
            handler.endElement("", "", "template");

            handler.startElement("", "", "define", attrs);
            handler.startCDATA();
            if (excelTemplate.getExcelDefineBase64() != null)
            {
                char[] defineClob = excelTemplate.getExcelDefineBase64().toCharArray();
                handler.characters(defineClob, 0, defineClob.length);
            }
            handler.endCDATA();
            handler.endElement("", "", "define");

            handler.endElement("", "", "excelTemplate");
        }

        // A schedule task and a schedule are found by naming convention: view V1 checks the ids
        // V1_TASK and V1_SCHEDULE, and each node found is written by its own ScheduleTaskExporter
        // inside the view element.
        String taskId = element.getId() + "_TASK";
        ICatalogElement taskElem = catalogTreeModule.getCatalogElementById(taskId);
        if (taskElem != null)
        {
            ScheduleTaskExporter exporter = new ScheduleTaskExporter(catalogTreeModule);
            exporter.export(taskElem, handler);
        }
        String scheduleId = element.getId() + "_SCHEDULE";
        ICatalogElement scheduleElem = catalogTreeModule.getCatalogElementById(scheduleId);
        if (scheduleElem != null)
        {
            ScheduleTaskExporter exporter = new ScheduleTaskExporter(catalogTreeModule);
            exporter.export(scheduleElem, handler);
        }

        handler.endElement("", "", element.getType());
    }

	/**
	 * Depth-first: each child is opened with its attributes plus pid, gets its permissions and its
	 * own children, then is closed, so the XML nesting mirrors the tree. A null or empty child
	 * list returns at once, which ends the recursion at leaves.
	 */
	private void exportChildren(ICatalogElement element, TransformerHandler handler) throws SAXException {
		List<? extends ICatalogElement> childs = catalogTreeModule.getChildElements(element.getId());

		if (childs == null || childs.size() == 0) {
			return;
		}

		for (ICatalogElement child : childs) {
			AttributesImpl attrs = buildAttributes(child);
			// pid carries the parent's id explicitly, alongside the nesting that already implies
			// it.
			XmlUtility.addAttribute(attrs, "pid", element.getId());
            handler.startElement("", "", child.getType(), attrs);
    		exportPermission(child, handler);
			exportChildren(child, handler);
            handler.endElement("", "", child.getType());
		}
	}

    /**
     * Writes a view field as an element holding only its node attributes and permissions.
     */
    private void exportBizViewField(ICatalogElement field, TransformerHandler handler) throws SAXException
    {
        AttributesImpl attrs = buildAttributes(field);
        handler.startElement("", "", field.getType(), attrs);

        exportPermission(field, handler);

        handler.endElement("", "", field.getType());
    }

    /**
     * Public entry that writes only SIMPLE_REPORT nodes; any other type returns silently.
     */
    public void exportFlexibleReport(ICatalogElement element, TransformerHandler handler) throws SAXException
    {
        if (!CatalogElementType.SIMPLE_REPORT.name().equals(element.getType()))
        {
            return;
        }
        exportSimpleReport(element, handler);
    }

    /**
     * Writes only the node's attributes and permissions; its children are not visited here.
     */
    private void exportFolder(ICatalogElement element, TransformerHandler handler) throws SAXException
    {
        AttributesImpl attrs = buildAttributes(element);
        handler.startElement("", "", element.getType(), attrs);

        exportPermission(element, handler);

        handler.endElement("", "", element.getType());
    }

    /**
     * Order inside a report: permissions, macro modules and guides under macro, charts from the
     * chart service, then the report content as CDATA with its type.
     */
    private void exportSimpleReport(ICatalogElement element, TransformerHandler handler) throws SAXException
    {
        AttributesImpl attrs = buildAttributes(element);
        handler.startElement("", "", element.getType(), attrs);

        // 导出权限
        exportPermission(element, handler);

        String id = element.getId();

        handler.startElement("", "", "macro", new AttributesImpl());
        exportMacroModule(element, handler);
        exportMacroGuide(element, handler);
        handler.endElement("", "", "macro");

        // Charts are written before the report is loaded, so a missing report throws after the
        // macro and chart parts have been sent.
        FreeQueryModule.getInstance().getChartService().exportCharts(id, handler);

        // The stored report's content is read directly, so it must be non-null.
        Report report = FreeQueryDAOFactory.getReportDAO().load(id);
        if (report == null)
        {
            throw new IllegalArgumentException("Report '" + id + "' not exist.");
        }
        attrs = new AttributesImpl();
        XmlUtility.addAttribute(attrs, "type", report.getType());
        handler.startElement("", "", "content", attrs);
        handler.startCDATA();
        char[] buff = report.getContent().toCharArray();
        handler.characters(buff, 0, buff.length);
        handler.endCDATA();
        handler.endElement("", "", "content");

        handler.endElement("", "", element.getType());
    }

    /**
     * Without a macro service nothing is written, not even the modules element, so the macro
     * wrapper can be empty; otherwise the service serializes each module itself into the handler.
     */
    private void exportMacroModule(ICatalogElement element, TransformerHandler handler) throws SAXException
    {
        IMacroService MacroService = FreeQueryModule.getInstance().getMacroService();
        if (MacroService == null)
        {
            return;
        }

        List<? extends IMacroModule> macroModules = MacroService.getMacroModulesByResId(element.getId());
        handler.startElement("", "", "modules", new AttributesImpl());
        for (IMacroModule module : macroModules)
        {
            MacroService.createMacroModuleElement(module, handler);
        }
        handler.endElement("", "", "modules");
    }

    /**
     * Same rule as for modules: no macro service means no guides element, otherwise the service
     * writes each guide.
     */
    private void exportMacroGuide(ICatalogElement element, TransformerHandler handler) throws SAXException
    {
        IMacroService MacroService = FreeQueryModule.getInstance().getMacroService();
        if (MacroService == null)
        {
            return;
        }

        List<? extends IMacroGuide> macroGuides = MacroService.getMacroGuidesByResId(element.getId());
        handler.startElement("", "", "guides", new AttributesImpl());
        for (IMacroGuide guide : macroGuides)
        {
            MacroService.createMacroGuideElement(guide, handler);
        }
        handler.endElement("", "", "guides");
    }

    /**
     * Writes the java data source element with every child of it inside, each written as a java
     * query definition.
     */
    private void exportJavaDataSource(ICatalogElement element, TransformerHandler handler) throws SAXException
    {
        AttributesImpl attrs = buildAttributes(element);
        handler.startElement("", "", element.getType(), attrs);

        this.exportJavaDataSourceResources(element.getId(), element, handler);

        handler.endElement("", "", element.getType());
    }

    /**
     * Each child of dsId goes to exportJavaQueryDefine with no type or READ check.
     */
    private void exportJavaDataSourceResources(String dsId, ICatalogElement element,
            TransformerHandler handler) throws SAXException
    {
        List<? extends ICatalogElement> child = catalogTreeModule.getChildElements(dsId);
        for (ICatalogElement c : child)
        {
            exportJavaQueryDefine(c, handler);
        }
    }

    /**
     * Expects a definition stored under the element id; classname and configs come from it, and
     * the fields come from the node's subtree.
     */
    private void exportJavaQueryDefine(ICatalogElement element, TransformerHandler handler)
            throws SAXException
    {
        JavaQueryDefine javaQueryDefine = FreeQueryDAOFactory.getJavaQueryDefineDAO().load(
                element.getId());
        AttributesImpl attrs = buildAttributes(element);
        XmlUtility.addAttribute(attrs, "classname", javaQueryDefine.getClassName());
        XmlUtility.addAttribute(attrs, "configs", javaQueryDefine.getConfigs());
        handler.startElement("", "", element.getType(), attrs);

        this.exportJavaQueryDefineField(element, handler);       

        handler.endElement("", "", element.getType());
    }
    
    /**
     * Splits children into folders and fields and writes all folders first, each recursing into
     * itself, then all fields; other child types are dropped. E.g. children [F1, D1, F2] come out
     * as D1 with its contents, then F1, then F2.
     */
    private void exportJavaQueryDefineField(ICatalogElement element, TransformerHandler handler) throws SAXException
    {
        List<? extends ICatalogElement> elems = catalogTreeModule.getChildElements(element.getId());
        List<ICatalogElement> folders = new ArrayList<ICatalogElement>();
        List<ICatalogElement> fields = new ArrayList<ICatalogElement>();
        for (ICatalogElement elem : elems)
        {
            if (CatalogElementType.JAVA_QUERY_DEFINE_FIELDS.name().equals(elem.getType()))
            {
                folders.add(elem);
            }
            else if (CatalogElementType.JAVA_QUERY_DEFINE_FIELD.name().equals(elem.getType()))
            {
                fields.add(elem);
            }
        }

        // Each folder gets its own element and its contents are nested inside it, unlike the
        // flattened calc field and filter folders.
        for (ICatalogElement folder : folders)
        {
            AttributesImpl attrs = buildAttributes(folder);
            handler.startElement("", "", folder.getType(), attrs);

            this.exportJavaQueryDefineField(folder, handler);

            handler.endElement("", "", folder.getType());
        }

        // A field with no stored definition still gets an element, just without dataformat,
        // datatype and defineid.
        for (ICatalogElement field : fields)
        {
            AttributesImpl attrs = buildAttributes(field);
            JavaQueryDefineField f = FreeQueryDAOFactory.getJavaQueryDefineFieldDAO()
                    .load(field.getId());
            if (f != null)
            {
                XmlUtility.addAttribute(attrs, "dataformat", f.getDataFormat());
                XmlUtility.addAttribute(attrs, "datatype", f.getDataType());
                XmlUtility.addAttribute(attrs, "defineid", f.getQueryDefine().getId());
            }
            handler.startElement("", "", field.getType(), attrs);
            handler.endElement("", "", field.getType());
        }
    }

    /**
     * Writes a URL link: permissions first, then the url and setting texts as CDATA, then an
     * uploaded custom image if one is set. Both url and setting are read directly and must be
     * non-null.
     */
    private void exportUrlLink(ICatalogElement element, TransformerHandler handler) throws SAXException
    {
        AttributesImpl attrs = buildAttributes(element);
        handler.startElement("", "", element.getType(), attrs);

        exportPermission(element, handler);

        // The link is loaded only after the element and permissions are sent, so a missing link
        // throws partway through the element.
        URLLink link = FreeQueryDAOFactory.getUrlLinkDAO().load(element.getId());
        if (link == null)
        {
            throw new IllegalArgumentException("URLLink '" + element.getId() + "' not exist.");
        }
        handler.startElement("", "", "url", new AttributesImpl());
        handler.startCDATA();
        char[] buffUrl = link.getUrl().toCharArray();
        handler.characters(buffUrl, 0, buffUrl.length);
        handler.endCDATA();
        handler.endElement("", "", "url");

        handler.startElement("", "", "setting", new AttributesImpl());
        handler.startCDATA();
        char[] buffSetting = link.getSetting().toCharArray();
        handler.characters(buffSetting, 0, buffSetting.length);
        handler.endCDATA();
        handler.endElement("", "", "setting");
        
        // A null or empty custom image name skips the image; otherwise UploadImageService writes
        // it inside this element.
        String customImage = element.getCustomImage();
        if(null != customImage && !customImage.equals("")){
			UploadImageService.getInstance().exportUploadImage(customImage,handler);
		}
        handler.endElement("", "", element.getType());
    }
    
    /**
     * Writes the node and its permissions, then lets the user manager module write its own data
     * inside the element.
     */
    private void exportUserManagerInfo(ICatalogElement element, TransformerHandler handler) throws SAXException
    {
    	AttributesImpl attrs = buildAttributes(element);
        handler.startElement("", "", element.getType(), attrs);

        exportPermission(element, handler);
        
        FreeQueryModule.getInstance().getUserManagerModule().exportUserManagerInfo(handler);

        handler.endElement("", "", element.getType());
    }

    /**
     * Writes an order rule as one empty element carrying its fields; a missing rule throws
     * IllegalArgumentException before anything is sent.
     */
    private void exportOrderRule(ICatalogElement element, TransformerHandler handler) throws SAXException
    {
        AttributesImpl attrs = buildAttributes(element);
        OrderRule orderRule = FreeQueryDAOFactory.getOrderRuleDAO().load(element.getId());
        if (orderRule == null)
        {
            throw new IllegalArgumentException("OrderRule '" + element.getId() + "' not exist.");
        }
        XmlUtility.addAttribute(attrs, "id", orderRule.getId());
        XmlUtility.addAttribute(attrs, "name", orderRule.getName());
        XmlUtility.addAttribute(attrs, "alias", orderRule.getAlias());
        XmlUtility.addAttribute(attrs, "dataSourceId", orderRule.getDataSourceId());
        XmlUtility.addAttribute(attrs, "define", orderRule.getDefine());
        XmlUtility.addAttribute(attrs, "desc", orderRule.getDesc());
        XmlUtility.addAttribute(attrs, "matchfield", orderRule.getMatchField());
        XmlUtility.addAttribute(attrs, "orderfield", orderRule.getOrderField());
        XmlUtility.addAttribute(attrs, "ordertype", orderRule.getType());
		
        handler.startElement("", "", element.getType(), attrs);
        
        handler.endElement("", "", element.getType());
    }
    
    /**
     * Writes a warning style with its number, type, colors and image URL, then its permissions; a
     * missing style throws IllegalArgumentException.
     */
    private void exportWarningStyle(ICatalogElement element, TransformerHandler handler) throws SAXException
    {
        AttributesImpl attrs = buildAttributes(element);
        WarningStyle style =  WarningStyleService.getInstance().getWarningStyle(element.getId());
        if (style == null)
        {
            throw new IllegalArgumentException("WarningStyle '" + element.getId() + "' not exist.");
        }
        // number goes through String.valueOf to become text.
        XmlUtility.addAttribute(attrs, "number", String.valueOf(style.getNumber()));
        XmlUtility.addAttribute(attrs, "type", style.getType());
        XmlUtility.addAttribute(attrs, "fontColor", style.getFontColor());
        XmlUtility.addAttribute(attrs, "backgroundColor", style.getBackgroundColor());
        XmlUtility.addAttribute(attrs, "imageURL", style.getImageURL());
		
        handler.startElement("", "", element.getType(), attrs);
        exportPermission(element, handler);
        handler.endElement("", "", element.getType());
    }

	/**
	 * Writes a publish theme with its group, role and user id lists as attributes, then one
	 * catalog element per entry.
	 */
	private void exportPublishTheme(ICatalogElement element, TransformerHandler handler)
			throws SAXException {
    	AttributesImpl attrs = buildAttributes(element);
    	String id = element.getId();
    	PublishTheme theme = FreeQueryDAOFactory.getPublishThemeDAO().load(id);
    	if (theme == null) {
    		throw new IllegalArgumentException("PublishTheme '" + id + "' not exist.");
    	}
    	XmlUtility.addAttribute(attrs, "groupids", theme.getGroupIds());
    	XmlUtility.addAttribute(attrs, "roleids", theme.getRoleIds());
    	XmlUtility.addAttribute(attrs, "userids", theme.getUserIds());

    	handler.startElement("", "", element.getType(), attrs);
    	
    	// Catalogs come from getSortedCatalogs, so the output keeps that sorted order.
    	List<PublishCatalog> catalogs = theme.getSortedCatalogs();
    	for (PublishCatalog catalog : catalogs) {
        	AttributesImpl atts = new AttributesImpl();
    		XmlUtility.addAttribute(atts, "id", catalog.getId());
    		XmlUtility.addAttribute(atts, "relatepage", catalog.getRelatePage());
    		XmlUtility.addAttribute(atts, "catid", catalog.getCatId());
    		// A null order is handed to addAttribute as null rather than as text.
    		XmlUtility.addAttribute(atts, "order", catalog.getOrder() == null ? null : catalog.getOrder().toString());
    		handler.startElement("", "", "catalog", atts);
    		handler.endElement("", "", "catalog");
    	}

    	handler.endElement("", "", element.getType());
    }
	
	/**
	 * Writes a masking rule with its settings as attributes, one field element per rule field,
	 * then an uploaded custom image if one is set.
	 */
	private void exportMaskingRule(ICatalogElement element, TransformerHandler handler)
			throws SAXException {
    	AttributesImpl attrs = buildAttributes(element);
    	MaskingRule maskingRule = FreeQueryDAOFactory.getMaskingRuleDAO().load(element.getId());
    	if (maskingRule == null) {
    		throw new IllegalArgumentException("MaskingRule '" + element.getId() + "' not exist.");
    	}
    	XmlUtility.addAttribute(attrs, "id", maskingRule.getId());
    	XmlUtility.addAttribute(attrs, "name", maskingRule.getName());
    	XmlUtility.addAttribute(attrs, "alias", maskingRule.getAlias());
    	XmlUtility.addAttribute(attrs, "content", maskingRule.getContent());
    	XmlUtility.addAttribute(attrs, "desc", maskingRule.getDesc());
    	XmlUtility.addAttribute(attrs, "extended", maskingRule.getExtended());
    	XmlUtility.addAttribute(attrs, "scope", maskingRule.getScope());
    	XmlUtility.addAttribute(attrs, "disabled", maskingRule.getDisabled() + "");
    	XmlUtility.addAttribute(attrs, "apply", maskingRule.getApply() + "");

    	List<MaskingRuleField> maskingRuleFields = maskingRule.getMaskingRuleField();

    	handler.startElement("", "", element.getType(), attrs);
    	
    	// A null field list writes no field elements; disabled, apply, source and sourceId are
    	// turned into text by concatenating with "".
    	if (maskingRuleFields != null) {
    		for (MaskingRuleField maskingRuleField : maskingRuleFields) {
            	AttributesImpl atts = new AttributesImpl();
            	XmlUtility.addAttribute(atts, "id", maskingRuleField.getId());
            	XmlUtility.addAttribute(atts, "fieldId", maskingRuleField.getFieldId());
            	XmlUtility.addAttribute(atts, "fieldAlias", maskingRuleField.getFieldAlias());
            	XmlUtility.addAttribute(atts, "content", maskingRuleField.getContent());
            	XmlUtility.addAttribute(atts, "source", maskingRuleField.getSource() + "");
            	XmlUtility.addAttribute(atts, "sourceId", maskingRuleField.getSourceId() + "");
            	handler.startElement("", "", "field", atts);
            	handler.endElement("", "", "field");
			}
		}
    	// The custom image is written after the fields and before the closing tag, and only for a
    	// non-empty image name.
    	String customImage = element.getCustomImage();
        if(null != customImage && !customImage.equals("")){
			UploadImageService.getInstance().exportUploadImage(customImage,handler);
		}
    	handler.endElement("", "", element.getType());
    }

}
