/*
 * Lightweight handle to a stored row permission that keeps only its id and reads every other value
 * through a per-request cache. The first accessor call in a request loads the RowPermission by id
 * from the DAO and stores it as a request attribute under that id; later calls in the same request
 * reuse it.
 */
package quararix.freequery.client.permission;

import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.RowPermission;
import quararix.oltp.FreeQueryModule;

public class RowPermissionBO {
	private String id;
	
	public RowPermissionBO(){}
	
	public RowPermissionBO(RowPermission rp){
		this.id = rp.getId();
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * The request attribute key is the bare id, so it shares the request's attribute namespace
	 * with any other value stored there under the same string.
	 */
	private RowPermission getRowPermission() {
		RowPermission value = (RowPermission)FreeQueryModule.getInstance().getStateModule().getRequestAttribute(getId());
		if (value == null) {
			value = FreeQueryDAOFactory.getRowPermissionDAO().load(getId());
			FreeQueryModule.getInstance().getStateModule().setRequestAttribute(getId(), value);
		}
		return value;
	}
	
	public BasicTable getTable(){
		return getRowPermission().getTable();
	}
	
	public String getExpression() {
		return getRowPermission().getExpression();
	}
	
	public String getApplyRangeDefine() {
		return getRowPermission().getApplyRangeDefine();
	}
	
	/**
	 * Builds a new range on each call, so the XML is parsed again and the user manager is queried
	 * for every entry each time.
	 */
	public RowPermissionApplyRange getApplyRange() {
		return new RowPermissionApplyRange(this.getApplyRangeDefine());
	}
	
	public int getPriority() {
		return getRowPermission().getPriority();
	}
	
	/**
	 * True only when the stored flag is exactly 1; 0, 2 or any other value gives false.
	 */
	public boolean isApplicable() {
		if (getRowPermission().getIsApplicable() == 1) {	
			return true;
		}
		return false;
	}
}
