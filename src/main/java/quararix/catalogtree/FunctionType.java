package quararix.catalogtree;

import java.util.HashMap;
import java.util.Map;

/**
 * Interned function types: valueOf returns the same instance for equal names, so identity
 * comparison works.
 */
public class FunctionType{
	/**
	 * Plain HashMap with no locking; concurrent valueOf calls can corrupt it or create two
	 * instances for one name.
	 */
	private static final Map<String, FunctionType> values = new HashMap<String, FunctionType>(); 
	public static FunctionType valueOf(String name){
		FunctionType type = values.get(name);
		if (type==null){
			type = new FunctionType(name);
			values.put(name, type);
		}
		return type;
	}
	private final String name;
	
	private FunctionType(String name){
		this.name = name;
	}
	public String name(){
		return name;
	}
}
