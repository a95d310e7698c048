package quararix.oltp;

/** Stands for FreeQueryModule in RepositoryUpgradeTest while that is not in the build: the upgrade finds a module's tasks by its package. */
public class UpgradeKeyModule implements quararix.framework.IModule {
	public void activate() {
	}
}
