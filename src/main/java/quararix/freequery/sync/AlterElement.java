/*
 * Keeps one element's identity (id, name, alias, description, element type) together with an
 * ordered list of changes, each stored as a three-slot array of change type, new value and old
 * value. Both constructors route through init. Lookups scan the list in insertion order, so the
 * earliest change of a given type is the one returned.
 */
package quararix.freequery.sync;

import java.util.ArrayList;
import java.util.List;

/**
 * 对Element的修改操作对象，对指定的元素有哪些改动动作
 */
public class AlterElement {

	public final static String ALTER_TYPE_ALIAS = "ALIAS";
	public final static String ALTER_TYPE_DATATYPE = "DATATYPE";

	private String id;
	private String name;
	private String alias;
	private String desc;
	private String elementType;

	/**
	 * Each entry is {type, newValue, oldValue}. Several entries of the same type may coexist.
	 */
	private List<String[]> alters = new ArrayList<String[]>();

	public AlterElement(String[] infos) {
		// Five slots match init's parameters. Missing trailing entries stay null and extra entries
		// are dropped, e.g. {"7","T"} yields id "7", name "T" and null for the other three.
		String[] ins = new String[] { null, null, null, null, null };
		if (infos != null) {
			int len = Math.min(infos.length, ins.length);
			for (int i = 0; i < len; i++) {
				ins[i] = infos[i];
			}
		}
		this.init(ins[0], ins[1], ins[2], ins[3], ins[4]);
	}

	public AlterElement(String id, String name, String alias, String desc,
			String elementType) {
		this.init(id, name, alias, desc, elementType);
	}

	private void init(String id, String name, String alias, String desc,
			String elementType) {
		this.id = id;
		this.name = name;
		this.alias = alias;
		this.desc = desc;
		this.elementType = elementType;
	}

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

	public String getElementType() {
		return elementType;
	}

	public void setElementType(String elementType) {
		this.elementType = elementType;
	}

	/**
	 * Returns the live list, so changes a caller makes to it are seen by this object and by the
	 * lookups below.
	 */
	public List<String[]> getAlters() {
		return alters;
	}

	public void addAlter(String alterType, String newValue, String oldValue) {
		// A null type is dropped silently, because lookups match on the first slot and could never
		// find it.
		if (alterType != null) {
			String[] alter = { alterType, newValue, oldValue };
			alters.add(alter);
		}
	}

	public void addAliasAlter(String newValue, String oldValue) {
		this.addAlter(ALTER_TYPE_ALIAS, newValue, oldValue);
	}

	public void addDataTypeAlter(String newValue, String oldValue) {
		this.addAlter(ALTER_TYPE_DATATYPE, newValue, oldValue);
	}

	/**
	 * Returns null when the type is null or nothing matches. Otherwise it returns the stored array
	 * itself, not a copy.
	 */
	public String[] getFirstAlterByType(String alterType) {
		if (alterType != null) {
			for (String[] alter : this.alters) {
				if (alterType.equals(alter[0])) {
					return alter;
				}
			}
		}
		return null;
	}

	public String[] getFirstAliasAlter() {
		return this.getFirstAlterByType(ALTER_TYPE_ALIAS);
	}

	public String[] getFirstDataTypeAlter() {
		return this.getFirstAlterByType(ALTER_TYPE_DATATYPE);
	}
}
