/*
 * Answers method calls on a proxied interface from a wrapped JSONObject. A getter reads the
 * property named after the method: nested objects become further proxies or typed maps, arrays
 * become arrays or lists, and "is" boolean getters default to false. Results other than enums,
 * missing properties and plain values are cached by method name, so repeated calls return the same
 * object.
 */
package quararix.net.sf.json;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import quararix.QuararixException;
import quararix.util.CommonErrorCode;

/**
 * 自动动态代理，吧JSONObject转换成Java对象接口
 * 
 * 
 */
public class JSONInvocationHandler implements InvocationHandler {

	private JSONObject jsonObject;
	/**
	 * Keyed by method name. JSONNull is stored to remember a null property, because a null entry
	 * would read as not cached.
	 */
	private Map<String, Object> cachedValueMap = new HashMap<String, Object>(); // 如果有子属性，那么会根据属性名，缓存对象；

	public JSONInvocationHandler(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String methodName = method.getName();
		Object cachedValue = cachedValueMap.get(methodName);
		if (cachedValue != null) {
			if (cachedValue instanceof JSONNull)
				return null;
			
			return cachedValue;
		}
		if (methodName.startsWith("get")) {
			// Derives the property name by lowercasing the fourth character: getUserName reads
			// "userName" and getX reads "x".
			String prop = Character.toLowerCase(methodName.charAt(3)) + (methodName.length() > 4 ? methodName.substring(4) : "");
			// A missing property gives null and is not cached, so it is looked up again on each
			// call.
			if (!jsonObject.has(prop))
				return null;
			Object value = jsonObject.get(prop);
			if (value instanceof JSONNull) {
				cachedValueMap.put(methodName, value);
				return null;
			}
			if (value instanceof JSONObject) {
				// A Map return type is filled by converting each member object with
				// JSONObject.toBean to the map's declared value type.
				if (Map.class.isAssignableFrom(method.getReturnType())) {
					Type t = method.getGenericReturnType();
					if (t instanceof ParameterizedType) {
						ParameterizedType type = (ParameterizedType) t;
						if (type.getActualTypeArguments().length < 1)
							throw new QuararixException(CommonErrorCode.DECLARE_METHOD_ERROR).setDetail("getActualTypeArguments length is zero");

						Class clz = (Class) type.getActualTypeArguments()[1];
						JSONObject jsonValue = (JSONObject) value;
						Map<String, Object> mapValues = new HashMap<String, Object>();
						for (Iterator<String> it = jsonValue.keys(); it.hasNext();) {
							String key = it.next();
							Object keyValue = jsonValue.get(key);
							mapValues.put(key, JSONObject.toBean((JSONObject) keyValue, clz));
						}
						cachedValue = mapValues;
						cachedValueMap.put(methodName, cachedValue);
						return cachedValue;
					}
					throw new QuararixException(CommonErrorCode.DECLARE_METHOD_ERROR).setDetail(method.getGenericReturnType() + " is not ParameterizedType");
				}
				// Any other return type is served by a new proxy over the nested object, and that
				// proxy keeps its own cache.
				cachedValue = Proxy.newProxyInstance(method.getReturnType().getClassLoader(), new Class[] { method.getReturnType() },
						new JSONInvocationHandler((JSONObject) value));
				cachedValueMap.put(methodName, cachedValue);
				return cachedValue;
			} else if (value instanceof JSONArray) {
				Type t = method.getGenericReturnType();
				if (t instanceof Class) {
					Class clz = (Class) t;
					if (clz.isArray()) {
						// A declared array type such as Foo[] is converted element by element
						// using its component type.
						cachedValue = JSONArray.toArray((JSONArray) value, clz.getComponentType());
						cachedValueMap.put(methodName, cachedValue);
						return cachedValue;
					}
				}
				if (t instanceof ParameterizedType) {
					ParameterizedType type = (ParameterizedType) t;
					if (type.getActualTypeArguments().length < 1)
						throw new QuararixException(CommonErrorCode.DECLARE_METHOD_ERROR).setDetail("getActualTypeArguments length is zero");

					Class clz = null;
					// For a wildcard such as List<? extends Foo>, the first upper bound, Foo, is
					// used as the element type.
					if(type.getActualTypeArguments()[0] instanceof WildcardType){
						clz = (Class) ((WildcardType)type.getActualTypeArguments()[0]).getUpperBounds()[0];
					}else{
						clz = (Class) type.getActualTypeArguments()[0];
					}
					cachedValue = JSONArray.toList((JSONArray) value, clz);
					cachedValueMap.put(methodName, cachedValue);
					return cachedValue;
				}
				throw new QuararixException(CommonErrorCode.DECLARE_METHOD_ERROR).setDetail(method.getGenericReturnType() + " is not ParameterizedType");
			} else if(method.getReturnType().isEnum()){
				// Enum results are rebuilt from the value's string on each call and are not
				// cached.
				return Enum.valueOf((Class) method.getReturnType(), value.toString());
			}else if(method.getReturnType().getAnnotation(EnumClass.class) != null){ // 枚举接口返回类型
				// A return type marked with EnumClass must offer a public static valueOf(String)
				// that builds the value.
				Method m = method.getReturnType().getMethod("valueOf", String.class);
				return m.invoke(null, value.toString());
			}else {
				return value;
			}
		} else if (method.getName().startsWith("is") && method.getReturnType() == boolean.class) {
			String prop = Character.toLowerCase(methodName.charAt(2)) + (methodName.length() > 3 ? methodName.substring(3) : "");
			Object value = jsonObject.get(prop);
			// A missing or JSON null property reads as false; any other value is returned as
			// stored.
			if (value == null || value instanceof JSONNull)
				return Boolean.FALSE;
			return value;
		}
		// Other methods, such as toString, run on the JSONObject itself.
		return method.invoke(jsonObject, args);
	}
}
