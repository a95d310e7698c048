/*
 * Callback that stops a running export when its status is interrupted.
 */
package quararix.freequery.export;

public interface IExportCancel {
    public void cancel();
}
