/*
 * Declares one callback for a commit and one for a rollback.
 */
package quararix.repository;

public interface IDAOListener
{
	public void doCommit();
	public void doRollback();
}
