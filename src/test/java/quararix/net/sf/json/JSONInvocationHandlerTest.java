/*
 * Checks that JSONObject.toBean, given an interface, returns an object whose getters read the
 * parsed JSON. The getters cover strings, booleans, enums, a class marked @EnumClass, nested
 * objects, lists, maps and arrays. The tests also cover a missing key or a JSON null, toString,
 * and a truth value that is absent or null.
 */
package quararix.net.sf.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JSONInvocationHandlerTest {

	public enum Kind {
		A, B
	}

	@EnumClass
	public static class Level {
		private final String name;

		private Level(String name) {
			this.name = name;
		}

		public static Level valueOf(String name) {
			return new Level(name);
		}

		public String getName() {
			return name;
		}
	}

	public interface Item {
		String getId();

		int getSize();
	}

	public interface Node {
		String getName();

		boolean isEnabled();

		Kind getKind();

		Level getLevel();

		Node getParent();

		List<? extends Item> getItems();

		String[] getTags();

		Map<String, Item> getById();

		String getMissing();

		String getNothing();
	}

	@Test
	public void jsonObjectBecomesInterface() {
		JSONObject json = JSONObject.fromString("{name:'n',enabled:true,kind:'B',level:'HIGH',parent:{name:'p'},"
				+ "items:[{id:'i1',size:2}],tags:['x','y'],byId:{k:{id:'i2'}},nothing:null}");
		Node node = (Node) JSONObject.toBean(json, Node.class);
		assertEquals("n", node.getName());
		assertTrue(node.isEnabled());
		assertEquals(Kind.B, node.getKind());
		assertEquals("HIGH", node.getLevel().getName());
		assertEquals("p", node.getParent().getName());
		// Two calls return the same instance, so the nested object is kept rather than rebuilt on
		// each call.
		assertSame(node.getParent(), node.getParent());
		assertEquals(2, node.getItems().get(0).getSize());
		assertArrayEquals(new String[] { "x", "y" }, node.getTags());
		assertEquals("i2", node.getById().get("k").getId());
		assertNull(node.getMissing());
		// A key that is absent (missing) and one holding JSON null (nothing) both read as null.
		assertNull(node.getNothing());
		// The proxy prints as the JSON it was built from.
		assertEquals(json.toString(), node.toString());
	}

	@Test
	public void anAbsentOrNullTruthValueIsFalse() {
		assertFalse(((Node) JSONObject.toBean(JSONObject.fromString("{name:'n'}"), Node.class)).isEnabled());
		// A JSON null for a boolean getter gives false rather than failing.
		assertFalse(((Node) JSONObject.toBean(JSONObject.fromString("{enabled:null}"), Node.class)).isEnabled());
	}
}
