/*
 * Merges an incoming json-lib value (from) into an existing one (to) and returns the combined
 * value. merge dispatches on the type of the to value. Objects are combined key by key and recurse
 * through merge. Arrays are combined element by element under a Comparator that returns placement
 * codes. Anything else resolves to the incoming value. Comparators are kept per property name in
 * comparatorMap; names with none registered fall back to DEFAULT_COMPARATOR, which never relates
 * two elements, so incoming elements are simply appended.
 */
package quararix.loader;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;

/**
 * JSON合并工具
 * 
 */
public class JSONMergeTool {

	/**
	 * 合并json对象
	 * 
	 * @param fromObject
	 *            源json对象
	 * @param toObject
	 *            目标json对象
	 * @return 合并后的新json对象
	 */
	public Object merge(Object fromObject, Object toObject) {
		// Only the type of the to value is checked and the from value is cast to match, so an
		// incoming string against an existing object raises ClassCastException.
		if (toObject instanceof JSONObject) {
			return mergeObject((JSONObject) fromObject, (JSONObject) toObject);
		}
		if (toObject instanceof JSONArray) {
			return mergeArray((JSONArray) fromObject, (JSONArray) toObject, null);
		}

		return mergePrimitive(fromObject, toObject);
	}

	/**
	 * 使用自定义比较器合并json对象
	 * 
	 * @param fromObject
	 *            源json对象
	 * @param toObject
	 *            目标json对象
	 * @return 合并后的新json对象
	 */
	public Object merge(Object fromObject, Object toObject, Comparator comparator) {
		// The comparator matters only for arrays; nested objects pick their own comparators per
		// key inside mergeObject.
		if (toObject instanceof JSONObject) {
			return mergeObject((JSONObject) fromObject, (JSONObject) toObject);
		}

		if (toObject instanceof JSONArray) {
			return mergeArray((JSONArray) fromObject, (JSONArray) toObject, comparator);
		}

		return mergePrimitive(fromObject, toObject);

	}

	/**
	 * 合并json object对象
	 * 
	 * @param fromObject
	 *            源json对象
	 * @param toObject
	 *            目标json对象
	 * @return 合并后的新json对象
	 */
	public JSONObject mergeObject(JSONObject fromObject, JSONObject toObject) {
		JSONObject result = new JSONObject();

		// 将toObject中的对象复制到result中
		Iterator iter = toObject.keys();
		while (iter.hasNext()) {
			String toKey = (String) iter.next();
			Object toValue = toObject.get(toKey);
			// Keys in toObject are unique, so accumulate just stores each value.
			result.accumulate(toKey, toValue);
		}

		// 对比加载配置中的对象，如果存在同名属性则进行merge；如果不存在，直接赋值
		Iterator iter1 = fromObject.keys();
		while (iter1.hasNext()) {
			String fromKey = (String) iter1.next();
			Object mergedValue = fromObject.get(fromKey);
			if (result.has(fromKey)) {
				Object toValue = result.get(fromKey);
				// The comparator is chosen by this property's name, whatever its depth.
				mergedValue = merge(mergedValue, toValue, getComparator(fromKey));
				// Removing first stops accumulate from turning the existing value into an array,
				// and it moves the key to the end: to {a:1,b:2} with from {a:3} gives {b:2,a:3}.
				result.remove(fromKey);
			}

			result.accumulate(fromKey, mergedValue);
		}
		return result;
	}

	/**
	 * 合并JSON Array对象
	 * 
	 * @param fromArray
	 *            源json对象
	 * @param toArray
	 *            目标json对象
	 * @return 合并后的新json对象
	 */
	public JSONArray mergeArray(JSONArray fromArray, JSONArray toArray) {
		return mergeArray(fromArray, toArray, DEFAULT_COMPARATOR);
	}

	/**
	 * 比较两个JSON Array元素，如果返回-1，表示fromObject在toObject
	 * 前边；如果返回1则表示fromObject在toObject后边；如果返回0表示两个ｊｓｏｎ相等，需要进行ｍｅｒｇｅ；
	 * 其他表示两个ｊｓｏｎｎｏｔ相等，而且不存在位置关系
	 * 
	 * @param fromArray
	 * @param toArray
	 * @param comparator
	 * @return
	 */
	public JSONArray mergeArray(JSONArray fromArray, JSONArray toArray, Comparator comparator) {
		// Starts from the existing elements. Each incoming element is placed by the first element
		// that yields -1, 0 or 1, and elements inserted earlier in this call take part in later
		// comparisons.
		java.util.List<Object> items = new java.util.ArrayList<Object>();
		for (int i = 0; i < toArray.length(); i++) {
			items.add(toArray.get(i));
		}

		for (int i = 0; i < fromArray.length(); i++) {
			Object mergedValue = fromArray.get(i);

			int j = 0;
			for (; j < items.size(); j++) {
				Object toValue = items.get(j);
				int order = comparator.compare(mergedValue, toValue);
				if (-1 == order) {
					// placed before the matched element, which moves on by one
					items.add(j, mergedValue);
					break;
				} else if (0 == order) {
					// The two-argument merge is used here, so arrays nested inside matched
					// elements get no registered comparator.
					items.set(j, merge(mergedValue, toValue));
					break;
				} else if (1 == order) {
					items.add(j + 1, mergedValue);
					break;
				}
			}
			// j reaches items.size() only when the loop never broke. With ActionComparator, to
			// [{id:b}] and from [{id:a,before:b},{id:c}] give [a,b] after the first element; c
			// then relates to neither and is appended, ending as [a,b,c].
			if (j == items.size()) {
				items.add(mergedValue);
			}
		}
		JSONArray result = new JSONArray();
		for (Object item : items) {
			result.put(item);
		}
		return result;
	}

	/**
	 * 合并基本类型对象,这里默认采用加载的对象覆盖原始对象
	 * 
	 * @param fromPrimitive
	 * @param toPrimitive
	 * @return
	 */
	public Object mergePrimitive(Object fromPrimitive, Object toPrimitive) {
		// The incoming value replaces the existing one.
		return fromPrimitive;
	}

	/**
	 * 注册指定key的json对象比较器
	 * 
	 * @param key
	 *            json属性名
	 * @param comparator
	 */
	public void registerComparator(String key, Comparator comparator) {
		// Registering the same key again replaces the earlier comparator.
		comparatorMap.put(key, comparator);
	}

	private Comparator getComparator(String key) {
		if (comparatorMap.keySet().contains(key)) {
			return (Comparator) comparatorMap.get(key);
		} else {
			return DEFAULT_COMPARATOR;
		}
	}

	/**
	 * Always 2, meaning no relation, so mergeArray appends every incoming element.
	 */
	private Comparator DEFAULT_COMPARATOR = new Comparator() {
		public int compare(Object fromValue, Object toValue) {
			return 2;
		}
	};
	private Map comparatorMap = new HashMap();

}
