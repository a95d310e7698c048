/*
 * Parses and writes the XML that defines who a row permission applies to: an applyrange root with
 * an applicable attribute and groups, roles and users sections. The XML constructor fills three
 * lists of id/name entries, refreshing each name from the user manager. saveToXml writes the same
 * layout back, so text from toXmlString can be fed to the constructor again. The lists are
 * returned and replaced as is, so callers share them with this object.
 */
package quararix.freequery.client.permission;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.oltp.FreeQueryModule;
import quararix.user.IDepartment;
import quararix.user.IRole;
import quararix.user.IUser;
import quararix.usermanager.IUserManagerModule;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * Tag and attribute names are shared by the parser and the writer, so a rename here changes both
 * sides of the XML format.
 */
public class RowPermissionApplyRange {
	private static final String EL_APPLYRANGE = "applyrange";
	private static final String EL_GROUPS = "groups";
	private static final String EL_GROUP = "group";
	private static final String ATTR_ID = "id";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_DESCEND = "descend";
	private static final String EL_USERS = "users";
	private static final String EL_USER = "user";
	private static final String EL_ROLES = "roles";
	private static final String EL_ROLE = "role";
	
	/**
	 * Stored as 0 or 1 after parsing, but setApplicable accepts any int and saveToXml writes it as
	 * given.
	 */
	private int applicable=0;
	private List<UserElement> users = new ArrayList<UserElement>();
	private List<GroupElement> groups = new ArrayList<GroupElement>();
	private List<RoleElement> roles = new ArrayList<RoleElement>();
	
	/**
	 * This initializer runs for both constructors, before the constructor body, so even an empty
	 * range looks up the user manager module.
	 */
	private IUserManagerModule userManagerModule = FreeQueryModule.getInstance().getUserManagerModule();

	public RowPermissionApplyRange(){}
	
	/**
	 * Null or empty text leaves applicable at 0 and all three lists empty, the same as the no-arg
	 * constructor.
	 */
	public RowPermissionApplyRange(String xml){
		if (StringUtil.isNullOrEmpty(xml)){
			return;
		}
		Element el;
		Document doc = XmlUtility.parse(xml);
		// The document's first child is taken as the applyrange root.
		Element root = (Element)doc.getFirstChild();
		// Only an absent, empty or "0" attribute gives 0; any other text, such as "2" or "yes",
		// gives 1.
		if (StringUtil.isNullOrEmpty(root.getAttribute("applicable")) || "0".equals(root.getAttribute("applicable"))){
			applicable=0;
		}else{
			applicable=1;
		}
		// Non-empty input must carry groups, roles and users sections, since the first element of
		// each tag is used directly; getElementsByTagName then finds entries at any depth below
		// it.
		Element groupel = (Element)(root.getElementsByTagName(EL_GROUPS).item(0));
		NodeList nodeList = groupel.getElementsByTagName(EL_GROUP);
		for(int i=0; i<nodeList.getLength(); i++){
			el = (Element)nodeList.item(i);
			String id = el.getAttribute(ATTR_ID);
			String name = el.getAttribute(ATTR_NAME);
			IDepartment group = userManagerModule.getDepartmentById(id);
			// A stored name is replaced by the department's current alias when the department
			// still exists; if the lookup returns null, the name from the XML is kept.
			if(group != null && !name.equals(group.getAlias())){
				name = group.getAlias();
			}
			String groupDescend = el.getAttribute(ATTR_DESCEND);
			// The descend attribute is turned into a boolean, which reads as true only for "true"
			// ignoring case.
			boolean descend = Boolean.parseBoolean(groupDescend);
			GroupElement gel = new GroupElement(id, name,descend);
			this.groups.add(gel);
		}
		Element roleel = (Element)(root.getElementsByTagName(EL_ROLES).item(0));
		nodeList = roleel.getElementsByTagName(EL_ROLE);
		for(int i=0; i<nodeList.getLength(); i++){
			el = (Element)nodeList.item(i);
			String id = el.getAttribute(ATTR_ID);
			String name = el.getAttribute(ATTR_NAME);
			IRole role = userManagerModule.getRoleById(id);
			if(role!=null && !name.equals(role.getAlias())){
				name = role.getAlias();
			}
			RoleElement rel = new RoleElement(id, name);
			this.roles.add(rel);
		}
		// Users are read last, after groups and roles, in the same order saveToXml writes the
		// sections.
		Element userel = (Element)(root.getElementsByTagName(EL_USERS).item(0));
		nodeList = userel.getElementsByTagName(EL_USER);
		for(int i=0; i<nodeList.getLength(); i++){
			el = (Element)nodeList.item(i);
			String id = el.getAttribute(ATTR_ID);
			String name = el.getAttribute(ATTR_NAME);
			IUser user = userManagerModule.getUserById(id);
			if(user!=null && !name.equals(user.getAlias())){
				name = user.getAlias();
			}
			UserElement rel = new UserElement(id, name);
			this.users.add(rel);
		}
	}

	public void setApplicable(int applicable) {
		this.applicable = applicable;
	}

	public int getApplicable() {
		return applicable;
	}

	public List<UserElement> getUsers() {
		return users;
	}

	public void setUsers(List<UserElement> users) {
		this.users = users;
	}

	public List<GroupElement> getGroups() {
		return groups;
	}

	public void setGroups(List<GroupElement> groups) {
		this.groups = groups;
	}

	public List<RoleElement> getRoles() {
		return roles;
	}

	public void setRoles(List<RoleElement> roles) {
		this.roles = roles;
	}
	
	/**
	 * Groups, roles and users sections are always written, even when empty, which matches what the
	 * constructor needs in order to read the text back.
	 */
	public Document saveToXml(){
		Document doc = null;
		Element el;
		doc = XmlUtility.newDocument();
		Element applyRangeEl = doc.createElement(EL_APPLYRANGE);
		doc.appendChild(applyRangeEl);
		

		Element groupsEl =doc.createElement(EL_GROUPS);
		applyRangeEl.appendChild(groupsEl);
		applyRangeEl.setAttribute("applicable", this.applicable+"");
		for (GroupElement group : this.groups) {
			el = doc.createElement(EL_GROUP);
			el.setAttribute(ATTR_ID, group.getId());
			el.setAttribute(ATTR_NAME, group.getName());
			// Written as "true" or "false", which Boolean.parseBoolean in the constructor reads
			// back unchanged.
			el.setAttribute(ATTR_DESCEND, String.valueOf(group.isDescend()));
			groupsEl.appendChild(el);
		}
		Element rolesEl = doc.createElement(EL_ROLES);
		applyRangeEl.appendChild(rolesEl);
		for (RoleElement role : this.roles) {
			el = doc.createElement(EL_ROLE);
			el.setAttribute(ATTR_ID, role.getId());
			el.setAttribute(ATTR_NAME, role.getName());
			rolesEl.appendChild(el);
		}
		Element usersEl = doc.createElement(EL_USERS);
		applyRangeEl.appendChild(usersEl);
		for (UserElement user : this.users) {
			el = doc.createElement(EL_USER);
			el.setAttribute(ATTR_ID, user.getId());
			el.setAttribute(ATTR_NAME, user.getName());
			usersEl.appendChild(el);
		}
		return doc;
	}
	
	/**
	 * Looks only at the three lists; the applicable value has no effect on the result.
	 */
	public boolean checkEmpty(){
		if(this.users.isEmpty() && this.groups.isEmpty() && this.roles.isEmpty()){	
			return true;			
		}
		return false;
	}
	
	public String toXmlString(){
		return XmlUtility.save(saveToXml());
	}
}
