/*
 * Declares one hook, postActivate, with no arguments and no result.
 */
package quararix.framework;

public abstract interface IPostActivator
{
  public abstract void postActivate();
}
