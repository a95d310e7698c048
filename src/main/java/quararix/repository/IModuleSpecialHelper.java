package quararix.repository;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import quararix.util.DBType;

/**
 * 模块需要实现的特殊功能接口
 *
 *
 */
public interface IModuleSpecialHelper
{

    /**
     * 对数据库进行特殊处理
     *
     * @param moduleName 配置的模块名
     * @param dbType 数据源类型
     * @param stat 数据库操作对象
     * @throws SQLException SQL运行产生的异常
     */
    public void specialTreatment(String moduleName, DBType dbType, Statement stat) throws SQLException;

    /**
     * 开始处理文档
     *
     * @param dbType 数据源类型
     * @param connection 数据库连接对象
     */
    public void startDocument(DBType dbType, Connection connection);

    /**
     * 结束处理文档
     *
     * @param dbType 数据源类型
     * @param connection 数据库连接对象
     */
    public void endDocument(DBType dbType, Connection connection);
    
    /**
     * 完成恢复工作
     * 
     * @param dbType 数据源类型
     * @param connection 数据库连接对象
     */
    public void finishRestore(DBType dbType, Connection connection);
}
