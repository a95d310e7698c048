package quararix.olap.meta;

/**
 * The connection to an OLAP server (XMLA): its address, the account and the catalog.
 */
public class ConnectionInfo {
	/**
	 * The password is held and returned as given. Every field starts as null.
	 */
	private String url;
	private String user;
	private String password;
	private String catalog;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}
}
