/*
 * Hooks for a request's start and end, the request passed untyped as Object.
 */
package quararix.framework;

public abstract interface IRequestListener
{
  public abstract void doStartRequest(Object paramObject);
  
  public abstract void doEndRequest(Object paramObject);
}
