/*
 * Exposes one shared module instance through a static accessor, and its activation and framework
 * hooks do nothing.
 */
package quararix.beforestartup;

import quararix.framework.IFramework;
import quararix.framework.IFrameworkAware;
import quararix.framework.IModule;

public class BeforeStartupModule implements IModule, IFrameworkAware {

	private static BeforeStartupModule beforeStartupModule = new BeforeStartupModule();

	/**
	 * Being protected, this constructor leaves getInstance as the way in for callers outside the
	 * package while still allowing subclasses.
	 */
	protected BeforeStartupModule() {

	}

	public static BeforeStartupModule getInstance() {
		return beforeStartupModule;
	}

	public void activate() {
	}

	public void setFramework(IFramework framework) {
	}

}
