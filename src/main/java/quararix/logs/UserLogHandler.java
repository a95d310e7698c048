/*
 * Buffers a session's client, server and RMI trace log entries in memory and writes them to files
 * under a folder named after the session. Entries are accepted only between startMonitor and
 * stopMonitor. flushUserLogs and flushRMILogs move the buffered entries out, append them to their
 * files (each file is created on its first flush) and return them to the caller. clearLogs empties
 * buffers and files by type, and doCleanup deletes the files and the session folder. Buffer and
 * file-field updates synchronize on the handler itself.
 */
package quararix.logs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import quararix.logs.rmi.IRMILog;
import quararix.logs.rmi.ResponseLog;
import quararix.util.ServerUtil;

/**
 * UserLogHandler implement IUserLogHandler
 * 
 */
public class UserLogHandler implements IUserLogHandler {

    /**
     * Longest response text kept in memory after a flush; longer texts are cut to this many
     * characters plus six dots.
     */
    private static final int MAX_RESPONSE_LENGTH = 3000;
    private static final String FOLDER_NAME = "userlog";

    /**
     * Shared by all handlers and built once: the monitor logs directory plus the userlog folder,
     * ending in the platform file separator so a session id can be appended directly.
     */
    private static String baseLogPath = null;

    private String sessionId;

    private boolean isLogging;

    /**
     * Monitor guarding the buffers and file fields; it is the handler itself, so it is the same
     * monitor the synchronized getBaseLogPath uses.
     */
    private Object lock;

    private List<IUserLog> userLogs = new ArrayList<IUserLog>();
    private List<IRMILog> traceLogs = new ArrayList<IRMILog>();

    /**
     * Each file stays null until the first flush of its kind creates it; getLogFiles skips any
     * that are still null.
     */
    private File clientLogFile;
    private File serverLogFile;

    private File traceLogFile;
    private File traceLogFileNoResponseData;

    public UserLogHandler(String sessionId) {
        super();
        this.sessionId = sessionId;
        isLogging = false;
        lock = this;
    }
    
    public String getSessionId() {
        return this.sessionId;
    }
    
    public boolean startMonitor() {
        synchronized(lock) {
            isLogging = true;
        }
        return isLogging;
    }
    
    public boolean stopMonitor() {
        synchronized(lock) {
            isLogging = false;
        }
        return isLogging;
    }
    
    public boolean isMonitoring() {
        return isLogging;
    }
    
    public void addUserLog(IUserLog log) {
        
        synchronized (lock) {
            // Entries offered while monitoring is off, and null entries, are dropped silently.
            if(!isMonitoring() || log==null) {
                return;
            }
            
            userLogs.add(log);
            
        }
    }
    
    public void addRMILog(IRMILog log){
        
        synchronized(lock){
            if(!isMonitoring() || log==null) {
                return;
            }
            
            traceLogs.add(log);
        }
    }
    
    public void clearLogs(String logType) throws IOException {
        
        synchronized(lock) {
            
            // Matching is case-insensitive; a null or unrecognised type changes nothing.
            String type = logType == null ? null : logType.toLowerCase();
            
            if ("client".equals(type)) {
                // Only buffered entries of the matching side are removed; the other side's buffer
                // and file are untouched.
                removeUserLogsByType(LogTypes.CLIENT_SIDE);
                FileUtil.clearFile(clientLogFile);
            }
            else if ("server".equals(type)) {
                removeUserLogsByType(LogTypes.SERVER_SIDE);
                FileUtil.clearFile(serverLogFile);
            }
            else if("rmi".equals(type)) {
                traceLogs.clear();
                
                FileUtil.clearFile(traceLogFile);
                FileUtil.clearFile(traceLogFileNoResponseData);
            }
            else if ("all".equals(type)) {
                userLogs.clear();
                traceLogs.clear();
                
                FileUtil.clearFile(clientLogFile);
                FileUtil.clearFile(serverLogFile);
                
                FileUtil.clearFile(traceLogFile);
                FileUtil.clearFile(traceLogFileNoResponseData);
            }
        }
        
    }
    
    /**
     * Removes through the iterator so the list can shrink during the loop without a
     * ConcurrentModificationException; the caller already holds the lock.
     */
    private void removeUserLogsByType(LogTypes logType) {
        
        Iterator<IUserLog> it = userLogs.iterator();
        
        while(it.hasNext()) {
            IUserLog log = it.next();
            
            if (logType == log.getType()) {
                it.remove();
            }
            
        }
    }
    
    private synchronized String getBaseLogPath() {
        // Computed lazily on first use, falling back to the absolute path when the canonical one
        // cannot be resolved. Example: a logs dir of /data/logs gives /data/logs/userlog/ on a
        // Unix system.
        if (baseLogPath == null) {
            String dir = ServerUtil.getMonitorLogsDir();
            
            File file = new File(dir, FOLDER_NAME);
            
            try {
                baseLogPath = file.getCanonicalPath();
            } catch(IOException e) {
                baseLogPath = file.getAbsolutePath();
                
            }
            
            baseLogPath += System.getProperty("file.separator");
        }
        return baseLogPath;
    }
    
    public List<IUserLog> flushUserLogs() throws IOException {
        
        // The returned list is a snapshot of the buffered entries; the buffer is emptied before
        // they are written.
        List<IUserLog> result = new ArrayList<IUserLog>();
        
        synchronized (lock) {
            
            if (userLogs.size() > 0) {
                result.addAll(userLogs);
                userLogs.clear();
                
                for (IUserLog log : result) {
                    
                    if(LogTypes.CLIENT_SIDE == log.getType()) {
                        if (clientLogFile == null) {
                            // Files live in the session's folder, for example
                            // <base>/abc/client.log for session abc.
                            clientLogFile = FileUtil.createFile(getBaseLogPath() + getSessionId(), "client.log");
                        }
                        
                        // Each entry is written as its toString text; entries of any other type
                        // are returned but not written.
                        FileUtil.appendFile(clientLogFile, log.toString());
                        
                    }
                    else if(LogTypes.SERVER_SIDE == log.getType()) {
                        if(serverLogFile == null) {
                            serverLogFile = FileUtil.createFile(getBaseLogPath() + getSessionId(), "server.log");
                        }
                        
                        FileUtil.appendFile(serverLogFile, log.toString());
                    }
                    
                }
            }
            
        }
        
        return result;
    }

    public List<IRMILog> flushRMILogs() throws IOException{
        
        String text = null;
        List<IRMILog> result = new ArrayList<IRMILog>();

        synchronized(lock) {
            
            if(traceLogs.size() > 0) {
                
                result.addAll(traceLogs);
                traceLogs.clear();
                
                if(traceLogFile==null) {
                    traceLogFile = FileUtil.createFile(getBaseLogPath() + getSessionId(), "trace.log");
                }
                
                if(traceLogFileNoResponseData==null) {
                    traceLogFileNoResponseData = FileUtil.createFile(getBaseLogPath() + getSessionId(), "trace_no_resp_data.log");
                }
                
                for(IRMILog log : result){
                    
                    // The full response text is saved so it can be restored after the copy without
                    // response data is written.
                    text = log.getResponse().getResponseText();
                    
                    // write trace log with full response data
                    FileUtil.appendFile(traceLogFile, log.toString());
                    
                    // write trace log without response data
                    ((ResponseLog)log.getResponse()).setResponseText(null);
                    // toString runs after the text is nulled, so this file gets the entry without
                    // its response body; the casts require getResponse to return a ResponseLog,
                    // otherwise they throw ClassCastException.
                    FileUtil.appendFile(traceLogFileNoResponseData, log.toString());
                    
                    // cut off the responseText to avoid use too much for memory
                    ((ResponseLog)log.getResponse()).setResponseText(text);
                    
                    // Example: a 5000-character text is kept as its first 3000 characters plus
                    // "......", 3006 characters in all, while trace.log already holds the full
                    // text.
                    if(text !=null && text.length() > MAX_RESPONSE_LENGTH){
                        ((ResponseLog)log.getResponse()).setResponseText(text.substring(0, MAX_RESPONSE_LENGTH) + "......");
                    }
                    
                }
            }
        }

        return result;
    }

    /**
     * Client and server files are included when they exist; withResponseData chooses which of the
     * two trace files is added.
     */
    public List<File> getLogFiles(boolean withResponseData) {
        
        List<File> result = new ArrayList<File>();
        
        if(clientLogFile!=null) {
            result.add(clientLogFile);
        }
        
        if(serverLogFile!=null) {
            result.add(serverLogFile);
        }
        
        if (withResponseData) {
            if (traceLogFile != null) {
                result.add(traceLogFile);
            }
        }
        else {
            if (traceLogFileNoResponseData != null) {
                result.add(traceLogFileNoResponseData);
            }
        }

        return result;
    }
    
    /**
     * Each file is deleted first and the session folder last, after its files are gone. In-memory
     * buffers and file fields are left as they are.
     */
    public void doCleanup() {
        
        synchronized (lock) {
            FileUtil.deleteFile(clientLogFile);
            FileUtil.deleteFile(serverLogFile);
            
            FileUtil.deleteFile(traceLogFile);
            FileUtil.deleteFile(traceLogFileNoResponseData);
            
            // delete the path folder as well
            File file = new File(getBaseLogPath() + getSessionId());
            FileUtil.deleteFile(file);
        }
    }

}
