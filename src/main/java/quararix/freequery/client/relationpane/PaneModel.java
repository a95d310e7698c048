package quararix.freequery.client.relationpane;

import java.util.List;

import quararix.freequery.repository.ITable;
import quararix.freequery.repository.ITableLink;

/**
 * A relation pane as the client opens it at once: its client id, its layout, its tables and the
 * links between them.
 */
public class PaneModel {
	private String clientId;
	private String layout;
	private List<ITable> tables;
	private List<ITableLink> tableLinks;

	/**
	 * The two lists are kept as given, not copied, so a caller that changes them later changes
	 * this model too.
	 */
	public PaneModel(String clientId, String layout, List<ITable> tables, List<ITableLink> tableLinks) {
		this.clientId = clientId;
		this.layout = layout;
		this.tables = tables;
		this.tableLinks = tableLinks;
	}

	public String getClientId() {
		return clientId;
	}

	public String getLayout() {
		return layout;
	}

	public List<ITable> getTables() {
		return tables;
	}

	public List<ITableLink> getTableLinks() {
		return tableLinks;
	}
}
