package quararix.framework.rmi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import quararix.framework.IFramework;
import quararix.framework.IFrameworkAware;
import quararix.framework.IModule;
import quararix.framework.IRequestListener;
import quararix.framework.ITransactionListener;
import quararix.state.IStateModule;
import quararix.util.XmlUtility;

/**
 * The remote-call module ("rmi"): it holds the services that RMIServlet calls by name, and brackets
 * each call with the state of its request and the transaction.
 */
public class RMIModule implements IModule, IFrameworkAware, IRequestListener {
	private static final Logger log = Logger.getLogger(RMIModule.class);

	/**
	 * Made once, eagerly; RMIServlet and WebServiceFilter reach the module only through
	 * getInstance.
	 */
	private static RMIModule rmiModule = new RMIModule();

	private IFramework framework;

	private IStateModule stateModule;

	private ITransactionListener transactionListener;

	/**
	 * A concurrent map, so services can be registered while calls look others up.
	 */
	private final Map<String, ClientService> services = new ConcurrentHashMap<String, ClientService>();

	protected RMIModule() {
	}

	public static RMIModule getInstance() {
		return rmiModule;
	}

	public void setFramework(IFramework framework) {
		this.framework = framework;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	public void setTransactionListener(ITransactionListener transactionListener) {
		this.transactionListener = transactionListener;
	}

	/**
	 * Registers the services that the "rmi" element of the framework configuration names: each
	 * &lt;service name="UserService" module="usermanager"/&gt; makes the module of that name
	 * reachable under the service name.
	 */
	public void activate() {
		// Needs setFramework first.
		Element rmi = XmlUtility.getChildElementByTagName(framework.getFrameworkConfiguraion().getDocument().getDocumentElement(), "rmi");
		for (Node node : XmlUtility.getChildNodesByTagName(rmi, "service")) {
			Element service = (Element) node;
			IModule module = framework.getModule(service.getAttribute("module"));
			// A service naming an unknown module is logged and left out; the others still
			// register.
			if (module == null)
				log.warn("Service " + service.getAttribute("name") + ": no module " + service.getAttribute("module"));
			else
				registerService(service.getAttribute("name"), module);
		}
	}

	public void registerService(String name, Object service) {
		// A second service of the same name replaces the first.
		services.put(name, new ClientService(name, service));
	}

	/**
	 * @return the service of that name, or null
	 */
	public ClientService getService(String name) {
		// Null is answered here because ConcurrentHashMap.get throws on a null key.
		return name == null ? null : services.get(name);
	}

	/**
	 * The current thread serves this request until doEndRequest.
	 */
	public void doStartRequest(Object request) {
		// Needs setStateModule first, unlike commit and rollback, which do nothing without a
		// transaction listener.
		stateModule.doStartRequest(request);
	}

	public void doEndRequest(Object request) {
		stateModule.doEndRequest(request);
	}

	public void doCommit() {
		if (transactionListener != null)
			transactionListener.doCommit();
	}

	public void doRollback() {
		if (transactionListener != null)
			transactionListener.doRollback();
	}
}
