/*
 * Imports an upload image from a DOM element, and exports one by id as SAX events to a
 * TransformerHandler.
 */
package quararix.uploadimg;

import javax.xml.transform.sax.TransformerHandler;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public interface IUploadImageService{
	public void importUploadImage(Element elem);
	public void exportUploadImage(String elementId, TransformerHandler hd) throws SAXException;
}
