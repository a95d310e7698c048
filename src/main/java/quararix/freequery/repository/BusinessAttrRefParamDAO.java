/*
 * Runs BusinessAttrRefParam's named queries with positional parameters on the FreeQueryModule DAO
 * module.
 */
package quararix.freequery.repository;

import java.util.List;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class BusinessAttrRefParamDAO extends AbstractDAO<BusinessAttrRefParam, String> {

	/**
	 * Package-private, so only code in this package can create it; it binds to the module's shared
	 * DAO module.
	 */
	BusinessAttrRefParamDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}

	/**
	 * Expects at most one link row per attribute id, since it asks for a unique result.
	 */
	public BusinessAttrRefParam getOne(String attrid) {
		return this.findByNamedQueryUnique("BusinessAttrRefParam.getOneByAttrid",new Object[] {attrid});
	}
	
	public List<BusinessAttrRefParam> getByParamid(String paramid) {
		return this.findByNamedQuery("BusinessAttrRefParam.getAllByParamid",new Object[] {paramid});
	}
	
	public List<BusinessAttrRefParam> getByThemeid(String themeid) {
		// Searches for the id as a substring, so "t1" becomes "%t1%" and matches "t1_a" as well as
		// "xt12".
		return this.findByNamedQuery("BusinessAttrRefParam.getAllByThemeid",new Object[] {"%"+themeid+"%"});
	}
}
