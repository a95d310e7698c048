/*
 * Describes a schedule log entry as a catalog tree element built from a ResourceTreeNode through
 * CatalogElement. It adds task type, run status, schedule type, time and a log id. The
 * constructors set at most four of these, so logId is always supplied afterwards through setLogId.
 * The JSONFields list names these values along with the inherited node properties.
 */
package quararix.freequery.schedule.repository;

import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.ResourceTreeNode;
import quararix.util.JSONFields;

@JSONFields(fields = { "id", "alias", "desc","type","taskType", "scheduletype" , "time","logId","runstatus","scheduletype", "name", "hasChild",
        "hiddenInBrowse", "order", "extended", "customImage", "customImageId", "customImageName","customMobileImage", "mobileImageId", "mobileImageName", "createdDate","author",
        "detectChild", "lastModifiedDate", "showOnPC", "showOnPad", "showOnPhone", "hidetools"})
public class SechduleLogCatalogElement extends CatalogElement{
    private String taskType;
    private String runstatus;
    private String scheduletype;
    private String time;
    private String logId;
    // Leaves all five log fields null.
    public SechduleLogCatalogElement(ResourceTreeNode node) {
        super(node);
    }
    // logId is not a constructor argument, so callers that need it must call setLogId after
    // building the element.
    public SechduleLogCatalogElement(ResourceTreeNode node,String taskType ,String runstatus,String scheduletype,String time) {
        super(node);
        this.taskType = taskType;
        this.runstatus = runstatus;
        this.scheduletype = scheduletype;
        this.time = time;
    }
    public String getTaskType() {
        return taskType;
    }
    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }
    public String getRunstatus() {
        return runstatus;
    }
    public void setRunstatus(String runstatus) {
        this.runstatus = runstatus;
    }
    public String getScheduletype() {
        return scheduletype;
    }
    public void setScheduletype(String scheduletype) {
        this.scheduletype = scheduletype;
    }
    public String getTime() {
        return time;
    }
    public void setTime(String time) {
        this.time = time;
    }
    public String getLogId() {
        return logId;
    }
    public void setLogId(String logId) {
        this.logId = logId;
    }

}
