package quararix.freequery.publish;

/**
 * A published catalog as the client sees it: the catalog node (id, display name, full path, type,
 * extended settings), the theme it is published in (or, in a user's list, every such theme: ids and
 * names joined by ';'), its related page, its order for the user and whether the user may open it.
 */
public class PublishCatalogData {
	private String catId;
	private String catName;
	private String fullPath;
	private String type;
	private String extended;
	private String relatePage;
	private String themeId;
	private String themeName;
	/**
	 * Used in a user's list in place of themeId and themeName; this class does not join or split
	 * the ';' lists itself.
	 */
	private String themeIds;
	private String themeNames;
	/**
	 * A primitive, unlike the entity's Integer: an order never set reads 0, the same as an
	 * explicit order of 0.
	 */
	private int order;
	/**
	 * The flags default to false, so a new object is not accessible, not deleted and not hidden in
	 * browse until set.
	 */
	private boolean accessible;
	private boolean deleted;
	private boolean hiddenInBrowse;

	public String getCatId() {
		return catId;
	}

	public void setCatId(String catId) {
		this.catId = catId;
	}

	public String getCatName() {
		return catName;
	}

	public void setCatName(String catName) {
		this.catName = catName;
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getExtended() {
		return extended;
	}

	public void setExtended(String extended) {
		this.extended = extended;
	}

	public String getRelatePage() {
		return relatePage;
	}

	public void setRelatePage(String relatePage) {
		this.relatePage = relatePage;
	}

	public String getThemeId() {
		return themeId;
	}

	public void setThemeId(String themeId) {
		this.themeId = themeId;
	}

	public String getThemeName() {
		return themeName;
	}

	public void setThemeName(String themeName) {
		this.themeName = themeName;
	}

	public String getThemeIds() {
		return themeIds;
	}

	public void setThemeIds(String themeIds) {
		this.themeIds = themeIds;
	}

	public String getThemeNames() {
		return themeNames;
	}

	public void setThemeNames(String themeNames) {
		this.themeNames = themeNames;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public boolean isAccessible() {
		return accessible;
	}

	public void setAccessible(boolean accessible) {
		this.accessible = accessible;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isHiddenInBrowse() {
		return hiddenInBrowse;
	}

	public void setHiddenInBrowse(boolean hiddenInBrowse) {
		this.hiddenInBrowse = hiddenInBrowse;
	}
}
