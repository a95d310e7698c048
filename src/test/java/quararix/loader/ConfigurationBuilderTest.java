package quararix.loader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;

/**
 * The client configuration built from pieces: comments dropped by the minifier, values of later pieces
 * over earlier ones, and plug-in actions merged by id and placed by "before".
 */
public class ConfigurationBuilderTest {
	@Test
	public void piecesMergeIntoOneConfiguration() {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.addSubConfig("// the base\nvar x = {\n  \"title\": \"a // b\", /* kept: in a string */\n"
				+ "  \"size\": 1,\n  \"actions\": [{\"id\": \"open\"}, {\"className\": \"Save\"}]\n};");
		builder.addSubConfig("{ \"size\": 2, /* later wins */ \"actions\": [{\"id\": \"print\", \"before\": \"Save\"},"
				+ " {\"id\": \"open\", \"x\": 1}, {\"id\": \"close\"}] }");
		String config = builder.getConfig();
		// getConfig wraps the merged object as "var Configuration = ...", so the prefix and the
		// last character are cut off before parsing.
		JSONObject obj = JSONObject.fromString(config.substring("var Configuration = ".length(), config.length() - 1));
		assertEquals("a // b", obj.getString("title"));
		assertEquals(2, obj.getInt("size"));
		JSONArray actions = obj.getJSONArray("actions");
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < actions.length(); i++)
			ids.append(actions.getJSONObject(i).getString("id")).append(' ');
		// "open" keeps its place and takes the later piece's fields, so x is 1 on entry 0. "print"
		// goes before the entry whose className is Save, which is read back under id "Save".
		// "close" is appended.
		assertEquals("open print Save close ", ids.toString());
		assertEquals(1, actions.getJSONObject(0).getInt("x"));
	}
}
