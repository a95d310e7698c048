package quararix.usermanager;

/** Stands for UserManagerModule in RepositoryUpgradeTest while that is not in the build: the upgrade finds a module's tasks by its package. */
public class UpgradeKeyModule implements quararix.framework.IModule {
	public void activate() {
	}
}
