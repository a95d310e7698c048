/*
 * Helpers for the quararix.net.sf.json model. jsonToObject turns a parsed JSON value into a value
 * of a target Java type, using the generic type to find collection element classes. isJsonString
 * checks whether text looks like an object, and the two removeKey overloads call each other to
 * strip keys at any depth. extend merges objects into a target, shallow or deep.
 */
package quararix.util;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import quararix.QuararixException;
import quararix.net.sf.json.EnumClass;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONNull;
import quararix.net.sf.json.JSONObject;

public class JSONUtil {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Object jsonToObject(Object json, Class targetClass, Type genericType) throws IllegalAccessException {

		if (targetClass.equals(void.class)) {
			// 对于void类型（不需要返回值的参数）只需要传空指针
			return null;
		}
		Object result = null;
		if (json instanceof JSONObject) {
			result = JSONObject.toBean((JSONObject) json, targetClass, null, genericType);
		} else if (json instanceof JSONArray) {
			Class clz = null;
			if (genericType instanceof ParameterizedType) {
				ParameterizedType pt = (ParameterizedType) genericType;
				// Single-argument generic types are unwrapped down to a class or a wildcard's
				// upper bound, e.g. List<List<String>> gives String and List<? extends Number>
				// gives Number; Map<K,V> has two arguments, so clz stays null and the check below
				// throws.
				while (pt.getActualTypeArguments().length == 1) {
					genericType = pt.getActualTypeArguments()[0];
					if (genericType instanceof ParameterizedType) {
						pt = (ParameterizedType) genericType;
					} else if (genericType instanceof WildcardType) {
						clz = (Class) ((WildcardType) genericType).getUpperBounds()[0];
						break;
					} else if (genericType instanceof Class) {
						clz = (Class) genericType;
						break;
					} else {
						throw new QuararixException(CommonErrorCode.PARAM_TYPE_ERROR);
					}
				}
			} else if (genericType instanceof Class){
				clz = (Class) genericType;
			} else {
				// 不支持的泛型参数类型
				throw new QuararixException(CommonErrorCode.PARAM_TYPE_ERROR);
			}

			if (clz == null) {
				throw new QuararixException(CommonErrorCode.PARAM_TYPE_ERROR);
			}
			boolean isArray = clz.isArray();

			// 有可能是带有数组的集合
			while (clz.isArray()) {
				clz = clz.getComponentType();
			}
			if (isArray) {
				result = JSONArray.toArray((JSONArray) json, clz);
			} else if (targetClass == HashSet.class) {
				// java内部不支持这种情况的推导
				result = new HashSet(JSONArray.toList((JSONArray) json, clz));
			} else {
				result = JSONArray.toList((JSONArray) json, clz);

			}
		} else if (json instanceof JSONNull) {
			result = null;
		} else if (targetClass.isEnum()) {
			// Enums match by constant name; an unknown name makes Enum.valueOf throw
			// IllegalArgumentException.
			result = Enum.valueOf(targetClass, json.toString());
		} else {
			result = json;
			if (targetClass.isPrimitive()) {
				// int、long类型的值允许赋给double类型
				try {
					// Wrapper classes expose a static TYPE field, e.g. Integer.TYPE is int.class,
					// so this matches the JSON value's wrapper to the primitive target; int and
					// long values may also fill a double, e.g. Integer 5 becomes Double 5.0, and a
					// String has no TYPE field, so it fails with PARAM_TYPE_ERROR.
					Field field = result.getClass().getField("TYPE");
					if(field.get(null) == targetClass || ((field.get(null) == int.class||field.get(null) == long.class) &&targetClass == double.class)){
						// A proxy unboxes a double return only from a Double.
						result = targetClass == double.class ? Double.valueOf(((Number) result).doubleValue()) : result;
					}else{
						throw new QuararixException(CommonErrorCode.PARAM_TYPE_ERROR); 
					}
				} catch (SecurityException e) {
					throw new QuararixException(CommonErrorCode.PARAM_TYPE_ERROR);
				} catch (NoSuchFieldException e) {
					throw new QuararixException(CommonErrorCode.PARAM_TYPE_ERROR);
				}
			} else if (!targetClass.isAssignableFrom(result.getClass())) {
				// 特例，如果类型带有EnumClass注解，则通过其静态valueOf(String)方法由json值生成对象
				
				if(targetClass.getAnnotation(quararix.net.sf.json.EnumClass.class)!=null){				
					if(json==null)
						return null;			
					try {
						return targetClass.getMethod("valueOf", String.class).invoke(null, json);
					} catch (Exception e) {
						throw new QuararixException(CommonErrorCode.UNKOWN_ERROR,e);
					}
				}
				
				throw new QuararixException(CommonErrorCode.PARAM_TYPE_ERROR);
			}

		}
		return result;
	}

	/**
	 * 判定某一个字符串是否是JSON对象的字符串表示
	 * 注意：容错判定未必准确
	 * 
	 * @param jsonStr
	 * @return
	 */
	public static boolean isJsonString(String jsonStr) {
		boolean flg = false;
		// Only the first and last characters are checked: "{a}" passes, while " {}" with leading
		// space or "[]" does not; null throws NullPointerException.
		boolean start = jsonStr.startsWith("{");
		boolean end = jsonStr.endsWith("}");
		if (start && end)
			flg = true;
		return flg;
	}

	@SuppressWarnings({ "unchecked" })
	public static void removeKey(JSONObject jObj, List<String> keys) {
		// The JSON null object has no keys, so nothing is removed from it.
		if (jObj.isNullObject())
			return;
		// Keys at this level go first, then the remaining nested objects and arrays are visited,
		// e.g. removing "id" from {"id":1,"a":{"id":2,"b":3}} leaves {"a":{"b":3}}.
		for (String key : keys) {
			if (jObj.has(key)) {
				jObj.remove(key);
			}
		}
		Iterator it = jObj.keys();
		while (it.hasNext()) {
			String key = (String) it.next();
			Object value = jObj.opt(key);
			if (value instanceof JSONObject) {
				JSONObject jValue = (JSONObject) value;
				removeKey(jValue, keys);
			} else if (value instanceof JSONArray) {
				JSONArray jArray = (JSONArray) value;
				removeKey(jArray, keys);
			}
		}
	}

	public static void removeKey(JSONArray jArray, List<String> keys) {
		// Scalars are left alone; only objects and nested arrays are searched further.
		for (int i = 0; i < jArray.length(); i++) {
			Object value = jArray.opt(i);
			if (value instanceof JSONObject) {
				JSONObject jValue = (JSONObject) value;
				removeKey(jValue, keys);
			} else if (value instanceof JSONArray) {
				JSONArray subArray = (JSONArray) value;
				removeKey(subArray, keys);
			}
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static JSONObject extend(boolean deep, JSONObject target, JSONObject... objs) {
		if (target == null)
			target = new JSONObject();
		for (JSONObject obj : objs) {
			Iterator it = obj.keys();
			while (it.hasNext()) {
				String name = it.next().toString();
				Object from = obj.opt(name);
				Object to = target.opt(name);
				if (deep && from instanceof JSONObject && to instanceof JSONObject) {
					extend(true, (JSONObject) to, (JSONObject) from);
				} else {
					target.put(name, from);
				}
			}
		}
		return target;
	}
}
