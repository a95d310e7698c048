/*
 * Singleton DAO for OperationLog that maps each lookup and each delete onto a named query, passing
 * the arguments in positional order. The period, type, user and user-plus-type lookups cap results
 * at 1000 rows, while getByTypeNoLimit runs the type query without a cap.
 */
package quararix.repository;

import java.util.Date;
import java.util.List;

public class OperationLogDAO extends AbstractDAO<OperationLog, String>{
	private static OperationLogDAO operationLogDAO = new OperationLogDAO();
	/**
	 * Package-private constructor; the single instance is bound to the DAOModule singleton.
	 */
	OperationLogDAO()
	{
		super(DAOModule.getInstance());
	}

	public static OperationLogDAO getInstance()
	{
		return operationLogDAO;
	}
	
	public List<OperationLog> getBySessionId(String sessionId)
	{
		return this.findByNamedQuery("OperationLog.getBySessionId", new Object[]{sessionId});
	}
	
	public List<OperationLog> getByPeriod(Date start, Date end){
		// If 1500 logs fall in the period, only 1000 come back; which ones depends on the named
		// query.
		return this.findByNamedQueryLimit("OperationLog.getByPeriod", 1000, new Object[]{start, end});
	}
	
	public List<OperationLog> getByType(String type, Date start, Date end){
		return this.findByNamedQueryLimit("OperationLog.getByType", 1000, new Object[]{type, start, end});
	}
	
	public List<OperationLog> getByTypeNoLimit(String type, Date start, Date end){
		return this.findByNamedQuery("OperationLog.getByType", new Object[]{type, start, end});
	}
	
	public List<OperationLog> getByUserName(String userName, Date start, Date end){
		return this.findByNamedQueryLimit("OperationLog.getByUserName", 1000, new Object[]{userName, start, end});
	}
	
	public List<OperationLog> getByUserNameType(String userName, String type, Date start, Date end) {
		return this.findByNamedQueryLimit("OperationLog.getByUserNameType", 1000, new Object[] { userName, type, start, end });
	}
	
	public List<OperationLog> getAllByType(String type){
		return this.findByNamedQuery("OperationLog.getAllByType", new Object[]{type});
	}
	
	public int clear(){
		// Runs the clear query with no parameters and returns the int that executeNamedQuery
		// reports.
		return this.executeNamedQuery("OperationLog.clear", new Object[]{});
	}
	
	public int deleteBefore(Date date){
		return this.executeNamedQuery("OperationLog.deleteBefore", new Object[]{date});
	}
	
	public int delete(Date start, Date end)
	{
		return this.executeNamedQuery("OperationLog.delete", new Object[]
		{ start, end });
	}
}
