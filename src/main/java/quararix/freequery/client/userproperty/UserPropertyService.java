/*
 * Manages stored user properties. Reads go straight to the user property DAO, while create and
 * update also keep the catalog tree and the operation log in step. createUserProperty rejects
 * blank or duplicate names, saves a property with a generated id, places it under the given folder
 * node and logs the creation. updateUserProperty rewrites everything except the name, then clears
 * the current user's cached value for that name so UserPropertyBO recomputes it.
 * deleteUserProperty is limited to admins and removes the property's catalog element.
 */
package quararix.freequery.client.userproperty;

import java.util.ArrayList;
import java.util.List;

import quararix.QuararixException;
import quararix.framework.IModule;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.UserProperty;
import quararix.freequery.repository.UserPropertyDAO;
import quararix.freequery.systemmanager.OperationLog;
import quararix.freequery.util.OperationType;
import quararix.oltp.FreeQueryModule;
import quararix.util.CatalogElementType;
import quararix.util.UUIDGenerator;
import quararix.util.UserLevel;
import quararix.util.ValueType;

public class UserPropertyService implements IModule {
	/**
	 * Single shared instance, built on the first getInstance call.
	 */
	private static UserPropertyService _instance;

	public void activate() {
	}

	/**
	 * 获得一个实例
	 * 
	 * @return
	 */
	public static UserPropertyService getInstance() {
		if (_instance == null)
			_instance = new UserPropertyService();
		return _instance;
	}

	protected UserPropertyService() {
	}

	/**
	 * 获得所有用户属性
	 * 
	 * @return
	 */
	public List<UserProperty> getAllProperties() {
		// Copies into a new list, so callers always get a non-null, modifiable list, which is
		// empty when the DAO returns null or nothing.
		List<UserProperty> resultList = new ArrayList<UserProperty>();
		List<UserProperty> userPropertyList = FreeQueryDAOFactory.getUserPropertyDAO().findAllOrderByName();
		if (userPropertyList != null && userPropertyList.size() > 0)
			resultList.addAll(userPropertyList);
		return resultList;
	}

	/**
	 * 用户属性
	 * 
	 * @return
	 */
	public UserProperty getUserPropertyById(String propertyId) {
		return FreeQueryDAOFactory.getUserPropertyDAO().load(propertyId);
	}

	/**
	 * 用户属性
	 * 
	 * @return
	 */
	public UserProperty getUserPropertyByName(String propertyName) {
		return FreeQueryDAOFactory.getUserPropertyDAO().getByName(propertyName);
	}

	/**
	 * 创建用户属性
	 * 
	 * @param name
	 *            用户属性名称
	 * @param expression
	 *            用户属性公式
	 * @return 用户属性ID
	 */
	public String createUserProperty(String name, String alias, String expression, String describe, String dsId,
			ValueType type, String parentId) {

		// Blank names fail first; names must also be unique, which the getByName lookup below
		// enforces before anything is saved.
		if (name == null || name.equals(""))
			throw new QuararixException(FreeQueryErrorCode.USER_PROPERTY_IS_NULL);

		UserPropertyDAO userPropertyDAO = FreeQueryDAOFactory.getUserPropertyDAO();
		UserProperty um = userPropertyDAO.getByName(name);
		if (um != null) {
			throw new QuararixException(FreeQueryErrorCode.USER_PROPERTY_NAME_EXIST);
		}

		UserProperty userProperty = new UserProperty();
		// The id is always newly generated, and callers learn it only from the return value.
		userProperty.setId(UUIDGenerator.generate());
		userProperty.setName(name);
		userProperty.setAlias(alias);
		userProperty.setExpression(expression);
		userProperty.setDesc(describe);
		userProperty.setDataSource(FreeQueryDAOFactory.getDataSourceDAO().load(dsId));
		userProperty.setDataType(type);
		// The property is saved before its catalog node and log entry are added, so both refer to
		// a persisted id.
		userPropertyDAO.save(userProperty);

		// 创建资源节点
		// 更新目录树，在相应文件夹中生成 用户属性
		FreeQueryModule.getInstance().getCatalogTreeModule()
				.createResourceNode(parentId, userProperty, CatalogElementType.USER_PROPERTY.name());

		// 记录操作日志
		OperationLog.getInstance().addOperationLog(CatalogElementType.USER_PROPERTY, userProperty.getId(),
				userProperty.getAlias(), "", OperationType.ADVANCED_SECURITY_USER_PROPERTY_CREATE);

		return userProperty.getId();
	}

	/**
	 * 更新用户属性
	 * 
	 * @param userPropertyId
	 *            用户属性的ID
	 * @param expression
	 *            用户属性公式
	 */
	public void updateUserProperty(String userPropertyId, String alias, String desc, String expression, String dsId,
			ValueType type) {
		// An unknown id raises USER_PROPERTY_IS_NULL before any field is changed.
		UserProperty userProperty = getUserPropertyById(userPropertyId);
		if (userProperty == null)
			throw new QuararixException(FreeQueryErrorCode.USER_PROPERTY_IS_NULL);

		// The name is not among the updated fields, so the cache entry cleared below is keyed by
		// the property's existing name.
		UserProperty property = FreeQueryDAOFactory.getUserPropertyDAO().load(userPropertyId);
		property.setAlias(alias);
		property.setDesc(desc);
		property.setExpression(expression);
		// Unlike createUserProperty, the data source is looked up through MetaDataServiceImpl, not
		// the data source DAO.
		property.setDataSource(MetaDataServiceImpl.getInstance().getDataSource(dsId));
		property.setDataType(type);

		FreeQueryDAOFactory.getUserPropertyDAO().update(property);

		// 清除用户属性缓存，并更新目录树节点
		UserPropertyBO.clearCache(property.getName());
		// Passes the new alias and description to the catalog element with this property's id.
		FreeQueryModule.getInstance().getCatalogTreeModule().updateCatalogElement(userPropertyId, alias, desc);

		// 记录操作日志
		OperationLog.getInstance().addOperationLog(CatalogElementType.USER_PROPERTY, property.getId(),
				property.getAlias(), "", OperationType.ADVANCED_SECURITY_USER_PROPERTY_UPDATE);
	}

	/**
	 * 删除用户属性
	 * 
	 * @param propertyId
	 *            用户属性ID
	 */
	public void deleteUserProperty(String propertyId) {

		// Only the ADMINS user level may delete, and this is checked before the id is validated.
		if (FreeQueryModule.getInstance().getUserManagerModule().getCurUserLevel() != UserLevel.ADMINS)
			throw new QuararixException(FreeQueryErrorCode.NO_PERMISSION);

		// A blank id and an id that loads nothing both raise USER_PROPERTY_NOT_EXIST.
		if (propertyId == null || propertyId.equals(""))
			throw new QuararixException(FreeQueryErrorCode.USER_PROPERTY_NOT_EXIST);

		UserProperty userProperty = FreeQueryDAOFactory.getUserPropertyDAO().load(propertyId);
		if (userProperty == null)
			throw new QuararixException(FreeQueryErrorCode.USER_PROPERTY_NOT_EXIST);
		// Removal goes through the catalog tree module, using the id of the loaded property.
		FreeQueryModule.getInstance().getCatalogTreeModule().deleteCatalogElement(userProperty.getId());
	}
}
