package quararix.pool.hsqlcache;

/**
 * One HSQL database file of the file cache: a page of a business view's results, named
 * key-page and stored at its path (jdbc:hsqldb:file:path).
 */
public class HSQLDatabase {
	private String databaseName;
	private String path;

	public HSQLDatabase(String databaseName, String path) {
		this.databaseName = databaseName;
		this.path = path;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		// A database named v1-2 at /tmp/c gives v1-2=/tmp/c.
		return databaseName + "=" + path;
	}
}
