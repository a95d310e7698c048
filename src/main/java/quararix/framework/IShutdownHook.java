/*
 * Declares one shutdown callback taking no arguments and returning nothing.
 */
package quararix.framework;

public abstract interface IShutdownHook
{
  public abstract void shutdown();
}
