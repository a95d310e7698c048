/*
 * Base type for framework modules, whose one lifecycle call is activate.
 */
package quararix.framework;

public abstract interface IModule
{
  public abstract void activate();
}
