/*
 * Extends a user log entry with the id of the session and the name of the user it belongs to.
 */
package quararix.logs;

public interface IMngrLog extends IUserLog {

    public String getSessionId();

    public String getUserName();

}
