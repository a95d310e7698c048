/*
 * Loads IJavaQueryData classes by name through Class.forName, falling back to the DAO module's
 * class loader, and creates instances with the no-argument constructor.
 */
package quararix.freequery.metadata;

import quararix.repository.DAOModule;

public class JavaQueryDataFactory {
	private JavaQueryDataFactory(){
		
	}
	public static Class loadJavaQueryDataClass(String className) throws ClassNotFoundException {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A second failure propagates as ClassNotFoundException.
			return DAOModule.classLoader.loadClass(className);
		}
	}

	public static IJavaQueryData newJavaQueryData(String className) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		return (IJavaQueryData)JavaQueryDataFactory.loadJavaQueryDataClass(className).newInstance();
	}
}
