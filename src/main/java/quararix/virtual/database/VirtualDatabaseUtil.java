/*
 * Records the rows returned by SQL and procedure calls during a session into a temporary XML file,
 * and later loads that file into VirtualPool as connections, prepared statements and result sets.
 * Recording is a sequence: startRecordData opens the document, saveData appends one connection
 * element per call, and stopRecordData appends the key cache and six system settings before
 * closing it. Between those calls the open SAX handler and its output stream are kept as session
 * attributes. Restore parses the file's top-level elements, rebuilds parameters, columns and rows,
 * and writes the saved settings back to system config. Every other module is reached only by
 * reflection on a class name, through a static getInstance or a static key-cache accessor.
 */
package quararix.virtual.database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.transform.sax.TransformerHandler;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.AttributesImpl;

import quararix.util.StringUtil;
import quararix.util.XmlUtility;
import quararix.virtual.database.restore.VirtualPool;

/**
 * The casts from reflective results and from session attributes are unchecked, so a wrong
 * attribute type shows up only as a ClassCastException where it is read.
 */
@SuppressWarnings("unchecked")
public class VirtualDatabaseUtil {	
	
	private static final Logger log = Logger.getLogger(VirtualDatabaseUtil.class);
	/**
	 * These session keys are shared by the recording and restore methods: the open handler, the
	 * file stream under it, the max-row value saved at restore time, and the record and restore
	 * flags.
	 */
	public static final String SESSION_KEY_CONNECTION_XML_HANDLER = "CONNECTION_XML_HANDLER_MAP";
	public static final String SESSION_KEY_FILE_OUTPUTSTREAM = "FILE_OUTPUTSTREAM";
	public static final String SESSION_KEY_SYSTEM_MEMDB_MAXROW = "SYSTEM_MEMDB_MAXROW";
	public static final String SESSION_KEY_IS_RECORD_DATABASE = "IS_RECORD_DATABASE";
	public static final String SESSION_KEY_IS_RESTORE_DATABASE = "IS_RESTORE_DATABASE";
	
	public static final String CONNECTION_TYPE_SQL = "sql";
	public static final String CONNECTION_TYPE_PROCEDURE = "procedure";
	
	public static final DateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
	/**
	 * handleParameter uses these three formats for java.sql.Date, Time and Timestamp values, so a
	 * recorded Time keeps only hours and minutes and a Timestamp keeps nothing below minutes.
	 */
	public static final DateFormat DATE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");	
	public static final DateFormat TIME_DATE_FORMAT = new SimpleDateFormat("HH:mm");	
	public static final DateFormat TIMESTAMP_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		
	/**
	 * Resolves the generator class by name and calls its static getKeyCache with a null receiver;
	 * a missing class or method surfaces as an exception to the caller.
	 */
	public static Hashtable<String, Integer> invokeSessionUUIDGeneratorGetKeyCache() throws Exception {
		Class cls = Class.forName("quararix.freequery.util.SessionUUIDGenerator");
		
		Method getKeyCacheMethod = cls.getMethod("getKeyCache");
		return (Hashtable<String, Integer>)getKeyCacheMethod.invoke(null);
	}
	
	/**
	 * Counterpart used at restore to install the key cache rebuilt from the keycache element.
	 */
	public static void invokeSessionUUIDGeneratorSetKeyCache(Hashtable<String, Integer> keyCache) throws Exception {
		Class cls = Class.forName("quararix.freequery.util.SessionUUIDGenerator");
		
		Method getKeyCacheMethod = cls.getMethod("setKeyCache", new Class[]{Hashtable.class});
		getKeyCacheMethod.invoke(null, keyCache);
	}
	
	/**
	 * Looks the class and method up on every call with no caching, so each session helper below
	 * pays for Class.forName and getMethod.
	 */
	public static Object getStateModule() throws Exception {
		Class cls = Class.forName("quararix.state.StateModule");
		Method getInstanceMethod = cls.getMethod("getInstance");
		return getInstanceMethod.invoke(null);
	}
	
	/**
	 * Goes through the state module instance rather than HttpSession; stopRecordData and
	 * clearRestorePool pass null values for keys they are done with.
	 */
	public static void setSessionAttribute(String key, Object value) throws Exception {
		Object stateModule = getStateModule();
		Method setSessionAttributeMethod = stateModule.getClass().getMethod("setSessionAttribute", new Class[]{String.class, Object.class});
		setSessionAttributeMethod.invoke(stateModule, new Object[]{key, value});
	}
	
	public static Object getSystemConfigService() throws Exception {
		Class cls = Class.forName("quararix.config.SystemConfigService");
		Method getInstanceMethod = cls.getMethod("getInstance");
		return getInstanceMethod.invoke(null);
	}

	/**
	 * The result is an Object; callers here cast it to String and treat null as "no value
	 * configured".
	 */
	public static Object getSystemConfigValue(String key) throws Exception {
		Object systemConfigService = getSystemConfigService();
		Method getValueMethod = systemConfigService.getClass().getMethod("getValue", new Class[]{String.class});
		return getValueMethod.invoke(systemConfigService, key);
	}
	
	/**
	 * Restore always passes null as the third argument.
	 */
	public static Object updateSystemConfigValue(String key, String value, String longValue) throws Exception {
		Object systemConfigService = getSystemConfigService();
		Method updateSystemConfigMethod = systemConfigService.getClass().getMethod("updateSystemConfig", new Class[]{String.class, String.class, String.class});
		return updateSystemConfigMethod.invoke(systemConfigService, new Object[]{key, value, longValue});
	}
	
	public static Object getClearPoolCacheService() throws Exception {
		Class cls = Class.forName("quararix.composite.ClearPoolCacheService");
		Method getInstanceMethod = cls.getMethod("getInstance");
		return getInstanceMethod.invoke(null);
	}
	
	/**
	 * Run when recording starts and again after a restore has loaded its pools and settings.
	 */
	public static void clearCache() throws Exception {
		Object clearPoolCacheService = getClearPoolCacheService();
		Method clearCacheMethod = clearPoolCacheService.getClass().getMethod("clearCache");
		clearCacheMethod.invoke(clearPoolCacheService);
	}
	
	/**
	 * Every exception is swallowed and null returned, so a missing state module looks the same to
	 * callers as an attribute that was never set.
	 */
	public static Object getSessionAttribute(String key)  {
		Object object = null;
		try {
			Object stateModule = getStateModule();
			Method setSessionAttributeMethod = stateModule.getClass().getMethod("getSessionAttribute", new Class[]{String.class});
			object = setSessionAttributeMethod.invoke(stateModule, new Object[]{key});
		} catch (Exception e) {
		}
		return object;
	}
	
	/**
	 * Returns null when the state module cannot be reached; callers then fail on their first use
	 * of the session.
	 */
	public static HttpSession getSession() {
		HttpSession object = null;
		try {
			Object stateModule = getStateModule();
			Method getSessionMethod = stateModule.getClass().getMethod("getSession");
			object = (HttpSession)getSessionMethod.invoke(stateModule);
		} catch (Exception e) {
		}
		return object;
	}
	
	/**
	 * Same pattern as getSession: null on any failure.
	 */
	public static HttpServletRequest getRequest() {
		HttpServletRequest object = null;
		try {
			Object stateModule = getStateModule();
			Method getSessionMethod = stateModule.getClass().getMethod("getRequest");
			object = (HttpServletRequest)getSessionMethod.invoke(stateModule);
		} catch (Exception e) {
		}
		return object;
	}
		
	/**
	 * Static synchronized, so it shares the class lock with stopRecordData and two start or stop
	 * calls cannot interleave their handler swaps.
	 */
	public static synchronized void startRecordData() {
		try {
			// A handler left over from an earlier start is ended here, closing the same root
			// element name that is opened below.
			TransformerHandler handler = (TransformerHandler)getSessionAttribute(SESSION_KEY_CONNECTION_XML_HANDLER);
			
			if (handler != null) {
				handler.endElement("", "", "virtualdatabases");
				handler.endDocument();
			}
			
			// The file of the previous recording lives on HttpSession directly, not through the
			// state module, and is deleted so the new recording replaces it.
			File oldFile = (File)getSession().getAttribute("RecordDataFile");
			if (oldFile != null) {
				oldFile.delete();
			}
			
			clearCache();
			
			// createTempFile picks a unique name with this prefix and suffix in the default temp
			// directory.
			File tmp = File.createTempFile("datasource", ".xml");
			getSession().setAttribute("RecordDataFile", tmp);			
			OutputStream os = new FileOutputStream(tmp);
			handler = XmlUtility.newTransformerHandler(os);
			// The stream is stored so stopRecordData can close it; the handler is stored so
			// saveData can find it, and saveData does nothing while this key is unset.
			setSessionAttribute(SESSION_KEY_FILE_OUTPUTSTREAM, os);
			setSessionAttribute(SESSION_KEY_CONNECTION_XML_HANDLER, handler);
			handler.startDocument();
			
			AttributesImpl attrs = new AttributesImpl();
			XmlUtility.addAttribute(attrs, "version", "1.0");
			handler.startElement("", "", "virtualdatabases", attrs);
			
			// The flag is set only after the handler exists; if any earlier step throws, the error
			// is logged and the flag stays as it was.
			setSessionAttribute(SESSION_KEY_IS_RECORD_DATABASE, new Boolean(true));
			setOperationLog("RECORD_DATA", StringUtil.getLanguageValue("RecordData"));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * A second call, or a call without a started recording, returns at once because the flag is
	 * not true.
	 */
	public static synchronized void stopRecordData() {
		Boolean isRecord = (Boolean)VirtualDatabaseUtil.getSessionAttribute(VirtualDatabaseUtil.SESSION_KEY_IS_RECORD_DATABASE);
		if (isRecord == null || !isRecord)
			return;
		
		try {
			TransformerHandler handler = (TransformerHandler)getSessionAttribute(SESSION_KEY_CONNECTION_XML_HANDLER);
			
			if (handler != null) {
				// Same lock that saveData takes, so a connection element already being written
				// finishes before the key cache and closing tags are appended.
				synchronized (handler) {
					AttributesImpl keyCacheAttrs = new AttributesImpl();
					handler.startElement("", "", "keycache", keyCacheAttrs);
					
					// Each entry becomes a key element with name and value attributes; Hashtable
					// holds no null values, so toString on a value cannot meet null.
					Hashtable<String, Integer> keyCache = invokeSessionUUIDGeneratorGetKeyCache();
					Iterator<String> it = keyCache.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						AttributesImpl keyAttrs = new AttributesImpl();
						XmlUtility.addAttribute(keyAttrs, "name", key);
						XmlUtility.addAttribute(keyAttrs, "value", keyCache.get(key).toString());
						handler.startElement("", "", "key", keyAttrs);
						handler.endElement("", "", "key");
					}
					handler.endElement("", "", "keycache");
					
					// Restore maps each of these element names back to updateSystemConfigValue, so
					// the set written here must match the names initRestorePool checks.
					addSystemConfig(handler, "MEMDB_MAXROW", "1000");
					addSystemConfig(handler, "QUERY_DEFAULT_ROWS", "100");
					addSystemConfig(handler, "QUERY_RETRIEVECOUNT", "true");
					addSystemConfig(handler, "FUSION_CHART_MAXROW", "100");
					addSystemConfig(handler, "SYSTEM_AUTOCACHE", "true");
					addSystemConfig(handler, "SYSTEM_PAGE", "true");
					
					handler.endElement("", "", "virtualdatabases");
					handler.endDocument();
				}
			}
			// Closed after endDocument, so the end of the document is written before the file is
			// released.
			OutputStream os = (OutputStream)getSessionAttribute(SESSION_KEY_FILE_OUTPUTSTREAM);
			if (os != null) {
				os.close();
			}
			setSessionAttribute(SESSION_KEY_FILE_OUTPUTSTREAM, null);
			setSessionAttribute(SESSION_KEY_CONNECTION_XML_HANDLER, null);
			clearRecordCount();
			
			// The flag is cleared last; an exception above leaves it true and is only logged.
			setSessionAttribute(SESSION_KEY_IS_RECORD_DATABASE, new Boolean(false));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * The element is named after the config key itself, so the key must be a valid XML name.
	 * Example: if MEMDB_MAXROW has no configured value this writes <MEMDB_MAXROW value="1000"/>.
	 */
	public static void addSystemConfig(TransformerHandler handler, String systemKey, String defaultValue) throws Exception {
		AttributesImpl memDBRowAttrs = new AttributesImpl();
		String dbRow = (String)getSystemConfigValue(systemKey);
		XmlUtility.addAttribute(memDBRowAttrs, "value", dbRow == null? defaultValue : dbRow);
		handler.startElement("", "", systemKey, memDBRowAttrs);
		handler.endElement("", "", systemKey);
	}
	
	/**
	 * An unset attribute reads as false.
	 */
	public static boolean isRecordDatabase() {
		Boolean isRecordDatabase = (Boolean)getSessionAttribute(SESSION_KEY_IS_RECORD_DATABASE);
		return isRecordDatabase != null && isRecordDatabase.booleanValue();
	}
	
	public static boolean isRestoreDatabase() {
		boolean isRestore = false;
		if (isRestore)
			return true;
		
		// Only a Boolean true counts; clearRestorePool sets this key back to null, which reads as
		// false.
		Boolean isRestoreDatabase = (Boolean)getSessionAttribute(SESSION_KEY_IS_RESTORE_DATABASE);
		return isRestoreDatabase != null && isRestoreDatabase.booleanValue();
	}
	
	/**
	 * The counter starts from 0 when absent, so the first saveData stores 1 and the next 2;
	 * stopRecordData removes it.
	 */
	private static void incRecordCount() throws Exception {
		Object countObj = getSessionAttribute("RECORD_COUNT");
		int count = 0;
		if (countObj != null) {
			count = ((Integer)countObj).intValue();
		}
		
		count++;
		setSessionAttribute("RECORD_COUNT", count);
	}
	
	private static void clearRecordCount() throws Exception {
		setSessionAttribute("RECORD_COUNT", null);
	}
	
	/**
	 * Does nothing unless a recording is open. Children are written in a fixed order, sql,
	 * parameters, columns, datagrid, and initRestorePool finds each one by tag name. Any
	 * exception, including one from a null sql or list, is logged and not rethrown.
	 */
	public static void saveData(String poolName, String sql, 
			List<ParameterInfo> parameters, String type, List<ColumnInfo> columnInfos, 
			List<Map<Object, Object>> datasList) {
		try {
			TransformerHandler handler = (TransformerHandler)getSessionAttribute(SESSION_KEY_CONNECTION_XML_HANDLER);
			if (handler == null) {
				return;
			}
			
			// Locks on the handler itself, the same object stopRecordData locks, so concurrent
			// calls in one session write whole connection elements one after another.
			synchronized (handler) {
				AttributesImpl attrs = new AttributesImpl();
				XmlUtility.addAttribute(attrs, "datasourceid", poolName);
				XmlUtility.addAttribute(attrs, "type", type);
				handler.startElement("", "", "connection", attrs);
				
				handleSQL(handler, sql);
				handleParameter(handler, parameters);
				handleColumnInfos(handler, columnInfos);
				handleDatas(handler, datasList);
				
				handler.endElement("", "", "connection");	
				// Counted only after the element has been closed.
				incRecordCount();
			}
		} catch (Exception e) {
			Logger.getLogger(VirtualDatabaseUtil.class).error(e.getMessage(), e);
		}
	}
	
	/**
	 * The SQL is written as CDATA text; restore reads it back with getTextContent.
	 */
	private static void handleSQL(TransformerHandler handler, String sql) throws Exception {
		AttributesImpl sqlAttrs = new AttributesImpl();
		handler.startElement("", "", "sql", sqlAttrs);
		handler.startCDATA();
		char[] content = sql.toCharArray();
		handler.characters(content, 0, content.length);
		handler.endElement("", "", "sql");
	}
	
	/**
	 * Only index and value are stored, not the value's type, so restore rebuilds every value as a
	 * String.
	 */
	private static void handleParameter(TransformerHandler handler, List<ParameterInfo> parameters) throws Exception {
		AttributesImpl columnsAttrs = new AttributesImpl();
		handler.startElement("", "", "parameters", columnsAttrs);
		
		// A null parameter value is written without a value attribute.
		for (ParameterInfo parameter : parameters) {		
			AttributesImpl paramAttrs = new AttributesImpl();
			XmlUtility.addAttribute(paramAttrs, "index", Integer.toString(parameter.getIndex()));
			// The three checks cannot overlap: java.sql.Date, Time and Timestamp are sibling
			// subclasses of java.util.Date.
			if (parameter.getValue() instanceof Date) {
				Date value = (Date)parameter.getValue();
				XmlUtility.addAttribute(paramAttrs, "value", DATE_DATE_FORMAT.format(value));
			}
			else if (parameter.getValue() instanceof Time) {
				Time value = (Time)parameter.getValue();
				XmlUtility.addAttribute(paramAttrs, "value", TIME_DATE_FORMAT.format(value));
			}
			else if (parameter.getValue() instanceof Timestamp) {
				Timestamp value = (Timestamp)parameter.getValue();
				XmlUtility.addAttribute(paramAttrs, "value", TIMESTAMP_DATE_FORMAT.format(value));
			}
			else if (parameter.getValue() != null) {
				XmlUtility.addAttribute(paramAttrs, "value", parameter.getValue().toString());
			}
			handler.startElement("", "", "parameter", paramAttrs);
			handler.endElement("", "", "parameter");
		}
		
		handler.endElement("", "", "parameters");
	}
	
	/**
	 * Type is the int code that getColumnInfos compares with java.sql.Types; scale and precision
	 * are written for every column but kept on restore only for DECIMAL and NUMERIC.
	 */
	private static void handleColumnInfos(TransformerHandler handler, List<ColumnInfo> columnInfos) throws Exception {
		AttributesImpl columnsAttrs = new AttributesImpl();
		handler.startElement("", "", "columns", columnsAttrs);
		
		for (ColumnInfo columnInfo : columnInfos) {		
			AttributesImpl columnAttrs = new AttributesImpl();
			XmlUtility.addAttribute(columnAttrs, "name", columnInfo.getName());
			XmlUtility.addAttribute(columnAttrs, "type", Integer.toString(columnInfo.getType()));
			XmlUtility.addAttribute(columnAttrs, "scale", Integer.toString(columnInfo.getScale()));
			XmlUtility.addAttribute(columnAttrs, "precision", Integer.toString(columnInfo.getPrecision()));
			handler.startElement("", "", "column", columnAttrs);
			handler.endElement("", "", "column");
		}
		
		handler.endElement("", "", "columns");
	}
	
	/**
	 * Each row map becomes a datarow and each entry a data element whose index is the key's
	 * toString; entries follow the map's iteration order.
	 */
	private static void handleDatas(TransformerHandler handler, List<Map<Object, Object>> datasList) throws Exception {
		AttributesImpl dataGridAttrs = new AttributesImpl();
		handler.startElement("", "", "datagrid", dataGridAttrs);
		
		for (Map<Object, Object> datas : datasList) {		
			AttributesImpl dataRowAttrs = new AttributesImpl();
			handler.startElement("", "", "datarow", dataRowAttrs);
			
			Iterator<Object> it = datas.keySet().iterator();
			while (it.hasNext()) {
				Object idxObj = it.next();
				String index = idxObj.toString();
				Object value = datas.get(idxObj);
				
				AttributesImpl dataAttrs = new AttributesImpl();
				XmlUtility.addAttribute(dataAttrs, "index", index);
				handler.startElement("", "", "data", dataAttrs);
				// A null value leaves the data element empty, and restore turns empty content into
				// an empty string, so null comes back as "".
				if (value != null) {
					handler.startCDATA();
					// getBytes uses the platform default charset, and getDatas rebuilds the string
					// with new String, which uses it too. Example: "Ab" gives bytes 65 and 98,
					// written as 65,98.
					char[] content = byteArrayToString(value.toString().getBytes()).toCharArray();
					handler.characters(content, 0, content.length);
				}
				handler.endElement("", "", "data");
			}
			
			handler.endElement("", "", "datarow");
		}
		
		handler.endElement("", "", "datagrid");
	}
	
	// Encodes the bytes as a comma-separated list of decimal values
	private static String byteArrayToString(byte[] byteArray) {
		// Java bytes are signed, so each value is in -128..127; a byte 0xC3 prints as -61.
		StringBuffer sb = new StringBuffer();
		for (byte b : byteArray) {
			sb.append(b).append(",");
		}
		
		// This drops the trailing comma. An empty value gives "", which restore turns back into
		// an empty string.
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}
	
	/**
	 * Loads the file at most once until clearRestorePool removes HAS_RESTORE. The marker is set
	 * only after the load returns, so a failed load, which is swallowed silently, is tried again
	 * on the next call.
	 */
	public static void initRestorePool() {
		try {
			Object hasRestore = getSessionAttribute("HAS_RESTORE");
			if (hasRestore == null) {
				// The restore source is the temp file that recording writes.
				File file = (File)getSession().getAttribute("RecordDataFile");
				initRestorePool(new FileInputStream(file));
				setSessionAttribute("HAS_RESTORE", "true");
				setOperationLog("RESTORE_DATA", StringUtil.getLanguageValue("RestoreData"));
			}
		}
		catch (Exception e) {			
		}
	}
	
	/**
	 * Removes both markers so the next initRestorePool reloads the file; the second key is the
	 * literal value of SESSION_KEY_IS_RESTORE_DATABASE.
	 */
	public static void clearRestorePool() {
		try {
			setSessionAttribute("HAS_RESTORE", null);
			setSessionAttribute("IS_RESTORE_DATABASE", null);
		}
		catch (Exception e) {			
		}
	}
	
	public static void initRestorePool(InputStream is) throws Exception {
		// Emptied first so pools from an earlier restore do not mix with this file's.
		VirtualPool.clear();
		Document doc = XmlUtility.parse(is);
		Element root = doc.getDocumentElement();
		
		// Only direct children of the root are visited; text nodes and unknown element names are
		// skipped.
		Node node = root.getFirstChild();
		// Read before the loop, so the session keeps the value in force before a recorded
		// MEMDB_MAXROW element below overwrites the system setting.
		String dbRow = (String)getSystemConfigValue("MEMDB_MAXROW");
		setSessionAttribute(SESSION_KEY_SYSTEM_MEMDB_MAXROW, dbRow);
		
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element)node;
				String type = element.getNodeName();
				
				// The parameters child may be absent and yields an empty list; getColumnInfos and
				// getDataLists dereference their elements, so missing columns or datagrid children
				// throw and stop the restore.
				if (type.equals("connection")) {
					String poolName = element.getAttribute("datasourceid");
					Element sqlElement = XmlUtility.getChildElementByTagName(element, "sql");
					String sql = XmlUtility.getTextContent(sqlElement);
					
					Element parametersElement = XmlUtility.getChildElementByTagName(element, "parameters");
					List<ParameterInfo> parameterInfos = getParameterInfos(parametersElement);
					
					Element columnsElement = XmlUtility.getChildElementByTagName(element, "columns");
					List<ColumnInfo> columnInfos = getColumnInfos(columnsElement);	
						
					Element datagridElement = XmlUtility.getChildElementByTagName(element, "datagrid");
					List<Map<Object, Object>> datasList = getDataLists(datagridElement);
					
					VirtualPool.createConnection(poolName);
					VirtualPool.createPreparedStatement(poolName, sql);
					VirtualPool.createResultSet(poolName, sql, parameterInfos, columnInfos, datasList);
				}
				else if (type.equals("keycache")) {
					Hashtable<String, Integer> keyCache = getKeycache(element);
					invokeSessionUUIDGeneratorSetKeyCache(keyCache);
				}
				else if (type.equals("MEMDB_MAXROW")) {
					String value = element.getAttribute("value");
					updateSystemConfigValue("MEMDB_MAXROW", value, null);
				}
				else if (type.equals("QUERY_DEFAULT_ROWS")) {
					String value = element.getAttribute("value");
					updateSystemConfigValue("QUERY_DEFAULT_ROWS", value, null);
				}
				else if (type.equals("QUERY_RETRIEVECOUNT")) {
					String value = element.getAttribute("value");
					updateSystemConfigValue("QUERY_RETRIEVECOUNT", value, null);
				}
				else if (type.equals("FUSION_CHART_MAXROW")) {
					String value = element.getAttribute("value");
					updateSystemConfigValue("FUSION_CHART_MAXROW", value, null);
				}
				else if (type.equals("SYSTEM_AUTOCACHE")) {
					String value = element.getAttribute("value");
					updateSystemConfigValue("SYSTEM_AUTOCACHE", value, null);
				}
				else if (type.equals("SYSTEM_PAGE")) {
					String value = element.getAttribute("value");
					updateSystemConfigValue("SYSTEM_PAGE", value, null);
				}
			}
			node = node.getNextSibling();
		}
		// Run once after all pools and settings are loaded.
		clearCache();
	}
	
	/**
	 * Every child element is read whatever its tag; a duplicate name keeps the later value, and a
	 * non-numeric value throws NumberFormatException, ending the restore.
	 */
	private static Hashtable<String, Integer> getKeycache(Element element) {
		Hashtable<String, Integer> keyCache = new Hashtable<String, Integer>();
		Node node = element.getFirstChild();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element keyElement = (Element)node;
				String name = keyElement.getAttribute("name");
				String value = keyElement.getAttribute("value");
				keyCache.put(name, Integer.parseInt(value));
			}
			node = node.getNextSibling();
		}
		return keyCache;
	}
	
	/**
	 * A null element gives an empty list; each value stays a String whatever type it was recorded
	 * from.
	 */
	private static List<ParameterInfo> getParameterInfos(Element parametersElement) {
		List<ParameterInfo> names = new ArrayList<ParameterInfo>();
		
		if (parametersElement != null) {
			Node node = parametersElement.getFirstChild();
			while (node != null) {
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element parameterElement = (Element)node;
					int index = Integer.parseInt(parameterElement.getAttribute("index"));
					String value = parameterElement.getAttribute("value");
					ParameterInfo info = new ParameterInfo();
					info.setIndex(index);
					info.setValue(value);
					names.add(info);
				}
				node = node.getNextSibling();
			}
		}
		return names;
	}
	
	/**
	 * Scale and precision are parsed for every column, so a bad number throws even for types that
	 * then ignore them.
	 */
	private static List<ColumnInfo> getColumnInfos(Element columnsElement) {
		List<ColumnInfo> names = new ArrayList<ColumnInfo>();
		
		Node node = columnsElement.getFirstChild();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element columnElement = (Element)node;
				
				String name = columnElement.getAttribute("name");
				int type = Integer.parseInt(columnElement.getAttribute("type"));
				int scale = Integer.parseInt(columnElement.getAttribute("scale"));
				int precision = Integer.parseInt(columnElement.getAttribute("precision"));
				ColumnInfo info = new ColumnInfo(type, name);
				
				// Example: a column written with type 3, which is Types.DECIMAL, scale 2 and
				// precision 10 gets both set; a VARCHAR column gets neither.
				switch (type) {
				case java.sql.Types.DECIMAL:
				case java.sql.Types.NUMERIC:
					info.setScale(scale);
					info.setPrecision(precision);
					break;
				}
				names.add(info);
			}
			node = node.getNextSibling();
		}
		
		return names;
	}
	
	/**
	 * One map per datarow element, in document order.
	 */
	private static List<Map<Object, Object>> getDataLists(Element dataGridElement) {
		List<Map<Object, Object>> datasList = new ArrayList<Map<Object, Object>>();
		
		Node node = dataGridElement.getFirstChild();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element rowElement = (Element)node;			
				Map<Object, Object> datas = getDatas(rowElement);
				datasList.add(datas);
			}
			node = node.getNextSibling();
		}
		
		return datasList;
	}
	
	// Decodes the comma-separated byte values written by byteArrayToString
	private static Map<Object, Object> getDatas(Element dataRowElement) {
		// Keys become Integer whatever type the recorded key had, e.g. index "3" becomes 3; a
		// non-numeric index throws.
		Map<Object, Object> datas = new HashMap<Object, Object>();
		Node node = dataRowElement.getFirstChild();
		while (node != null) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element dataElement = (Element)node;
				String index = dataElement.getAttribute("index");
				String content = XmlUtility.getTextContent(dataElement);				
				// "".split(",") returns one empty token, which would decode to one zero byte; the
				// length check gives zero bytes and so an empty string instead.
				String[] strs = content.length() == 0 ? new String[0] : content.split(",");
				byte[] bArray = new byte[strs.length];
				for (int i = 0; i < strs.length; i++) {
					try {
						// A token that fails to parse becomes byte 0 instead of aborting the row.
						// Example: "65,98" gives bytes 65 and 98 and the string "Ab".
						bArray[i] = (byte)Integer.parseInt(strs[i]);
					}
					catch (Exception e) {
						bArray[i] = 0;
					}
				}
				datas.put(Integer.parseInt(index), new String(bArray));
			}
			node = node.getNextSibling();
		}
		return datas;
	}
	
	/**
	 * Resolved by reflection on every call, like the other service lookups.
	 */
	public static Object getOperationLog() throws Exception {
    	Class cls = Class.forName("quararix.freequery.systemmanager.OperationLog");
		Method getInstanceMethod = cls.getMethod("getInstance");
    	return getInstanceMethod.invoke(null);
    }
    
    /**
     * The detail is always an empty string, with no detail items.
     */
    public static void setOperationLog(String type, String value) throws Exception {
    	Object operationLog = getOperationLog();
    	// The method is looked up on the instance's runtime class with a String, String, String,
    	// List signature; recording and restore pass their type code and a localized label.
    	Method setSessionAttributeMethod = operationLog.getClass().getMethod("addOperationLog", new Class[]{String.class, String.class, String.class, List.class});
    	setSessionAttributeMethod.invoke(operationLog, type, value, "", new ArrayList<Object>());
    }
}
