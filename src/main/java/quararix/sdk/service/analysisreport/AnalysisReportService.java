package quararix.sdk.service.analysisreport;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import quararix.olap.IOlapQueryService;
import quararix.olap.query.IResult;
import quararix.param.IParameter;
import quararix.sdk.ClientConnector;
import quararix.sdk.RemoteInvocationHandler;
import quararix.sdk.service.simplereport.NameValuePair;
import quararix.sdk.service.simplereport.Parameter;

/**
 * 提供动态报表相关的API
 */
public class AnalysisReportService {

	private ClientConnector clientConnector;

	private IOlapQueryService olapQueryService;

	public AnalysisReportService(ClientConnector conn) {
		this.clientConnector = conn;
		// All query methods below go through this proxy as remote calls to "OlapQueryService" on
		// the same connection used for export downloads.
		this.olapQueryService = (IOlapQueryService) Proxy.newProxyInstance(IOlapQueryService.class.getClassLoader(), new Class[]{IOlapQueryService.class}, new RemoteInvocationHandler(conn, "OlapQueryService"));
	}

	/**
	 * 打开动态报表
	 * @param reportId 动态报表资源ID
	 * @return 动态报表对象客户端ID,即后续接口所需的clientId
	 */
	public String openAnalysisReport(String reportId) {
		// The returned clientId names server-side state; pass it to the other methods and release
		// it with closeAnalysisReport.
		return olapQueryService.openOlapReport(reportId);
	}
	
	/**
	 * 打开动态报表(不初始化)
	 * @param reportId 动态报表资源ID
	 * @return 动态报表对象客户端ID,即后续接口所需的clientId
	 */
	public String openOlapReportWithoutInit(String reportId) {
		return olapQueryService.openOlapReportWithoutInit(reportId);
	}

	/**
	 * 关闭动态报表
	 *
	 * @param clientId 动态报表对象客户端ID
	 */
	public void closeAnalysisReport(String clientId) {
		// Frees the server-side query state for clientId; later calls with the same clientId
		// should not rely on it.
		olapQueryService.closeQuery(clientId);
	}
	
	/**
	 * 设置动态报表参数值
	 * @param clientId 动态报表对象客户端ID
	 * @param id 参数ID
	 * @param value 参数值
	 * @param displayValue 参数显示值
	 */
	public void setParamValue(String clientId, String id, String value, String displayValue) {
		olapQueryService.setParamValueByParameterPanel(clientId, id, value, displayValue);
	}
	
	/**
	 * 执行动态报表查询并返回查询结果
	 * @param clientId 动态报表对象客户端ID
	 */
	public IResult executeQuery(String clientId) {
		return olapQueryService.executeQuery(clientId);
	}
	
	/**
	 * 导出动态报表
	 * @param clientId 动态报表对象客户端ID
	 * @param exportType 导出文件类型
	 * @param delimiter csv和txt文件的分隔符
	 * @param os 导出文件流
	 * @param resourceBasePath 资源文件夹绝对路径
	 */
    public void doExport(String clientId, String exportType, String delimiter, OutputStream os, String resourceBasePath, String valueType){
    	// Only the delimiter is URL-encoded, so a delimiter such as "," or a tab survives the form
    	// body; the other values are sent as given. A null resourceBasePath or valueType is
    	// concatenated as the text "null".
    	String postData = "clientId="+clientId+"&type="+exportType+"&delimiter="+URLEncoder.encode(delimiter)+
    	"&resourceBasePath="+resourceBasePath+"&valueType="+valueType;
    	// The export file is written to os; this method does not close the stream.
    	clientConnector.download("/vision/OlapExportServlet", postData, os);
    }
    
    /**
	 * 导出动态报表
	 * @param clientId 动态报表对象客户端ID
	 * @param exportType 导出文件类型
	 * @param delimiter csv和txt文件的分隔符
	 * @param os 导出文件流
	 * @param resourceBasePath 资源文件夹绝对路径
	 */
    public void doExport(String clientId, String exportType, String delimiter, OutputStream os, String resourceBasePath){
    	// Same export with valueType left as null.
    	doExport(clientId, exportType, delimiter, os, resourceBasePath, null);
    }
    
    /**
     * 导出动态报表
     * @param clientId 动态报表对象客户端ID
     * @param exportType 导出文件类型
     * @param delimiter csv和txt文件的分隔符
     * @param os 导出文件流
     */
    public void doExport(String clientId, String exportType, String delimiter, OutputStream os){
    	// Same export with neither resourceBasePath nor valueType.
    	doExport(clientId, exportType, delimiter, os, null, null);
    }
    
    /**
     * 设置参数值为默认值
     * @param clientId 动态报表对象客户端ID
     * @param paramId 参数ID
     */
    public void setParameterValueAsDefault(String clientId, String paramId){
    	olapQueryService.setParameterValueAsDefault(clientId, paramId);
    }
    
    /**
     * 获得查询条件信息
     * @param clientId 动态报表对象客户端ID
     * @param paramId 参数ID
     * @return IParameter对象
     */
    public IParameter getParameter(String clientId, String paramId){
    	return olapQueryService.getParameterByParameterPanel(clientId, paramId);
    }
    
    public String getParameterDisplayValue(String clientId, String paramId){
    	return olapQueryService.getParameterDisplayValue(clientId, paramId);
    }
    
    public List<String> getParameterDefaultValue(String clientId, String paramId){
    	return olapQueryService.getParameterDefaultValue(clientId, paramId);
    }
    
    /**
     * 获取所有参数id,alias,name,desc
     */
    public List<Parameter> getParameters(String clientId){
    	// Always returns a list, empty when the service returns null or no parameters.
    	List<Parameter> result = new ArrayList<Parameter>();
    	List<IParameter> params = olapQueryService.getParameters(clientId);
    	if(params != null && params.size()>0){
    		for(IParameter param: params){
    			Parameter p = new Parameter();
    			p.setId(param.getId());
    			p.setAlias(param.getAlias());	
    			p.setName(param.getName());
    			p.setDesc(param.getDesc());
    			// Only id, alias, name and desc are copied; type, component type and values are
    			// left null on purpose of this summary.
    			p.setType(null);
    			p.setComponentType(null);
    			p.setDefaultValue(null);
    			p.setDisplayValue(null);
    			result.add(p);
    		}
    	}
    	return result;
    }
    
    /**
     * 获取参数值对
     */
    public List<NameValuePair> getParamStandbyValue(String clientId, String paramId){
    	List<NameValuePair> result = new ArrayList<NameValuePair>();
    	// Each inner list is expected to hold the value at index 0 and the display name at index
    	// 1, e.g. ["01", "North"] gives value "01", name "North".
    	ArrayList<ArrayList<String>> rets = olapQueryService.getParamStandbyValue(clientId, paramId);
    	// A null result yields an empty list rather than null.
    	if(rets != null){
    		for(ArrayList<String> ret : rets){
    			NameValuePair pair = new NameValuePair();
    			pair.setValue(ret.get(0));
    			pair.setName(ret.get(1));
    			result.add(pair);
    		}
    	}
    	return result;
    }
}
