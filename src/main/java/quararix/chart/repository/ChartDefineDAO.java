package quararix.chart.repository;

import java.util.List;

import quararix.chart.define.ChartDefine;
import quararix.repository.AbstractDAO;
import quararix.repository.DAOModule;

/**
 * The charts in the repository.
 */
public class ChartDefineDAO extends AbstractDAO<ChartDefine, String> {
	public ChartDefineDAO() {
		// The DAO works on the shared repository module that the other DAOs of the server use.
		super(DAOModule.getInstance());
	}

	/**
	 * The charts of a resource.
	 */
	public List<ChartDefine> getByResId(String resId) {
		// The named query takes the resource id as its only parameter.
		return findByNamedQuery("ChartDefine.getByResId", resId);
	}
}
