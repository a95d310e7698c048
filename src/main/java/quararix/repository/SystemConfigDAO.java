package quararix.repository;

/**
 * Home object for domain model class SystemConfig.
 * @see quararix.repository.SystemConfig
 */
public class SystemConfigDAO extends AbstractDAO<SystemConfig,String>{
    
	/**
	 * Binds the DAO to the shared repository module.
	 */
	public SystemConfigDAO() {
		super(DAOModule.getInstance());
	}
}
