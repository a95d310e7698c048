package quararix.repository;

import java.util.List;

/**
 * A table that a module adds to the repository backup (DAOModule.addBackupTables) besides the mapped
 * entities: its name, its columns and its primary key columns.
 */
public class BackupTable {
	private final String name;
	private final List<String> columns;
	private final List<String> keys;

	/**
	 * The lists are stored as passed, not copied, so later changes by the caller show through
	 * here.
	 */
	public BackupTable(String name, List<String> columns, List<String> keys) {
		this.name = name;
		this.columns = columns;
		this.keys = keys;
	}

	public String getName() {
		return name;
	}

	public List<String> getColumns() {
		return columns;
	}

	public List<String> getKeys() {
		return keys;
	}
}
