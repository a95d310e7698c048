/*
 * Callbacks for the two outcomes of a transaction: commit and rollback.
 */
package quararix.framework;

public abstract interface ITransactionListener
{
  public abstract void doCommit();
  
  public abstract void doRollback();
}
