/*
 * A configuration entry exposed as a key with a short and a long value.
 */
package quararix.config;

public abstract interface ISystemConfig
{
  public abstract String getKey();
  
  public abstract String getValue();
  
  public abstract String getLongValue();
}
