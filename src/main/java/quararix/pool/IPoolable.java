/*
 * Lets a pooled object be handed the pool entry that holds it.
 */
package quararix.pool;

public interface IPoolable {
  void setMyEntry(Object entry);
}
