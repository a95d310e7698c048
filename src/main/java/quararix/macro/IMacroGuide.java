package quararix.macro;

/**
 * A macro guide of a resource; its content is an XML document whose root names the target resource
 * (attribute tresourceid).
 */
public interface IMacroGuide {
	String getContent();
}
