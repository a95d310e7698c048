/*
 * Reacts only to a catalog element about to be deleted: if it is one of three data-source types,
 * loads its data-source record and closes that record's connection pool, logging rather than
 * throwing a failure to close. The other catalog events do nothing.
 */
package quararix.freequery.basicdata;

import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeListener;
import quararix.connectionpool.ConnectionPool;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.util.CatalogElementType;

/**
 * 元数据的目录树监听：删除数据源时关闭它的连接池（连接池按连接设置保存，不随数据源记录删除）。
 */
public class MetaDataCatalogTreeListener implements ICatalogTreeListener {
	private static final Logger log = Logger.getLogger(MetaDataCatalogTreeListener.class);

	public void onCatalogElementCreated(ICatalogElement element) {
	}

	/**
	 * Runs while the data source can still be loaded.
	 */
	public void onCatalogElementDeleting(ICatalogElement element) {
		// Any other element type, including a null type, returns at once.
		String type = element.getType();
		if (!CatalogElementType.DATASOURCE.name().equals(type) && !CatalogElementType.SCRIPTDATASOURCE.name().equals(type)
				&& !CatalogElementType.UNIONDATASOURCE.name().equals(type))
			return;
		// Looked up by the element's id; a null answer means there is no record, so no pool to
		// close.
		DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(element.getId());
		if (ds == null)
			return;
		// A close failure is only logged, so no exception leaves this method.
		try {
			ConnectionPool.getInstance().closePool(ds);
		} catch (SQLException e) {
			log.warn("Closing the connection pool of " + ds.getId() + " failed: " + e.getMessage(), e);
		}
	}

	public void onCatalogElementDeleted(ICatalogElement element) {
	}

	public void onCatalogElementMoved(String elementId, String oldParentId, String newParentId) {
	}

	public void onCatalogElementUpdated(ICatalogElement element) {
	}

	public void onCatalogElementDeleteWithTable(ICatalogElement parent, boolean isPathQuery) {
	}
}
