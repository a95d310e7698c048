/*
 * Keeps audit records for catalog resources, and does so only while the RESOURCES_AUDIT config
 * value is exactly "true". insertAudit files a request, assertAudit blocks use of a resource that
 * still has an unaudited record, and auditResources lets an auditor pass or reject waiting
 * records. The decision is pushed to the catalog tree node's status, and rejected imports are
 * deleted there. Permissions come from FunctionType checks against the user manager, and a session
 * attribute can bypass assertAudit. Submissions, deletions and decisions are written to the
 * operation log.
 */
package quararix.freequery.config;

import java.util.Date;
import java.util.List;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ResourceStatus;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.ResAudit;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.FunctionType;
import quararix.freequery.util.OperationType;
import quararix.freequery.util.ResAuditStatus;
import quararix.freequery.util.ResAuditType;
import quararix.freequery.util.SysParams;
import quararix.oltp.FreeQueryModule;
import quararix.user.IUser;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public class ResAuditBO {

	private static ResAuditBO instance = new ResAuditBO();

	public static ResAuditBO getInstance() {
		return instance;
	}

	private ResAuditBO() {
	};

	/**
	 * The session bypass is checked before the config lookup, so a bypassed session never needs a
	 * config value. When auditing is on, only users without avoid-audit permission can be blocked.
	 */
	public void assertAudit(String id) {
		if (isIgnorePermissionAndStatus())
			return;
		String value = ConfigService.getInstance().getConfigValue(
				SysParams.RESOURCES_AUDIT);
		if ("true".equals(value) && !isCurrentUserHasAvoidAudit()) {
			ResAudit audit = FreeQueryDAOFactory.getAuditDAO()
					.getUnAuditResource(id);
			if (audit != null) {
				throw new QuararixException(
						FreeQueryErrorCode.RESOURCE_NOT_AUDIT).setDetail(id);
			}
		}
	}

	/**
	 * Defaults to an IMPORT request in WAITING state.
	 */
	public void insertAudit(String id) {
		insertAudit(id, ResAuditType.IMPORT, ResAuditStatus.WAITING);

	}

	/**
	 * Does nothing unless auditing is enabled.
	 */
	public void insertAudit(String id, ResAuditType auditType,
			ResAuditStatus status) {
		String value = ConfigService.getInstance().getConfigValue(
				SysParams.RESOURCES_AUDIT);
		if ("true".equals(value)) {
			ResAudit audit = FreeQueryDAOFactory.getAuditDAO()
					.getUnAuditResource(id);
			// Any unaudited record for the resource is deleted first, so the new request replaces
			// it instead of adding a second one.
			if (audit != null) {
				FreeQueryDAOFactory.getAuditDAO().delete(audit);
			}
			audit = new ResAudit();
			audit.setId(UUIDGenerator.generate());
			audit.setReqDate(new Date());
			audit.setReqUser(FreeQueryModule.getInstance().getStateModule()
					.getCurrentUser().getId());
			audit.setReqUserAlias(FreeQueryModule.getInstance()
					.getStateModule().getCurrentUser().getAlias());
			audit.setResId(id);
			ICatalogElement resNode = FreeQueryModule.getInstance()
					.getCatalogTreeModule().getCatalogElementById(id);
			// If the resource is not in the catalog tree, its alias and type are left unset.
			if (resNode != null) {
				audit.setResAlias(resNode.getAlias());
				// valueOf throws IllegalArgumentException when the node's type string matches no
				// CatalogElementType constant.
				audit.setResType(CatalogElementType.valueOf(resNode.getType()));
			}
			audit.setAuditType(auditType);
			audit.setStatus(status);
			// A PASSED request is stored as already audited: the requester is recorded as auditor,
			// at the request time, with a localized note.
			if (status == ResAuditStatus.PASSED) {
				audit.setAuditUser(audit.getReqUser());
				audit.setAuditDate(audit.getReqDate());
				audit.setAuditUserAlias("--");
				audit.setRemark(StringUtil.getLanguageValue("Auditfreeinformation"));
			} else {
				audit.setAuditUserAlias("--");
				audit.setRemark("--");
			}
			FreeQueryDAOFactory.getAuditDAO().save(audit);
			OperationLog.getInstance().addOperationLog(
					OperationType.RESAUDIT_SUBMIT, getAuditBOLogDetail(audit));
		}
	}

	/**
	 * Unlike assertAudit, this acts only when the user does have avoid-audit permission.
	 */
	public void removeAudit(String id) {
		String value = ConfigService.getInstance().getConfigValue(
				SysParams.RESOURCES_AUDIT);
		if ("true".equals(value) && isCurrentUserHasAvoidAudit()) {
			ResAudit audit = FreeQueryDAOFactory.getAuditDAO()
					.getUnAuditResource(id);
			if (audit != null) {
				FreeQueryDAOFactory.getAuditDAO().delete(audit);
				OperationLog.getInstance().addOperationLog(
						OperationType.RESAUDIT_DELETE,
						getAuditBOLogDetail(audit));
			}
		}
	}

	/**
	 * The ids are audit record ids, loaded with load(id), not resource ids.
	 */
	public void auditResources(List<String> ids, ResAuditType auditType,
			ResAuditStatus status, String remark) {
		/* 校验:检查权限,是否已被审核 */
		boolean hasAudit = false;
		if (auditType == ResAuditType.IMPORT) {
			hasAudit = isCurrentUserHasImportAudit();
		} else if (auditType == ResAuditType.QUERY) {
			hasAudit = isCurrentUserHasQueryAudit();
		}
		// Any audit type other than IMPORT or QUERY leaves hasAudit false and is refused.
		if (!hasAudit) {
			throw new QuararixException(FreeQueryErrorCode.NO_PERMISSION);
		}
		String userId = FreeQueryModule.getInstance().getStateModule()
				.getCurrentUser().getId();
		for (String id : ids) {
			ResAudit audit = FreeQueryDAOFactory.getAuditDAO().load(id);
			if (audit == null) {
				throw new QuararixException(
						FreeQueryErrorCode.CATALOG_ELEMENT_NOT_FOUND)
						.setDetail(id);
			}

			// Only WAITING records can be decided. A second decision on the same record throws
			// RESOURCE_HAS_AUDIT.
			if (audit.getStatus() != ResAuditStatus.WAITING) {
				throw new QuararixException(
						FreeQueryErrorCode.RESOURCE_HAS_AUDIT).setDetail(id);
			}
			audit.setAuditUser(userId);
			IUser user = FreeQueryModule.getInstance().getUserManagerModule()
					.getUserById(userId);
			// When the user manager cannot find the user, the alias keeps its previous value, for
			// example "--" from insertAudit.
			if (user != null) {
				audit.setAuditUserAlias(user.getAlias());
			}
			audit.setAuditDate(new Date());
			audit.setStatus(status);
			audit.setRemark(remark);
			FreeQueryDAOFactory.getAuditDAO().update(audit);
			String logDetail = getAuditBOLogDetail(audit);
			// Statuses other than PASSED and NOPASS are saved but not logged.
			if (status == ResAuditStatus.PASSED) {
				OperationLog.getInstance().addOperationLog(
						OperationType.RESAUDIT_PASSED, logDetail);
			} else if (status == ResAuditStatus.NOPASS) {
				OperationLog.getInstance().addOperationLog(
						OperationType.RESAUDIT_NOPASS, logDetail);
			}
			String resId = audit.getResId();
			// The audit status is mapped to ResourceStatus by name, so valueOf throws unless
			// ResourceStatus has a constant with the same name.
			String resStatus = status.name();
			ICatalogElement node = FreeQueryModule.getInstance().getCatalogTreeModule().getCatalogElementById(resId);
			if (node != null) {
				FreeQueryModule.getInstance().getCatalogTreeModule()
						.updateResourceTreeNodeStatus(resId, ResourceStatus.valueOf(resStatus));
				// A rejected import is removed from the catalog after its status is set. A
				// rejected query keeps its node.
				if (status == ResAuditStatus.NOPASS
						&& auditType == ResAuditType.IMPORT) {
					FreeQueryModule.getInstance().getCatalogTreeModule()
							.deleteCatalogElementWithoutCheck(resId);
				}
			}
		}

	}

	public boolean isCurrentUserHasAvoidAudit() {
		return isCurrentUserHasAudit(FunctionType.RESOURCEAUDIT_QUERYAVOIDAUDIT);
	}

	public boolean isCurrentUserHasQueryAudit() {
		return isCurrentUserHasAudit(FunctionType.RESOURCEAUDIT_QUERYAUDIT);
	}

	public boolean isCurrentUserHasImportAudit() {
		return isCurrentUserHasAudit(FunctionType.RESOURCEAUDIT_IMPORTAUDIT);
	}

	/**
	 * Permission is checked by the FunctionType constant's name.
	 */
	private boolean isCurrentUserHasAudit(FunctionType functionType) {
		return FreeQueryModule.getInstance().getUserManagerModule()
				.isCurUserFuncTypeAccessible(functionType.name());
	}

	/**
	 * Produces "{label:alias;label:id;label:path;label:remark}", with localized labels and the
	 * resource's full catalog path.
	 */
	private String getAuditBOLogDetail(ResAudit audit) {
		return "{" + StringUtil.getLanguageValue("Resourcename") + ":"
				+ audit.getResAlias() + ";" + StringUtil.getLanguageValue("ResourceID") + ":"
				+ audit.getResId() + ";" + StringUtil.getLanguageValue("Resourcepath") + ":"
				+ FreeQueryModule.getInstance().getCatalogTreeModule()
						.getCatalogElementFullPath(audit.getResId()) + ";"
				+ StringUtil.getLanguageValue("Notes") + ":" + audit.getRemark() + "}";
	}

	// 是否可以忽略权限和资源状态的判断
	public boolean isIgnorePermissionAndStatus() {
		// When the attribute is missing the method returns false. Any value that is not a Boolean
		// fails the cast.
		Boolean enabled = (Boolean) FreeQueryModule.getInstance()
				.getStateModule()
				.getSessionAttribute("IgnorePermissionAndStatus");
		if (enabled != null) {
			return enabled;
		}
		return false;
	}
}
