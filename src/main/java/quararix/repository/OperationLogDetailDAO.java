/*
 * Singleton DAO for OperationLogDetail rows that reads a log's details by its id and deletes
 * details by time range through named queries.
 */
package quararix.repository;

import java.util.Date;
import java.util.List;

public class OperationLogDetailDAO extends AbstractDAO<OperationLogDetail, String>
{
	private static OperationLogDetailDAO operationLogDetailDAO = new OperationLogDetailDAO();
	OperationLogDetailDAO()
	{
		super(DAOModule.getInstance());
	}

	public static OperationLogDetailDAO getInstance()
	{
		return operationLogDetailDAO;
	}
	
	public List<OperationLogDetail> getAllDetail(String logId)
	{
		return this.findByNamedQuery("OperationLogDeatil.getAllDetail", new Object[]{logId});
	}
	
	/**
	 * OperationLogModule.delete calls this before it deletes the logs in the same range.
	 */
	public int delete(Date start, Date end)
	{
		return this.executeNamedQuery("OperationLogDetail.deleteByTime", new Object[]
		{ start, end });
	}
}
