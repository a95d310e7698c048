package quararix.net.sf.json;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quararix.util.JSONFields;

/**
 * JSON 对象：一组按插入顺序排列的键值对。值可以是 Boolean、Number、String、JSONObject、JSONArray、JSONNull 或
 * JSONString。也提供 Java 对象（Bean、Map）与 JSONObject 之间的互相转换。
 * 
 * 
 */
public class JSONObject {

	/**
	 * 当前线程正在转换的 Bean，用于发现循环引用。
	 */
	private static final ThreadLocal<Set<Object>> beansInProgress = ThreadLocal
			.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));

	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	/**
	 * 代表 JSON 的 null 的对象（由 null 或文本 "null" 生成）。
	 */
	private boolean nullObject;

	public JSONObject() {
	}

	/**
	 * 解析 JSON 文本，文本必须以 '{' 开始。
	 */
	public JSONObject(String source) {
		JSONTokener tokener = new JSONTokener(source);
		tokener.readObject(this);
		tokener.end();
	}

	private static JSONObject newNullObject() {
		JSONObject obj = new JSONObject();
		obj.nullObject = true;
		return obj;
	}

	public static JSONObject fromString(String str) {
		if (str != null && str.trim().equals("null"))
			return newNullObject();
		return new JSONObject(str);
	}

	/**
	 * 由 JSON 文本、Map、JSONString 或 Bean 生成 JSONObject。
	 */
	@SuppressWarnings("rawtypes")
	public static JSONObject fromObject(Object object) {
		if (object == null || object instanceof JSONNull)
			return newNullObject();
		if (object instanceof JSONObject)
			return (JSONObject) object;
		if (object instanceof String)
			return fromString((String) object);
		if (object instanceof JSONString)
			return fromString(((JSONString) object).toJSONString());
		if (object instanceof Map)
			return fromMap((Map) object);
		return fromBean(object);
	}

	@SuppressWarnings("rawtypes")
	public static JSONObject fromMap(Map map) {
		if (map == null)
			return newNullObject();
		JSONObject obj = new JSONObject();
		for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			obj.properties.put(String.valueOf(entry.getKey()), wrap(entry.getValue()));
		}
		return obj;
	}

	/**
	 * 由 Bean 的可读属性生成 JSONObject。类（或其实现的接口）带有 {@link JSONFields} 注解时，只输出其中列出的属性。
	 */
	public static JSONObject fromBean(Object bean) {
		if (bean == null)
			return newNullObject();
		if (!beansInProgress.get().add(bean))
			throw new JSONException("There is a cycle in the hierarchy of " + bean.getClass().getName());
		try {
			Set<String> fields = getJSONFields(bean.getClass());
			JSONObject obj = new JSONObject();
			for (PropertyDescriptor pd : getPropertyDescriptors(bean.getClass())) {
				Method read = pd.getReadMethod();
				if (read == null || pd.getName().equals("class") || (fields != null && !fields.contains(pd.getName())))
					continue;
				Object value;
				try {
					read.setAccessible(true);
					value = read.invoke(bean);
				} catch (Exception e) {
					throw new JSONException("Can not read property " + pd.getName() + " of " + bean.getClass().getName(), e);
				}
				obj.properties.put(pd.getName(), wrap(value));
			}
			return obj;
		} finally {
			beansInProgress.get().remove(bean);
		}
	}

	/**
	 * 把 Bean 转换成 JSON 文本并追加到 sb。
	 */
	public static void fromBeanToString(Object bean, StringBuilder sb) {
		sb.append(fromBean(bean).toString());
	}

	private static Set<String> getJSONFields(Class<?> clz) {
		JSONFields annotation = clz.getAnnotation(JSONFields.class);
		for (Class<?> c = clz; annotation == null && c != null; c = c.getSuperclass())
			annotation = findInterfaceAnnotation(c.getInterfaces());
		return annotation == null ? null : new LinkedHashSet<String>(Arrays.asList(annotation.fields()));
	}

	private static JSONFields findInterfaceAnnotation(Class<?>[] interfaces) {
		for (Class<?> i : interfaces) {
			JSONFields annotation = i.getAnnotation(JSONFields.class);
			if (annotation == null)
				annotation = findInterfaceAnnotation(i.getInterfaces());
			if (annotation != null)
				return annotation;
		}
		return null;
	}

	private static PropertyDescriptor[] getPropertyDescriptors(Class<?> clz) {
		try {
			return Introspector.getBeanInfo(clz).getPropertyDescriptors();
		} catch (IntrospectionException e) {
			throw new JSONException("Can not introspect " + clz.getName(), e);
		}
	}

	/**
	 * 把 Java 值转换成 JSONObject 可以保存的值。
	 */
	@SuppressWarnings("rawtypes")
	static Object wrap(Object value) {
		if (value == null)
			return JSONNull.getInstance();
		if (value instanceof JSONObject || value instanceof JSONArray || value instanceof JSONNull || value instanceof String
				|| value instanceof Number || value instanceof Boolean || value instanceof JSONString)
			return value;
		if (value instanceof Character)
			return value.toString();
		if (value instanceof Enum)
			return ((Enum) value).name();
		if (value.getClass().getAnnotation(EnumClass.class) != null) {
			try {
				return String.valueOf(value.getClass().getMethod("getName").invoke(value));
			} catch (Exception e) {
				return value.toString();
			}
		}
		if (value instanceof Map)
			return fromMap((Map) value);
		if (value instanceof Collection || value.getClass().isArray())
			return JSONArray.fromObject(value);
		if (value instanceof Class)
			return ((Class) value).getName();
		if (value instanceof Date && value.getClass() != Date.class) // java.sql.Date 等的部分 getter 会抛异常
			value = new Date(((Date) value).getTime());
		return fromBean(value);
	}

	/**
	 * 把 JSONObject 转换成 beanClass 类型的对象：接口生成由 {@link JSONInvocationHandler} 代理的对象，Map 生成 HashMap，
	 * 其他类通过无参构造函数和 setter 生成。
	 */
	@SuppressWarnings("rawtypes")
	public static Object toBean(JSONObject jsonObject, Class beanClass) {
		return toBean(jsonObject, beanClass, null, beanClass);
	}

	/**
	 * @param classMap
	 *            属性名到属性值类型的映射，优先于 setter 参数类型；可以为 null
	 * @param genericType
	 *            beanClass 的泛型类型，用于 Map 的值类型
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Object toBean(JSONObject jsonObject, Class beanClass, Map classMap, Type genericType) {
		if (jsonObject == null || jsonObject.isNullObject())
			return null;
		if (beanClass == null || beanClass == Object.class || beanClass == JSONObject.class)
			return jsonObject;
		if (Map.class.isAssignableFrom(beanClass)) {
			Type valueType = Object.class;
			if (genericType instanceof ParameterizedType && ((ParameterizedType) genericType).getActualTypeArguments().length == 2)
				valueType = ((ParameterizedType) genericType).getActualTypeArguments()[1];
			Map map = beanClass.isInterface() ? new HashMap() : (Map) newInstance(beanClass);
			for (Map.Entry<String, Object> entry : jsonObject.properties.entrySet())
				map.put(entry.getKey(), toJava(entry.getValue(), rawClass(valueType), valueType));
			return map;
		}
		if (beanClass.isInterface())
			return Proxy.newProxyInstance(beanClass.getClassLoader(), new Class[] { beanClass }, new JSONInvocationHandler(jsonObject));
		if (Date.class.isAssignableFrom(beanClass) && jsonObject.has("time"))
			return toJava(Long.valueOf(jsonObject.getLong("time")), beanClass, beanClass);
		Object bean = newInstance(beanClass);
		Map<String, PropertyDescriptor> descriptors = new HashMap<String, PropertyDescriptor>();
		for (PropertyDescriptor pd : getPropertyDescriptors(beanClass))
			descriptors.put(pd.getName(), pd);
		for (Map.Entry<String, Object> entry : jsonObject.properties.entrySet()) {
			PropertyDescriptor pd = descriptors.get(entry.getKey());
			Method write = pd == null ? null : pd.getWriteMethod();
			if (write == null)
				continue;
			Class type = write.getParameterTypes()[0];
			Type generic = write.getGenericParameterTypes()[0];
			if (classMap != null && classMap.get(entry.getKey()) instanceof Class)
				generic = type = (Class) classMap.get(entry.getKey());
			Object value = toJava(entry.getValue(), type, generic);
			if (value == null && type.isPrimitive())
				continue;
			try {
				write.setAccessible(true);
				write.invoke(bean, value);
			} catch (Exception e) {
				throw new JSONException("Can not set property " + entry.getKey() + " of " + beanClass.getName(), e);
			}
		}
		return bean;
	}

	private static Object newInstance(Class<?> clz) {
		try {
			Constructor<?> constructor = clz.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (Exception e) {
			throw new JSONException("Can not create an instance of " + clz.getName(), e);
		}
	}

	@SuppressWarnings("rawtypes")
	static Class rawClass(Type type) {
		if (type instanceof Class)
			return (Class) type;
		if (type instanceof ParameterizedType)
			return rawClass(((ParameterizedType) type).getRawType());
		if (type instanceof WildcardType)
			return rawClass(((WildcardType) type).getUpperBounds()[0]);
		return Object.class;
	}

	/**
	 * 把 JSON 值转换成 target 类型的 Java 值；genericType 提供集合元素和 Map 值的类型。JSONNull 转换成 null。
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	static Object toJava(Object value, Class target, Type genericType) {
		if (value == null || value instanceof JSONNull)
			return null;
		if (target.isPrimitive())
			target = wrapperClass(target);
		if (value instanceof JSONObject)
			return toBean((JSONObject) value, target, null, genericType);
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			if (target.isArray())
				return JSONArray.toArray(array, target.getComponentType());
			if (target.isInstance(array))
				return array;
			if (!Collection.class.isAssignableFrom(target)) // 嵌套的数组：List<List<X>> 的元素类型已展开为 X
				return JSONArray.toList(array, target, genericType);
			Type elementType = Object.class;
			if (genericType instanceof ParameterizedType && ((ParameterizedType) genericType).getActualTypeArguments().length == 1)
				elementType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
			List list = JSONArray.toList(array, rawClass(elementType), elementType);
			if (Set.class.isAssignableFrom(target))
				return target.isInterface() ? new LinkedHashSet(list) : fill((Collection) newInstance(target), list);
			if (target.isInstance(list))
				return list;
			return fill((Collection) newInstance(target), list);
		}
		if (target.isInstance(value))
			return value;
		String str = value.toString();
		if (target == String.class)
			return str;
		if (target == Character.class)
			return str.length() > 0 ? Character.valueOf(str.charAt(0)) : null;
		if (target == Boolean.class)
			return Boolean.valueOf(str);
		if (target.isEnum())
			return Enum.valueOf(target, str);
		if (target.getAnnotation(EnumClass.class) != null) {
			try {
				return target.getMethod("valueOf", String.class).invoke(null, str);
			} catch (Exception e) {
				throw new JSONException("Can not convert " + str + " to " + target.getName(), e);
			}
		}
		try {
			if (Number.class.isAssignableFrom(target) && !(value instanceof Number))
				value = new BigDecimal(str);
			if (value instanceof Number) {
				Number n = (Number) value;
				if (target == Integer.class)
					return Integer.valueOf(n.intValue());
				if (target == Long.class)
					return Long.valueOf(n.longValue());
				if (target == Double.class)
					return Double.valueOf(n.doubleValue());
				if (target == Float.class)
					return Float.valueOf(n.floatValue());
				if (target == Short.class)
					return Short.valueOf(n.shortValue());
				if (target == Byte.class)
					return Byte.valueOf(n.byteValue());
				if (target == BigDecimal.class)
					return new BigDecimal(n.toString());
				if (target == BigInteger.class)
					return new BigDecimal(n.toString()).toBigInteger();
				if (Date.class.isAssignableFrom(target))
					return target.getConstructor(long.class).newInstance(Long.valueOf(n.longValue()));
			}
		} catch (Exception e) {
			throw new JSONException("Can not convert " + str + " to " + target.getName(), e);
		}
		throw new JSONException("Can not convert " + str + " to " + target.getName());
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Collection fill(Collection collection, List list) {
		collection.addAll(list);
		return collection;
	}

	private static Class<?> wrapperClass(Class<?> primitive) {
		if (primitive == int.class)
			return Integer.class;
		if (primitive == long.class)
			return Long.class;
		if (primitive == double.class)
			return Double.class;
		if (primitive == boolean.class)
			return Boolean.class;
		if (primitive == float.class)
			return Float.class;
		if (primitive == short.class)
			return Short.class;
		if (primitive == byte.class)
			return Byte.class;
		if (primitive == char.class)
			return Character.class;
		return primitive;
	}

	public boolean isNullObject() {
		return nullObject;
	}

	public boolean has(String key) {
		return properties.containsKey(key);
	}

	public boolean isEmpty() {
		return properties.isEmpty();
	}

	public Iterator<String> keys() {
		return properties.keySet().iterator();
	}

	/**
	 * 所有键组成的 JSONArray；没有键时返回 null。
	 */
	public JSONArray names() {
		return properties.isEmpty() ? null : JSONArray.fromCollection(properties.keySet());
	}

	/**
	 * 返回键对应的值；键不存在时返回 null。
	 */
	public Object get(String key) {
		return properties.get(key);
	}

	public Object opt(String key) {
		return key == null ? null : properties.get(key);
	}

	/**
	 * 设置键值；值为 null 时删除该键。Map、集合、数组和 Bean 会转换成 JSONObject 或 JSONArray。
	 */
	public JSONObject put(String key, Object value) {
		if (key == null)
			throw new JSONException("Null key.");
		if (value == null)
			properties.remove(key);
		else
			properties.put(key, wrap(value));
		return this;
	}

	/**
	 * 键和值都不为 null 时才设置。
	 */
	public JSONObject putOpt(String key, Object value) {
		if (key != null && value != null)
			put(key, value);
		return this;
	}

	/**
	 * 键不存在时设置值；已存在时把原值和新值合成 JSONArray（原值已是 JSONArray 时追加到其后）。
	 */
	public JSONObject accumulate(String key, Object value) {
		Object current = opt(key);
		if (current == null)
			put(key, value);
		else if (current instanceof JSONArray)
			((JSONArray) current).put(value);
		else
			properties.put(key, new JSONArray().put(current).put(value));
		return this;
	}

	public Object remove(String key) {
		return properties.remove(key);
	}

	/**
	 * value 是 type 类型时返回它，否则抛出 JSONException；where 说明取值的位置。
	 */
	static <T> T typed(Object value, Class<T> type, String where) {
		if (type.isInstance(value))
			return type.cast(value);
		throw new JSONException(where + " is not a " + type.getSimpleName() + ".");
	}

	private Object getExisting(String key) {
		Object value = properties.get(key);
		if (value == null)
			throw new JSONException("JSONObject[" + quote(key) + "] not found.");
		return value;
	}

	public String getString(String key) {
		return getExisting(key).toString();
	}

	public String optString(String key) {
		return optString(key, "");
	}

	public String optString(String key, String defaultValue) {
		Object value = opt(key);
		return value != null ? value.toString() : defaultValue;
	}

	public boolean getBoolean(String key) {
		Object value = getExisting(key);
		if (value.equals(Boolean.TRUE) || "true".equalsIgnoreCase(value.toString()))
			return true;
		if (value.equals(Boolean.FALSE) || "false".equalsIgnoreCase(value.toString()))
			return false;
		throw new JSONException("JSONObject[" + quote(key) + "] is not a Boolean.");
	}

	public boolean optBoolean(String key) {
		return optBoolean(key, false);
	}

	public boolean optBoolean(String key, boolean defaultValue) {
		try {
			return has(key) ? getBoolean(key) : defaultValue;
		} catch (JSONException e) {
			return defaultValue;
		}
	}

	public double getDouble(String key) {
		Object value = getExisting(key);
		try {
			return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
		} catch (NumberFormatException e) {
			throw new JSONException("JSONObject[" + quote(key) + "] is not a number.");
		}
	}

	public int getInt(String key) {
		Object value = getExisting(key);
		return value instanceof Number ? ((Number) value).intValue() : (int) getDouble(key);
	}

	public int optInt(String key) {
		return optInt(key, 0);
	}

	public int optInt(String key, int defaultValue) {
		try {
			return has(key) ? getInt(key) : defaultValue;
		} catch (JSONException e) {
			return defaultValue;
		}
	}

	public long getLong(String key) {
		Object value = getExisting(key);
		return value instanceof Number ? ((Number) value).longValue() : (long) getDouble(key);
	}

	public JSONObject getJSONObject(String key) {
		return typed(getExisting(key), JSONObject.class, "JSONObject[" + quote(key) + "]");
	}

	public JSONObject optJSONObject(String key) {
		Object value = opt(key);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	public JSONArray getJSONArray(String key) {
		return typed(getExisting(key), JSONArray.class, "JSONObject[" + quote(key) + "]");
	}

	public JSONArray optJSONArray(String key) {
		Object value = opt(key);
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	@Override
	public String toString() {
		if (nullObject)
			return "null";
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			if (sb.length() > 1)
				sb.append(',');
			sb.append(quote(entry.getKey())).append(':').append(valueToString(entry.getValue()));
		}
		return sb.append('}').toString();
	}

	static String valueToString(Object value) {
		if (value == null || value instanceof JSONNull)
			return "null";
		if (value instanceof JSONString)
			return ((JSONString) value).toJSONString();
		if (value instanceof Number)
			return numberToString((Number) value);
		if (value instanceof Boolean)
			return value.toString();
		if (value instanceof JSONObject || value instanceof JSONArray)
			return value.toString();
		return quote(value.toString());
	}

	static String numberToString(Number n) {
		if ((n instanceof Double && (((Double) n).isInfinite() || ((Double) n).isNaN()))
				|| (n instanceof Float && (((Float) n).isInfinite() || ((Float) n).isNaN())))
			throw new JSONException("JSON does not allow non-finite numbers.");
		return n.toString();
	}

	/**
	 * 生成带双引号的 JSON 字符串，转义引号、反斜杠、"&lt;/" 和控制字符。
	 */
	static String quote(String string) {
		if (string == null || string.length() == 0)
			return "\"\"";
		StringBuilder sb = new StringBuilder(string.length() + 4);
		sb.append('"');
		char prev = 0;
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			switch (c) {
			case '\\':
			case '"':
				sb.append('\\').append(c);
				break;
			case '/':
				if (prev == '<')
					sb.append('\\');
				sb.append(c);
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case '\r':
				sb.append("\\r");
				break;
			default:
				if (c < ' ' || (c >= '\u2028' && c <= '\u2029')) {
					String hex = Integer.toHexString(c);
					sb.append("\\u0000", 0, 6 - hex.length()).append(hex);
				} else {
					sb.append(c);
				}
			}
			prev = c;
		}
		return sb.append('"').toString();
	}
}
