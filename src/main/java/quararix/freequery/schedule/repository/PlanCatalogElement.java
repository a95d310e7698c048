/*
 * Describes a schedule plan as a catalog tree entry, built from a ResourceTreeNode through
 * CatalogElement and extended with run details: task type, last info, next time, runtime, status,
 * log type and run status. It can also hold a TimeScheduleBO and a linked catalog element, xnode.
 * The four constructors each fill a different subset of these values, and setters can complete the
 * rest afterwards. The JSONFields list names these values together with the inherited node
 * properties; path is not in it.
 */
package quararix.freequery.schedule.repository;

import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ResourceTreeNode;
import quararix.scheduletask.schedule.TimeScheduleBO;
import quararix.util.JSONFields;

@JSONFields(fields = { "id", "alias", "desc", "taskType", "lastinfo", "timeScheduleBO","nexttime", "runtime", "status", "logtype", "runstatus", "type", "name", "hasChild",
        "hiddenInBrowse", "order", "extended", "customImage", "customImageId", "customImageName","customMobileImage", "mobileImageId", "mobileImageName", "createdDate","author",
        "detectChild", "lastModifiedDate", "showOnPC", "showOnPad", "showOnPhone", "hidetools", "xnode"})
public class PlanCatalogElement extends CatalogElement {

    // Only the first constructor or setTaskType sets this; the other constructors leave it null.
    private String taskType;
    private String lastinfo;
    private String nexttime;
    // Stays 0 when built with the node-only constructor.
    private int  runtime;
    private String status;
    private String logtype;
    private String runstatus;
    // No constructor sets this, and it is missing from the JSONFields list even though it has a
    // getter.
    private String path;
    private TimeScheduleBO timeScheduleBO;


    // No constructor sets this; it is attached only through setXnode and is listed in JSONFields.
    private ICatalogElement xnode;

    // Nearly every argument is a String, so swapping lastinfo, nexttime, logtype, runstatus or
    // status still compiles; note that status comes last here even though it is assigned last.
    public PlanCatalogElement(
            ResourceTreeNode node, String taskType, String lastinfo,String nexttime ,int runtime,String logtype,String runstatus,String status) {
        super(node);
        this.taskType = taskType;
        this.lastinfo = lastinfo;
        this.nexttime = nexttime;
        this.runtime = runtime;
        this.logtype = logtype;
        this.runstatus = runstatus;
        this.status = status;
    }
    // Same as the eight-argument form without taskType, so taskType stays null; timeScheduleBO is
    // also null.
    public PlanCatalogElement(
            ResourceTreeNode node, String lastinfo,String nexttime ,int runtime,String logtype,String runstatus,String status) {
        super(node);
        this.status = status;
        this.lastinfo = lastinfo;
        this.nexttime = nexttime;
        this.runtime = runtime;
        this.logtype = logtype;
        this.runstatus = runstatus;
    }
    // This overload differs from the first eight-argument constructor by having TimeScheduleBO
    // last and no taskType, so overload resolution separates them by the position of the int and
    // the final type.
    public PlanCatalogElement(
            ResourceTreeNode node, String lastinfo,String nexttime ,int runtime,String logtype,String runstatus,String status,TimeScheduleBO timeScheduleBO) {
        super(node);
        this.status = status;
        this.lastinfo = lastinfo;
        this.nexttime = nexttime;
        this.runtime = runtime;
        this.logtype = logtype;
        this.runstatus = runstatus;
        this.timeScheduleBO = timeScheduleBO;
    }


    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    // Leaves every plan field null and runtime 0, for callers that fill the values through
    // setters.
    public PlanCatalogElement(ResourceTreeNode node) {
        super(node);
    }

    public String getTaskType() {
        return taskType;
    }
    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }
    public String getLastinfo() {
        return lastinfo;
    }
    public void setLastinfo(String lastinfo) {
        this.lastinfo = lastinfo;
    }
    public String getNexttime() {
        return nexttime;
    }
    public void setNexttime(String nexttime) {
        this.nexttime = nexttime;
    }
    public int getRuntime() {
        return runtime;
    }
    public void setRuntime(int runtime) {
        this.runtime = runtime;
    }
    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }
    public String getLogtype() {
        return logtype;
    }
    public void setLogtype(String logtype) {
        this.logtype = logtype;
    }
    public String getRunstatus() {
        return runstatus;
    }
    public void setRunstatus(String runstatus) {
        this.runstatus = runstatus;
    }
    public ICatalogElement getXnode() {
        return xnode;
    }
    public void setXnode(ICatalogElement xnode) {
        this.xnode = xnode;
    }

    public TimeScheduleBO getTimeScheduleBO() {
        return timeScheduleBO;
    }

    public void setTimeScheduleBO(TimeScheduleBO timeScheduleBO) {
        this.timeScheduleBO = timeScheduleBO;
    }
}
