/*
 * Central access point to the framework: its configuration, a name-keyed map of modules with
 * single-module lookup, the servlet context typed as plain Object, reactivation, startup status
 * and product-edition checks.
 */
package quararix.framework;

import java.util.Map;

import quararix.util.ProductEdition;

public abstract interface IFramework
{
  public abstract IFrameworkConfiguration getFrameworkConfiguraion();
  
  public abstract Map<String, IModule> getModules();
  
  public abstract Object getServletContext();
  
  public abstract IModule getModule(String paramString);
  
  public abstract void reactivate();
  
  public abstract boolean isServerStartupSucceed();
  
  public abstract ProductEdition getProductEdition();
  
  public abstract boolean isInsightEdition();
  
  public abstract boolean isEagleEdition();
  
  public abstract boolean isSpreadsheetEdition();
  
  public abstract boolean isMiningEdition();
}
