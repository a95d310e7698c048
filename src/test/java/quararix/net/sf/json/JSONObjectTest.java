package quararix.net.sf.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import quararix.util.JSONFields;

public class JSONObjectTest {

	private static final String TEXT = "{\"s\":\"a\\\"b\\\\c\\n\\u4e2d<\\/x>\",\"i\":1,\"l\":12345678901,\"d\":-1.5e2,"
			+ "\"t\":true,\"n\":null,\"o\":{\"a\":[1,[2,{}],\"x\",null]},\"e\":[]}";

	@Test
	public void parsePrintRoundTrip() {
		JSONObject obj = JSONObject.fromString(TEXT);
		assertEquals("a\"b\\c\n\u4e2d</x>", obj.getString("s"));
		assertEquals(Integer.valueOf(1), obj.get("i"));
		assertEquals(Long.valueOf(12345678901L), obj.get("l"));
		assertEquals(Double.valueOf(-150), obj.get("d"));
		assertSame(JSONNull.getInstance(), obj.get("n"));
		JSONArray a = obj.getJSONObject("o").getJSONArray("a");
		assertEquals(Integer.valueOf(2), a.getJSONArray(1).get(0));
		assertSame(JSONNull.getInstance(), a.get(3));
		String printed = obj.toString();
		assertEquals(printed, JSONObject.fromString(printed).toString());
		assertTrue(printed.contains("\"s\":\"a\\\"b\\\\c\\n\u4e2d<\\/x>\""));
		assertEquals("[\"\\u0001\"]", new JSONArray().put("\u0001").toString());
	}

	@Test
	public void parsesUnquotedKeysAndSingleQuotes() {
		JSONObject obj = JSONObject.fromString("{viewState:[], 'k': 'v', n: 007x}");
		assertTrue(obj.getJSONArray("viewState").isEmpty());
		assertEquals("v", obj.getString("k"));
		assertEquals("007x", obj.getString("n"));
		assertTrue(JSONObject.fromString(" null ").isNullObject());
	}

	@Test
	public void malformedTextAndMissingValuesThrow() {
		for (String bad : new String[] { "{a:1", "{a 1}", "{\"a\":\"x}", "{} x", "[1 2]", "{a:\"\\u12\"}", "" }) {
			try {
				JSONObject.fromString(bad);
				fail(bad);
			} catch (JSONException e) {
			}
		}
		JSONObject obj = JSONObject.fromString("{a:1}");
		assertNull(obj.get("b"));
		assertEquals("d", obj.optString("b", "d"));
		assertEquals(7, obj.optInt("b", 7));
		try {
			obj.getJSONObject("a");
			fail();
		} catch (JSONException e) {
		}
		try {
			obj.getString("b");
			fail();
		} catch (JSONException e) {
		}
	}

	@Test
	public void putAccumulateAndArrayPut() {
		JSONObject obj = new JSONObject();
		assertNull(obj.names());
		obj.put("a", 1).put("b", "x");
		obj.put("b", null);
		assertFalse(obj.has("b"));
		obj.accumulate("a", 2).accumulate("a", 3).accumulate("c", new JSONArray());
		assertEquals("{\"a\":[1,2,3],\"c\":[]}", obj.toString());
		JSONArray arr = new JSONArray().put("x");
		arr.put(0, "y").put(2, "z");
		assertEquals("[\"y\",null,\"z\"]", arr.toString());
	}

	public enum Color {
		RED, GREEN
	}

	@JSONFields(fields = { "name", "color", "when", "children" })
	public static class Bean {
		private String name;
		private int count;
		private Color color;
		private Date when;
		private List<Bean> children = new ArrayList<Bean>();

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getCount() { return count; }
		public void setCount(int count) { this.count = count; }
		public Color getColor() { return color; }
		public void setColor(Color color) { this.color = color; }
		public Date getWhen() { return when; }
		public void setWhen(Date when) { this.when = when; }
		public List<Bean> getChildren() { return children; }
		public void setChildren(List<Bean> children) { this.children = children; }
	}

	@Test
	public void beanToJsonAndBack() {
		Bean bean = new Bean();
		bean.setName("p");
		bean.setCount(3);
		bean.setColor(Color.GREEN);
		bean.setWhen(new java.sql.Timestamp(1000L));
		Bean child = new Bean();
		bean.getChildren().add(child);
		JSONObject json = JSONObject.fromBean(bean);
		assertFalse(json.has("count")); // not in @JSONFields
		assertEquals("GREEN", json.getString("color"));
		assertEquals(1000L, json.getJSONObject("when").getLong("time"));
		assertSame(JSONNull.getInstance(), json.getJSONArray("children").getJSONObject(0).get("name"));

		json.put("count", "5");
		Bean back = (Bean) JSONObject.toBean(JSONObject.fromString(json.toString()), Bean.class);
		assertEquals("p", back.getName());
		assertEquals(5, back.getCount());
		assertEquals(Color.GREEN, back.getColor());
		assertEquals(1000L, back.getWhen().getTime());
		assertEquals(1, back.getChildren().size());
		assertNull(back.getChildren().get(0).getName());

		child.getChildren().add(bean);
		try {
			JSONObject.fromBean(bean);
			fail();
		} catch (JSONException e) {
		}
	}
}
