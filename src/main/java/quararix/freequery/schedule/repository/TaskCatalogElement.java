/*
 * Describes a task as a catalog tree element built from a ResourceTreeNode through CatalogElement.
 * It adds the TaskBO, a plan alias and a task type string. When a TaskBO is given, the task type
 * is derived from that TaskBO's type.
 */
package quararix.freequery.schedule.repository;

import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.ResourceTreeNode;
import quararix.scheduletask.task.TaskBO;
import quararix.util.JSONFields;

@JSONFields(fields = { "id", "alias", "desc", "taskType", "taskBo", "planAlias", "status", "type", "name", "hasChild",
        "hiddenInBrowse", "order", "extended", "customImage", "customImageId", "customImageName","customMobileImage", "mobileImageId", "mobileImageName", "createdDate","author",
        "detectChild", "lastModifiedDate", "showOnPC", "showOnPad", "showOnPhone", "hidetools"})
public class TaskCatalogElement extends CatalogElement {
    private String taskType;
    private String planAlias;
    private TaskBO taskBo;


    // Leaves taskBo, planAlias and taskType null.
    public TaskCatalogElement(ResourceTreeNode node) {
        super(node);
    }
    public TaskCatalogElement(ResourceTreeNode node, TaskBO taskBo, String planAlias) {
        super(node);
        this.taskBo = taskBo;
        this.planAlias = planAlias;
        // taskType becomes the enum constant name of taskBo.getType(); with a null taskBo it stays
        // null. Later calls to setTaskBo or setTaskType do not keep the two in step.
        if (taskBo != null){
            this.taskType = taskBo.getType().name();
        }
    }
    public String getTaskType() {
        return taskType;
    }
    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }
    public String getPlanAlias() {
        return planAlias;
    }
    public void setPlanAlias(String planAlias) {
        this.planAlias = planAlias;
    }
    public TaskBO getTaskBo() {
        return taskBo;
    }
    public void setTaskBo(TaskBO taskBo) {
        this.taskBo = taskBo;
    }

}
