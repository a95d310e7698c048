package quararix.chart.repository;

import quararix.repository.AbstractDAO;
import quararix.repository.DAOModule;

/**
 * The chart themes in the repository.
 */
public class ChartThemesDAO extends AbstractDAO<ChartThemes, String> {
	public ChartThemesDAO() {
		// Same DAO module as ChartDefineDAO, so themes and charts share one repository.
		super(DAOModule.getInstance());
	}
}
