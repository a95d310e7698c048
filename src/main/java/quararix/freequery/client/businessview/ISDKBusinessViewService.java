package quararix.freequery.client.businessview;

/**
 * Adds an SQL lookup by business view id to the web service operations.
 */
public interface ISDKBusinessViewService extends IBusinessViewWebService {

    /**
     * 根据业务视图的ID获取SQL语句
     * @param businessViewId 业务视图ID
     * @return sql语句
     */
    String getSQLStringByBusinessViewId(String businessViewId);
}
