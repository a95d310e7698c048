package quararix.freequery.repository;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Query;

import quararix.freequery.util.ResAuditStatus;
import quararix.freequery.util.ResAuditType;
import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

/**
 * DAO for the audit requests of resources.
 */
public class ResAuditDAO extends AbstractDAO<ResAudit, String> {
	private static final Logger log = Logger.getLogger(ResAuditDAO.class);

	ResAuditDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}

	/**
	 * The request of the resource that still waits for its audit, or null.
	 */
	public ResAudit getUnAuditResource(String resId) {
		// Uses a unique lookup on the resource id and WAITING, so at most one waiting request per
		// resource is expected.
		return findByNamedQueryUnique("ResAudit.getUnAuditResource", new Object[] { resId, ResAuditStatus.WAITING });
	}

	/**
	 * The requests in the status, newest first; every request when the status is null.
	 */
	public List<ResAudit> getAuditResultByStatus(ResAuditStatus status) {
		if (status == null)
			return findByNamedQuery("ResAudit.getAll", new Object[0]);
		return findByNamedQuery("ResAudit.getAuditResultByStatus", new Object[] { status });
	}

	/**
	 * Deletes the requests made between start and end ("yyyy-MM-dd HH:mm"); returns how many, or -1 when
	 * a date can't be read.
	 */
	public int delete(String start, String end) {
		return delete(null, start, end);
	}

	/**
	 * Uses the same date rules as delete, but only removes requests of the given audit type.
	 */
	public int deleteByType(ResAuditType type, String start, String end) {
		return delete(type, start, end);
	}

	private int delete(ResAuditType type, String start, String end) {
		Date startDate;
		Date endDate;
		try {
			// A new formatter for each call, because SimpleDateFormat is not thread-safe.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// The parse is lenient, so out-of-range fields roll over instead of failing, and text
			// after the pattern is ignored. A null start or end throws NullPointerException, which
			// is not caught here.
			startDate = formatter.parse(start);
			endDate = formatter.parse(end);
		} catch (ParseException e) {
			log.error(e.getMessage(), e);
			return -1;
		}
		// Both bounds are inclusive to the minute. An end of 10:30 matches a request at
		// 10:30:00.000 but not one at 10:30:15.
		Query q = (Query) daoModule.createQuery("delete from ResAudit a where a.reqDate >= ? and a.reqDate <= ?"
				+ (type == null ? "" : " and a.auditType = ?"));
		// Legacy "?" parameters count from 0 in Hibernate's Query.
		q.setTimestamp(0, startDate);
		q.setTimestamp(1, endDate);
		if (type != null)
			q.setParameter(2, type);
		// A bulk HQL delete runs directly in the database and returns the number of rows removed.
		return q.executeUpdate();
	}
}
