/*
 * Describes a report parameter tied to a cube: the kind of value it takes, how its input component
 * is sized and shown, and which expression types give its default and standby values. It holds no
 * persistence mapping, and it keeps the cube as a direct Cube reference rather than an id. Each
 * default or standby value is a string, read according to its paired ParamExprType.
 */
package quararix.olap.meta;

import quararix.freequery.util.ComponentType;
import quararix.freequery.util.ParamExprType;
import quararix.repository.IEditableResource;

/**
 * A parameter of a cube: a member ("Member") or a set of members ("MemberSet") that a report asks
 * for, how it shows, and where its default and standby values come from.
 */
public class OlapParameter implements IEditableResource {
	private String id;
	private String name;
	private String alias;
	private String desc;
	private String type;
	/**
	 * The cube the parameter belongs to; null until set.
	 */
	private Cube cube;
	private String displayType;
	/**
	 * Width of the input. It starts at 0 until set, as do dropWidth and dropHeight.
	 */
	private int displayWidth;
	private int dropWidth;
	private int dropHeight;
	private boolean display;
	private boolean noTitle;
	/**
	 * Component definition text kept alongside componentType; neither is checked against the other
	 * here.
	 */
	private String componentDefine;
	private ComponentType componentType;
	private ParamExprType defaultType;
	private String defaultValue;
	/**
	 * Pairs with standbyValue the same way defaultType pairs with defaultValue, and the two
	 * sources are set independently.
	 */
	private ParamExprType standbyType;
	private String standbyValue;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * "Member" or "MemberSet".
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Cube getCube() {
		return cube;
	}

	public void setCube(Cube cube) {
		this.cube = cube;
	}

	public String getDisplayType() {
		return displayType;
	}

	public void setDisplayType(String displayType) {
		this.displayType = displayType;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDropWidth() {
		return dropWidth;
	}

	public void setDropWidth(int dropWidth) {
		this.dropWidth = dropWidth;
	}

	public int getDropHeight() {
		return dropHeight;
	}

	public void setDropHeight(int dropHeight) {
		this.dropHeight = dropHeight;
	}

	public boolean isDisplay() {
		return display;
	}

	public void setDisplay(boolean display) {
		this.display = display;
	}

	public boolean isNoTitle() {
		return noTitle;
	}

	public void setNoTitle(boolean noTitle) {
		this.noTitle = noTitle;
	}

	public String getComponentDefine() {
		return componentDefine;
	}

	public void setComponentDefine(String componentDefine) {
		this.componentDefine = componentDefine;
	}

	public ComponentType getComponentType() {
		return componentType;
	}

	public void setComponentType(ComponentType componentType) {
		this.componentType = componentType;
	}

	/**
	 * Where the default value comes from; CONSTLIST: the default value is a JSON array of [value,
	 * display value] pairs.
	 */
	public ParamExprType getDefaultType() {
		return defaultType;
	}

	public void setDefaultType(ParamExprType defaultType) {
		this.defaultType = defaultType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public ParamExprType getStandbyType() {
		return standbyType;
	}

	public void setStandbyType(ParamExprType standbyType) {
		this.standbyType = standbyType;
	}

	public String getStandbyValue() {
		return standbyValue;
	}

	public void setStandbyValue(String standbyValue) {
		this.standbyValue = standbyValue;
	}
}
