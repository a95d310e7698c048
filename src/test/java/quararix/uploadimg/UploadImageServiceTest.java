/*
 * Imports an uploaded image twice under one id through UploadImageService, commits, and checks
 * that the list holds one record carrying the second import's name and content. It then exports
 * that id, and an unknown one, into a resource document built with SAX. TestServer must have
 * started the framework first, so that the "uploadimg" module and DAOModule are there to be looked
 * up. The export goes through a TransformerHandler into a StringWriter, so parsing that text shows
 * exactly which elements exportUploadImage emitted.
 */
package quararix.uploadimg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.StringWriter;
import java.util.Base64;

import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import quararix.TestServer;
import quararix.framework.Framework;
import quararix.repository.DAOModule;
import quararix.uploadimg.repository.UploadImage;
import quararix.util.XmlUtility;

/**
 * An image uploaded in a resource import is stored in the repository (t_uploadimage, made by the
 * module's upgrade) and read back: in the list and in a resource export.
 */
public class UploadImageServiceTest {
	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	/**
	 * Builds an uploadImage element with the given id and name, type png, and the bytes
	 * Base64-encoded between newlines. The id and name are concatenated into the markup unescaped,
	 * so they must not contain a single quote.
	 */
	private static Element element(String id, String name, byte[] bytes) {
		return XmlUtility.parse("<uploadImage id='" + id + "' name='" + name + "' type='png'>\n"
				+ Base64.getEncoder().encodeToString(bytes) + "\n</uploadImage>").getDocumentElement();
	}

	@Test
	public void anImageIsUploadedAndReadBack() throws Exception {
		UploadImageService service = (UploadImageService) Framework.getInstance().getModule("uploadimg");
		assertSame(UploadImageService.getInstance(), service);
		// Seven bytes, which is why the decoded lengths checked below are 7.
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		service.importUploadImage(element("IMG1", "logo", new byte[] { 9 }));
		// the same id again replaces it
		service.importUploadImage(element("IMG1", "logo2", png));
		DAOModule.getInstance().doCommit();
		// One record, not two: the second import with id IMG1 replaced the first, so the name
		// logo2 and the 7-byte content are what remain.
		assertEquals(1, service.getList().size());
		UploadImage image = service.getList().get(0);
		assertEquals("logo2", image.getName());
		assertEquals(png.length, Base64.getDecoder().decode(image.getContent()).length);

		StringWriter out = new StringWriter();
		// The handler writes the SAX events it receives as XML text into out; startDocument and
		// the resource element must come before the export so its elements have a parent.
		TransformerHandler handler = ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
		handler.setResult(new StreamResult(out));
		handler.startDocument();
		handler.startElement("", "", "resource", new org.xml.sax.helpers.AttributesImpl());
		service.exportUploadImage("IMG1", handler);
		// An id with no stored image adds nothing: the count of uploadImage children checked at
		// the end is still 1.
		service.exportUploadImage("NONE", handler);
		handler.endElement("", "", "resource");
		handler.endDocument();
		Element exported = XmlUtility.getChildElementByTagName(XmlUtility.parse(out.toString()).getDocumentElement(), "uploadImage");
		assertEquals("IMG1", exported.getAttribute("id"));
		assertEquals("png", exported.getAttribute("type"));
		assertEquals(7, Base64.getDecoder().decode(XmlUtility.getTextContent(exported)).length);
		// Parses the output again and counts the children, proving the NONE export emitted no
		// element.
		assertEquals(1, XmlUtility.getChildNodesByTagName(XmlUtility.parse(out.toString()).getDocumentElement(), "uploadImage").size());
	}
}
