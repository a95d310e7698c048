/*
 * Declares regex matching of a string and retrieval of one numbered group.
 */
package quararix.net.sf.json.regexp;

public interface RegexpMatcher {
	boolean matches( String input );
	
	String getGroupIfMatches( String input, int group );
}
