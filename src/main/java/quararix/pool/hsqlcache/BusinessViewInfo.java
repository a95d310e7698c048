/*
 * Holds a business view's id and display name; HSQLDBFileManager stores one per hashed cache key
 * so that clearing a file cache can name the view whose result pool must be invalidated.
 */
package quararix.pool.hsqlcache;

public class BusinessViewInfo {
    private String businessViewId;
    private String businessViewName;

    public BusinessViewInfo(String businessViewId, String businessViewName) {
        this.businessViewId = businessViewId;
        this.businessViewName = businessViewName;
    }

    public String getBusinessViewId() {
        return businessViewId;
    }

    public void setBusinessViewId(String businessViewId) {
        this.businessViewId = businessViewId;
    }

    public String getBusinessViewName() {
        return businessViewName;
    }

    public void setBusinessViewName(String businessViewName) {
        this.businessViewName = businessViewName;
    }
}
