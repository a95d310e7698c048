package quararix.scheduletask.routine;

/**
 * 计划任务中处理一种报表或仪表板资源的类；ScheduleTaskService.registerResource 按资源类型登记它。
 */
public interface IResourceHandle {
}
