/*
 * Marks a log entry as coming from the client side or the server side.
 */
package quararix.logs;

public enum LogTypes {

    CLIENT_SIDE, SERVER_SIDE
}
