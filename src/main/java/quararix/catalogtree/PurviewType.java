package quararix.catalogtree;

import java.util.HashMap;
import java.util.Map;

import quararix.net.sf.json.EnumClass;
import quararix.util.StringUtil;

/**
 * 权限操作类型。
 */
@EnumClass
public class PurviewType {
	/**
	 * Registry of every type by name. It must be declared before the constants below, which
	 * register themselves in it during class initialization.
	 */
	private static final Map<String, PurviewType> values = new HashMap<String, PurviewType>();
	
	public static final PurviewType NONE = valueOf("NONE", "Nopermissions");
	public static final PurviewType REF = valueOf("REF", "Reference");
	public static final PurviewType READ = valueOf("READ", "View");
	public static final PurviewType WRITE = valueOf("WRITE", "Toedit");
	public static final PurviewType DELETE = valueOf("DELETE", "Delete");
	public static final PurviewType GRANT = valueOf("GRANT", "GRANT");
	public static final PurviewType OWNER = valueOf("OWNER", "Owner");
	
	/**
	 * 根据名称获取权限操作类型。
	 * @param name 名称。可为不存在的名称。
	 * @return 权限操作类型。当名称不存在时，返回一个新的权限操作类型。
	 */
	public static synchronized PurviewType valueOf(String name) {
		// An unknown name creates and registers a new type that uses the name as its alias key, so
		// equal names always give the same instance. The HashMap is guarded by the class lock.
		PurviewType type = values.get(name);
		if(type == null) {
			type = new PurviewType(name, name);
			values.put(name, type);
		}
		
		return type;
	}

	/**
	 * 根据名称和别名获取权限操作类型。
	 * @param name 名称
	 * @param aliasMsgKey 别名或资源包键值。当传入的名称不存在时，该别名将用于创建新的权限操作类型。
	 * @return 权限操作类型。当名称不存在时，返回一个新的权限操作类型。
	 */
	public static synchronized PurviewType valueOf(String name, String aliasMsgKey) {
		// If the name already exists, the given alias key is ignored and the type keeps its first
		// alias.
		PurviewType type = values.get(name);
		if(type == null) {
			type = new PurviewType(name, aliasMsgKey);
			values.put(name, type);
		}
		
		return type;
	}

	
	private final String name;
	private final String aliasMsgKey;
	
	private PurviewType(String name, String aliasMsgKey){
		this.name = name;
		this.aliasMsgKey = aliasMsgKey;
	}
	
	public String getName() {
		return name;
	}
	
	public String getAlias() {
		// A null alias key gives null, with no lookup.
		return aliasMsgKey == null ? null : StringUtil.getLanguageValue(aliasMsgKey);
	}
}
