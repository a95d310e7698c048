/*
 * Exercises JSONUtil's conversions between the json library's objects and Java values. Each
 * conversion takes a target class and its generic type, read from a Service method's return type
 * through convert, so the element types of lists, nested lists, arrays, sets and maps are known.
 * Further tests check that primitive targets reject mismatched JSON values with PARAM_TYPE_ERROR,
 * and that removeKey and extend edit JSON objects in place.
 */
package quararix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import quararix.QuararixException;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONNull;
import quararix.net.sf.json.JSONObject;

public class JSONUtilTest {

	/**
	 * A bean with an int and a double property, read and written through its getters and setters.
	 */
	public static class Point {
		private int x;
		private double y;

		public int getX() { return x; }
		public void setX(int x) { this.x = x; }
		public double getY() { return y; }
		public void setY(double y) { this.y = y; }
	}

	/** Return types as a remote service declares them. */
	public interface Service {
		List<Point> points();

		List<List<String>> rows();

		String[][] grid();

		HashSet<String> names();

		Map<String, Point> byName();

		Thread.State state();
	}

	/** Converts as RemoteInvocationHandler does: with the method's return class and generic type. */
	private static Object convert(Object json, String method) throws Exception {
		// The raw return type alone would lose List<Point> and similar element types, so the
		// generic type is passed as well.
		Method m = Service.class.getMethod(method);
		return JSONUtil.jsonToObject(json, m.getReturnType(), m.getGenericReturnType());
	}

	@Test
	public void javaToJsonAndBack() throws Exception {
		Point p = new Point();
		p.setX(2);
		p.setY(0.5);
		// Serialized and parsed again, so the conversion starts from plain JSON rather than from
		// the beans.
		JSONArray sent = JSONArray.fromString(JSONArray.fromCollection(Arrays.asList(p, p)).toString());
		List<?> points = (List<?>) convert(sent, "points");
		// Element 1 is a Point, not a JSONObject, because the generic type names Point; its y
		// comes back as 0.5.
		assertEquals(0.5, ((Point) points.get(1)).getY(), 0);
		Point back = (Point) JSONUtil.jsonToObject(JSONObject.fromBean(p), Point.class, Point.class);
		assertEquals(2, back.getX());

		assertEquals(Arrays.asList(Arrays.asList("a"), Arrays.asList("b", "c")), convert(JSONArray.fromString("[['a'],['b','c']]"), "rows"));
		assertArrayEquals(new String[][] { { "a" }, { "b" } }, (String[][]) convert(JSONArray.fromString("[['a'],['b']]"), "grid"));
		// The repeated a collapses in the HashSet, leaving two elements.
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), convert(JSONArray.fromString("['a','b','a']"), "names"));
		assertEquals(1, ((Map<?, ?>) convert(JSONObject.fromString("{p:{x:1}}"), "byName")).size());
		// A plain string is converted to the enum constant of that name.
		assertEquals(Thread.State.NEW, convert("NEW", "state"));
		// JSONNull converts to null, not to an empty Point.
		assertNull(JSONUtil.jsonToObject(JSONNull.getInstance(), Point.class, Point.class));
	}

	@Test
	public void primitiveValuesMustMatch() throws Exception {
		// Integer 3 to int and Long 3 to double are accepted. A string for int, 3.5 for int and a
		// non-numeric string for Integer each throw QuararixException with PARAM_TYPE_ERROR.
		assertEquals(3, JSONUtil.jsonToObject(3, int.class, int.class));
		assertEquals(3.0, JSONUtil.jsonToObject(3L, double.class, double.class));
		for (Object[] bad : new Object[][] { { "3", int.class }, { 3.5, int.class }, { "x", Integer.class } }) {
			try {
				JSONUtil.jsonToObject(bad[0], (Class<?>) bad[1], (Class<?>) bad[1]);
				fail(bad[0] + " -> " + bad[1]);
			} catch (QuararixException e) {
				assertSame(CommonErrorCode.PARAM_TYPE_ERROR, e.getErrorCode());
			}
		}
	}

	@Test
	public void removeKeyAndExtend() {
		JSONObject obj = JSONObject.fromString("{id:1,a:{id:2,b:[{id:3,c:4}]}}");
		// removeKey drops id at every depth, inside nested objects and inside array elements.
		JSONUtil.removeKey(obj, Arrays.asList("id"));
		assertEquals("{\"a\":{\"b\":[{\"c\":4}]}}", obj.toString());
		JSONObject target = JSONObject.fromString("{a:{x:1,y:2},b:1}");
		// Deep extend merges a key by key, so x stays and y becomes 3; b is untouched and c is
		// added.
		JSONUtil.extend(true, target, JSONObject.fromString("{a:{y:3},c:[]}"));
		assertEquals("{\"a\":{\"x\":1,\"y\":3},\"b\":1,\"c\":[]}", target.toString());
		assertTrue(JSONUtil.isJsonString(target.toString()));
	}
}
