/*
 * Supplies SSH, Hive and path settings and runs remote work over JSch. getSftpDetails reads the
 * MPP_SSH_CONFIG system setting unless a map was injected with setSftpDetails. getHdfsPath and
 * getRemotePath read two entries of that map. scpTo uploads a file over SFTP, and execCmd runs a
 * shell command through an exec channel. Both report failure by returning false rather than
 * throwing, and each call opens and closes a fresh session.
 */
package quararix.freequery.util.sftp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.config.ISystemConfig;
import quararix.freequery.client.config.ConfigClientService;
import quararix.net.sf.json.JSONObject;
import quararix.util.StringUtil;

import smartbixlibs.com.jcraft.jsch.ChannelExec;
import smartbixlibs.com.jcraft.jsch.ChannelSftp;
import smartbixlibs.com.jcraft.jsch.JSchException;

public class SFTPUtil {

    /**
     * Holds the injected settings. When this is null, getSftpDetails parses the configuration
     * again on every call and does not keep the result.
     */
    private static Map<String, String> details;
    protected static final Logger LOG = Logger.getLogger(SFTPUtil.class);

    /**
     * 获取hdfs路径
     */
    public static String getHdfsPath() {
        return getSftpDetails().get("hdfsLocation");

    }

    /**
     * 获取远程服务器路径
     */
    public static String getRemotePath() {
        return getSftpDetails().get("location");
    }

    public static void setSftpDetails(Map<String, String> details) {
        SFTPUtil.details = details;
    }

    /**
     * 根据配置获取ftp连接需要的连接参数
     *
     * @return 配置的值，未配置时返回null
     */
    public static Map<String, String> getSftpDetails() {

        if (details != null) {
            return details;
        }
        ISystemConfig config = ConfigClientService.getInstance().getSystemConfig("MPP_SSH_CONFIG");
        if (config != null && !StringUtil.isNullOrEmpty(config.getLongValue())) {
            String longValue = config.getLongValue();

            JSONObject json = JSONObject.fromString(longValue);

            Map<String, String> sftpDetails = new HashMap<>();

            if(json.has("host")){
                String string = json.get("host").toString();
                // A host value such as node1:2222 is split at the first colon into host and port.
                // With the colon at index 0, the whole string is kept as the host.
                if(string.indexOf(":")>0){
                    String host =string.substring(0, string.indexOf(":"));
                    String port =  string.substring(string.indexOf(":")+1);
                    sftpDetails.put("host",host);
                    sftpDetails.put("port",port);
                }else{
                    sftpDetails.put("host",string);
                }

            }
            if(json.has("hiveUrl")){
                sftpDetails.put("hiveUrl", json.get("hiveUrl").toString());
            }
            if(json.has("hiveDriver")){
                sftpDetails.put("hiveDriver", json.get("hiveDriver").toString());
            }

            if(json.has("username")){
                sftpDetails.put("username", json.get("username").toString());
            }
            if(json.has("password")){
                sftpDetails.put("password", json.get("password").toString());
            }
            // The separate port entry is put after the host split, so it wins over a port given
            // inside host.
            if(json.has("port")){
                sftpDetails.put("port", json.get("port").toString());
            }
            if(json.has("location")){
                sftpDetails.put("location", json.get("location").toString());
            }
            if(json.has("hdfsLocation")){
                sftpDetails.put("hdfsLocation", json.get("hdfsLocation").toString());
            }
            return sftpDetails;

        }else{
            // Callers get null when the setting is absent or its value is empty.
            return null;
        }

    }

    /**
     * 复制文件到远程服务器
     */
    public static boolean scpTo(String src, String dst) {
        SFTPChannel channel = new SFTPChannel();
        boolean isSuccess = false;
        ChannelSftp chSftp = null;
        try {
            chSftp = (ChannelSftp) channel.getChannel("sftp", getSftpDetails(), 60000);
            chSftp.connect();
            // OVERWRITE replaces any existing file at dst.
            chSftp.put(src, dst, new FileProgressMonitor(), ChannelSftp.OVERWRITE);
            // Reached only if put returns normally, so any exception leaves the result false after
            // logging.
            isSuccess = true;
        } catch (JSchException e) {
            LOG.error(e);
        } catch (Exception e) {
            LOG.error(e);
        } finally {
            // quit ends the SFTP channel, and closeChannel then disconnects the channel and its
            // SSH session.
            if (chSftp != null) {
                chSftp.quit();
            }
            try {
                channel.closeChannel(chSftp);
            } catch (Exception e) {
                LOG.error(e);
            }
        }
        return isSuccess;
    }

    /**
     * 使用exec方式执行命令行
     *
     * @param cmd
     */
    public static boolean execCmd(final String cmd) {
        SFTPChannel channel = new SFTPChannel();
        boolean isSuccess = false;
        String charset = "UTF-8";
        ChannelExec execChannel = null;
        InputStream in = null;
        BufferedReader reader = null;
        try {
            execChannel = (ChannelExec) channel.getChannel("exec", getSftpDetails(), 60000);
            // Sourcing the profile files first gives the command a login-like environment, such as
            // a PATH that finds hdfs. The parts are joined with semicolons, so success reflects
            // only the last command in cmd.
            execChannel.setCommand("source /etc/profile;source ~/.bash_profile;source ~/.bashrc;" + cmd);
            execChannel.setInputStream(null);
            // Remote stderr goes to this process's standard error rather than the log.
            execChannel.setErrStream(System.err);

            execChannel.connect();
            in = execChannel.getInputStream();
            reader = new BufferedReader(new InputStreamReader(in, Charset.forName(charset)));
            String buf = null;
            // Remote stdout is logged line by line until the end of the stream.
            while ((buf = reader.readLine()) != null) {
                LOG.info(buf);
            }
            reader.close();
            // JSch reports the exit status only after the channel closes, so this polls every 100
            // ms before reading it.
            while (!execChannel.isClosed()) {
                Thread.sleep(100);
            }
            isSuccess = execChannel.getExitStatus() == 0;
        } catch (Exception e) {
           LOG.error(e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (in != null) {
                    in.close();
                }
                channel.closeChannel(execChannel);
            } catch (Exception e) {
                LOG.error(e);
            }
        }
        return isSuccess;
    }
}
