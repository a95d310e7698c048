/*
 * Read view of a catalog tree node: identity, type, ordering and child flags, per-device
 * visibility, images, and a settable extended string.
 */
package quararix.catalogtree;

public interface ICatalogElement {
	String getId();
	String getName();
	String getAlias();
	String getDesc();
	String getType();
	boolean isHasChild();
	int getOrder();
	String getExtended();
	void setExtended(String extended); 
	boolean isHiddenInBrowse();
	boolean isShowOnPC();
	boolean isShowOnPad();
	boolean isShowOnPhone();
	String getCustomImage();
	String getCustomMobileImage();
	String getMobileImageId();
	boolean isDetectChild();
}
