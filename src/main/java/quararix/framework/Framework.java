package quararix.framework;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import quararix.GbkJsp;
import quararix.util.ProductEdition;
import quararix.util.XmlUtility;

/**
 * Starts the server from the framework configuration. Each "module" element of the configuration's
 * root names a module (name, class); each "transaction-listener" and "shutdown-hook" element names
 * another object the framework creates. A module class that is not there is logged and skipped. The
 * framework creates them all (through the class's static getInstance() where it has one), hands each
 * its "property" children (name, and ref: the module or object of that name) through its setters and
 * itself to the IFrameworkAware ones, activates the modules in order, then runs the post-activators
 * (the repository upgrade) and, unless an upgrade is pending, the IFrameworkListeners.
 */
public class Framework implements IFramework {
	private static final Logger log = Logger.getLogger(Framework.class);

	private static final Framework instance = new Framework();

	private ServletContext servletContext;

	/**
	 * Entries keep the order of the module elements, which is the order of activation. A repeated
	 * name replaces the module but keeps the first position.
	 */
	private final Map<String, IModule> modules = Collections.synchronizedMap(new LinkedHashMap<String, IModule>());

	/**
	 * The other objects the configuration names, which a property may refer to.
	 */
	private final Map<String, Object> objects = new LinkedHashMap<String, Object>();

	private final Map<String, IShutdownHook> shutdownHooks = Collections.synchronizedMap(new LinkedHashMap<String, IShutdownHook>());

	private boolean serverStartupSucceed;

	private boolean needPreUpgrade;

	private boolean needUpgrade;

	private boolean actived;

	private Framework() {
	}

	public static Framework getInstance() {
		return instance;
	}

	/**
	 * Reads the configuration of this web application and starts the modules it names. A failure is
	 * logged and leaves isServerStartupSucceed() false.
	 */
	public synchronized void startup(ServletContext context) {
		servletContext = context;
		// Set before the configuration is read, so it is in place even when startup fails later.
		GbkJsp.resourceLocator = new GbkJsp.ResourceLocator(context);
		try {
			// the loader of the modules (create), through which they load the classes they name: DAOModule.classLoader
			Class.forName("quararix.repository.DAOModule").getField("classLoader").set(null, Framework.class.getClassLoader());
			FrameworkConfiguration configuration = FrameworkConfiguration.getInstance();
			configuration.init(context);
			Element root = configuration.getDocument().getDocumentElement();
			// Keyed by the object: two elements whose class gives the same getInstance() object
			// keep one entry, with the later element.
			Map<Object, Element> created = new LinkedHashMap<Object, Element>();
			for (Node node : XmlUtility.getChildNodesByTagName(root, "module")) {
				Element element = (Element) node;
				Object module = create(element);
				if (module instanceof IModule) {
					modules.put(element.getAttribute("name"), (IModule) module);
					created.put(module, element);
				} else if (module != null) {
					log.error("Module " + element.getAttribute("name") + ": " + module.getClass().getName() + " is no IModule");
				}
			}
			for (String tag : new String[] { "transaction-listener", "shutdown-hook" }) {
				for (Node node : XmlUtility.getChildNodesByTagName(root, tag)) {
					Element element = (Element) node;
					Object object = create(element);
					if (object != null) {
						objects.put(element.getAttribute("name"), object);
						created.put(object, element);
					}
				}
			}
			// Every object exists before any property is set, so a ref may name a module or object
			// declared after the one that uses it. setFramework() comes before the setters.
			for (Map.Entry<Object, Element> entry : created.entrySet()) {
				Object object = entry.getKey();
				if (object instanceof IFrameworkAware)
					((IFrameworkAware) object).setFramework(this);
				setProperties(object, entry.getValue());
				// Hooks are registered in creation order: modules first, then transaction
				// listeners, then shutdown hooks. shutdown() runs them in reverse.
				if (object instanceof IShutdownHook)
					shutdownHooks.put(entry.getValue().getAttribute("name"), (IShutdownHook) object);
			}
			for (Map.Entry<String, IModule> entry : getModuleList()) {
				log.info("Activate module " + entry.getKey());
				entry.getValue().activate();
			}
			// Post-activation starts only after every module has been activated.
			for (Map.Entry<String, IModule> entry : getModuleList()) {
				if (entry.getValue() instanceof IPostActivator) {
					log.info("Post-activate module " + entry.getKey());
					((IPostActivator) entry.getValue()).postActivate();
				}
			}
			// Read after the post-activators, so one that calls setNeedUpgrade(true) keeps the
			// listeners from running and leaves actived false.
			if (!needUpgrade) {
				for (Map.Entry<String, IModule> entry : getModuleList()) {
					if (entry.getValue() instanceof IFrameworkListener)
						((IFrameworkListener) entry.getValue()).afterStartup();
				}
				actived = true;
			}
			serverStartupSucceed = true;
			log.info("Server started with modules " + modules.keySet() + (needUpgrade ? ", repository upgrade pending" : ""));
		} catch (Throwable t) {
			serverStartupSucceed = false;
			log.fatal("Server startup failed: " + t.getMessage(), t);
		}
	}

	/**
	 * Runs every shutdown hook, the last registered first.
	 */
	public synchronized void shutdown() {
		List<IShutdownHook> hooks;
		synchronized (shutdownHooks) {
			// Iterating a synchronised map needs its lock. The copy lets the hooks run outside it,
			// so a hook may remove itself.
			hooks = new ArrayList<IShutdownHook>(shutdownHooks.values());
		}
		Collections.reverse(hooks);
		for (IShutdownHook hook : hooks) {
			try {
				// A failing hook is logged and does not stop the ones after it.
				hook.shutdown();
			} catch (Throwable t) {
				log.error(t.getMessage(), t);
			}
		}
		actived = false;
	}

	private List<Map.Entry<String, IModule>> getModuleList() {
		synchronized (modules) {
			return new ArrayList<Map.Entry<String, IModule>>(modules.entrySet());
		}
	}

	/**
	 * The object of the element's class: its getInstance() where it has one, else a new one. Null when
	 * the class is not in the build.
	 */
	private static Object create(Element element) throws Exception {
		String className = element.getAttribute("class");
		Class<?> clz;
		try {
			clz = Class.forName(className);
		} catch (ClassNotFoundException | NoClassDefFoundError e) {
			log.warn(element.getTagName() + " " + element.getAttribute("name") + " skipped: " + className + " is not in the build");
			return null;
		}
		try {
			Method getInstance = clz.getMethod("getInstance");
			// Only a public static getInstance() that returns this class or a subclass is used.
			// Otherwise a new object is made through the no-argument constructor, even a private
			// one.
			if (Modifier.isStatic(getInstance.getModifiers()) && clz.isAssignableFrom(getInstance.getReturnType()))
				return getInstance.invoke(null);
		} catch (NoSuchMethodException e) {
			// no singleton: a new object
		}
		java.lang.reflect.Constructor<?> constructor = clz.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	/**
	 * Each property child: the setter of its name takes the module or object that ref names.
	 */
	private void setProperties(Object object, Element element) throws Exception {
		for (Node node : XmlUtility.getChildNodesByTagName(element, "property")) {
			Element property = (Element) node;
			String name = property.getAttribute("name");
			String ref = property.getAttribute("ref");
			// A module hides an object of the same name.
			Object value = modules.containsKey(ref) ? modules.get(ref) : objects.get(ref);
			if (value == null) {
				log.warn(element.getAttribute("name") + "." + name + ": " + ref + " is not there");
				continue;
			}
			// A property named "dao" calls setDao. An empty name throws here and fails the
			// startup.
			String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
			Method method = null;
			for (Method m : object.getClass().getMethods()) {
				// Of several public setters that take the value, the last one getMethods() lists
				// is used.
				if (m.getName().equals(setter) && m.getParameterTypes().length == 1 && m.getParameterTypes()[0].isInstance(value))
					method = m;
			}
			if (method == null) {
				log.warn(element.getAttribute("name") + ": no " + setter + " that takes " + ref);
				continue;
			}
			method.invoke(object, value);
		}
	}

	public IFrameworkConfiguration getFrameworkConfiguraion() {
		return FrameworkConfiguration.getInstance();
	}

	public Map<String, IModule> getModules() {
		return modules;
	}

	public Object getServletContext() {
		return servletContext;
	}

	public IModule getModule(String name) {
		return modules.get(name);
	}

	/**
	 * Activates again the modules that can be (IReActivator), in order.
	 */
	public void reactivate() {
		// Copies the list, so modules added or removed meanwhile do not break the loop.
		for (Map.Entry<String, IModule> entry : getModuleList()) {
			if (entry.getValue() instanceof IReActivator)
				((IReActivator) entry.getValue()).reactivate();
		}
	}

	public boolean isServerStartupSucceed() {
		return serverStartupSucceed;
	}

	/**
	 * The objects to call at shutdown, by name; others may add and remove theirs.
	 */
	public Map<String, IShutdownHook> getShutdownHooks() {
		return shutdownHooks;
	}

	public void setNeedPreUpgrade(boolean needPreUpgrade) {
		this.needPreUpgrade = needPreUpgrade;
	}

	public boolean isNeedUpgrade() {
		return needUpgrade;
	}

	public void setNeedUpgrade(boolean needUpgrade) {
		this.needUpgrade = needUpgrade;
	}

	/**
	 * Whether the server is up and serving (started, with no upgrade pending).
	 */
	public boolean isActived() {
		return actived;
	}

	public void setActived(boolean actived) {
		this.actived = actived;
	}

	/**
	 * The edition comes with a licence, and none is read: no edition.
	 */
	public ProductEdition getProductEdition() {
		// With no edition, each is...Edition() below returns false.
		return null;
	}

	public boolean isInsightEdition() {
		return getProductEdition() == ProductEdition.INSIGHT;
	}

	public boolean isEagleEdition() {
		return getProductEdition() == ProductEdition.EAGLE;
	}

	public boolean isSpreadsheetEdition() {
		return getProductEdition() == ProductEdition.SPREADSHEET;
	}

	public boolean isMiningEdition() {
		return getProductEdition() == ProductEdition.MINING;
	}
}
