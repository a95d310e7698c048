package quararix.composite;

import java.util.List;

import quararix.framework.IModule;

/**
 * Module that builds client invoker lists for opening each kind of resource and exposes cache and
 * pool maintenance.
 */
public interface ICompositeModule
  extends IModule
{
  /**
   * Each open call returns the remote invocations the client should run for the given argument.
   */
  List<ClientRemoteInvoker> openBizQuery(String paramString);
  
  List<ClientRemoteInvoker> openSimpleReport(String paramString);
  
  List<ClientRemoteInvoker> openDashboard(String paramString);
  
  List<ClientRemoteInvoker> openPage(String paramString);
  
  List<ClientRemoteInvoker> loadPortal();
  
  List<ClientRemoteInvoker> getLicenseAndBI3Server();
  
  void clearCache();
  
  IClearPoolCacheService getClearPoolCacheService();
  
  /**
   * Returns the state of the pools as JSON text (the monitor shows it, SystemMonitorManager reads it).
   */
  String getPoolsInfo();
  
  String getExtensionsInfo();
}
