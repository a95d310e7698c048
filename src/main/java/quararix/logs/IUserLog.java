/*
 * A log entry reduced to its message, level string and LogTypes origin.
 */
package quararix.logs;

public interface IUserLog {

    public String getMsg();

    public String getLevel();

    public LogTypes getType();

}
