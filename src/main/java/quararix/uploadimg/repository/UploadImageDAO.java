package quararix.uploadimg.repository;

import quararix.repository.AbstractDAO;
import quararix.repository.DAOModule;

/**
 * The uploaded images in the repository.
 */
public class UploadImageDAO extends AbstractDAO<UploadImage, String> {
	/**
	 * Bound to the shared repository, which knows UploadImage once the module has been activated.
	 */
	public UploadImageDAO() {
		super(DAOModule.getInstance());
	}
}
