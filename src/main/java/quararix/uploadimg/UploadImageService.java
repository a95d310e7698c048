package quararix.uploadimg;

import java.util.List;

import javax.xml.transform.sax.TransformerHandler;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import quararix.framework.IModule;
import quararix.repository.DAOModule;
import quararix.uploadimg.repository.UploadImage;
import quararix.uploadimg.repository.UploadImageDAO;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * The images uploaded for the catalog's resources (module "uploadimg"): the list, and their move
 * into and out of a resource export as "uploadImage" elements (id, name, type, and the Base64 bytes
 * as text).
 */
public class UploadImageService implements IModule, IUploadImageService {
	public static final String ELEMENT_UPLOAD_IMAGE = "uploadImage";

	private static final UploadImageService instance = new UploadImageService();

	private final UploadImageDAO dao = new UploadImageDAO();

	protected UploadImageService() {
	}

	public static UploadImageService getInstance() {
		return instance;
	}

	/**
	 * Registers the entity with the repository before any DAO call uses it.
	 */
	public void activate() {
		DAOModule.getInstance().addPOJOClass(UploadImage.class);
	}

	public List<UploadImage> getList() {
		return dao.findAll();
	}

	/**
	 * Stores the image of an "uploadImage" element; it replaces the image of the same id.
	 */
	public void importUploadImage(Element elem) {
		String id = elem.getAttribute("id");
		if (StringUtil.isNullOrEmpty(id))
			return;
		UploadImage image = dao.load(id);
		boolean isNew = image == null;
		if (isNew) {
			image = new UploadImage();
			image.setId(id);
		}
		image.setName(elem.getAttribute("name"));
		image.setType(elem.getAttribute("type"));
		// Trimmed so that whitespace around the Base64 text, left by indenting the XML, is not
		// stored.
		image.setContent(XmlUtility.getTextContent(elem).trim());
		// Save for a new id, update for an existing one; the image of that id is replaced in full.
		if (isNew)
			dao.save(image);
		else
			dao.update(image);
	}

	/**
	 * Writes the image of that id as an "uploadImage" element; nothing when there is none.
	 */
	public void exportUploadImage(String elementId, TransformerHandler hd) throws SAXException {
		UploadImage image = dao.load(elementId);
		if (image == null)
			return;
		AttributesImpl attrs = new AttributesImpl();
		attrs.addAttribute("", "", "id", "CDATA", image.getId());
		// Null name and type are written as "", so after an import they come back as "" rather
		// than null.
		attrs.addAttribute("", "", "name", "CDATA", StringUtil.nullToEmpty(image.getName()));
		attrs.addAttribute("", "", "type", "CDATA", StringUtil.nullToEmpty(image.getType()));
		hd.startElement("", "", ELEMENT_UPLOAD_IMAGE, attrs);
		char[] content = StringUtil.nullToEmpty(image.getContent()).toCharArray();
		// The handler escapes the text. Base64 has no characters that need it.
		hd.characters(content, 0, content.length);
		hd.endElement("", "", ELEMENT_UPLOAD_IMAGE);
	}
}
