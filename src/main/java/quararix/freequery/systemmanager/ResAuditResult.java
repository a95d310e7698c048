/*
 * Turns one ResAudit record into display-ready strings: requester and auditor aliases, resource
 * alias, type and catalog path, formatted dates, a status message and a remark. All fields are set
 * once in the constructor and only read afterwards through getters.
 */
package quararix.freequery.systemmanager;

import java.text.SimpleDateFormat;

import quararix.catalogtree.ICatalogTreeModule;
import quararix.freequery.repository.ResAudit;
import quararix.oltp.FreeQueryModule;
import quararix.user.IUser;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;

public class ResAuditResult {
	private String id ="";
	private String reqUserName ="";
	private String auditUserName ="";
	private String resId ="";
	private String resName ="";
	private CatalogElementType resType =null;
	private String resPath ="";
	private String reqDate ="";
	private String auditDate ="";
	private String status ="";
    private String remark ="";

    /**
     * Resolves a user ID to a display name, preferring the alias unless it is empty. It returns
     * the localized Unknown label when no user matches, and "" for a null or empty ID.
     */
    private String getUserNameById(String userId){
		if(userId!=null && !userId.equals("")){			
			IUser bo = FreeQueryModule.getInstance().getUserManagerModule().getUserById(userId);
			if(bo!=null){
				return bo.getAlias().equals("")?bo.getName():bo.getAlias();
			}else{
				return StringUtil.getLanguageValue("Unknown");
			}
		}else{
			return "";
		}
	}
	
	public ResAuditResult(ResAudit audit){
		this.id = audit.getId();
		this.reqUserName = audit.getReqUserAlias();
		this.auditUserName = audit.getAuditUserAlias();
		this.resId = audit.getResId();
		this.resName = audit.getResAlias();
		this.resType = audit.getResType();
		String resId = audit.getResId();
		ICatalogTreeModule catalogTreeModule =   FreeQueryModule.getInstance().getCatalogTreeModule();
		// The path is resolved when this object is built, so it reflects the catalog tree at that
		// moment rather than when the audit was requested.
		this.resPath = catalogTreeModule.getCatalogElementFullPath(resId);
		
		// An empty path means the element is no longer in the catalog tree, so a localized "no
		// longer exists" message is shown in its place.
		if(resPath.equals("")){
			this.resPath = StringUtil.getLanguageValue("Theresourcenolongerexists");
		}
		// A new formatter is created on each construction because SimpleDateFormat is not
		// thread-safe. HH gives a 24-hour clock, and null dates become "".
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
		this.reqDate = audit.getReqDate() == null ? "" : formatter.format(audit.getReqDate());
		this.auditDate = audit.getAuditDate()==null?"":formatter.format(audit.getAuditDate());
		this.status = audit.getStatus().getMsg();
		this.remark = audit.getRemark();
	}
	
	/**
	 * Returns the same value as getReqUserName; getImportDate likewise mirrors getReqDate.
	 */
	public String getImportUserName(){
		return this.reqUserName ;
	}
	
	public String getAuditUserName(){
		return this.auditUserName;
	}
	
	public String getResName(){
		return this.resName;
	}
	
	public CatalogElementType getResType(){
		return this.resType;
	}
	
	public String getResPath(){
		return this.resPath;
	}
	
	public String getStatus() {
		return status;
	}
	public String getId() {
		return id;
	}
	public String getResId() {
		return resId;
	}

	public String getImportDate() {
		return reqDate;
	}

	public String getAuditDate() {
		return auditDate;
	}
	
    public String getRemark() {
    	return remark;
    }
    
    public String getReqUserName() {
		return reqUserName;
	}
	
	public String getReqDate() {
		return reqDate;
	}
	
}
