/*
 * Records operation logs and answers queries over them. activate registers the log entity classes
 * with DAOModule and loads OperationLogConfiguration from the framework XML; when that
 * configuration names a preserver class, new logs go to it as JSON instead of being stored.
 * Otherwise addOperationLogInternal builds an OperationLog, tags browsing entries with a request
 * source, and saves the log and its details through the DAOs, or through DAOModule while no
 * SessionFactory exists. Query and delete methods parse "yyyy-MM-dd HH:mm" strings and return null
 * or -1 on a parse failure.
 */
package quararix.repository;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import quararix.QuararixException;
import quararix.framework.IFramework;
import quararix.framework.rmi.ClientService;
import quararix.framework.rmi.RMIModule;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.CommonErrorCode;
import quararix.util.RequestSourceType;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.XmlUtility;

public class OperationLogModule implements IOperationLogModule
{
	private static final Logger log = Logger.getLogger(RepositoryUpgradeHelper.class);
	private static OperationLogModule operationLogModule = new OperationLogModule();
	/**
	 * Created once by getLogPreserver and shared by every caller; while it is null and no class is
	 * configured, logs are stored in the database.
	 */
	private static IOperationLogReceiver logPreserver;
	public static OperationLogModule getInstance() {
		return operationLogModule;
	}
	protected OperationLogModule()
	{
	}

	public void addOperationLog(String userName, String userAlias, String type, String detail, String sessionId)
	{
		// Stamped with the current time and an empty detail list, so the stored log gets hasMore
		// 0.
		addOperationLogInternal(userName, userAlias, type, detail, sessionId, new Date(), new ArrayList<OperationLogDetail>());
	}
	
	public void addOperationLog(String userName, String userAlias, String type, String detail, String sessionId, List<OperationLogDetail> details)
	{
		addOperationLogInternal(userName, userAlias, type, detail, sessionId, new Date(), details);
	}

	public void addOperationLogWithDate(String userName, String userAlias, String type, String detail, String sessionId, String date, List<OperationLogDetail>details)
	{
		try
		{
			if( userAlias != null && userAlias.equals(userName)){;}
			// The date must be "yyyy-MM-dd HH:mm:ss", for example "2020-01-31 08:05:00"; a parse
			// failure becomes an unknown-error QuararixException.
			addOperationLogInternal(userName, userAlias, type, detail, sessionId, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date), details);
		}
		catch (ParseException e)
		{
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}
	
	public void addOperationLogInternal(String userName, String userAlias, String type, String detail, String sessionId, Date date, List<OperationLogDetail> details)
	{
		// The first call with a configured preserver class instantiates it, and an instantiation
		// failure propagates from here.
		if(getLogPreserver() != null)
		{
			JSONObject logInfo = new JSONObject();
			logInfo.put("userName", userName);
			logInfo.put("userAlias", userAlias);
			logInfo.put("type", type);
			logInfo.put("detail", detail);
			logInfo.put("sessionId", sessionId);
			// The JSON time keeps seconds, unlike the minute-precision strings that the query
			// methods accept.
			logInfo.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
			JSONArray detailItems = new JSONArray();
			if(details != null){
				for (OperationLogDetail d: details)
				{
					JSONObject item = new JSONObject();
					// Each detail needs a non-null type; order is sent as text, so 3 becomes "3".
					item.put("type", d.getType().name());
					item.put("name", d.getName());
					item.put("value", d.getValue());
					item.put("order", d.getOrder()+ "");
					detailItems.put(item);
				}
			}
			// moreDetail is always present, as an empty array when details is null or empty.
			logInfo.put("moreDetail", detailItems);
			logPreserver.addOperationLog(logInfo);
		}
		else
		{
			OperationLog operation = new OperationLog();
			// Empty values are stored as a single space; userName and userAlias must be non-null
			// here because equals is called on them.
			if(StringUtil.isNullOrEmpty(detail))
			{
				detail = " ";
			}
			if(userName.equals("")){
				userName = " ";
			}
			if(userAlias.equals("")){
				userAlias = " ";
			}
			operation.setId(UUIDGenerator.generate());
			operation.setUserName(userName);
			operation.setUserAlias(userAlias);
			operation.setType(type);
			operation.setDetail(detail);
			operation.setSessionId(sessionId);
			operation.setTime(date);
			ClientService service = RMIModule.getInstance().getService("StateService");
			// Only types starting with 浏览 get a source type, and only when StateService is
			// available. The request flag wins over the user agent: an Android agent with
			// isWebBrowserCrl=true is PLUGIN, the same agent without it is PHONE, and a desktop
			// agent is PC.
			if (type != null && type.startsWith("浏览") && service != null)
			{
				String userAgent = (String) service.execute("getHeaderAttr",  JSONArray.fromArray(new String[]{"user-agent"}));
				String isWebBrowserCrl = (String) service.execute("getRequestParam", JSONArray.fromArray(new String[]{"isWebBrowserCrl"}));
				if(StringUtil.equals("true", isWebBrowserCrl))
				{
					operation.setSourceType(RequestSourceType.PLUGIN);
				}
				else if (userAgent != null && (userAgent.indexOf("iPhone OS") > -1 || userAgent.indexOf("Android") > -1 || userAgent.indexOf("Windows Phone") > -1))
				{
					operation.setSourceType(RequestSourceType.PHONE);
				}
				else
				{
					operation.setSourceType(RequestSourceType.PC);
				}
			}
			boolean hasMoreDetail = details != null && details.size() > 0;
			// Two details give hasMore 1; none, or a null list, gives 0.
			int hasMore = hasMoreDetail ? 1: 0;
			operation.setHasMore(hasMore);
			// Before a SessionFactory exists, the log is passed to DAOModule rather than saved
			// through a DAO.
			if(HibernateUtil.getSessionFactory() == null)
			{
				DAOModule.getInstance().addOperationLog(operation);
			}
			else
			{
				OperationLogDAO.getInstance().save(operation);
			}
			if(hasMoreDetail)
			{
				for(OperationLogDetail detailItem : details)
				{
					// The caller's detail objects are modified: each gets a new id and the parent
					// log's id, which is known because it was assigned before saving.
					detailItem.setId(UUIDGenerator.generate());
					detailItem.setLogId(operation.getId());
					if(HibernateUtil.getSessionFactory() == null)
					{
						DAOModule.getInstance().addOperationLogDetail(detailItem);
					}
					else
					{
						OperationLogDetailDAO.getInstance().save(detailItem);
					}
				}
			}
		}
	}

	public int delete(String start, String end)
	{
		try
		{
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date startDate = formatter.parse(start);
			Date endDate = formatter.parse(end);
			// Details are deleted before logs over the same range. The returned value comes from
			// the log deletion alone, and -1 means a date failed to parse.
			OperationLogDetailDAO.getInstance().delete(startDate, endDate);
			return OperationLogDAO.getInstance().delete(startDate, endDate);
		}
		catch (ParseException e)
		{
			log.error(e.getMessage(), e);
		}
		return -1;
	}

	public List<OperationLog> getAllLogByType(String type)
	{
		return OperationLogDAO.getInstance().getAllByType(type);
	}
	@SuppressWarnings("unchecked")
	public List<IOperationLog> getByType(String type, String start, String end)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try
		{
			Date startDate = formatter.parse(start);
			Date endDate = formatter.parse(end);
			List<IOperationLog> logList = new ArrayList<IOperationLog>();
			// type holds comma-separated type ids. Each id is loaded and queried by its type name,
			// unknown ids are skipped, and each query is capped at 1000 rows, so "a,b" can yield
			// up to 2000 logs.
			String [] logTypes = type.split(",");
			for(String logType : logTypes){
				OperationLogType nameType = OperationLogTypeDAO.getInstance().load(logType);
				if(nameType != null)
				{
					List<OperationLog> logs = OperationLogDAO.getInstance().getByType(nameType.getName(), startDate,endDate);
					logList.addAll(logs);
				}
			}
			return logList;
		}
		catch (ParseException e)
		{
			log.error(e.getMessage(), e);
		}
		return null;
	}
	@SuppressWarnings("unchecked")
	public List<IOperationLog> getByTypeNoLimit(String type, String start, String end)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try
		{
			Date startDate = formatter.parse(start);
			Date endDate = formatter.parse(end);
			// Here type is passed straight through as the stored type value, not split or looked
			// up as an id, and no row cap applies.
			List<OperationLog> logList = OperationLogDAO.getInstance().getByTypeNoLimit(type, startDate, endDate);
			List<IOperationLog> newLogList = new ArrayList<IOperationLog>();
			for (OperationLog operationLog : logList){
				newLogList.add(operationLog);
			}
			return newLogList;
		}
		catch (ParseException e)
		{
			log.error(e.getMessage(), e);
		}
		return null;
	}
	@SuppressWarnings("unchecked")
	public List<IOperationLog> getAllLogBySessionId(String sessionId)
	{
		List<OperationLog> logList = OperationLogDAO.getInstance().getBySessionId(sessionId);
		List<IOperationLog> newLogList = new ArrayList<IOperationLog>();
		for (OperationLog operationLog : logList)
		{
			newLogList.add(operationLog);
		}
		return newLogList;
	}
	
	/**
	 * Stays null until activate runs, so getLogPreserver cannot create a preserver before then.
	 */
	private OperationLogConfiguration config;
	public void activate()
	{
		DAOModule.getInstance().addPOJOClass(OperationLog.class);
		DAOModule.getInstance().addPOJOClass(OperationLogType.class);
		DAOModule.getInstance().addPOJOClass(OperationLogDetail.class);
		config = OperationLogConfiguration.getInstance();
		IFramework framework = DAOModule.getInstance().getFramework();
		Element docElem = framework.getFrameworkConfiguraion().getDocument().getDocumentElement();
		Element element = XmlUtility.getChildElementByTagName(docElem, "operationlog");
		// Copies settings from the root's operationlog child element into config.
		XmlUtility.loadObject(element, config);
	}
	
	public List<OperationLogType> getOperationLogTypeAllRoots()
	{
		return OperationLogTypeDAO.getInstance().getAllRoots();
	}

	public List<OperationLogType> getOperationLogTypeChildren(String pid)
	{
		return OperationLogTypeDAO.getInstance().getChildren(pid);
	}
	
	public List<OperationLogType> getAllOperationLogType()
	{
		return OperationLogTypeDAO.getInstance().findAll();
	}
	
	public boolean saveOperationLogType(List<OperationLogType> operationLogTypes)
	{
		if(operationLogTypes == null)
		{
			return true;
		}
		for(OperationLogType operationLogType : operationLogTypes)
		{
			// Only the writeLog flag is copied from the input; other stored fields keep their
			// database values.
			OperationLogType dbOperationLogType = OperationLogTypeDAO.getInstance().load(operationLogType.getId());
			dbOperationLogType.setWriteLog(operationLogType.isWriteLog());
			OperationLogTypeDAO.getInstance().update(dbOperationLogType);
		}
		// The set is rebuilt after the updates so that isWirteLog reflects the new flags at once.
		notWriteSet = null;
		buildNotWriteSet();
		return true;
	}
	
	/**
	 * Holds ids of types whose writeLog is false; null means the set has not been built yet.
	 */
	private Set<String> notWriteSet = null; 
	public boolean isWirteLog(String operationType)
	{
		if(notWriteSet == null)
		{
			buildNotWriteSet();
		}
		// Ids not in the set, unknown ones included, count as writable.
		if(notWriteSet.contains(operationType))
		{
			return false;
		}
		return true;
	}
	public void buildNotWriteSet()
	{
		notWriteSet = new HashSet<String>();
		List<OperationLogType> allTypes = OperationLogTypeDAO.getInstance().findAll();
		for(OperationLogType type : allTypes)
		{
			if(!type.isWriteLog())
			{
				notWriteSet.add(type.getId());
			}
		}
	}
	
	public List<OperationLogDetail> getAllDetail(String logId)
	{
		return OperationLogDetailDAO.getInstance().findByNamedQuery("OperationLogDetail.getAllDetail", new Object[]{logId});
	}
	@SuppressWarnings("unchecked")
	public List<IOperationLog> getByDate(String start, String end)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try
		{
			Date startDate = formatter.parse(start);
			Date endDate = formatter.parse(end);
			List<OperationLog> logList = OperationLogDAO.getInstance().getByPeriod(startDate, endDate);
			List<IOperationLog> newLogList = new ArrayList<IOperationLog>();
			for (OperationLog operationLog : logList){
				newLogList.add(operationLog);
			}
			return newLogList;
		}
		catch (ParseException e)
		{
			log.error(e.getMessage(), e);
		}
		return null;
	}
	
	public IOperationLogReceiver getLogPreserver()
	{
		if(config != null)
		{
			String clz = config.getPreserverClass();
			// Creation is tried only while no preserver exists and a non-empty class name is
			// configured.
			if(logPreserver == null && !StringUtil.isNullOrEmpty(clz))
			{
				try
				{
					// Loads through DAOModule.classLoader when it is set, and otherwise with
					// Class.forName.
					ClassLoader clzLoader = DAOModule.classLoader;
					Class Clazz = clzLoader == null ? Class.forName(clz) : clzLoader.loadClass(clz);
					// The class needs an accessible no-argument constructor and must implement
					// IOperationLogReceiver. It is stored only after config succeeds, so a failure
					// leaves logPreserver null and the next call tries again.
					IOperationLogReceiver receiver = (IOperationLogReceiver)Clazz.newInstance();
					receiver.config((ServletContext)DAOModule.getInstance().getFramework().getServletContext());
					logPreserver = receiver;
				}
				catch (Exception e)
				{
					DAOErrorCode errorCode = DAOErrorCode.OPERATION_LOG_PRESERVER_CLASS_INIT_FAIL;
					// Any failure is reported as OPERATION_LOG_PRESERVER_CLASS_INIT_FAIL with the
					// class name as detail.
					throw new QuararixException(errorCode, e).setDetail(clz);
				}
			}
		}
		return logPreserver;
	}
}
