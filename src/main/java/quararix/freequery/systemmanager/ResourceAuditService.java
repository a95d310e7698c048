/*
 * Module-facing service over the audit DAO and ResAuditBO that lists audit records as
 * ResAuditResult views, applies audit decisions and deletes audit records by date range. String
 * arguments are converted with enum valueOf, which throws IllegalArgumentException for unknown
 * names and NullPointerException for null where not guarded.
 */
package quararix.freequery.systemmanager;

import java.util.ArrayList;
import java.util.List;

import quararix.framework.IModule;
import quararix.freequery.config.ResAuditBO;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.ResAudit;
import quararix.freequery.util.ResAuditStatus;
import quararix.freequery.util.ResAuditType;

public class ResourceAuditService implements IModule {

	private static ResourceAuditService _instance = null;
	
	@Override
	public void activate() {
	}
	
	/**
	 * Created on the first call; later calls return the same instance.
	 */
	public static ResourceAuditService getInstance() {
		if (_instance == null) {
			_instance = new ResourceAuditService();
		} 
		return _instance;
	}
	
	protected ResourceAuditService() {
		
	}
	
	public List<ResAuditResult> getAuditResultByStatus(String status){
		// A null status is passed to the DAO as null instead of being converted; a non-null value
		// must match a ResAuditStatus constant name exactly.
		ResAuditStatus rs = status==null?null:ResAuditStatus.valueOf(status);
		List<ResAudit> lst = FreeQueryDAOFactory.getAuditDAO().getAuditResultByStatus(rs);
		List<ResAuditResult> result = new ArrayList<ResAuditResult>();
		for (ResAudit audit : lst) {
			ResAuditResult auditResult = new ResAuditResult(audit);
			result.add(auditResult);
		}
		return result;
	}
	
	public ResAuditResult getAuditResultById(String id) {
        ResAudit ra = FreeQueryDAOFactory.getAuditDAO().load(id);
        // Returns null when no audit record has this ID.
        if (ra != null)
        	return new ResAuditResult(ra);
        return null;
    }
	
	public void updateStatus(List<String> ids , String auditType , String status , String remark){
		// Status may be null, but auditType is converted without a null guard and must name a
		// ResAuditType constant.
		ResAuditStatus rs = status == null ? null : ResAuditStatus.valueOf(status);
		ResAuditBO.getInstance().auditResources(ids,ResAuditType.valueOf(auditType), rs , remark);
	}
	
	public int deleteAuditLog(String start,String end){
		return FreeQueryDAOFactory.getAuditDAO().delete(start, end);
	}
	
	public int deleteAuditLogByType(String auditType,String start,String end){
		// Like deleteAuditLog, but limited to one audit type; the count comes from the DAO.
		return FreeQueryDAOFactory.getAuditDAO().deleteByType(ResAuditType.valueOf(auditType), start, end);
	}

}
