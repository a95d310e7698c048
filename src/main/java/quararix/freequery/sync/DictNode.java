/*
 * Builds a tree node for catalog elements, holding a name, an optional alias, a type, a lazily
 * created string data map and a lazily created map of children keyed by name. addChild grows the
 * tree under a rule: it tracks the names and aliases already used by this node's children and
 * refuses a child whose name or distinct alias collides with them. On success it sets the child's
 * parent link. cloneSelf copies the subtree recursively.
 */
package quararix.freequery.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import quararix.util.CatalogElementType;

/**
 * 字典节点对象，包括数据源、模式、表、字段等
 */
public class DictNode {

	public final static String DATA_KEY_PARENT_ID = "parent_id";
	public final static String DATA_KEY_PARENT_RELATED_ID = "parent_related_id";
	public final static String DATA_KEY_FIELD_DATA_TYPE = "field_data_type";

	private String name;
	private String alias;

	private CatalogElementType nodeType;
	private Map<String, String> dataMap;
	private Map<String, DictNode> children;
	private DictNode parentNode;

	/**
	 * Holds sibling names and aliases in one set, so a new child's alias cannot reuse a sibling's
	 * name and its name cannot reuse a sibling's alias. It is created on the first addChild call
	 * with a non-empty name.
	 */
	private Set<String> uniqueText;

	public DictNode(String name, String alias, CatalogElementType nodeType) {
		this.name = name;
		this.alias = alias;
		this.nodeType = nodeType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		// An empty or null alias falls back to the name.
		if (StringUtils.isEmpty(alias)) {
			return this.name;
		}
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public CatalogElementType getNodeType() {
		return nodeType;
	}

	public void setNodeType(CatalogElementType nodeType) {
		this.nodeType = nodeType;
	}

	public Map<String, String> getDataMap() {
		return dataMap;
	}

	public void setDataMap(Map<String, String> dataMap) {
		this.dataMap = dataMap;
	}

	public Map<String, DictNode> getChildren() {
		return children;
	}

	public void setChildren(Map<String, DictNode> children) {
		this.children = children;
	}

	public DictNode getParentNode() {
		return parentNode;
	}

	public void setParentNode(DictNode parentNode) {
		this.parentNode = parentNode;
	}

	/**
	 * 添加子节点，同名的节点不会重复添加
	 * 
	 * @param name
	 * @param alias
	 * @param nodeType
	 */
	public DictNode addChild(String name, String alias, CatalogElementType nodeType) {
		// Every rejection returns null, so callers cannot tell a duplicate from an empty name by
		// the result alone.
		DictNode child = null;
		// if real text is empty, not add
		if (StringUtils.isEmpty(name)) {
			return child;
		}

		// initial unique text
		if (this.uniqueText == null) {
			this.uniqueText = new HashSet<String>();
		}

		// if exist real text or alias, not add
		if (this.uniqueText.contains(name)) {
			// This also rejects a name that equals an earlier sibling's alias, e.g. after
			// ("T_USER","Users"), adding ("Users", null) returns null.
			return child;
		}

		// set real text as default alias
		if (StringUtils.isEmpty(alias)) {
			alias = name;
		}

		// if alias exist, and not equals real text, not add
		boolean nameNotAlias = !name.equals(alias);
		// For example, after ("A","B"), adding ("C","B") is rejected because "B" is taken. An
		// alias equal to its own name skips this check, because the name check above already
		// covered it.
		if (nameNotAlias && this.uniqueText.contains(alias)) {
			return child;
		}

		// add uniqueText
		this.uniqueText.add(name);
		// add alias only not equals real text
		if (nameNotAlias) {
			this.uniqueText.add(alias);
		}

		if (this.children == null) {
			this.children = new HashMap<String, DictNode>();
		}
		child = new DictNode(name, alias, nodeType);
		child.parentNode = this;
		// Children are keyed by name only. Aliases are recorded only in uniqueText.
		this.children.put(name, child);
		return child;
	}

	public DictNode getChildByName(String name) {
		// Returns null before any child exists, for a null name, or for an unknown name.
		return this.children != null && name != null ? this.children.get(name) : null;
	}

	public List<DictNode> getChildrenList() {
		// Returns null, not an empty list, when no child was ever added. Otherwise it returns a
		// fresh list in the map's unordered iteration order.
		List<DictNode> result = null;
		if (this.children != null) {
			result = new ArrayList<DictNode>();
			result.addAll(this.children.values());
		}
		return result;
	}

	public void setData(String key, String value) {
		// Null keys are ignored, but null values are stored.
		if (key == null) {
			return;
		}
		if (this.dataMap == null) {
			this.dataMap = new HashMap<String, String>();
		}
		this.dataMap.put(key, value);
	}

	public String getData(String key) {
		String result = null;
		if (key != null && this.dataMap != null) {
			result = this.dataMap.get(key);
		}
		return result;
	}

	public DictNode cloneSelf() {
		// Copies the raw alias field, not getAlias, so an empty alias stays empty in the copy.
		DictNode result = new DictNode(this.name, this.alias, this.nodeType);
		if (this.children != null) {
			Map<String, DictNode> childs = new HashMap<String, DictNode>();
			for (String key : this.children.keySet()) {
				// Each child is cloned recursively. Because cloneSelf copies the parent reference,
				// every cloned child's parentNode still points at this source node.
				childs.put(key, this.children.get(key).cloneSelf());
			}
			result.setChildren(childs);
		}
		if (this.dataMap != null) {
			// Entries are copied into a new map, so later setData calls on either node do not
			// affect the other.
			Map<String, String> datas = new HashMap<String, String>();
			for (String key : this.dataMap.keySet()) {
				datas.put(key, this.dataMap.get(key));
			}
			result.setDataMap(datas);
		}
		if (this.parentNode != null) {
			result.setParentNode(this.parentNode);
		}
		if (this.uniqueText != null) {
			result.uniqueText = new HashSet<String>();
			result.uniqueText.addAll(this.uniqueText);
		}
		return result;
	}

}
