/*
 * Stand-in for the outside JSMin (org.inconspicuous.jsmin), which is not to be had: a small minifier
 * of JavaScript-style text, written for what loader.ConfigurationBuilder needs. It drops comments
 * (line and block), keeps string literals as they are, and keeps whitespace only where two words would
 * otherwise join (as one space, or one newline where the whitespace held one).
 */
package org.inconspicuous.jsmin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

public class JSMin {
	private final PushbackInputStream in;
	private final OutputStream out;

	public JSMin(InputStream in, OutputStream out) {
		this.in = new PushbackInputStream(in, 1);
		this.out = out;
	}

	/**
	 * Copies the input to the output, minified.
	 * 
	 * @throws IOException
	 *             when a comment or a string is not closed
	 */
	public void jsmin() throws IOException {
		int last = -1; // the last byte written
		int pendingSpace = -1; // whitespace seen since: ' ' or '\n', or -1
		int c;
		while ((c = in.read()) != -1) {
			// Unlike JSMin, '/' never starts a regular expression literal here, so quotes or '//'
			// inside a pattern are handled as code.
			if (c == '/') {
				int next = peek();
				if (next == '/') {
					while ((c = in.read()) != -1 && c != '\n' && c != '\r')
						;
					pendingSpace = '\n';
					continue;
				}
				if (next == '*') {
					in.read();
					int prev = -1;
					while (true) {
						c = in.read();
						if (c == -1)
							throw new IOException("Unterminated comment");
						if (prev == '*' && c == '/')
							break;
						prev = c;
					}
					if (pendingSpace == -1)
						pendingSpace = ' ';
					continue;
				}
			}
			if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f') {
				if (c == '\n' || c == '\r')
					pendingSpace = '\n';
				else if (pendingSpace == -1)
					pendingSpace = ' ';
				continue;
			}
			if (pendingSpace != -1) {
				if (isWordChar(last) && isWordChar(c))
					out.write(pendingSpace);
				pendingSpace = -1;
			}
			out.write(c);
			last = c;
			if (c == '"' || c == '\'' || c == '`') {
				copyString(c);
			}
		}
		out.flush();
	}

	private void copyString(int quote) throws IOException {
		while (true) {
			int c = in.read();
			if (c == -1)
				throw new IOException("Unterminated string literal");
			out.write(c);
			if (c == quote)
				return;
			if (c == '\\') {
				c = in.read();
				if (c == -1)
					throw new IOException("Unterminated string literal");
				out.write(c);
			}
		}
	}

	private int peek() throws IOException {
		int c = in.read();
		if (c != -1)
			in.unread(c);
		return c;
	}

	private static boolean isWordChar(int c) {
		return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_' || c == '$' || c == '\\' || c > 126;
	}
}
