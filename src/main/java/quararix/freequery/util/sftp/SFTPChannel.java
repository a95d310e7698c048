/*
 * Opens JSch channels to the host named in SFTPUtil's SSH configuration. getSession builds an
 * unconnected, password-authenticated session. getChannel connects that session and opens a
 * channel of the requested type without connecting the channel itself. closeChannel tears down the
 * channel along with its session, since every channel gets its own session.
 */
package quararix.freequery.util.sftp;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import smartbixlibs.com.jcraft.jsch.Channel;
import smartbixlibs.com.jcraft.jsch.JSch;
import smartbixlibs.com.jcraft.jsch.JSchException;
import smartbixlibs.com.jcraft.jsch.Session;

public class SFTPChannel {

    protected static final Logger LOG = Logger.getLogger(SFTPChannel.class);

    /**
     * 超时时间
     */
    private static final int SESSION_TIMEOUT = 60000;

    /**
     * 获取Channel消息通道
     */
    public Channel getChannel(String scoket_type, final Map<String, String> sftpDetails, int timeout) throws Exception {
        // Callers connect the returned channel themselves, as scpTo and execCmd do. On failure,
        // the channel is closed and the original exception is rethrown.
        Session session = null;
        Channel channel = null;
        try {
            LOG.info("Opening Channel.");
            session = getSession();
            session.connect();
            channel = session.openChannel(scoket_type);
            LOG.info("Connected successfully to ftpHost = "
                    + session.getHost() + ",as ftpUserName " + "= "
                    + session.getUserName() + ", returning: " + channel);
        } catch (Exception exception) {
            LOG.error("获取channel报错", exception);
            closeChannel(channel);
            throw exception;
        }
        return channel;
    }

    public Session getSession() throws JSchException{
        Session session = null;
        try {
            JSch jsch = new JSch();
            Map<String, String> sftpDetails = SFTPUtil.getSftpDetails();
            //确定ftp地址
            String ftpHost = sftpDetails.get("host");
            //默认端口，默认是22，如果需要修改，在配置中设置port
            int ftpPort = 22;
            //设置的端口
            String port = sftpDetails.get("port");
            // A missing or empty port keeps the default of 22. A non-numeric value throws before
            // the session exists, so the error is logged and null is returned.
            if (port != null && !StringUtils.isEmpty(port)) {
                ftpPort = Integer.valueOf(port);
            }
            //确定ftp用户名
            String ftpUserName = sftpDetails.get("username");
            //获取session对象
            session = jsch.getSession(ftpUserName, ftpHost, ftpPort);
            LOG.info("Session created.");
            //设置ftp密码
            String ftpPassword = sftpDetails.get("password");
            session.setPassword(ftpPassword);
            Properties config = new Properties();
            // With host key checking turned off, connecting to a host that is absent from
            // known_hosts does not fail.
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);
            // Socket timeout in milliseconds, here one minute.
            session.setTimeout(SESSION_TIMEOUT);
        }catch(Exception e){
            LOG.error("获取session报错", e);
        }

        return session;
    }

    /**
     * 关闭连接
     *
     * @param channel
     * @throws JSchException
     */
    public void closeChannel(Channel channel) throws JSchException {
        // The channel's session is disconnected as well, because getChannel opens a separate
        // session for every channel.
        if (channel != null) {
            channel.disconnect();
            channel.getSession().disconnect();
        }
    }
}
