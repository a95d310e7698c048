/*
 * Hook that writes extra export entries into a shared zip output stream.
 */
package quararix.catalogtree;

import org.apache.tools.zip.ZipOutputStream;

public interface IExportLogListener {
	public void export(ZipOutputStream zipStream) throws Exception;
}
