/*
 * Reports, as a list of display lines partly in HTML, where a class comes from: its resource URL
 * and its class loader chain. The class is looked up first in the driver catalogs, then through
 * the set context loader or Class.forName; when both fail, the list ends with a not-found message.
 * Tools also holds that settable context loader and a lazily made instance.
 */
package quararix.debug;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import quararix.CommonConfiguration;
import quararix.DynamicLoadLibManager;
import quararix.util.StringUtil;

public class Tools {
	private static Tools _instance = null;

	private static ClassLoader contextClassLoader = null;

	protected Tools() {

	}

	/**
	 * Return the only instance of this class
	 */
	public static Tools getInstance() {
		if (_instance == null)
			_instance = new Tools();
		return _instance;
	}

	/**
	 * @return the classLoader
	 */
	public static ClassLoader getContextClassLoader() {
		// Falls back to the loader of Tools itself when none has been set.
		return contextClassLoader == null ? Tools.class.getClassLoader() : contextClassLoader;
	}

	/**
	 * @param contextClassLoader
	 *            the classLoader to set
	 */
	public static void setContextClassLoader(ClassLoader contextClassLoader) {
		Tools.contextClassLoader = contextClassLoader;
	}

	public static List<String> getClassUrl (String clzName) {
		return getClassUrl(clzName, null);
	}
	
	public static List<String> getClassUrl (String clzName, String type) {
		List<String> result = new ArrayList<String>();
		try{
			if(clzName != null && !"".equals(clzName)){
				String name = clzName.replace('.', '/') + ".class";

				Class<?> clz = null;
				try{	
					boolean isFound = false;
					// The first catalog whose loadClass succeeds wins; a failing catalog just
					// moves on, and no hit at all throws into the general lookup below.
					for(String catalog : DynamicLoadLibManager.getDriverCatalogs()){
						try{
							clz = DynamicLoadLibManager.loadClass(catalog, clzName);
							isFound = true;
						}catch(Exception e1){
							continue;
						}
						break;
					}
					if(!isFound)
						throw new ClassNotFoundException();
				}catch(ClassNotFoundException e){
					clz = contextClassLoader == null ? Class.forName(clzName) : contextClassLoader.loadClass(clzName);
				}
								
				// A leading slash makes the lookup absolute: a.b.C is looked up as /a/b/C.class.
				URL url = clz.getResource("/" + name);
				
				result.add("classname: ");
				result.add(StringUtil.replaceHTML2(clzName));
				result.add("");
				
				if(!StringUtil.isNullOrEmpty(type)){
					result.add(StringUtil.getLanguageValue("Drivertype")+" :");
					result.add(StringUtil.replaceHTML2(type));
					result.add("");
				}
				
				result.add(StringUtil.getLanguageValue("ToolDebuggetclasspath", CommonConfiguration.getInstance().getLocale())+": ");
				result.add(url == null ? "" : url.toString());
				result.add("");
				result.add("");
				List list = new LinkedList();
				// Inserting at the front orders the list from the topmost loader down to the
				// class's own; the bootstrap loader is null and never added, so an empty list
				// means bootstrap.
				for (ClassLoader cl = clz.getClassLoader(); cl != null; cl = cl.getParent()) {
					list.add(0, cl);
				}
				result.add(StringUtil.getLanguageValue("ToolDebuggetclassLoader", CommonConfiguration.getInstance().getLocale())+": ");
				if(list.size()==0)
					result.add("Bootstrap"+StringUtil.getLanguageValue("Loader", CommonConfiguration.getInstance().getLocale()));
				else{
					result.add("<nobr>");
					for (int i = 0; i < list.size(); i++) {
						StringBuffer buff = new StringBuffer();
						ClassLoader cl = (ClassLoader) list.get(i);
						// Indent is i-1 full-width spaces, e.g. none at levels 0 and 1 and two at
						// level 3; every level after the first gets ┗.
						for (int j = 1; j < i; j++)
							buff.append("　");
						buff.append((i == 0 ? "" : "┗") + cl);
						if (cl instanceof URLClassLoader) {
							buff.append("<span style='color:#AAAAAA'>")
							.append("  URLs is ")
							.append(Arrays.toString(((URLClassLoader) cl).getURLs()))
							.append("</span>");
						}
						result.add(buff.toString());
					}
					result.add("</nobr>");
				}
			}
		}catch (ClassNotFoundException ex) {
			result.add("classname: ");
			result.add(StringUtil.replaceHTML2(clzName));
			result.add("");
			if(!StringUtil.isNullOrEmpty(type)){
				result.add(StringUtil.getLanguageValue("Drivertype")+" :");
				result.add(StringUtil.replaceHTML2(type));
				result.add("");
			}
			result.add(StringUtil.getLanguageValue("ToolDebuggetclassnotfound", CommonConfiguration.getInstance().getLocale()));
		}
		return result;
	}
}
