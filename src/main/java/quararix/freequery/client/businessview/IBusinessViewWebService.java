package quararix.freequery.client.businessview;

import java.util.List;

import javax.jws.WebService;

import quararix.sdk.service.businessview.ViewMetaData;

/**
 * Exposed through JAX-WS, so the method names and parameters form the contract seen by remote
 * clients. openLoadDataView creates a result table that stays until closeLoadDataView drops it,
 * and loadViewData reads from that table. List arguments are separated by ';', and fieldIds and
 * selectFieldAliases are paired by position.
 */
@WebService
public interface IBusinessViewWebService {

    /**
     * 根据业务视图ID，生成业务视图查询结果表(仅生成，不删除)
     *
     * @param businessViewId 业务视图ID
     * @param tableName      新生成的表名
     * @param rows           限制行数
     * @param eject          业务视图是否需要弹出对话框
     * @return ViewMetaData  表的元数据
     */
    ViewMetaData openLoadDataView(String businessViewId, String tableName, int rows, boolean eject);

    /**
     * 给定一张表名，返回该表中的指定条数的内容
     *
     * @param tableName 新生成的表名
     * @param rows      限制行数
     * @return 记录集合
     */
    List<List<String>> loadViewData(String tableName, int rows);


    /**
     * 根据表名删除表
     *
     * @param tableName 要删除的表名
     */
    void closeLoadDataView(String tableName);

    /**
     * 创建rawSql查询的业务视图并且保存
     *
     * @param dsId             数据源ID
     * @param rawSql           rawSql语句
     * @param bizViewName      业务视图的名称
     * @param bizViewCategory  业务视图的菜单
     * @param pageSize         每页显示条数
     * @param limitParamValues limit参数, 格式：limit_name#1;limit_title#2  , 分隔符 ';'
     * @return 创建成功时返回businessViewId, 失败返回错误信息
     */
    String createRawSqlQueryBusinessViewAndSave(String dsId, String rawSql, String bizViewName, String bizViewCategory, String pageSize, String limitParamValues);

    /**
     * 更新rawSql查询的业务视图
     *
     * @param id     业务视图ID
     * @param rawSql rawSql语句
     * @return 更新结果
     */
    String updateRawSqlQueryBusinessView(String id, String rawSql);

    /**
     * 设置业务视图的输出字段
     *
     * @param rawSql             rawSql语句
     * @param businessViewId     业务视图ID
     * @param fieldIds           选择的字段ID, 格式：id1;id2;id3, 分隔符 ';'
     * @param selectFieldAliases 选择的字段别名，格式：alias_name1;alias_name2;alias_name3,分隔符';',与选择的字段是对应关系
     */
    void setOutputFieldInfo(String businessViewId, String fieldIds, String selectFieldAliases, String rawSql);
}
