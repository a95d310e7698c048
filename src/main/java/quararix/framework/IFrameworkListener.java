/*
 * Declares one callback, afterStartup, with no arguments and no result.
 */
package quararix.framework;

public abstract interface IFrameworkListener
{
  public abstract void afterStartup();
}
