/*
 * Declares one reactivate hook, the same signature IFramework itself offers.
 */
package quararix.framework;

public abstract interface IReActivator
{
  public abstract void reactivate();
}
