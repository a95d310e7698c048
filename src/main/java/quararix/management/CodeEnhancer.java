package quararix.management;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.StringUtil;

import smartbilibs.javassist.ClassPool;
import smartbilibs.javassist.CtClass;
import smartbilibs.javassist.LoaderClassPath;

/**
 * Patches methods of loaded classes while the server runs (Code: code before, after or instead of a
 * method, on its exceptions, and invocation counts), through the instrumentation that the agent hands
 * to ManagementService.newCodeEnhancer. Commands (exec):
 * <ul>
 * <li>"apply": params is a Code as JSON (className, method "name(type,...)", before, after, throws,
 * replace, and count: true to count its invocations); it replaces the patch of that method</li>
 * <li>"remove": params {className, method}; the method runs its own code again</li>
 * <li>"list": the patches</li>
 * <li>"counts": the invocation figures; "reset" sets them back to 0</li>
 * </ul>
 */
public class CodeEnhancer {
	private static final Logger LOG = Logger.getLogger(CodeEnhancer.class);

	/**
	 * Set by each constructor, so enhanced code reports to the enhancer built last.
	 */
	private static CodeEnhancer instance;

	private final Instrumentation inst;

	/**
	 * The patches by class name, then by method.
	 */
	private final Map<String, Map<String, Code>> codes = new LinkedHashMap<String, Map<String, Code>>();

	/**
	 * Only ever appended to. triggerInvoke finds an entry by its position, which is also the index
	 * it was built with. reset zeroes entries instead of removing them.
	 */
	private final List<InvokeCount> invokeCounts = new ArrayList<InvokeCount>();

	/**
	 * The failure of the last enhancement in this thread, or null.
	 */
	private final ThreadLocal<Exception> enhanceFailure = new ThreadLocal<Exception>();

	/**
	 * One Call per thread pairs each before with the after or exception of that same thread.
	 */
	private final ThreadLocal<Call> calls = new ThreadLocal<Call>() {
		@Override
		protected Call initialValue() {
			return new Call();
		}
	};

	public CodeEnhancer(Instrumentation inst) {
		this.inst = inst;
		// true registers the transformer as retransform-capable; without it, retransformClasses
		// would not pass classes through it again.
		inst.addTransformer(new ClassFileTransformer() {
			public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
					ProtectionDomain protectionDomain, byte[] classfileBuffer) {
				// The JVM gives internal names such as java/lang/String, but the keys of codes use
				// dots. A null name gets no patch.
				return className == null ? null : enhance(loader, className.replace('/', '.'), classfileBuffer);
			}
		}, true);
		instance = this;
	}

	/**
	 * The enhancer the enhanced code reports to.
	 */
	public static CodeEnhancer getInstance() {
		return instance;
	}

	/**
	 * Called by the enhanced code: phase 0 before the method runs, 1 after it returns, -1 when it throws.
	 */
	public void triggerInvoke(int index, int phase) {
		InvokeCount count;
		synchronized (invokeCounts) {
			// An unknown index returns quietly instead of throwing inside the patched method.
			if (index < 0 || index >= invokeCounts.size())
				return;
			count = invokeCounts.get(index);
		}
		Call call = calls.get();
		if (phase == 0) {
			count.start();
			call.before();
		} else if (phase > 0) {
			count.end(call.after(), false);
		} else {
			count.end(call.exception(), true);
		}
	}

	/**
	 * Returns Boolean for apply, remove and reset, and JSON text for list and counts.
	 */
	public Object exec(String cmd, String params) {
		if ("apply".equals(cmd)) {
			JSONObject obj = JSONObject.fromString(params);
			Code code = (Code) JSONObject.toBean(obj, Code.class);
			if (StringUtil.isNullOrEmpty(code.getClassName()) || code.getMethod() == null || code.getMethod().indexOf('(') < 0)
				throw new QuararixException(FreeQueryErrorCode.CODE_ENHANCER_ERROR).setDetail(params);
			// Each apply with count adds a new entry, even for a method counted before; older
			// entries stay listed.
			if (obj.optBoolean("count")) {
				synchronized (invokeCounts) {
					InvokeCount count = new InvokeCount(invokeCounts.size(), code.getClassName() + "." + code.getMethod());
					invokeCounts.add(count);
					code.invokeCount(count);
				}
			}
			Code previous;
			synchronized (codes) {
				Map<String, Code> classCodes = codes.get(code.getClassName());
				if (classCodes == null) {
					classCodes = new LinkedHashMap<String, Code>();
					codes.put(code.getClassName(), classCodes);
				}
				previous = classCodes.put(code.getMethod(), code);
			}
			// Runs enhance in this thread; a failure there is reported only through
			// enhanceFailure.
			retransform(code.getClassName());
			Exception failure = enhanceFailure.get();
			if (failure != null) {
				synchronized (codes) {
					Map<String, Code> classCodes = codes.get(code.getClassName());
					if (previous != null)
						classCodes.put(code.getMethod(), previous);
					else
						classCodes.remove(code.getMethod());
				}
				// Puts back the previous patch, or none, and transforms again so the class matches
				// codes.
				retransform(code.getClassName());
				enhanceFailure.remove();
				throw new QuararixException(FreeQueryErrorCode.CODE_ENHANCER_ERROR, failure).setDetail(code.getClassName() + "\n" + failure.getMessage());
			}
			return Boolean.TRUE;
		} else if ("remove".equals(cmd)) {
			JSONObject obj = JSONObject.fromString(params);
			String className = obj.optString("className");
			boolean removed;
			synchronized (codes) {
				Map<String, Code> classCodes = codes.get(className);
				removed = classCodes != null && classCodes.remove(obj.optString("method")) != null;
			}
			if (removed)
				retransform(className);
			return removed;
		} else if ("list".equals(cmd)) {
			JSONArray result = new JSONArray();
			synchronized (codes) {
				for (Map<String, Code> classCodes : codes.values()) {
					for (Code code : classCodes.values()) {
						JSONObject item = JSONObject.fromBean(code);
						item.put("count", code.invokeCount() != null);
						result.put(item);
					}
				}
			}
			return result.toString();
		} else if ("counts".equals(cmd)) {
			synchronized (invokeCounts) {
				return JSONArray.fromCollection(invokeCounts).toString();
			}
		} else if ("reset".equals(cmd)) {
			synchronized (invokeCounts) {
				for (InvokeCount count : invokeCounts)
					count.reset();
			}
			return Boolean.TRUE;
		}
		throw new QuararixException(FreeQueryErrorCode.CODE_ENHANCER_ERROR).setDetail("Unknown command: " + cmd);
	}

	/**
	 * Has the JVM transform the loaded class of that name again, so that it runs its current patches.
	 */
	private void retransform(String className) {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (Class<?> clz : inst.getAllLoadedClasses()) {
			// Classes of this name from several class loaders are all transformed.
			if (clz.getName().equals(className) && inst.isModifiableClass(clz))
				classes.add(clz);
		}
		if (classes.isEmpty())
			throw new QuararixException(FreeQueryErrorCode.CODE_ENHANCER_ERROR).setDetail(className + " is not loaded");
		// Cleared first, so a failure left from an earlier call is not taken for this one.
		enhanceFailure.remove();
		try {
			inst.retransformClasses(classes.toArray(new Class<?>[classes.size()]));
		} catch (Exception | LinkageError e) {
			throw new QuararixException(FreeQueryErrorCode.CODE_ENHANCER_ERROR, e).setDetail(className + "\n" + e.getMessage());
		}
	}

	/**
	 * The class's code with its patches, or null to leave it as it is.
	 */
	private byte[] enhance(ClassLoader loader, String className, byte[] classfileBuffer) {
		List<Code> classCodes;
		synchronized (codes) {
			Map<String, Code> map = codes.get(className);
			if (map == null)
				return null;
			// Copied under the lock so the bytecode work runs without holding it.
			classCodes = new ArrayList<Code>(map.values());
		}
		try {
			ClassPool pool = new ClassPool(true);
			if (loader != null)
				pool.appendClassPath(new LoaderClassPath(loader));
			CtClass ctClass = pool.makeClass(new ByteArrayInputStream(classfileBuffer));
			for (Code code : classCodes) {
				if (!code.empty())
					code.apply(ctClass);
			}
			byte[] result = ctClass.toBytecode();
			ctClass.detach();
			return result;
		} catch (Exception e) {
			// a transformer must not throw: the class stays as it was
			enhanceFailure.set(e);
			LOG.error("Enhance " + className + " failed", e);
			return null;
		}
	}
}
