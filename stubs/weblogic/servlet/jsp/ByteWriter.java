/*
 * Stand-in for weblogic.servlet.jsp.ByteWriter of the WebLogic server (not on Maven Central): the
 * interface through which WebLogic's compiled JSPs write their static text, each piece as its bytes
 * and as the same text. Only the members that quararix.freequery.util.FakeByteWriter implements.
 */
package weblogic.servlet.jsp;

import java.io.IOException;

public interface ByteWriter {

	void setInitCharacterEncoding(String encoding, boolean forcedEncoding);

	void write(byte[] bytes, String text) throws IOException;
}
