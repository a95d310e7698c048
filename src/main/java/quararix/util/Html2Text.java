/*
 * Pulls the plain text out of HTML by running the Swing HTML parser with this callback, which
 * keeps only the text chunks.
 */
package quararix.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.apache.log4j.Logger;

class Html2Text extends HTMLEditorKit.ParserCallback {
	private static final Logger log = Logger.getLogger(Html2Text.class);

	StringBuffer s;

	public Html2Text() {
	}

	public Html2Text parse(String str) {
		Reader in = new StringReader(str);
		return parse(in);
	}

	public Html2Text parse(Reader in) {
		// A fresh buffer on each parse lets one instance be reused; an IOException is logged and
		// the text gathered so far is kept.
		s = new StringBuffer();
		ParserDelegator delegator = new ParserDelegator();
		// the third parameter is TRUE to ignore charset directive
		try {
			delegator.parse(in, this, true);
		} catch (IOException e) {
			log.error(e);
		}
		return this;
	}

	@Override
	public void handleText(char[] data, int pos) {
		// Chunks are joined with no separator.
		s.append(data);
	}

	public String getText() {
		// Calling this before any parse throws NullPointerException, since s is still null.
		return s.toString();
	}
}
