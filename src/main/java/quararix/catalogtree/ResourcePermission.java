/*
 * Converts a catalog node's permission XML to and from an in-memory model: an inherited flag, an
 * optional owner and a list of permission items. parse fills a fresh instance from the XML, and
 * resolves assignee ids through the user manager when one is given. toXml writes the current
 * fields back out. Both go through Assignee.fromElement and Assignee.toElement, so each assignee
 * is stored as one attribute named after its lowercased type.
 */
package quararix.catalogtree;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.user.IGroup;
import quararix.user.IRole;
import quararix.user.IUser;
import quararix.usermanager.IUserManagerModule;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * The permissions of a catalog node, as its permission XML holds them:
 * {@code <Permissions inherited="true|false" user|role|group="owner id">} with one
 * {@code <Permission user|role|group="id" perm="READ" descend="FOLDER_FILE" groupDescend="true"/>}
 * per assignment; a Permission without an assignee is for everyone.
 */
public class ResourcePermission implements IResourcePermission {
	private boolean inherited;
	private IAssignee owner;
	private List<ResourcePermissionItem> permissionItems = new ArrayList<ResourcePermissionItem>();

	public ResourcePermission() {
	}

	/**
	 * Builds this object's own list: ResourcePermissionItem instances are added as they are, and
	 * any other implementation is wrapped by the copy constructor. A null list leaves the list
	 * empty.
	 */
	public ResourcePermission(boolean inherited, IAssignee owner, List<? extends IResourcePermissionItem> items) {
		this.inherited = inherited;
		this.owner = owner;
		if (items != null)
			for (IResourcePermissionItem item : items)
				permissionItems.add(item instanceof ResourcePermissionItem ? (ResourcePermissionItem) item : new ResourcePermissionItem(item));
	}

	@Override
	public boolean isInherited() {
		return inherited;
	}

	public void setInherited(boolean inherited) {
		this.inherited = inherited;
	}

	@Override
	public IAssignee getOwner() {
		return owner;
	}

	public void setOwner(IAssignee owner) {
		this.owner = owner;
	}

	@Override
	public List<ResourcePermissionItem> getPermissionItems() {
		// Returns the live list, so changes made by the caller alter these permissions and what
		// toXml writes.
		return permissionItems;
	}

	public void setPermissionItems(List<ResourcePermissionItem> permissionItems) {
		this.permissionItems = permissionItems;
	}

	/**
	 * Reads the permission XML of a node; the user manager, when given, names the assignees. Empty
	 * XML gives an inherited permission without owner or items.
	 */
	public static ResourcePermission parse(String xml, IUserManagerModule userManager) {
		ResourcePermission permission = new ResourcePermission();
		if (StringUtil.isNullOrEmpty(xml)) {
			// Null or empty XML counts as inherited, the same result as a missing inherited
			// attribute below.
			permission.inherited = true;
			return permission;
		}
		Element root = XmlUtility.parse(xml).getDocumentElement();
		// Only the value false, in any letter case, turns inheritance off. A missing attribute
		// reads as an empty string and so gives true.
		permission.inherited = !"false".equalsIgnoreCase(root.getAttribute("inherited"));
		permission.owner = Assignee.fromElement(root, userManager);
		// getElementsByTagName matches Permission elements at any depth under the root, in
		// document order.
		NodeList list = root.getElementsByTagName("Permission");
		for (int i = 0; i < list.getLength(); i++) {
			Element el = (Element) list.item(i);
			String descend = el.getAttribute("descend");
			// An empty descend or perm value falls back to NONE, but a non-empty value that names
			// no constant makes enum valueOf throw IllegalArgumentException.
			PermissionApplyToScope scope = StringUtil.isNullOrEmpty(descend) ? PermissionApplyToScope.NONE
					: PermissionApplyToScope.valueOf(descend);
			String perm = el.getAttribute("perm");
			// Boolean.parseBoolean gives true only for the text true, ignoring case, so a missing
			// groupDescend attribute gives false.
			permission.permissionItems.add(new ResourcePermissionItem(Assignee.fromElement(el, userManager),
					PurviewType.valueOf(StringUtil.isNullOrEmpty(perm) ? "NONE" : perm), scope,
					Boolean.parseBoolean(el.getAttribute("groupDescend"))));
		}
		return permission;
	}

	/**
	 * The permission XML of these permissions.
	 */
	public String toXml() {
		Document doc = XmlUtility.newDocument();
		Element root = doc.createElement("Permissions");
		doc.appendChild(root);
		root.setAttribute("inherited", String.valueOf(inherited));
		Assignee.toElement(owner, root);
		for (IResourcePermissionItem item : permissionItems) {
			Element el = doc.createElement("Permission");
			Assignee.toElement(item.getAssignee(), el);
			el.setAttribute("perm", item.getPurviewType() == null ? PurviewType.NONE.getName() : item.getPurviewType().getName());
			PermissionApplyToScope scope = item.getPermissionApplyToScope();
			el.setAttribute("descend", (scope == null ? PermissionApplyToScope.NONE : scope).name());
			// groupDescend is written only when true, because parse reads a missing attribute as
			// false.
			if (item.isGroupDescend())
				el.setAttribute("groupDescend", "true");
			root.appendChild(el);
		}
		return XmlUtility.save(doc);
	}

	/**
	 * A user, role or group that permissions or ownership are assigned to.
	 */
	public static class Assignee implements IAssignee {
		private String id;
		private String name;
		private String alias;
		private AssigneeType type;

		public Assignee() {
		}

		public Assignee(String id, String name, String alias, AssigneeType type) {
			this.id = id;
			this.name = name;
			this.alias = alias;
			this.type = type;
		}

		/**
		 * The assignee named by the user, role or group attribute of the element, or null.
		 */
		static Assignee fromElement(Element el, IUserManagerModule userManager) {
			// Types are tried in enum declaration order and the first non-empty attribute wins, so
			// an element carrying two assignee attributes yields the type declared first.
			for (AssigneeType type : AssigneeType.values()) {
				String id = el.getAttribute(type.name().toLowerCase());
				if (!StringUtil.isNullOrEmpty(id))
					return of(id, type, userManager);
			}
			return null;
		}

		static void toElement(IAssignee assignee, Element el) {
			// An assignee with no type or no id writes no attribute, so the element reads back
			// through fromElement with a null assignee.
			if (assignee != null && assignee.getType() != null && !StringUtil.isNullOrEmpty(assignee.getId()))
				el.setAttribute(assignee.getType().name().toLowerCase(), assignee.getId());
		}

		/**
		 * The assignee of the id, named by the user manager when it knows the id.
		 */
		public static Assignee of(String id, AssigneeType type, IUserManagerModule userManager) {
			// Name and alias default to the id, so of("u1", USER, null) gives name u1 and alias
			// u1; the same happens when the manager does not know the id.
			String name = id;
			String alias = id;
			if (userManager != null) {
				if (type == AssigneeType.USER) {
					IUser user = userManager.getUserById(id);
					if (user != null) {
						name = user.getName();
						alias = user.getAlias();
					}
				} else if (type == AssigneeType.ROLE) {
					IRole role = userManager.getRoleById(id);
					if (role != null) {
						name = role.getName();
						alias = role.getAlias();
					}
				} else {
					// Every type other than USER and ROLE, including a null type, is looked up as
					// a group.
					IGroup group = userManager.getGroupById(id);
					if (group != null) {
						name = group.getName();
						alias = group.getAlias();
					}
				}
			}
			return new Assignee(id, name, alias, type);
		}

		@Override
		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		@Override
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		@Override
		public String getAlias() {
			return alias;
		}

		public void setAlias(String alias) {
			this.alias = alias;
		}

		@Override
		public AssigneeType getType() {
			return type;
		}

		public void setType(AssigneeType type) {
			this.type = type;
		}
	}
}
