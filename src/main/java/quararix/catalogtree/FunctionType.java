/*
 * Interns function types by name: valueOf returns the one instance stored for a name, creating and
 * caching it on first request, so equal names always yield the same object.
 */
package quararix.catalogtree;

import java.util.HashMap;
import java.util.Map;

public class FunctionType{
	/**
	 * Plain HashMap, guarded by the class lock held in valueOf.
	 */
	private static final Map<String, FunctionType> values = new HashMap<String, FunctionType>(); 
	public static synchronized FunctionType valueOf(String name){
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
