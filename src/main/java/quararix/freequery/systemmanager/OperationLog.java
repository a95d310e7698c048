/*
 * Builds localized, human-readable entries for operations on catalog resources and hands them to
 * the framework's operation-log module, together with the current user's name, alias and session
 * ID. The resource-based overload formats a "label:value;" detail string for each element type. It
 * then passes that string to addOperationLog(OperationType, String), which adds an empty detail
 * list and calls the three-argument overload; that overload decides whether anything is written.
 * One instance, created when the class loads, is shared through getInstance. The delete overloads
 * remove entries in a start/end range, either through the module directly or by loading entries of
 * one type and deleting them through OperationLogDAO.
 */
package quararix.freequery.systemmanager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import quararix.freequery.repository.BasicFieldDAO;
import quararix.freequery.repository.BasicTableDAO;
import quararix.freequery.repository.BusinessViewDAO;
import quararix.freequery.repository.DataSourceDAO;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.ParameterDAO;
import quararix.freequery.repository.ReportDAO;
import quararix.freequery.util.OperationType;
import quararix.oltp.FreeQueryModule;
import quararix.repository.IOperationLog;
import quararix.repository.IOperationLogModule;
import quararix.repository.OperationLogDAO;
import quararix.repository.OperationLogDetail;
import quararix.user.IUser;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;

public class OperationLog {
    private static final String VERSION = "$Revision: 1.6 $";
    private static Logger log = Logger.getLogger(OperationLog.class);
    /**
     * Created eagerly when the class loads; the private constructor below means this is the only
     * instance, so getInstance needs no null check or locking.
     */
    private static OperationLog operationLog = new OperationLog();
    private DataSourceDAO dataSourceDAO = FreeQueryDAOFactory.getDataSourceDAO();
    private BusinessViewDAO businessViewDAO = FreeQueryDAOFactory.getBusinessViewDAO();
    private ReportDAO reportDAO = FreeQueryDAOFactory.getReportDAO();
    private BasicTableDAO basicTableDAO = FreeQueryDAOFactory.getBasicTableDAO();
    private BasicFieldDAO basicFieldDAO = FreeQueryDAOFactory.getBasicFieldDAO();
    private ParameterDAO parameterDAO = FreeQueryDAOFactory.getParameterDAO();
    
    public static OperationLog getInstance(){
        return operationLog;
    }
    
    private OperationLog(){
    }
    
    /**
     * 增加操作日志
     */
    public void addOperationLog(CatalogElementType resType,String resId,String resAlias, String remark,OperationType operationType){
        // Every case below assigns this string, the default included, so the empty initial value
        // never reaches the log module.
        String logDetail = "";
        // Switching on an enum dereferences it, so a null resType throws NullPointerException
        // before any lookup. Labels come from StringUtil.getLanguageValue, so the same entry reads
        // differently per configured language.
        switch (resType) {
            case GROUP:{
                // For alias "Sales" and id "g1" this yields the localized Usergroupname label,
                // then ":Sales;", then the localized Usergroup label followed by "ID:g1"; the
                // trailing "" adds nothing.
                logDetail = StringUtil.getLanguageValue("Usergroupname") + ":" + resAlias + ";" + StringUtil.getLanguageValue("Usergroup") + "ID:" + resId + "";
                break;
            }
            case USER:{
                logDetail = StringUtil.getLanguageValue("UserName") + ":" + resAlias + ";" + StringUtil.getLanguageValue("User") + "ID:" + resId + "";
                break;
            }
            case ROLE:{
                logDetail = StringUtil.getLanguageValue("Role") + StringUtil.getLanguageValue("Name") + ":" + resAlias + ";" + StringUtil.getLanguageValue("Role") + "ID:" + resId + "";
                break;
            }
            case USER_PROPERTY:{
                // Unlike groups, users and roles, catalog-tree resources also append their full
                // catalog path, looked up by resId at logging time.
                logDetail = StringUtil.getLanguageValue("Userproperties") + StringUtil.getLanguageValue("Name") + ":" + resAlias + ";" + StringUtil.getLanguageValue("Userproperties")  + "ID:" + resId+ ";" + StringUtil.getLanguageValue("Path") + ":" + FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
            case ROW_PERMISSION:{
                // Row permissions carry no name; the caller's remark is logged as the expression
                // instead of resAlias.
                logDetail = StringUtil.getLanguageValue("RowPermission") + "ID:" + resId + ";" + StringUtil.getLanguageValue("Expression") + ":" + remark;
                break;
            }
            case MACRO:{
                logDetail = StringUtil.getLanguageValue("Reportmacros") + StringUtil.getLanguageValue("Name") + ":" + resAlias + ";" + StringUtil.getLanguageValue("Reportmacros") + "ID:" + resId+ ";" + StringUtil.getLanguageValue("Path") + ":" + FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
            case JUMPRULE:{
                logDetail = StringUtil.getLanguageValue("Skiprule") + StringUtil.getLanguageValue("Name") + ":" + resAlias + ";" + StringUtil.getLanguageValue("Skiprule") + "ID:" + resId + ";" + StringUtil.getLanguageValue("Path") + ":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
            case TRANSFORMRULE:{
                logDetail = StringUtil.getLanguageValue("Conversionrules") + StringUtil.getLanguageValue("Name") + ":" + resAlias + ";" + StringUtil.getLanguageValue("Conversionrules") + "ID:" + resId + ";" + StringUtil.getLanguageValue("Path") + ":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
            case DATAFORMATS:{
                // Data formats log no ID or path; remark is recorded as the data type.
                logDetail = StringUtil.getLanguageValue("DataFormat") + StringUtil.getLanguageValue("Name") + ":" + resAlias + ";" + StringUtil.getLanguageValue("Datatype") + ":" + remark;
                break;
            }
            case DATASOURCE:{
                logDetail = StringUtil.getLanguageValue("Datasource") + StringUtil.getLanguageValue("Name") + ":" + resAlias + ";" + StringUtil.getLanguageValue("Datasource") + "ID:" + resId + ";" + StringUtil.getLanguageValue("Path") + ":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
            case JAVA_DATASOURCE:{
                logDetail = StringUtil.getLanguageValue("Javadatasource") + StringUtil.getLanguageValue("Name") + ":" + resAlias + ";" + StringUtil.getLanguageValue("Javadatasource") + "ID:" + resId + ";" + StringUtil.getLanguageValue("Path") + ":" + FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
            case JAVA_QUERY_DEFINE:{
                logDetail = StringUtil.getLanguageValue("JavaQueryobject") + StringUtil.getLanguageValue("Name") + ":" + resAlias + ";" + StringUtil.getLanguageValue("JavaQueryobject") + "ID:" + resId + ";" + StringUtil.getLanguageValue("Path") + ":" + FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
            case SCHEMA:{
                // The "Schema" and "SCHEMA ID" labels are literal text, so they stay the same
                // whatever the configured language is.
                logDetail = "Schema "+ StringUtil.getLanguageValue("Name") + ":" + resAlias + ";SCHEMA ID:" + resId + ";" + StringUtil.getLanguageValue("Path") + ":" + FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
            case BASETABLE:{
                logDetail = StringUtil.getLanguageValue("Table") + StringUtil.getLanguageValue("Name") + ":" + resAlias + ";" + StringUtil.getLanguageValue("Table") + "ID:" + resId + ";" + StringUtil.getLanguageValue("Path") + ":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
            case LINK_VIEW:{
            	// The path is fetched before building the string because an empty result means no
            	// entry is logged at all.
            	String path = FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
            	if(path.equals("")) {
            		// Returning here skips the final addOperationLog call entirely, not just the
            		// path part of the detail.
            		return;
            	}
                logDetail = StringUtil.getLanguageValue("Graphchart") + StringUtil.getLanguageValue("Name") + ":" + resAlias + ";" + StringUtil.getLanguageValue("Graphchart") + "ID:" + resId + ";" + StringUtil.getLanguageValue("Path") + ":" + path;
                break;
            }
            case CALC_FIELD: {
                logDetail = StringUtil.getLanguageValue("Calculatedfields") + StringUtil.getLanguageValue("Name") + ":" + resAlias + ";" + StringUtil.getLanguageValue("Calculatedfields") + "ID:" + resId + ";" + StringUtil.getLanguageValue("Path") + ":" + FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
            case BUSINESS_THEME:{
                logDetail = StringUtil.getLanguageValue("Businesstheme") + StringUtil.getLanguageValue("Name") + ":" + resAlias + ";" + StringUtil.getLanguageValue("Businesstheme") + "ID:" + resId + ";" + StringUtil.getLanguageValue("Path") + ":" + FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
            case BUSINESS_OBJECT:{
                logDetail = StringUtil.getLanguageValue("Businessobjects") + StringUtil.getLanguageValue("Name") + ":" + resAlias + ";" + StringUtil.getLanguageValue("Businessobjects") + "ID:" + resId + ";" + StringUtil.getLanguageValue("Path") + ":" + FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
            case BUSINESS_ATTRIBUTE:{
                logDetail = StringUtil.getLanguageValue("Businessproperty") + StringUtil.getLanguageValue("Name") + ":" + resAlias + ";" + StringUtil.getLanguageValue("Businessproperty") +"ID:" + resId + ";" + StringUtil.getLanguageValue("Path") + ":" + FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
            case PARAM:{
                logDetail = StringUtil.getLanguageValue("Parameters") + StringUtil.getLanguageValue("Name") + ":" + resAlias + ";" + StringUtil.getLanguageValue("Parameters") + "ID:" + resId + ";" + StringUtil.getLanguageValue("Path") + ":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
            case FILTER:{
                logDetail = StringUtil.getLanguageValue("Filter") + StringUtil.getLanguageValue("Name") + ":" + resAlias + ";" + StringUtil.getLanguageValue("Filter") + "ID:" + resId + ";" +StringUtil.getLanguageValue("Path") + ":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
            case PROC_BUSINESS_VIEW:{
                logDetail = StringUtil.getLanguageValue("Storedprocedurequery") + StringUtil.getLanguageValue("Name") + ":"+resAlias+";"+StringUtil.getLanguageValue("Storedprocedurequery")+"ID:"+resId+";"+StringUtil.getLanguageValue("Path")+":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
            case TEXT_BUSINESS_VIEW:{
                logDetail = StringUtil.getLanguageValue("SQLQuery") + StringUtil.getLanguageValue("Name") + ":"+resAlias+";"+StringUtil.getLanguageValue("SQLQuery")+"ID:"+resId+";"+StringUtil.getLanguageValue("Path")+":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
            case RAWSQL_BUSINESS_VIEW:{
                logDetail = StringUtil.getLanguageValue("RawSQL") + StringUtil.getLanguageValue("Name") + ":"+resAlias+";"+StringUtil.getLanguageValue("RawSQL")+"ID:"+resId+";"+StringUtil.getLanguageValue("Path")+":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
            case BUSINESS_VIEW:{
                logDetail = StringUtil.getLanguageValue("Visualquery") + StringUtil.getLanguageValue("Name") + ":"+resAlias+";"+StringUtil.getLanguageValue("Visualquery")+"ID:"+resId+";"+StringUtil.getLanguageValue("Path")+":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
            case BUSINESS_VIEW_FIELD:{
                logDetail = StringUtil.getLanguageValue("Querycomputationfield") + StringUtil.getLanguageValue("Name") + ":"+resAlias+";"+StringUtil.getLanguageValue("Querycomputationfield")+"ID:"+resId+";"+StringUtil.getLanguageValue("Path")+":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
           
            case SIMPLE_REPORT:{
                logDetail = StringUtil.getLanguageValue("Report") + StringUtil.getLanguageValue("Name") + ":" + resAlias + ";" + StringUtil.getLanguageValue("Report") + "ID:" + resId + ";" + StringUtil.getLanguageValue("Path") + ":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
            // URL and BI3OLAP_REPORT share one branch, so both are logged with the same URL link
            // labels.
            case URL:
            case BI3OLAP_REPORT: {
                logDetail = "URL"+StringUtil.getLanguageValue("Link")+StringUtil.getLanguageValue("Name") + ":" + resAlias + ";URL" + StringUtil.getLanguageValue("Link") + "ID:" + resId + ";" + StringUtil.getLanguageValue("Path") + ":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
            case FILE_RESOURCE:{
                // File resources use the Addlocaldocuments label alone as the name prefix, without
                // the Name suffix the other types add.
                logDetail = StringUtil.getLanguageValue("Addlocaldocuments") + ":"+resAlias+";"+StringUtil.getLanguageValue("Addlocaldocuments")+"ID:"+resId+";"+StringUtil.getLanguageValue("Path")+":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
            case ORDERRULE:{
                logDetail = StringUtil.getLanguageValue("Orderrules")+StringUtil.getLanguageValue("Name") + ":"+resAlias+";"+StringUtil.getLanguageValue("Orderrules")+"ID:"+resId+";"+StringUtil.getLanguageValue("Path")+":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
            case DAQ_IMPORTCONFIG:{
                logDetail = StringUtil.getLanguageValue("Template")+StringUtil.getLanguageValue("Name") + ":"+resAlias+";"+StringUtil.getLanguageValue("Template")+"ID:"+resId+";"+StringUtil.getLanguageValue("Path")+":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
            case DAQ_VALUE_LIST_SETTING:{
                logDetail = StringUtil.getLanguageValue("Range")+StringUtil.getLanguageValue("Name") + ":"+resAlias+";"+StringUtil.getLanguageValue("Range")+"ID:"+resId+";"+StringUtil.getLanguageValue("Path")+":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
            case SMARTBIX_PAGE:{
                logDetail = StringUtil.getLanguageValue("Smartbixdashboard")+StringUtil.getLanguageValue("Name") + ":"+resAlias+";"+StringUtil.getLanguageValue("Smartbixdashboard")+"ID:"+resId+";"+StringUtil.getLanguageValue("Path")+":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
            case SMARTBIX_DATASET:{
                logDetail = StringUtil.getLanguageValue("Smartbixdataset")+StringUtil.getLanguageValue("Name") + ":"+resAlias+";"+StringUtil.getLanguageValue("Smartbixdataset")+"ID:"+resId+";"+StringUtil.getLanguageValue("Path")+":"+FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementFullPath(resId);
                break;
            }
            
            // Unknown types are still logged, with a localized placeholder as the whole detail and
            // without the alias or ID.
            default:{
                logDetail = StringUtil.getLanguageValue("Unrecognizedresourcetype");
            }
        }
        // The entry can still be dropped downstream: when there is no current user, or when the
        // log module filters out this operation type.
        this.addOperationLog(operationType,logDetail);
    }
    
    /**
     * STARTUP and STOP are always written, with empty user, alias and session, and the type's
     * message used as both operation and detail. In that case the detail and details arguments are
     * ignored. Every other type needs a logged-in user and must pass the module's per-type filter.
     */
    public void addOperationLog(OperationType type, String detail, List<OperationLogDetail> details){
    	IOperationLogModule operationLogModule = FreeQueryModule.getInstance().getLogModule();
    	
        if(type != OperationType.STARTUP && type != OperationType.STOP){
            IUser user = FreeQueryModule.getInstance().getStateModule().getCurrentUser();
            // Without a current user nothing is recorded and the call returns silently.
            if(user == null){
                return;
            }
            String userName = user.getName();
            String userAlias = user.getAlias();
            String sessionId = FreeQueryModule.getInstance().getStateModule().getSession().getId();
            // The filter is keyed by the enum constant name, for example "STARTUP", and not by the
            // localized message.
            if(operationLogModule.isWirteLog(type.name())){
                operationLogModule.addOperationLog(userName, userAlias, type.getMsg(), detail,sessionId,details);
            }
        }else{
            // Uses the module's five-argument overload, so no detail list is stored for startup
            // and stop entries.
            operationLogModule.addOperationLog("", "", type.getMsg(), type.getMsg(),"");
        }
    }

    /**
     * Takes a free-form type name instead of an OperationType. The name is used only for the
     * filter check, and value is stored as the operation message. There is no STARTUP/STOP case,
     * so without a current user nothing is ever written.
     */
    public void addOperationLog(String type, String value, String detail, List<OperationLogDetail> details){
    	IOperationLogModule operationLogModule = FreeQueryModule.getInstance().getLogModule();

    	IUser user = FreeQueryModule.getInstance().getStateModule().getCurrentUser();
        if(user == null){
            return;
        }
        String userName = user.getName();
        String userAlias = user.getAlias();
        String sessionId = FreeQueryModule.getInstance().getStateModule().getSession().getId();
        if(operationLogModule.isWirteLog(type)){
            operationLogModule.addOperationLog(userName, userAlias, value, detail,sessionId, details);
        }

    }
    
    public void addOperationLog(OperationType type, String detail){
    	// Supplies a fresh empty list so the module always receives a non-null details list.
    	addOperationLog(type, detail, new ArrayList<OperationLogDetail>());
    }
    
    /**
     * The range bounds are passed through unchanged; the module decides how they are parsed. It
     * returns the count the module reports.
     */
    public int delete(String start,String end){
        IOperationLogModule operationLogModule = (IOperationLogModule)FreeQueryModule.getInstance().getFramework().getModule("operationlog");
        return operationLogModule.delete(start, end);
    }
    public int delete(String start,String end , String type){
        // The module is looked up here by the framework name "operationlog", whereas the add
        // methods use FreeQueryModule.getLogModule().
        IOperationLogModule operationLogModule = (IOperationLogModule)FreeQueryModule.getInstance().getFramework().getModule("operationlog");
        List<IOperationLog> logs = operationLogModule.getByType(type, start, end);
        List<quararix.repository.OperationLog> newLogList = new ArrayList<quararix.repository.OperationLog>();
        // Each entry is cast to the concrete repository class that deleteAll accepts; any other
        // IOperationLog implementation would throw ClassCastException.
        for(IOperationLog operationLog : logs){
            newLogList.add((quararix.repository.OperationLog)operationLog);
        }
        OperationLogDAO.getInstance().deleteAll(newLogList);
        // This is the number of entries loaded and handed to deleteAll, not a count reported back
        // by the DAO.
        return newLogList.size();
    }
}
