/*
 * Module contract: build a business view as an Object array, set a text query value, and map a
 * client id to a BO id.
 */
package quararix.oltp;

import quararix.framework.IModule;

public interface IBusinessViewModule extends IModule {
	Object[] createBusinessView(String name, boolean flag);

	void setTextQueryValue(String id, String value);

	String getBOIdByClientId(String clientId);

}
