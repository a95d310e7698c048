/*
 * Data access for operation log types, served through one shared eagerly built instance bound to
 * the DAOModule instance; both lookups run named queries.
 */
package quararix.repository;

import java.util.List;

public class OperationLogTypeDAO extends
		AbstractDAO<OperationLogType, String> {

	private static OperationLogTypeDAO operationLogTypeDAO = new OperationLogTypeDAO();

	OperationLogTypeDAO() {
		super(DAOModule.getInstance());
	}

	public static OperationLogTypeDAO getInstance() {
		return operationLogTypeDAO;
	}

	public List<OperationLogType> getAllRoots() {
		return findByNamedQuery("OperationLogType.getAllRoots",
				new Object[] {});
	}

	/**
	 * Passes pid as the named query's only positional parameter.
	 */
	public List<OperationLogType> getChildren(String pid) {
		return findByNamedQuery("OperationLogType.getChildren",
				new Object[] { pid });
	}

}
