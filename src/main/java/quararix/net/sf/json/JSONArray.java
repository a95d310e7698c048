/*
 * Stores JSON array values in an ordered list and converts between that list and Java arrays,
 * collections and text. Values added through fromObject and put go through JSONObject.wrap, which
 * turns null into JSONNull and maps, collections and beans into JSONObject or JSONArray. Values
 * come out through toList, toArray or the get/opt accessors. These hand element conversion to
 * JSONObject.toJava and type checks to JSONObject.typed.
 */
package quararix.net.sf.json;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * JSON 数组：有序的值序列。值的类型与 {@link JSONObject} 相同。也提供 Java 数组、集合与 JSONArray 之间的互相转换。
 * 
 * 
 */
public class JSONArray {

	/**
	 * The static helpers read and fill this list directly, and iterator() exposes it, so a removal
	 * through the iterator changes this array.
	 */
	private final List<Object> elements = new ArrayList<Object>();

	public JSONArray() {
	}

	/**
	 * 解析 JSON 文本，文本必须以 '[' 开始。
	 */
	public JSONArray(String source) {
		JSONTokener tokener = new JSONTokener(source);
		tokener.readArray(this);
		tokener.end();
	}

	public static JSONArray fromString(String str) {
		return new JSONArray(str);
	}

	public static JSONArray fromArray(Object[] array) {
		return fromObject(array);
	}

	@SuppressWarnings("rawtypes")
	public static JSONArray fromCollection(Collection collection) {
		return fromObject(collection);
	}

	/**
	 * 由 JSON 文本、数组（含基本类型数组）或集合生成 JSONArray；其他对象生成只含一个元素的 JSONArray。
	 */
	@SuppressWarnings("rawtypes")
	public static JSONArray fromObject(Object object) {
		// Order matters: an existing JSONArray is returned itself, not copied, and a String is
		// parsed as JSON text rather than stored as a single element.
		if (object instanceof JSONArray)
			return (JSONArray) object;
		if (object instanceof String)
			return fromString((String) object);
		if (object instanceof JSONString)
			return fromString(((JSONString) object).toJSONString());
		JSONArray array = new JSONArray();
		// Reflection covers primitive arrays too, since Array.get boxes each item, e.g. int[]{1,
		// 2} becomes [1,2].
		if (object != null && object.getClass().isArray()) {
			for (int i = 0, n = Array.getLength(object); i < n; i++)
				array.elements.add(JSONObject.wrap(Array.get(object, i)));
		} else if (object instanceof Collection) {
			for (Iterator it = ((Collection) object).iterator(); it.hasNext();)
				array.elements.add(JSONObject.wrap(it.next()));
		} else {
			// Anything else becomes a one-element array; null gives [JSONNull], because wrap turns
			// null into JSONNull.
			array.elements.add(JSONObject.wrap(object));
		}
		return array;
	}

	/**
	 * 转换成 List：嵌套的 JSONArray 转换成 List，JSONNull 转换成 null，其他值不变。
	 */
	@SuppressWarnings("rawtypes")
	public static List toList(JSONArray jsonArray) {
		List<Object> list = new ArrayList<Object>();
		// Nested arrays become nested Lists by recursion; JSONObject elements stay JSONObject.
		for (Object value : jsonArray.elements) {
			if (value instanceof JSONArray)
				list.add(toList((JSONArray) value));
			else
				list.add(value instanceof JSONNull ? null : value);
		}
		return list;
	}

	/**
	 * 转换成元素类型为 objectClass 的 List；JSONObject 元素按 {@link JSONObject#toBean(JSONObject, Class)} 转换。
	 */
	@SuppressWarnings("rawtypes")
	public static List toList(JSONArray jsonArray, Class objectClass) {
		return toList(jsonArray, objectClass, objectClass);
	}

	@SuppressWarnings("rawtypes")
	static List toList(JSONArray jsonArray, Class objectClass, Type genericType) {
		List<Object> list = new ArrayList<Object>();
		// Each element goes through toJava, so JSONNull becomes null and JSONObject elements
		// become genericType beans.
		for (Object value : jsonArray.elements)
			list.add(JSONObject.toJava(value, objectClass, genericType));
		return list;
	}

	/**
	 * 转换成元素类型为 objectClass 的数组；嵌套的 JSONArray 生成多维数组。
	 */
	@SuppressWarnings("rawtypes")
	public static Object toArray(JSONArray jsonArray, Class objectClass) {
		Class componentType = objectClass;
		// Adds one array level per nesting depth beyond the first, e.g. Integer with [[1],[2,3]]
		// makes componentType Integer[], so the result is Integer[2][] whose rows are filled by
		// the recursive call.
		for (int i = 1; i < dimensions(jsonArray); i++)
			componentType = Array.newInstance(componentType, 0).getClass();
		Object array = Array.newInstance(componentType, jsonArray.length());
		for (int i = 0; i < jsonArray.length(); i++) {
			Object value = jsonArray.elements.get(i);
			if (value instanceof JSONArray)
				value = toArray((JSONArray) value, objectClass);
			else
				value = JSONObject.toJava(value, componentType, componentType);
			// A null result is skipped, so that slot keeps its default (null, or zero for a
			// primitive component).
			if (value != null)
				Array.set(array, i, value);
		}
		return array;
	}

	/**
	 * Returns the depth of the deepest nesting: 1 for a flat or empty array, 3 for [1,[2,[3]]].
	 */
	private static int dimensions(JSONArray jsonArray) {
		int max = 0;
		for (Object value : jsonArray.elements) {
			if (value instanceof JSONArray)
				max = Math.max(max, dimensions((JSONArray) value));
		}
		return max + 1;
	}

	public int length() {
		return elements.size();
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	/**
	 * 元素的迭代器，支持 remove()。
	 */
	@SuppressWarnings("rawtypes")
	public Iterator iterator() {
		return elements.iterator();
	}

	public Object opt(int index) {
		// An out-of-range index gives null instead of an exception.
		return index < 0 || index >= elements.size() ? null : elements.get(index);
	}

	public Object get(int index) {
		// A stored JSONNull is not null and is returned; only a missing index throws.
		Object value = opt(index);
		if (value == null)
			throw new JSONException("JSONArray[" + index + "] not found.");
		return value;
	}

	public String getString(int index) {
		return get(index).toString();
	}

	public String optString(int index) {
		return optString(index, "");
	}

	public String optString(int index, String defaultValue) {
		Object value = opt(index);
		// A JSONNull element is not null, so it yields its own toString rather than the default.
		return value != null ? value.toString() : defaultValue;
	}

	public JSONObject getJSONObject(int index) {
		return JSONObject.typed(get(index), JSONObject.class, "JSONArray[" + index + "]");
	}

	public JSONObject optJSONObject(int index) {
		Object value = opt(index);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	public JSONArray getJSONArray(int index) {
		return JSONObject.typed(get(index), JSONArray.class, "JSONArray[" + index + "]");
	}

	public JSONArray optJSONArray(int index) {
		Object value = opt(index);
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	/**
	 * 追加一个值；null 追加为 JSONNull。
	 */
	public JSONArray put(Object value) {
		elements.add(JSONObject.wrap(value));
		return this;
	}

	/**
	 * 替换 index 处的值；index 超出长度时用 JSONNull 补齐。
	 */
	public JSONArray put(int index, Object value) {
		// Padding example: with length 2, put(4, x) adds JSONNull at 2, 3 and 4, then replaces
		// index 4, leaving length 5.
		if (index < 0)
			throw new JSONException("JSONArray[" + index + "] not found.");
		while (index >= elements.size())
			elements.add(JSONNull.getInstance());
		elements.set(index, JSONObject.wrap(value));
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (Object value : elements) {
			// A length above 1 means something already follows "[", so only the first element gets
			// no comma; valueToString throws for NaN or infinite numbers.
			if (sb.length() > 1)
				sb.append(',');
			sb.append(JSONObject.valueToString(value));
		}
		return sb.append(']').toString();
	}
}
