/*
 * Logs an SFTP transfer's start, its running byte total and its end, together with the source and
 * destination paths that JSch passes to init.
 */
package quararix.freequery.util.sftp;

import org.apache.log4j.Logger;

import smartbixlibs.com.jcraft.jsch.SftpProgressMonitor;

/**
 * 监控传输文件进度类
 */
public class FileProgressMonitor implements SftpProgressMonitor {

    protected static final Logger LOG = Logger.getLogger(FileProgressMonitor.class);

    /**
     * Never reset, so one monitor serves one transfer; scpTo creates a new one for each put.
     */
    private long transfered; // 记录已传输的数据总大小

    private String srcName, destName;

    @Override
    public boolean count(long count) {
        transfered = transfered + count;
        LOG.debug("Currently transferred total size: " + transfered + " bytes.src:"+srcName+";dest:"+destName);
        // Returning true tells JSch to keep transferring.
        return true;
    }

    @Override
    public void end() {
        LOG.info("Transferring done.src:"+srcName+";dest:"+destName);
    }

    @Override
    public void init(int op, String src, String dest, long max) {
        this.srcName = src;
        this.destName = dest;
        LOG.info("Transferring begin.src:"+srcName+";dest:"+destName);
    }
}
