/*
 * Getters and setters for a resource's creation date and last-modified date.
 */
package quararix.repository;

import java.util.Date;

/**
 * 资源日期接口
 * 日期目前有两个 创建日期和最近修改日期
 *
 */
public interface IResourceDate {
	
	Date getCreatedDate();
	Date getLastModifiedDate();

	void setCreatedDate(Date date);
	void setLastModifiedDate(Date date);
}
