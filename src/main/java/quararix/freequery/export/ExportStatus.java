/*
 * Holds one export's progress, message and interrupt flag, shared through the session between the
 * export and any request that reads or cancels it. Setting the flag to true cancels a registered
 * JDBC Statement and then the registered cancel callback, ignoring failures of either; setting it
 * to false only clears the flag.
 */
package quararix.freequery.export;

import java.sql.Statement;

public class ExportStatus {
    private boolean interrupted;

    private double progress;

    private String message;

    private Statement stat;

    private IExportCancel exportCancel;

    public boolean isInterrupted() {
        return interrupted;
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
        if (interrupted && stat != null) {
            try {
                stat.cancel();
            } catch (Exception e) {
            }
        }

        if (interrupted && exportCancel != null) {
            try {
                exportCancel.cancel();
            } catch (Exception e) {

            }
        }
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void _setRunningStat(Statement stat) {
        this.stat = stat;
    }

    public void setExportCancel(IExportCancel exportCancel) {
        this.exportCancel = exportCancel;
    }

}
