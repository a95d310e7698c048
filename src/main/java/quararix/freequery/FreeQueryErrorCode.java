package quararix.freequery;

import quararix.util.MessageHelper;

/**
 * Each constant is an error code whose user-facing text comes from the message bundle, keyed by
 * the constant's name. Renaming a constant therefore breaks its message lookup unless the bundle
 * key is renamed too.
 */
public enum FreeQueryErrorCode{
	
	BUSINESSVIEW_CLIENT_ERROR, 		// 客户端错误
	BUSINESSVIEW_DATASOURCE_DELETED,  	// 业务视图所依赖的数据源已删除
	BUSINESSVIEW_EXCEL_TEMPLATE_NOT_FOUND, // Excel视图的模版文件不存在
	BUSINESSVIEW_REFERENCE_RECURSIVELY, // Excel模板引用了自身。
	BUSINESSVIEW_RUNTIME_CREATE_FIELD_ERROR,
	BUSINESSVIEW_RUNTIME_CYCLE, 		// Excel模板级联超过1层
	BUSINESSVIEW_RUNTIME_FIELD_EXSIST, // 模板字段已存在
	BUSINESSVIEW_RUNTIME_FIELD_NOT_EXSIST, // 模板字段不存在
	BUSINESSVIEW_SET_PROP_ERROR,
	BUSINESSVIEW_SQL_EMPTY, 		// SQL为空
	BUSINESSVIEW_VIEW_DELETED, // SQL语句中的业务视图已删除
	/**
	 * Several messages carry {0} or {1} placeholders. Whoever raises these codes must supply the
	 * matching arguments, or the placeholders show up literally.
	 */
	BUSINESSVIEW_WARN_REF_FIELD_NULL, // 业务视图[ {0} ]引用的字段/参数为空，无法获取可查询字段，请查看业务视图的源出是否被删除
	/**
	 * This code takes two arguments, one for each resource whose query field counts differ.
	 */
	BUSINESSVIEW_UNION_FILED_NUM_DIFF, // 集合报表时资源[ {0} ]与资源[ {1} ]的查询字段数量不一致
    BUSINESSVIEW_READONLY_MODIFIED,// 业务视图没有修改权限
	
	CATALOG_DUPLICATE_BIZ_VIEW,
	CATALOG_DUPLICATE_FOLDER, 			// 文件夹底下重名
	CATALOG_ALREADY_EXISTS, 			// 文件夹底下重名
	CATALOG_DUPLICATE_FOLDER_NO_PERMISSION, // 文件夹底下重名并且没有权限
	CATALOG_ELEMENT_NOT_FOUND, 			// 不存在的元素
	CATALOG_ELEMENT_TYPE_ERROR, 		// 元素类型错误
	CATALOG_MOVE_ELEMENT_TO_CHILD, 		// 不能将元素移动到自己的子元素中去
	CATALOG_SEARCH_NAME_EMPTY, 			// 搜索名称为空
	
	CLIENT_USER_NOT_LOGIN, 					// 用户还没登陆
	CONNECTION_POOL_NOT_INITIAL, 			// 连接池没有被初始化
	CREATE_ARCHIVE_TABLE_ERROR, 			// 创建归档的结果表时报错
	DAO_ID_IS_NULL,
	DATABASE_NOT_SUPPORT_CHARSET,
	DATAFORMAT_NAME_IS_NULL, 			// 格式化参数格式名称为空
	DATAFORMAT_NOT_EXIST_NAME, 			// 格式化参数格式不存在
	EXPORT_ERROR,
	
	EXPORT_REPORT_NOT_FOUND, 		// 无法导出Excel，找不到资源
	EXPORT_TYPE_ERROR, 				// 不支持的导出格式
	EXPR_NOT_SUPPORTED_ITEM_TYPE, 		// 当前操作的参数不支持
	EXPR_NOT_SUPPORTED_NODE_TYPE,
	EXPR_PARAME_NULL_VALUE,				// 参数值为空，请先为参数设置值
	
	EXPR_PARSE_ERROR, 					// 解析脚本错误
	EXPR_PARSE_ITEM_LOST, 				// 解析参数{0}失败，可能该参数已不存在
	EXPR_UNKNOWN_NODE_TYPE,
	
	FIELD_UNKNOWN_TYPE,
	FILTER_DATASOURCE_DELETED, 				 // 过滤条件的数据源已删除
	
	FUNCTION_CANNOT_INIT,
	FUNCTION_PARAM_NOT_COMPATIBLE,
	GLOBAL_TABLE_LINK_EDIT_FORBIDDEN,
	GRAPH_NOT_CONNECTED,
	GROUP_ORGID_NOT_EXIST,// 用户组所属机构ID不存在
	GROUP_ORG_NOT_EXIST,
	
	HIBERNATE_EXCEPTION, 			// Hibernate操作出现异常
	/**
	 * LicenseChecker uses this constant as its default error code, so removing or renaming it
	 * changes what license failures report.
	 */
	LICENSE_ERROR, // Bi版本License有误，请更换license
	LICENSE_EXCEED_LIMIT, // Bi版本License达到上限
	
	META_BASE_FIELD_NOT_EXIST, 		// 元数据不存在此字段(数据库字段)
	META_BASE_TABLE_NOT_EXIST, 		// 元数据不存在此表(数据库表)
	META_BIZ_THEME_EXIST, 			// 业务主题或者其中某一项已存在
	META_BIZ_THEME_NOT_EXIST, 		// 业务主题或者其中某一项不存在
	META_CALC_FIELD_EXIST, 			// 计算字段[ {0} ]已存在
	META_CALC_FIELD_NOT_EXIST, 		// 不存在该计算字段
	META_DATAFORMAT_EXIST, 			// 格式化参数公式已存在
	META_DATAFORMAT_NOT_EXISTS, 	// 格式化参数不存在
	META_DATASOURCE_EXIST, 			// 数据源已存在或其中某一项
	META_DATASOURCE_NOT_EXIST, 		// 数据源不存在或其中某一项
	META_DUPLICATE_LINK, 			// 可视化建模重复连接
	META_FIELD_EXIST, 				// 元数据字段已存在
	META_FILTER_NOT_EXIST, 			// 业务对象的过滤条件不存在
	META_GET_COLUMNS_ERROR, 		// 获取字段列表出错
	META_GET_FOREIGN_KEY_ERROR,
	META_GET_PROCEDURES_ERROR, 		// 获取存储过程详情失败
	META_GET_PROCEDURE_COLUMN_ERROR,// 获取存储过程返回值和参数失败
	META_GET_SCHEMAS_ERROR,
	META_GET_TABLES_ERROR, 			// 获取表列表出错
	META_LINK_VIEW_NOT_EXIST, 		// 可视化建模不存在联接视图
	META_PARAM_NOT_EXIST, 			// 获取业务对象的模型的参数列表失败
	META_PROC_NOT_EXISTS, 			// 存储过程不存在
	META_ROW_PERMISSION_NOT_EXIST, 	// 行权限不存在
	META_TABLE_EXIST, 				// 数据库中已存在同名的表!
	META_TABLE_LINK_VIEW_EXIST, 	// 可视化建模重复连接
	META_TABLE_TYPE_ERROR, 			// 表的类型不是我们所支持类型
	META_TEST_CONNECTION_ERROR,
	
	METHOD_NAME_ERROR, 					// 获取方法名失败
	NAME_EMPTY, 						// 名称为空
	NOTIFY_GROUP_ADDROLES,
	NOTIFY_GROUP_CREATE, 				// 注册用户/用户组消息失败
	NOTIFY_GROUP_DELETE, 				// 删除用户/用户组消息失败
	NOTIFY_GROUP_UPDATE,
	NOTIFY_INIT_FAIL, 					// 消息服务初始化失败
	NOTIFY_ROLE_CREATE,
	NOTIFY_ROLE_DELETE,
	NOTIFY_ROLE_UPDATE,
	NOTIFY_USER_ADDGROUPS,
	NOTIFY_USER_ADDROLES,
	NOTIFY_USER_CREATE,
	NOTIFY_USER_DELETE,
	NOTIFY_USER_UPDATE,
	NOTIFY_USER_UPDATEPASSWORD,
	
	NOT_EXIST_FILTER,									// 过滤条件不存在
	NOT_EXIST_FUNCTION, 								// 不支持
	NOT_EXIST_QUERY_OBJECT, 							// 查询对象不存在
	NO_FUNCTION_PERMISSION, 							// 没有功能权限
	NO_PERMISSION, 										// 因为没有权限而不能查看分析对象
	INVALID_ACCESS_LINK, 								// 该链接过期或无效
	NO_EDIT_AND_DELETE_PERMISSION, 						// 没有编辑与删除权限
	NO_REF_PERMISSION, 									// 没有权限引用资源 {0}
	NULL_POINTER_ERROR,
	
	PARAM_COUNT_ERROR, 					// 参数个数不符
	PARAM_TYPE_ERROR, 					// 参数类型不符
	PARAM_VALUE_ERROR, 					// 参数值错误
	
	PORTALPAGE_NOT_EXIST,
	REPORT_CLIENT_ERROR, 					 // 客户端异常
	REPORT_NOT_EXIST, 						 // 被包含的资源不存在
	REPORT_NUMBER_PARAM_NO_VALUE, 			// 数值参数{0}没有设置参数值
	REPORT_PARAM_NOT_EXIST, 				// 参数不存在,请不要非法操作
	REPORT_PARAM_WRITE_FORBIDDEN,
	REPORT_STRING_PARAM_NO_VALUE, 			// 字符串参数{0}没有设置参数值
	
	REPOSITORY_NOT_READY, 				// 资源库没有初始化完成
	REPOSITORY_UNSUPPORT_TYPE, 			// 不支持的元素类型
	
	RESOURCE_CANNOT_DELETE_WHEN_AUDITING,
	RESOURCE_CAN_OPERATE_BY_CREATOR,
	RESOURCE_HAS_AUDIT,
	RESOURCE_NOT_AUDIT,
	SECURITY_AUTH_CANNOT_CHANGE_PASSWORD, 		// 当前用户不能修改用户的密码
	SECURITY_AUTH_FAIL, 			// 身份验证失败
	SECURITY_AUTH_INIT_FAIL, 		// 身份验证模块初始化失败
	SECURITY_GROUP_DELETED, 		// 用户组已删除
	SECURITY_OWNER_ERROR, 			// 用户联机验证码没有捕捉到用户名
	SECURITY_ROLE_DELETED, 			// 角色已删除
	SECURITY_USER_DELETED, 			// 用户已删除
	
	SESSION_MANAGE_REMOTE_EXCEPTION, // 获取客户端错误. 
	SESSION_MANAGE_NO_PERMISSION, // 当前用户没有系统管理权限. 
	SQL_ERROR, // SQL语句有错
	SQL_ERROR_FOR_GET_TOTAL_ROW, // SQL语句有错
	SQL_ERROR_FOR_GET_DATA, // SQL语句有错
	SQL_MSSQL_TYPE_ERROR, // SQLServer的JDBC网络协议的连接串必须设置此属性
	
	SQL_QUERY_GRAPH_NODE_NULL, 			// 节点不能为空
	SQL_TYPE_ERROR, 					// 不支持{0}类型
	
	SQL_UNSUPPORTED_TYPE_EXPLAIN,
	SUBQUERY_NOT_EXIST,
	SYSRES_DUPLICATE_NAME, 					 // 存在重名的资源：{0}
	
	TABLE_LINK_DUPLICATED, 				// 表连接已重复
	TABLE_LINK_NOT_EXIST, 				// 表连接不存在
	TABLE_LINK_NOT_EXIST_MSG, 			// 不存在表[{0}]
	TABLE_NOT_EXIST, 					// 数据库中不存在表！
	TABLE_TYPE_ERROR, 					// 不支持的表类型
	TYPE_ERROR, 						// 业务视图和智能报表不能保存到系统资源目录
	/**
	 * The message embeds the underlying error text as {0}, so a caller with no cause to pass gets
	 * an unfilled placeholder.
	 */
	UNKOWN_ERROR, 						// 未知错误: {0},请检查SQL是否有语法错误
	
	UPGRADE_EXECUTE_ERROR, 				// 执行版本升级脚本时出现错误,请检查数据库
	UPGRADE_PREPARE_ERROR, 				// 准备版本升级脚本时出现错误,请检查数据库
	UPGRADE_SETVERSION_ERROR, 			// 设置版本号时出现错误,请检查数据库
	USER_CANNOT_CHANGED_BUILTIN_USER, 	// 不能改变内建用户（如admin、anonymous等）
	USER_CANNOT_CHANGE_GROUP_OF_YOURSELF, 	// 不能修改自己所属的组
	
	USER_CANNOT_DELETE_BUILTIN_GROUP, // 不能删除内建用户组（如“所有人\\Everyone”等）
	USER_CANNOT_DELETE_BUILTIN_ROLE, // 不能删除内建角色（如“系统管理员”等）
	USER_CANNOT_DELETE_BUILTIN_USER, // 不能删除内建用户（如admin、anonymous等）
	USER_CANNOT_DELETE_CONTAIN_OTHERS, // 不能删除包含子用户或子用户组的用户或用户组
	USER_CANNOT_DELETE_SELF, // 不能删除自己
	USER_GROUPNAME_IS_NULL, // 用户组名称不能为空
	USER_GROUP_NAME_EXIST, // 用户组名重复
	USER_NOT_EXIST_GROUP, // 用户组名不存在
	USER_NOT_EXIST_ROLE, // 内建角色未初始化 请先初始化内建用户组
	USER_NOT_EXIST_USER, // 用户不存在
	USER_NOT_GROUP_GRANT, // 无权设置该用户组的关系
	
	USER_NO_ROLE_GRANT, // 用户末被授予任何角色
	USER_PROPERTY_IS_NULL,
	USER_PROPERTY_NAME_EXIST,
	USER_PROPERTY_NOT_EXIST,
	USER_ROLENAME_IS_NULL, // 角色名称不能为空
	USER_ROLE_NAME_EXIST, // 角色名重复
	USER_USERNAME_IS_NULL, // 用户名不能为空
	USER_USER_NAME_EXIST, // 用户名重复
	USER_WRONG_PASSWORD, // 密码错误
	XML_ERROR, // XML数据源出错
	
	BUSINESSVIEW_SELECT_FIELD_NULL, // 业务视图的查询字段为空
	TEMPTABLE_ERROR, // 建立临时表出错
	
	JAVA_QUERY_DEFINE_CLASS_IS_NULL, // 取得查询定义的ClassName为空. 
	JAVA_QUERY_DEFINE_CLASS_ERROR, // JavaScript代码编译错误. 
	EXCEED_QUERY_MAX_ROW, // 超出查询的最大记录限制
	
	JAVA_QUERY_DEFINE_DUPLICATE_CALC_FIELD_SUPPORT, // 自定义SQL不支持计算字段。
	RESOURCES_NOT_EXIST, // 序列化资源时，包含的元素[ {0} ]不存在
	META_FILTER_EXIST, 			// 过滤条件已存在
	COPY_CALC_FIELD_DIFFERENCE_DATASOURCE, // 复制计算字段时业务视图数据源不一致
	COPY_FILTER_DIFFERENCE_DATASOURCE, // 复制过滤条件时业务视图数据源不一致
	EXPORT_REPORT_COLUMN_NOT_FOUND, // 无法导出带数据源的资源 
	DATE_FORMAT_ERROR,
	UPLOADFILE_MAXSIZE_ERROR, // 上传文件大小不能大于{0}KB
	UPLOADFILE_EXTENSION_ERROR, // 上传文件类型不合法
	UNSUPPORT_FILE_TYPE, // 不支持的文件类型
	UNSUPPORT_OPERATION_TYPE, // 不支持的操作类型
	META_DATASOURCE_NO_PERMISSION, // 没有数据源{0}的使用权限
	USER_ENFORCE_CHANGEPASSWORD, // 该用户被设置强制修改密码, 请通过浏览器登录并修改密码. 
	SCRIPT_DATASOURCE_NOT_IMPLEMENT_TABLE_DATA_PROVIDER, // 脚本数据源 ({0}) 没有实现表数据提供者功能，请检查.
	UPLOADIMAGE_MAXSIZE_ERROR,// 文件大小不能大于{0}KB
	NOT_BIND_VIEW_PARAM,  // 没有进行参数绑定
	PRESTO_ORIGIN_DATASOURCE_NOTEXIST,//预热数据源不存在
	RAWSQL_RUNTME_FIELD_NOT_EXSIST, // SQL关联的视图包含不存在字段,请修改视图后再使用SQL
	RESULTSET_EXCEED_MAX_CELLS, // 结果集单元格总数超过设置的最大值
	
	SQL_NONSUPPORT_EXCEPTION,// SQL异常:{0}
	SQLDDLDML_NO_PERMISSION, // {0}没有DDL/DML权限
	
	MASKRULE_EXISTSERROR,//日志脱敏规则重名
	/**
	 * Reordering constants changes ordinal values. Any code that persists or compares ordinals
	 * would then see different numbers, so new codes are safest appended before the closing
	 * semicolon.
	 */
	CLICK_HOUSE_JOIN_FAIL,			//【创建智能报表、多维分析】ClickHouse 暂时无法满足 SQL 的查询复杂程度，请考虑其他的业务视图
	PROC_FIELD_DIFFERENCE_RESULTSET, //【存储过程】存储过程字段数与取返回值不一致
	
	EXTRACT_TABLE_NAME_EXIST, // 表名{0}已存在，请使用其他表名
	//代码增强报错
	CODE_ENHANCER_ERROR,
    EXPORT_EXCEL_ROWS_TOOMANY,
	/**
	 * This lone semicolon ends the constant list. The trailing comma before it is legal, so a new
	 * constant can be added above without touching other lines.
	 */
	;
	
	
	
	
	/**
	 * The helper is created once per class load and shared by all constants, so every toString
	 * call reads from the same bundle.
	 */
	private static final MessageHelper helper = MessageHelper.getInstance(FreeQueryErrorCode.class);
    /**
     * This overrides Enum.toString, so string concatenation and logging show the localized message
     * instead of the constant name. Use name() wherever the identifier itself is needed.
     */
    public String toString()  
    {  
    	return helper.getMessage(this.name());
    }
}
