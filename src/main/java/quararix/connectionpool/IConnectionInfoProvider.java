/*
 * Looks up connection settings by a string key and supplies a kept connection.
 */
package quararix.connectionpool;

import java.sql.Connection;

public abstract interface IConnectionInfoProvider {
    public abstract IConnectionInfo getConnectionInfo(String paramString);

    public abstract Connection getKeepConnection(String paramString)
            throws Exception;
}
