/*
 * A module that reads configuration values by key, in short or long form, lists entries or fetches
 * one, and updates or creates entries singly or in bulk. As an IModule it also carries activate.
 */
package quararix.config;

import java.util.List;

import quararix.framework.IModule;

public abstract interface ISystemConfigService
  extends IModule
{
  public abstract String getValue(String paramString);
  
  public abstract String getLongValue(String paramString);
  
  public abstract List<ISystemConfig> getSystemConfigs();
  
  public abstract void updateSystemConfigs(List<ISystemConfig> paramList);
  
  public abstract ISystemConfig getSystemConfig(String paramString);
  
  public abstract void updateSystemConfig(String paramString1, String paramString2, String paramString3);
  
  public abstract void createSystemConfig(String paramString1, String paramString2, String paramString3);
}
