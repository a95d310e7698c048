/*
 * Singleton data access for Function, built on the user manager module's DAO module, that runs the
 * entity's two named queries.
 */
package quararix.usermanager;

import java.util.List;

import quararix.repository.AbstractDAO;
import quararix.user.IFunction;

public class FunctionDAO extends AbstractDAO<Function, String> {
	private static FunctionDAO instance =new FunctionDAO();
	
	public static FunctionDAO getInstance() {
		return instance;
	}
	/**
	 * The static instance calls this during class loading, so UserManagerModule must be ready by
	 * then.
	 */
	FunctionDAO(){
		super(UserManagerModule.getInstance().getDaoModule());
	}
	
	public List<Function> getRootFunctions(String systemId) {
		// systemId fills the query's single positional parameter.
		return findByNamedQuery("Function.getRootFunctions",systemId);
	}
	public List<? extends IFunction> getAllFunctions() {
		return findByNamedQuery("Function.getAllFunctions");		
	}
}
