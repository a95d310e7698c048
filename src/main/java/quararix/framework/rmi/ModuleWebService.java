package quararix.framework.rmi;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axis2.AxisFault;
import org.apache.axis2.ServiceObjectSupplier;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.databinding.utils.BeanUtil;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.ServiceLifeCycle;
import org.apache.axis2.util.Utils;
import org.apache.axis2.wsdl.WSDLConstants;
import org.apache.axis2.wsdl.WSDLUtil;
import org.hibernate.proxy.HibernateProxy;

import quararix.QuararixException;
import quararix.framework.Framework;
import quararix.util.CommonErrorCode;

/**
 * The web services of the modules (WEB-INF/services/quararix/META-INF/services.xml, served by
 * AxisServlet): a service is a web-service interface (its ServiceClass), each method of it an RPC
 * operation, called on the module of the framework that the service's "module" parameter names.
 */
public class ModuleWebService implements ServiceObjectSupplier, ServiceLifeCycle {

	/**
	 * The module, seen through the interface: Axis2 writes a list of lists (rows) as beans, so each
	 * inner list of an answer goes as an array (a set stays a set), whose items Axis2 writes. Axis2
	 * calls the proxy's own method, which has no generic types, so it hands a list argument as its
	 * XML items: they are read as the interface's method types them (its beans, texts).
	 */
	public Object getServiceObject(AxisService service) throws AxisFault {
		Object module = Framework.getInstance().getModule((String) service.getParameterValue("module"));
		Class<?> face = Utils.getServiceClass(service);
		return Proxy.newProxyInstance(face.getClassLoader(), new Class<?>[] { face }, (proxy, method, args) -> {
			Type[] types = method.getGenericParameterTypes();
			// args is null for a method without parameters, but types is empty then, so it is
			// never read. An empty list stays as it is: it has no item whose parent to read. The
			// first item's parent holds all the items, and BeanUtil reads it again with the
			// generic type.
			for (int i = 0; i < types.length; i++)
				if (types[i] instanceof ParameterizedType && args[i] instanceof List && !((List<?>) args[i]).isEmpty())
					args[i] = BeanUtil.processObject((OMElement) ((OMNode) ((List<?>) args[i]).get(0)).getParent(), List.class, null, false,
							service.getObjectSupplier(), types[i]);
			Object answer;
			try {
				// method is the interface's, so the module must implement that interface, else
				// invoke throws IllegalArgumentException.
				answer = method.invoke(module, args);
			} catch (InvocationTargetException e) {
				// The module's own exception is rethrown, not the reflection wrapper, so Axis2
				// builds the fault from it.
				throw e.getCause();
			}
			if (!(answer instanceof Collection))
				return real(answer);
			List<Object> rows = new ArrayList<Object>();
			for (Object row : (Collection<?>) answer)
				rows.add(row instanceof Collection ? ((Collection<?>) row).stream().map(ModuleWebService::real).toArray() : real(row));
			// A set is answered as a HashSet, so the order of its rows isn't kept.
			return answer instanceof Set ? new HashSet<Object>(rows) : rows;
		});
	}

	/**
	 * An object of the repository that Hibernate loads lazily as the object itself: Axis2 writes a
	 * bean by its class (the rules of services.xml), and a proxy's own properties lead into the session.
	 */
	private static Object real(Object item) {
		// getImplementation loads the object, so the session must still be open here.
		return item instanceof HibernateProxy ? ((HibernateProxy) item).getHibernateLazyInitializer().getImplementation() : item;
	}

	/**
	 * Makes the operations, as Axis2 makes those of a Java class (whose schema generator stops at
	 * the interfaces' generic types, List&lt;? extends IUser&gt;, so services.xml turns it off), and
	 * gives each its method ("myMethod") before the first call: WebServiceHandler checks it.
	 */
	public void startUp(ConfigurationContext context, AxisService service) {
		String ns = service.getSchemaTargetNamespace();
		try {
			// getDeclaredMethods: only the interface's own methods become operations, not those of
			// interfaces it extends.
			for (Method method : Utils.getServiceClass(service).getDeclaredMethods()) {
				AxisOperation op = org.apache.axis2.deployment.util.Utils.getAxisOperationForJmethod(method);
				op.addParameter("myMethod", method);
				// The in element is named after the method, the out element after the method plus
				// "Response", both in the schema's namespace.
				op.getMessage(WSDLConstants.MESSAGE_LABEL_IN_VALUE).setElementQName(new QName(ns, method.getName()));
				// An in-only operation has no out message to name.
				if (WSDLUtil.isOutputPresentForMEP(op.getMessageExchangePattern()))
					op.getMessage(WSDLConstants.MESSAGE_LABEL_OUT_VALUE).setElementQName(new QName(ns, method.getName() + "Response"));
				context.getAxisConfiguration().getPhasesInfo().setOperationPhases(op);
				service.addOperation(op);
			}
		} catch (AxisFault e) {
			// One failing operation stops the start-up of the whole service, named in the detail.
			throw new QuararixException(CommonErrorCode.SERVICE_ERROR, e).setDetail(service.getName());
		}
	}

	public void shutDown(ConfigurationContext context, AxisService service) {
	}
}
