/*
 * Parses a Presto JDBC URL once, in the constructor, into the server's HTTP address and the
 * credentials; the getters then return these fixed results. A SQLException is thrown for a URL
 * that lacks the prefix, does not parse, or has no host.
 */
package quararix.presto;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import quararix.util.StringUtil;

/**
 * The address of a Presto server read from a JDBC URL jdbc:presto://host[:port][/catalog[/schema]][?SSL=true&...]:
 * its HTTP address (https when SSL=true; port 80, or 443 with SSL, when none is given) and the user
 * and password of the properties; a password means basic authentication.
 */
public class PrestoDriverUri {
	private static final String JDBC_URL_START = "jdbc:";

	private final URI httpUri;
	private final String user;
	private final String password;

	public PrestoDriverUri(String url, Properties driverProperties) throws SQLException {
		if (url == null || !url.startsWith(JDBC_URL_START + "presto:"))
			throw new SQLException("Invalid Presto URL: " + url);
		URI uri;
		try {
			uri = new URI(url.substring(JDBC_URL_START.length()));
		} catch (URISyntaxException e) {
			throw new SQLException("Invalid Presto URL: " + url, e);
		}
		if (StringUtil.isNullOrEmpty(uri.getHost()))
			throw new SQLException("No host in Presto URL: " + url);
		Map<String, String> params = new HashMap<String, String>();
		if (uri.getRawQuery() != null) {
			// Query values are kept raw, not URL-decoded. A pair without "=" or starting with "="
			// is skipped, and a later duplicate overwrites an earlier one; for example,
			// ?SSL=true&user=a gives {SSL=true, user=a}.
			for (String pair : uri.getRawQuery().split("&")) {
				int index = pair.indexOf('=');
				if (index > 0)
					params.put(pair.substring(0, index), pair.substring(index + 1));
			}
		}
		boolean ssl = "true".equalsIgnoreCase(params.get("SSL"));
		int port = uri.getPort() > 0 ? uri.getPort() : ssl ? 443 : 80;
		try {
			// Only the scheme, host and port are carried over; the catalog and schema in the path
			// are not part of the HTTP address.
			httpUri = new URI(ssl ? "https" : "http", null, uri.getHost(), port, null, null, null);
		} catch (URISyntaxException e) {
			throw new SQLException("Invalid Presto URL: " + url, e);
		}
		Properties props = driverProperties == null ? new Properties() : driverProperties;
		// A driver property overrides the URL parameter of the same name; the URL value is used
		// only as the fallback.
		user = props.getProperty("user", params.get("user"));
		password = props.getProperty("password", params.get("password"));
	}

	public URI getHttpUri() {
		return httpUri;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public boolean isUseBasicAuth() {
		return !StringUtil.isNullOrEmpty(password);
	}
}
