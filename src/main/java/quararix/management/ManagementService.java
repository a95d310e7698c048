/*
 * Routes monitoring and diagnostic calls either to the in-process LocalManagementHandler or to a
 * remote server. After setMonitorServer logs in, calls go through a dynamic proxy that sends them
 * over a ClientConnector. The static handler, connector and currentMonitorServerUrl are shared by
 * every caller, and doCleanupSystemMonitorLogs always puts them back to the local state. Each
 * export method either writes local data to the stream, or posts to the remote download servlet
 * with isFromSDK=true so that the remote server exports its own data. It also keeps the configured
 * server list, with DES-encrypted passwords, and loads an agent jar into the running JVM for code
 * enhancement.
 */
package quararix.management;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.config.ISystemConfigService;
import quararix.framework.FrameworkConfiguration;
import quararix.framework.IModule;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.migrate.ExportLog;
import quararix.log.SQLLog;
import quararix.log.SQLLogGroup;
import quararix.log.SQLLogHandler;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.sdk.ClientConnector;
import quararix.sdk.RemoteInvocationHandler;
import quararix.util.EncryptUtil;
import quararix.util.StringUtil;

import sun.tools.attach.HotSpotVirtualMachine;

public class ManagementService implements IModule, IManagementHandler {
	/**
	 * Set only by newCodeEnhancer; initCodeEnhancer returns early once it is non-null, and
	 * codeEnhance returns null while it is null.
	 */
	private CodeEnhancer codeEnhancer;
	
	private static final Logger LOG = Logger.getLogger(ManagementService.class);
	
	private static final String DOWNLOAD_SERVLET_URL = "/vision/ExportLogServlet";
	private static final String KEY_MONITOR_SERVERS = "MONITOR_SERVERS";
	private static final String URL_CURRENT_SERVER = "CurrentServer";
	private static ManagementService instance = null;
	/**
	 * Null means the local handler; getHandler fills it lazily, setMonitorServer replaces it with
	 * a remote proxy and doCleanupSystemMonitorLogs resets it to null.
	 */
	private static IManagementHandler handler = null;
	/**
	 * Non-null only while a remote server is selected; the export methods use its presence to
	 * choose between a local export and a remote download.
	 */
	private static ClientConnector connector = null;
	/**
	 * Holds the sentinel CurrentServer while local; getMonitorServers compares each stored url
	 * against it to mark the selected entry.
	 */
	private static String currentMonitorServerUrl = URL_CURRENT_SERVER;

	public static ManagementService getInstance() {
		if (instance == null)
			instance = new ManagementService();
		return instance;
	}
	protected ManagementService() {}
	
	private IManagementHandler getLocalHandler(){
		return LocalManagementHandler.getInstance();
	}
	/**
	 * Synchronized so concurrent first calls settle on a single handler instance.
	 */
	private synchronized IManagementHandler getHandler(){
		if (handler == null)
			handler = getLocalHandler();
		return handler;
	}
	
	private ISystemConfigService  getConfigService(){
		return FreeQueryModule.getInstance().getSystemConfigService();
	}
	/**
	 * Reads the stored JSON array, decrypts each pwd and flags the item whose url matches the
	 * current server. With no remote server selected, an item with url CurrentServer gets
	 * "selected":true; missing or empty config yields "[]".
	 */
	public String getMonitorServers(){
		JSONArray result = new JSONArray();
		String jsonArrServers = getConfigService().getLongValue(KEY_MONITOR_SERVERS);
		if (!StringUtil.isNullOrEmpty(jsonArrServers)){
			JSONArray items = JSONArray.fromString(jsonArrServers);
			for (int i=0;i<items.length();i++){
				JSONObject item = items.getJSONObject(i);
				item.put("pwd", EncryptUtil.decryptDES(item.optString("pwd")));
				if (currentMonitorServerUrl.equals(item.optString("url")))
					item.put("selected", true);
				result.put(item);
			}
		}
		return result.toString();
	}
	/**
	 * Inverse of getMonitorServers: each pwd is encrypted before storing, other keys, including
	 * any "selected" flag passed back, are stored as they are, and null or empty input stores
	 * "[]".
	 */
	public void updateMonitorServers(String jsonArrServers){
		JSONArray result = new JSONArray();
		if (!StringUtil.isNullOrEmpty(jsonArrServers)){
			JSONArray items = JSONArray.fromString(jsonArrServers);
			for (int i=0;i<items.length();i++){
				JSONObject item = items.getJSONObject(i);
				item.put("pwd", EncryptUtil.encryptDES(item.optString("pwd")));
				result.put(item);
			}
		}
		getConfigService().updateSystemConfig(KEY_MONITOR_SERVERS, null, result.toString());
	}
	/**
	 * Always tears down the current session first, so a failed login leaves the service on the
	 * local handler. For url CurrentServer nothing beyond that cleanup happens and true is
	 * returned.
	 */
	public synchronized boolean setMonitorServer(String url, String user, String password){
		doCleanupSystemMonitorLogs();
		boolean isCurrent = URL_CURRENT_SERVER.equals(url);
		if (!isCurrent){
			connector = new ClientConnector(url);
			// On failed login the connector is closed and dropped, so the export methods keep
			// using local data.
			if (!connector.open(user, password)){
				connector.close();
				connector = null;
				LOG.warn(String.format("User [%s] login [%s] fail.", user, url));
				return false;
			}
			// The proxy implements IManagementHandler by handing each call to
			// RemoteInvocationHandler with this connector and the name LocalManagementHandler.
			handler = (IManagementHandler)Proxy.newProxyInstance(IManagementHandler.class.getClassLoader(), new Class[]{IManagementHandler.class}, new RemoteInvocationHandler(connector, "LocalManagementHandler"));
			currentMonitorServerUrl = url;
		}
		return true;
	}
	public void activate() {}
	@Override
	public String getSystemMonitorSummary() {
		return getHandler().getSystemMonitorSummary();
	}
	@Override
	public String getRealTimeData() {
		return getHandler().getRealTimeData();
	}
	@Override
	public void runGC() {
		getHandler().runGC();
	}
	@Override
	public String getThreadDumpViewInitInfo() {
		return getHandler().getThreadDumpViewInitInfo();
	}
	@Override
	public boolean toogleThreadDump(int seconds) {
		return getHandler().toogleThreadDump(seconds);
	}
	@Override
	public String getCurrentThreadDumpInfo() {
		return getHandler().getCurrentThreadDumpInfo();
	}
	@Override
	public void clearAllThreadDumpInfos() {
		getHandler().clearAllThreadDumpInfos();
	}
	@Override
	public String execCPUSamplingAction(String action) {
		return getHandler().execCPUSamplingAction(action);
	}
	@Override
	public String getAllSessionMsg() {
		return getHandler().getAllSessionMsg();
	}
	@Override
	public boolean startSystemMonitor() {
		return getHandler().startSystemMonitor();
	}
	@Override
	public boolean stopSystemMonitor() {
		return getHandler().stopSystemMonitor();
	}
	@Override
	public void setSystemMonitorRMISessionId(String rmiSessionId) {
		getHandler().setSystemMonitorRMISessionId(rmiSessionId);
	}
	@Override
	public void clearSystemMonitorLogs(String logType) {
		getHandler().clearSystemMonitorLogs(logType);
	}
	@Override
	public String flushSystemMonitorLogs() {
		return getHandler().flushSystemMonitorLogs();
	}
	/**
	 * The current handler's cleanup runs first. The finally block then returns to local state even
	 * if that call throws. The nested finally clears the connector even if close throws.
	 */
	@Override
	public void doCleanupSystemMonitorLogs() {
		try{
			getHandler().doCleanupSystemMonitorLogs();
		}finally{
			currentMonitorServerUrl = URL_CURRENT_SERVER;
			handler = null;
			if (connector != null)
				try{
					connector.close();
				}finally{
					connector = null;
				}
		}
	}
	@Override
	public String getCachesInfo() {
		return getHandler().getCachesInfo();
	}
	@Override
	public String getCacheInfo(int managerIndex, String cacheName) {
		return getHandler().getCacheInfo(managerIndex, cacheName);
	}
	@Override
	public String getHsqlFilesInfo() {
		return getHandler().getHsqlFilesInfo();
	}
	@Override
	public String getPoolsInfo() {
		return getHandler().getPoolsInfo();
	}
	@Override
	public void clearCache() {
		getHandler().clearCache();
	}
	@Override
	public String getExtensionsInfo() {
		return getHandler().getExtensionsInfo();
	}
	@Override
	public String getCurrentHeapDumpInfo() {
		return getHandler().getCurrentHeapDumpInfo();
	}
	@Override
	public String getClassUrl(String clzName, String type) {
		return getHandler().getClassUrl(clzName, type);
	}
	@Override
	public String getAllFonts() {
		return getHandler().getAllFonts();
	}
	@Override
	public String getAllLoggerLevel() {
		return getHandler().getAllLoggerLevel();
	}
	@Override
	public void setLoggerLevel(String jsonArr) {
		getHandler().setLoggerLevel(jsonArr);
	}
	@Override
	public boolean startRealTimeDataDump(int seconds) {
		return getHandler().startRealTimeDataDump(seconds);
	}
	@Override
	public boolean stopRealTimeDataDump() {
		return getHandler().stopRealTimeDataDump();
	}
	@Override
	public boolean isRealTimeDataDumping() {
		return getHandler().isRealTimeDataDumping();
	}
	@Override
	public void clearAllRealTimeDumpInfos() {
		getHandler().clearAllRealTimeDumpInfos();
	}
	
	/**
	 * isFromSDK is true when the request arrives through another server's connector, so it is
	 * served locally and not forwarded again.
	 */
	public void exportSessionDump(HttpServletRequest request, OutputStream os, boolean isFromSDK) throws Exception {
		if (isFromSDK || connector == null)
			LocalManagementHandler.getInstance().exportSessionDump(os);
		else {
			String postData = getCommonPostData(request, "sessiondump");
			connector.download(DOWNLOAD_SERVLET_URL, postData, os);
		}
	}
	
	public void exportRealTimeData(HttpServletRequest request, OutputStream os, boolean isFromSDK) throws IOException{
		if (isFromSDK || connector == null)
			LocalManagementHandler.getInstance().exportRealTimeData(os);
		else {
			String postData = getCommonPostData(request, "realtime");
			connector.download(DOWNLOAD_SERVLET_URL, postData, os);
		}
	}
	
	public void exportThreadDump(HttpServletRequest request, OutputStream os, boolean isFromSDK) throws IOException{
		if (isFromSDK || connector == null)
			LocalManagementHandler.getInstance().exportThreadDump(os);
		else {
			String postData = getCommonPostData(request, "threaddump");
			connector.download(DOWNLOAD_SERVLET_URL, postData, os);
		}
	}
	
	public void exportHeapDump(HttpServletRequest request, OutputStream os, boolean isFromSDK) throws IOException{
		if (isFromSDK || connector == null)
			LocalManagementHandler.getInstance().exportHeapDump(os);
		else {
			String postData = getCommonPostData(request, "heapdump");
			connector.download(DOWNLOAD_SERVLET_URL, postData, os);
		}
	}
	
	public void exportCPUSampling(HttpServletRequest request, OutputStream os, boolean isFromSDK) throws IOException{
		if (isFromSDK || connector == null)
			LocalManagementHandler.getInstance().exportCPUSampling(os);
		else {
			String postData = getCommonPostData(request, "cpusampling");
			connector.download(DOWNLOAD_SERVLET_URL, postData, os);
		}
	}
	
	public void exportSystemMonitorDump(HttpServletRequest request, OutputStream os, boolean isFromSDK) throws Exception{
		// The flag is read here because getCommonPostData omits it; the remote request must carry
		// it explicitly, while the local handler reads it from the request itself.
		boolean withResponseData = "true".equals(request.getParameter("withResponseData"));
		if (isFromSDK || connector == null)
			LocalManagementHandler.getInstance().exportSystemMonitorDump(request, os);
		else {
			String postData = getCommonPostData(request, "systemmonitordump") + "&withResponseData=" + withResponseData;
			connector.download(DOWNLOAD_SERVLET_URL, postData, os);
		}
	}
	
	public void exportNetworkDump(HttpServletRequest request, OutputStream os, boolean isFromSDK) throws Exception {
		boolean withResponseData = "true".equals(request.getParameter("withResponseData"));
		if (isFromSDK || connector == null)
			LocalManagementHandler.getInstance().exportNetworkDump(request, os);
		else {
			String postData = getCommonPostData(request, "networkdump") + "&withResponseData=" + withResponseData;
			connector.download(DOWNLOAD_SERVLET_URL, postData, os);
		}
	}
	
	/**
	 * Builds the form body for the remote download servlet. For type "realtime" and filename
	 * "a.txt" it returns "isFromSDK=true&type=realtime&filename=a.txt"; an empty filename is left
	 * out.
	 */
	private String getCommonPostData(HttpServletRequest request, String type){
		String postData = "isFromSDK=true&type=" + type;
		
		String fileName = request.getParameter("filename");
		if (!StringUtil.isNullOrEmpty(fileName))
			postData += "&filename="  + fileName;
		
		return postData;
	}
	
	@Override
	public void loadSQLLogData(int maxMonitorValue, boolean isRestart) {
		getHandler().loadSQLLogData(maxMonitorValue, isRestart);
	}
	@Override
	public SQLLogGroup getSqlLogs(int page, int pageRows, boolean finish, boolean run,
			boolean faild, String sortValue, boolean isPositive) {
		return getHandler().getSqlLogs(page, pageRows, finish, run, faild, sortValue, isPositive);
	}
	@Override
	public boolean stopPreparedStatement(String id) {
		return getHandler().stopPreparedStatement(id);
	}
	
	/**
	 * Unlike the other exports, the local branch goes through the two-argument overload and so
	 * through getHandler, which is the local handler whenever connector is null.
	 */
	public void exportSqlLogs(HttpServletRequest request, OutputStream os, boolean isFromSDK) throws Exception {
		if (isFromSDK || connector == null)
			exportSqlLogs(request, os);
		else{
			String postData = getCommonPostData(request, "sqllogs");
			connector.download(DOWNLOAD_SERVLET_URL, postData, os);
		}
	}
	
	/**
	 * Ignores empty input and objects whose status is empty; otherwise converts the JSON into an
	 * SQLLog bean and hands it to SQLLogHandler.
	 */
	public void addSqlLog(String sqlLogObj){
		if (!StringUtil.isNullOrEmpty(sqlLogObj)){
			JSONObject obj = JSONObject.fromString(sqlLogObj);
			if (obj != null && !StringUtil.isNullOrEmpty(obj.getString("status"))){
				SQLLog log = (SQLLog) JSONObject.toBean(obj, SQLLog.class);
				SQLLogHandler.getInstance().addSQLLogByOutter(log);
			}
		}
	}
	@Override
	public void setMonitorHsql(boolean isMonitor) {
		getHandler().setMonitorHsql(isMonitor);
	}
	@Override
	public void exportSqlLogs(HttpServletRequest request, OutputStream os)
			throws Exception {
		getHandler().exportSqlLogs(request, os);
	}
	@Override
	public String getGCInfo() {
		return getHandler().getGCInfo();
	}
	@Override
	public void resetGCInfo(boolean reset) {
		getHandler().resetGCInfo(reset);
	}

	/**
	 * Attaches to the running VM and loads the agent jar from the web application. Returns false
	 * if attaching yields no VM, and wraps any failure in a QuararixException with
	 * CODE_ENHANCER_ERROR.
	 */
	public boolean initCodeEnhancer() {
		if (codeEnhancer != null){
			return true;
		}
		File tmpFile = null;
		HotSpotVirtualMachine vm = null;
		try{
			vm = ExportLog.attachVirtualMachine();
			if (vm == null)
				return false;
			
			ServletContext context = FrameworkConfiguration.getInstance().getContext();
			String path = context.getRealPath("WEB-INF/QuararixAgent.jar");
			// getRealPath is null, or points to no file, when the application is not unpacked on
			// disk, so the jar is read as a resource instead.
			if (path == null || !new File(path).isFile()){
				// Not unpacked on disk: copy the agent jar to a temp file
				InputStream in = context.getResourceAsStream("WEB-INF/QuararixAgent.jar");
				if (in == null){
					throw new QuararixException(FreeQueryErrorCode.CODE_ENHANCER_ERROR).setDetail("QuararixAgent.jar not found");
				}
				// The copy only has to exist while loadAgent reads it; it is deleted in the
				// finally block, and deleteOnExit covers a failed delete.
				tmpFile = File.createTempFile("agent", ".jar");
				tmpFile.deleteOnExit();
				FileOutputStream fos = new FileOutputStream(tmpFile);
				byte[] buff = new byte[1024 * 4];
				int readed;
				// read returns -1 at end of stream; any non-negative count is written out in
				// chunks of up to 4 KB.
				while ((readed = in.read(buff)) >= 0){
					fos.write(buff, 0, readed);
				}
				fos.close();
				path = tmpFile.getCanonicalPath();
			}
			vm.loadAgent(path);
		}catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.CODE_ENHANCER_ERROR, e);
		}finally{
			// Detach errors are swallowed so they do not replace the method's result or the
			// exception already being thrown.
			try{
				vm.detach();
			}catch (Exception e) {
			}
			if (tmpFile != null)
				tmpFile.delete();
		}
		return true;
	}
	
	public void newCodeEnhancer(Instrumentation inst){
		codeEnhancer = new CodeEnhancer(inst);
	}
	
	public CodeEnhancer getCodeEnhancer(){
		return codeEnhancer;
	}
	
	public Object codeEnhance(String cmd, String params){
		if (codeEnhancer == null)
			return null;
		// Locking on the enhancer makes concurrent exec calls run one at a time.
		synchronized (codeEnhancer) {
			return codeEnhancer.exec(cmd, params);
		}
	}
}
