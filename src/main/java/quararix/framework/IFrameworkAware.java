/*
 * Callback through which an object is handed the IFramework instance.
 */
package quararix.framework;

public abstract interface IFrameworkAware
{
  public abstract void setFramework(IFramework paramIFramework);
}
