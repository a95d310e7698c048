/*
 * Forwards framework commit and rollback callbacks to the injected IDAOModule. setDaoModule must
 * run first, otherwise either callback throws NullPointerException.
 */
package quararix.repository;

import quararix.framework.ITransactionListener;

public class TransactionListener implements ITransactionListener{
	
	private IDAOModule daoModule;
	
	@Override
	public void doCommit() {
		daoModule.doCommit();
	}

	@Override
	public void doRollback() {
		daoModule.doRollback();
	}
	
	public IDAOModule getDaoModule() {
		return daoModule;
	}

	public void setDaoModule(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

}
