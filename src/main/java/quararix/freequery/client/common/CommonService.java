/*
 * Gathers server-side helpers for a client in one lazily created singleton module. They cover
 * folder listing, table metadata lookup, the set of resources that refer to given catalog ids,
 * resolving the configured server address, fetching remote text, routing log messages, license
 * details, system properties, cache clearing and icon lists. The server address, license info and
 * icon info are kept in static fields after they are first computed, and this code never resets
 * them; the one exception is the custom icon entry, which getUploadImages rewrites. Table adapts a
 * loaded ITable, or stands in for a missing one that answers with "deleted" values.
 */
package quararix.freequery.client.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import quararix.Bootstrap;
import quararix.GbkJsp;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogSearchResult;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.framework.FrameworkConfiguration;
import quararix.framework.IModule;
import quararix.framework.LicenseStatus;
import quararix.framework.rmi.RMIModule;
import quararix.freequery.intercept.Detect;
import quararix.freequery.intercept.DetectItem;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.BusinessAttributeDAO;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.IField;
import quararix.freequery.repository.ITable;
import quararix.freequery.util.TableType;
import quararix.index.IDocument;
import quararix.metadata.IMetadataModule;
import quararix.metadata.assist.CategoryResource;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.scheduletask.repository.Schedule;
import quararix.scheduletask.repository.ScheduleTaskDAOFactory;
import quararix.uploadimg.UploadImageService;
import quararix.uploadimg.repository.UploadImage;
import quararix.util.CatalogElementType;
import quararix.util.CssUtil;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

public class CommonService implements IModule {

	private static final Logger	log	= Logger.getLogger(CommonService.class);

	/**
	 * Created on the first call to getInstance and shared by every later call.
	 */
	private static CommonService instance;
	/**
	 * Holds the result of getBI3ServerAddress only when it did not depend on the request's server
	 * name.
	 */
	private static String bi3ServerAddress;
	/**
	 * Filled once by getLicenseInfo and returned as-is on every later call.
	 */
	private static JSONObject licenseInfo;
	/**
	 * Filled once by getIconList; getUploadImages replaces its "customIcon" entry whenever it
	 * runs.
	 */
	private static JSONObject iconInfo;

	protected CommonService() {
	}

	public static CommonService getInstance() {
		if (null == instance) {
			instance = new CommonService();
		}
		return instance;
	}

	public void activate() {
	}

	/**
	 * A null or blank path lists the filesystem roots without filtering. Any other path lists only
	 * those children that exist, are directories, are writable and are not hidden. A path that
	 * does not exist, or whose listing fails, yields an empty list.
	 */
	public ArrayList<String> getFolderPaths(String parentPath) {
		ArrayList<String> result = new ArrayList<String>();
		File[] fs = null;
		boolean isRoot = parentPath == null || "".equals(parentPath.trim());
		
		if (isRoot) {
			// 返回机器上盘符
			fs = File.listRoots();
		} else {
			File f = new File(parentPath);
			if (f.exists()) {
				fs = f.listFiles();
			}
		}
		
		if(fs != null){
			for (File f : fs) {
				//如果是根目录，则忽略隐藏/不可访问判断
				if(isRoot || (f.exists() && f.isDirectory() && f.canWrite() && !f.isHidden())){
					// The regex "\\\\" matches a single backslash, so a path such as C:\data is
					// returned as C:/data.
					result.add(f.getPath().replaceAll("\\\\", "/"));
				}
			}
		}

		return result;
	}

	// 根据表ID和表的类型取得表信息，如果基础表或业务视图已经被删除了，则取得一个标记为删除的Table
	public ITable getTableInfo(String tableId, TableType tableType) {
		ITable table = null;

		if (tableType == TableType.BASIC_TABLE) {// 如果是基础表，则从基础表中获取
			table = (ITable) FreeQueryDAOFactory.getBasicTableDAO().load(tableId);
		} else if (tableType == TableType.BUSINESS_VIEW) {// 如果是业务视图，则从业务视图中获取
			table = (ITable) FreeQueryDAOFactory.getBusinessViewDAO().load(tableId);
		} else {// 如果类型不知道，先从基础表中尝试获取，找不到再找业务视图
			table = (ITable) FreeQueryDAOFactory.getBasicTableDAO().load(tableId);
			if (table == null) {
				table = (ITable) FreeQueryDAOFactory.getBusinessViewDAO().load(tableId);
			}
		}
		
		//如果没有找到表，则返回一个标记删除的表，在显示时显示"deleted"即可
		if (table == null) {
			// A missing table still yields an object, whose alias, description and name read
			// "deleted" and whose id is the one requested.
			return new Table(tableId);
		}
		
		return new Table(table);
	}

	/**
	 * Wraps a loaded table, or marks an id whose table was not found. The wrapping form keeps its
	 * own copy of the field list, ordered by the catalog tree module, so reordering never touches
	 * the source table's list.
	 */
	public static class Table implements ITable {
		private ITable	table;
		private String id;
		private boolean deleted;
		private List fields;

		public Table(ITable table) {
			this.table = table;
			// When the source table reports no fields, fields stays null and getFields returns
			// null rather than an empty list.
			if (table != null && table.getFields() != null) {
				fields = new ArrayList();
				fields.addAll(table.getFields());
				FreeQueryModule.getInstance().getCatalogTreeModule().orderResource(fields);
			}
		}

		/**
		 * Leaves table null; every getter checks deleted first, so the null table is never read.
		 */
		public Table(String id) {
			this.id = id;
			deleted = true;
		}

		@Override
		public String getAlias() {
			return deleted ? "deleted" : table.getAlias();
		}

		@Override
		public String getDesc() {
			return deleted ? "deleted" : table.getDesc();
		}

		@Override
		public List<? extends IField> getFields() {
			return deleted ? new ArrayList() : fields;
		}

		@Override
		public String getId() {
			return deleted ? id : table.getId();
		}

		@Override
		public String getName() {
			return deleted ? "deleted" : table.getName();
		}
	}

	public List<DetectItem> loadDetectSettings() {
		return Detect.getInstance().loadSettings();
	}

	public boolean beforeExecute(String dsName) {
		// The single datasource name is passed as a one-element array, and Detect's verdict is
		// returned unchanged.
		return Detect.getInstance().before(new String[] { dsName });
	}

	public void saveDetectSettings(ArrayList<DetectItem> items) {
		Detect.getInstance().saveSettings(items);
	}

	// 取得关联的图表等资源
	public Set<ICatalogSearchResult> getReferencedResources(List<String> idList) {
		// A LinkedHashSet keeps the sorted order of retList when it is copied in at the end.
		Set<ICatalogSearchResult> result = new LinkedHashSet<ICatalogSearchResult>();
		if (idList != null && idList.size() > 0) {

			IMetadataModule metaModule = FreeQueryModule.getInstance().getMetadataModule();
			ICatalogTreeModule treeModule = FreeQueryModule.getInstance().getCatalogTreeModule();
			// Ids from every source below meet in this set, so a resource found through several
			// paths appears only once.
			Set<String> retIds = new HashSet<String>();
			// 遍历所有的id，每个id，检查是否被引用，保存在一个set中，防止重复，最后返回一个List
			for (String id : idList) {
				ICatalogElement ce = treeModule.getCatalogElementById(id);
				if (ce == null) {
					continue;
				}

				CategoryResource res = new CategoryResource(ce.getId(), ce.getName(), ce.getAlias(), ce.getDesc(), ce.getType());
				// Element 1 of the filter-type result is the list of types that searchReferringTo
				// is limited to.
				List<String> types = (List) metaModule.getFilterTypes(res).get(1);
				List<IDocument> docs = metaModule.searchReferringTo(res, types);
				if (docs != null && docs.size() > 0) {
					for (IDocument doc : docs) {
						retIds.add(doc.getId());
					}
				}

				//获取离线报表的参数
				JSONArray jsonParams = JSONArray.fromArray(new String[]{id});
				// Asks the remote "OfflineModule" for the page parameter settings of this id. The
				// "values" string of each entry is parsed as JSON, and its non-empty paramId is
				// added as a referring resource.
				ArrayList<Object> objParams = (ArrayList<Object>) RMIModule.getInstance().getService("OfflineModule").execute("getPageParamSetting", jsonParams);
				if (objParams != null && objParams.size() > 0) {
					JSONArray arrayParams = JSONArray.fromArray(objParams.toArray());
					for (int i = 0; i < arrayParams.length(); i++) {
						String offlineParemStr = arrayParams.getJSONObject(i).optString("values");
						JSONObject offlineParemValue = JSONObject.fromString(offlineParemStr);
						String paramId = offlineParemValue.optString("paramId");
						if (!StringUtil.isNullOrEmpty(paramId)) {
							retIds.add(paramId);
						}
					}
				}

				// For a theme, the references are collected from each of its business attributes
				// instead; attributes with no catalog element are skipped.
				if (CatalogElementType.BUSINESS_THEME.name().equals(ce.getType())) {// 如果是一个主题,取这个主题下的业务列
					BusinessAttributeDAO attrDAO = FreeQueryDAOFactory.getBusinessAttributeDAO();
					List<BusinessAttribute> attrs = attrDAO.findObjectsByThemeID(id);
					for (BusinessAttribute attr : attrs) {
						ce = treeModule.getCatalogElementById(attr.getId());
						if (ce == null) {
							continue;
						}
						res = new CategoryResource(ce.getId(), ce.getName(), ce.getAlias(), ce.getDesc(), ce.getType());
						types = (List) metaModule.getFilterTypes(res).get(1);
						docs = metaModule.searchReferringTo(res, types);
						if (docs != null && docs.size() > 0) {
							for (IDocument doc : docs) {
								retIds.add(doc.getId());
							}
						}
					}
				} else {// 如果是一个普通的资源（不是一个主题）

					// Only view-like element types can have a schedule. The schedule is looked up
					// under "<id>_SCHEDULE", and its comma-separated task ids are added.
					String[] elemTypes = new String[] { CatalogElementType.BUSINESS_VIEW.name(),
							CatalogElementType.JAVA_BUSINESS_VIEW.name(), CatalogElementType.PROC_BUSINESS_VIEW.name(),
							CatalogElementType.RAWSQL_BUSINESS_VIEW.name(), CatalogElementType.TEXT_BUSINESS_VIEW.name(), "COMBINED_QUERY", "SMARTBIX_DATASET" };
					List<String> typeList = Arrays.asList(elemTypes);
					if (typeList.contains(ce.getType())) {

						// 取得调度中使用了这个表的所有调度任务
						String scheduleId = id + "_SCHEDULE";
						Schedule schedule = ScheduleTaskDAOFactory.getScheduleDAO().load(scheduleId);
						if (schedule != null) {
							String taskIds = schedule.getTaskids();
							if (!StringUtil.isNullOrEmpty(taskIds)) {
								String[] tids = (taskIds).split(",");
								for (String taskId : tids) {
									// For example, with id V1 and taskids "T1,V1_TASK,T2", only T1
									// and T2 are added.
									if (!taskId.equals(id + "_TASK")) {// 资源自身的默认任务不显示在提示中
										retIds.add(taskId.trim());
									}

								}
							}
						}
					}
				}
			}

			List<ICatalogSearchResult> retList = new ArrayList<ICatalogSearchResult>();
			for (String id : retIds) {
				// Ids with no search result, such as elements removed from the tree, are dropped
				// here.
				ICatalogSearchResult r = treeModule.getSearchResultByElementId(id);
				if (r != null) {
					retList.add(r);
				}
			}

			// Orders by type descending, then by alias descending, falling back to the name when
			// the alias is null. So a REPORT element comes before a BUSINESS_VIEW element.
			Collections.sort(retList, new Comparator<ICatalogSearchResult>() {

				public int compare(ICatalogSearchResult o1, ICatalogSearchResult o2) {
					ICatalogElement ce1 = o1.getCatalogElement();
					ICatalogElement ce2 = o2.getCatalogElement();
					String type1 = ce1.getType();
					String type2 = ce2.getType();

					int ret = type2.compareTo(type1);

					if (ret == 0) {
						String alias1 = ce1.getAlias() == null ? ce1.getName() : ce1.getAlias();
						String alias2 = ce2.getAlias() == null ? ce2.getName() : ce2.getAlias();
						ret = alias2.compareTo(alias1);
					}

					return ret;
				}
			});
			result.addAll(retList);
		}

		return result;
	}

	// 取得访问BI3Server的地址
	public String getBI3ServerAddress() {
		// Returns the cached address if one exists. A null result is never cached, so it is looked
		// up again on each call.
		if (bi3ServerAddress != null) {
			return bi3ServerAddress;
		}
		
		String result = null;
		boolean hostDependent = false;
		synchronized (this) {

            Document doc = FreeQueryModule.getInstance().getFramework().getFrameworkConfiguraion().getDocument();
            Node node;
            // Reads the text of the first "address" child element under the first "bi3server"
            // element of the framework configuration. If any of these is absent, result stays
            // null.
            Element elemBI3Server = (Element) doc.getElementsByTagName("bi3server").item(0);
            boolean flag = false;
            if (elemBI3Server != null) {
                for (node = elemBI3Server.getFirstChild(); node != null; node = node.getNextSibling()) {
                    if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("address")) {
                        flag = true;
                        break;
                    }
                }

                if (flag && node.getFirstChild() != null) {
                    result = node.getFirstChild().getNodeValue();
                    if (result.indexOf("|") != -1) {
                        result = result.replaceAll("\\s", "");
                        String[] ret = result.split(",");
                        String requestName = FreeQueryModule.getInstance().getStateModule().getRequest().getServerName();
                        hostDependent = true;
                        for (int i = 0; i < ret.length; i++) {
                            if (ret[i].startsWith(requestName) || i == ret.length - 1) {
                                result = ret[i].substring(ret[i].indexOf("|") + 1);
                                break;
                            }
                        }
                    }
                }
            }
		}
		// An address chosen by request host is not cached, because another request may resolve it
		// differently.
		if (!hostDependent) {
			bi3ServerAddress = result;
		}
		return result;
	}

	// 设置session属性
	public void setSessionAttribute(String key, String value) {
		FreeQueryModule.getInstance().getStateModule().setSessionAttribute(key, value);
	}

	// 取出session属性
	public String getSessionAttribute(String key) {
		return (String) FreeQueryModule.getInstance().getStateModule().getSessionAttribute(key);
	}
	
	//睡眠指定的毫秒数
	public void sleep(int millis){
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
	
	//读取远程地址的文本，按行放入JSON数组中返回
	public String[] getRemoteText(String remoteUrl){
		// Returns a one-element array holding a JSON array string with one element per line. Any
		// failure gives whatever lines were read so far, which is "[]" when none were.
		String[] ret = new String[1];
		JSONArray jsonArr = new JSONArray();
		String line = "";
		try{
			URL url = new URL(remoteUrl);
			// only remote web addresses, neither this machine's nor its own network's
			InetAddress address = InetAddress.getByName(url.getHost());
			if (!url.getProtocol().matches("https?") || address.isLoopbackAddress() || address.isAnyLocalAddress()
					|| address.isSiteLocalAddress() || address.isLinkLocalAddress())
				throw new IOException("Not a remote address: " + remoteUrl);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(3000);
			// Redirects are not followed, so a 3xx reply takes the non-200 branch and yields no
			// lines.
			conn.setInstanceFollowRedirects(false);
			// Any status other than 200 is logged under the message "connection timeout" and
			// returns "[]".
			if (conn.getResponseCode() == 200){	
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				while ((line = reader.readLine()) != null){
					jsonArr.put(line);
				}
			}else{
				log.info("connection timeout");
			}
		}catch(Exception e){
			log.info("Can Not Get Remote Text");
		}finally{
			ret[0] = jsonArr.toString();
		}
		return ret;
	}
	
	//js端用于记录日志信息
	public void log(String message, String level){
		// Level names match case-insensitively; INFO, a null level and any unknown name all log at
		// info.
		if("TRACE".equalsIgnoreCase(level)){
			log.trace(message);
		}else if("DEBUG".equalsIgnoreCase(level)){
			log.debug(message);
		}else if("WARN".equalsIgnoreCase(level)){
			log.warn(message);
		}else if("ERROR".equalsIgnoreCase(level)){
			log.error(message);
		}else if("FATAL".equalsIgnoreCase(level)){
			log.fatal(message);
		}else{
			log.info(message);
		}
	}
	
	//检查license过期前几天的时间,提前警告
	public String checkLicenseExpiration(){
		// Returns the expiration string once the current time is past midnight of the expiration
		// day minus offsetDays. For an expiration day E, the warning starts 10 days before E and
		// continues after E has passed. Without an expiration, or when it cannot be parsed, the
		// method returns null.
		boolean isExpired = false;
		int offsetDays = 10;
		JSONObject info = getLicenseInfo();
		String expiration = info.optString("expiration",null);
		if (expiration == null) {
			return null;
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date expirDate = sdf.parse(expiration);

			Calendar c1 = Calendar.getInstance();
			Calendar c2 = Calendar.getInstance();
			c2.setTime(expirDate);
			c2.add(Calendar.DATE, -offsetDays);

			isExpired = c2.before(c1);
		} catch (ParseException e) {
			log.error(e.getMessage(),e);
		}

		return isExpired ? expiration : null;
	}

	//检查license是否需要做相关提示
	public Map<String, Object> checkLicenseRemind() {
		// A license-server-down reminder takes precedence, and expiration is checked only when
		// there is none. When neither applies, the map is empty.
		boolean licenseServerDwonRemind = LicenseStatus.isLicenseServerDwonRemind();
		Map<String, Object> map = new HashMap<String, Object>();
		if (licenseServerDwonRemind) {
			String remindMessage = LicenseStatus.getRemindMessage();
			map.put("remindMessage", remindMessage);
		} else {
			String expirationDate = checkLicenseExpiration();
			if (expirationDate != null) {
				map.put("expirationDate", expirationDate);
			}
		}
		return map;
	}

	//取得license的授权对象名称
	public String getLicensee() {
		JSONObject info = getLicenseInfo();
		// Defaults to an empty string when the license has no licensee.
		String licensee = info.optString("licensee", "");
		return licensee;
	}

	//取得授权类型
	public String getLicenseAuthType() {
		JSONObject info = getLicenseInfo();
		// Defaults to "evaluation" when the license has no type.
		String type = info.optString("type", "evaluation");
		return type;
	}

	//取得License中允许的用户在线数
	public int getLicenseSessionCount() {
		JSONObject info = getLicenseInfo();
		// Defaults to 0 when the license has no SessionCount units.
		int result = info.optInt("sessionCount", 0);
		return result;
	}

	//取得License中的信息，比如过期时间等
	public JSONObject getLicenseInfo() {
		// Builds the info once from the framework's license content and then returns the cached
		// object.
		if (licenseInfo != null) {
			return licenseInfo;
		}

		// This local shadows the static field until it is stored at the end, so nothing is cached
		// if parsing throws partway.
		JSONObject licenseInfo = new JSONObject();

		String content = FrameworkConfiguration.getInstance().getLicenseContent();

		if (!StringUtil.isNullOrEmpty(content)) {
			licenseInfo.put("hasLicense", true);

			// Without DOTALL, ".+?" stays on one line, so units must follow
			// component="SessionCount" on the same line and be preceded by whitespace. A
			// non-numeric units value makes parseInt throw, and the exception is not caught.
			Matcher m = Pattern.compile("\\s+component=\"SessionCount\".+?\\s+units=\"([^\"]+)\"").matcher(content);
			if (m.find()) {
				licenseInfo.put("sessionCount", Integer.parseInt(m.group(1), 10));
			}

			m = Pattern.compile("\\s+component=\"ReportCount\".+?\\s+units=\"([^\"]+)\"").matcher(content);
			if (m.find()) {
				licenseInfo.put("reportCount", Integer.parseInt(m.group(1), 10));
			}

			m = Pattern.compile("\\s+component=\"Mobile\".+?\\s+units=\"([^\"]+)\"").matcher(content);
			if (m.find()) {
				licenseInfo.put("mobile", Integer.parseInt(m.group(1), 10));
			}

			m = Pattern.compile("\\s+component=\"AuthorizedUsers\".+?\\s+units=\"([^\"]+)\"").matcher(content);
			if (m.find()) {
				licenseInfo.put("authorizedUsers", Integer.parseInt(m.group(1), 10));
			}

			// Keeps the earliest expiration among all License elements. An element whose attribute
			// is absent or unparsable is logged and skipped.
			Document doc = XmlUtility.parse(content);
			NodeList nodes = doc.getElementsByTagName("License");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Calendar c1 = null;
			for (int i = 0; i < nodes.getLength(); i++) {
				Element node = (Element) nodes.item(i);
				String expiration = node.getAttribute("expiration");
				try {
					Date expirDate = sdf.parse(expiration);

					Calendar c2 = Calendar.getInstance();
					c2.setTime(expirDate);

					if (c1 == null || c2.before(c1)) {
						c1 = c2;
					}
				} catch (ParseException e) {
					Logger.getLogger(this.getClass()).error(e.getMessage(), e);
				}
			}

			// When no License element had a parsable expiration, the "expiration" key is left out,
			// and checkLicenseExpiration then returns null.
			if (c1 != null) {
				licenseInfo.put("expiration", sdf.format(c1.getTime()));
			}
			
			// Licensee and type are read from the same line as the AuthorizedUsers component,
			// following the same pattern as units.
			m = Pattern.compile("\\s+component=\"AuthorizedUsers\".+?\\s+licensee=\"([^\"]+)\"").matcher(content);
			if (m.find()){
				licenseInfo.put("licensee", m.group(1));
			}
			
			m = Pattern.compile("\\s+component=\"AuthorizedUsers\".+?\\s+type=\"([^\"]+)\"").matcher(content);
			if (m.find()){
				licenseInfo.put("type", m.group(1));
			}
		} else {
			licenseInfo.put("hasLicense", false);
		}

		CommonService.licenseInfo = licenseInfo;

		return licenseInfo;

	}
	
	//取得系统属性
	public List<List<String>> getSystemProperties() {
        // Each property becomes a two-element list of key and value, both converted with
        // String.valueOf.
        Properties properties = System.getProperties();
		List<List<String>> result = new ArrayList<List<String>>();
                
        Iterator<Map.Entry<Object, Object>> it = properties.entrySet().iterator();
        
        while (it.hasNext()) {
            Map.Entry<Object, Object> entry = it.next();
            String key = String.valueOf(entry.getKey());
            String value =String.valueOf(entry.getValue());
        	List<String> temp = new ArrayList<String>();
    		temp.add(key);
    		temp.add(value);	
    		result.add(temp);
         }	
        //按属性名的字母顺序（忽略大小写）排序
        Collections.sort(result, new Comparator<List<String>>(){

            public int compare(List<String> attr1, List<String> attr2) {
            	String key1 = attr1.get(0);
            	String key2 = attr2.get(0);
                return key1.compareToIgnoreCase(key2);
            }
        });
		return result;
	}
	
	// 清除客户端缓存
	public void clearClientCache() {
		// Clears two caches and then asks the JVM to run garbage collection.
		GbkJsp.clearCache();
		CssUtil.clearCache();

		System.gc();
	}

	// 清除所有已经加载的Css
	public void clearStyle() {
		Bootstrap.clear();
	}
	
	/**
	 * 获取字体图标、图片图标和上传的自定义图标列表
	 */
	public JSONObject getIconList() throws IOException {
		// The icon list is computed on the first call only. Later calls return the same object,
		// with customIcon as last written by getUploadImages.
		if (iconInfo != null) {
			return iconInfo;
		}
		iconInfo = new JSONObject();
		
		InputStream is = GbkJsp.resourceLocator.getResourceAsStream("/vision/css/iconfont.css");
		BufferedReader buffer = new BufferedReader(new InputStreamReader(is));
		JSONArray iconList = new JSONArray();
		// read() consumes the first character of each line before readLine returns the rest. So a
		// line ".icon-a:before {" arrives here as "icon-a:before {".
		while (buffer.read() != -1) {
			String content = buffer.readLine();
			if (StringUtil.isNullOrEmpty(content)) {
				continue;
			}
		    // Lines ending in "{" that contain ":before" are taken as icon rules. The class name
		    // is the text before ":before", with any leading dot removed, so both forms give
		    // icon-a.
		    if (content.endsWith("{") && content.contains(":before")) {
		    	String iconClass = null;
		    	if (content.startsWith(".")) {
		    		iconClass = content.substring(1, content.indexOf(":before"));
		    	} else {
		    		iconClass = content.substring(0, content.indexOf(":before"));
		    	}
		    	iconList.put(iconClass);
		    }
		}
		iconInfo.put("fontIcon", iconList);
		
		// Every entry in the catalog tree image folder is listed by name, in the order listFiles
		// returns them. A missing folder gives an empty list.
		String path = FrameworkConfiguration.getInstance().getContext().getRealPath("/vision/img/catalogtree/");
		File folder = new File(path);
		JSONArray pngList = new JSONArray();
		if (folder.exists() && folder.isDirectory()) {
			List<File> files = Arrays.asList(folder.listFiles());
			for (File file : files) {
				pngList.put(file.getName());
			}
		}
		iconInfo.put("pngIcon", pngList);
		
		// Run for its side effect, which stores the customIcon list into iconInfo.
		getUploadImages();
		
		return iconInfo;
	}
	
	/**
	 * Collects the ids of all uploaded images and returns them under "customIcon". It also writes
	 * the same list into the cached icon info when that exists, so getIconList reflects new
	 * uploads.
	 */
	public JSONObject getUploadImages() {
		JSONObject result = new JSONObject();
		JSONArray customList = new JSONArray();
		List<UploadImage> list = UploadImageService.getInstance().getList();
		for (UploadImage image : list) {
			customList.put(image.getId());
		}
		if (iconInfo != null) {
			iconInfo.put("customIcon", customList);
		}
		result.put("customIcon", customList);
		return result;
	}

}
