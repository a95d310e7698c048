/*
 * Writes session data to an output stream, and starts or interrupts a session thread.
 */
package quararix.catalogtree;

import java.io.OutputStream;

import org.xml.sax.SAXException;

public interface IExportSessions {
	void exportSessions(OutputStream output) throws SAXException;
	void interruptSessionThread();
	void startSessionThread();
}
