package quararix.macro;

import java.util.List;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;

/**
 * The macro service that a macro module hands to FreeQueryModule (setMacroService): the macro modules,
 * guides and resource packs of resources, and their export.
 */
public interface IMacroService {
	/**
	 * The macro modules of the resource.
	 */
	List<? extends IMacroModule> getMacroModulesByResId(String resId);

	/**
	 * The macro guides of the resource.
	 */
	List<? extends IMacroGuide> getMacroGuidesByResId(String resId);

	/**
	 * The resource packs that apply to resources of the type (a CatalogElementType name).
	 */
	List<? extends IResourcePack> getResourcePacksByType(String resType);

	/**
	 * Writes the module as an XML element of a resource export.
	 */
	void createMacroModuleElement(IMacroModule module, TransformerHandler handler) throws SAXException;

	/**
	 * Writes the guide as an XML element of a resource export.
	 */
	void createMacroGuideElement(IMacroGuide guide, TransformerHandler handler) throws SAXException;
}
