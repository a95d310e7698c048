/*
 * Tracks license-server health reported through setStatus. Once the server has been unreachable
 * for longer than a threshold, it logs a reminder and mails it to the configured
 * system-information address. A single shared instance holds the last successful connection time,
 * a reminder flag, a count of mails sent and the time of the last mail; a successful status clears
 * the last three. getRemindMessage builds the reminder text from the license's allowed offline
 * minutes, buildHtmlMsg wraps it in an HTML template with the server's IP addresses, and send
 * reads the mail settings from system configuration and delivers it. At most two mails go out per
 * outage, the second more than thirty minutes after the first.
 */
package quararix.freequery.license;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.mail.EmailException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quararix.QuararixException;
import quararix.config.BIConfigService;
import quararix.config.ISystemConfig;
import quararix.config.SystemConfigService;
import quararix.framework.FrameworkConfiguration;
import quararix.framework.ILicenseStatusListener;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.scheduletask.ScheduleTaskErrorCode;
import quararix.scheduletask.component.QuararixMultiPartEmail;
import quararix.util.AESCryption;
import quararix.util.CommonUtil;
import quararix.util.StringUtil;

/**
 * 如果licenseServer服务不可用则发送邮件报警，给出最大容忍时间。
 * 
 */
public class LicenseStatusListener implements ILicenseStatusListener {
    private static final Logger LOG = LoggerFactory.getLogger(LicenseStatusListener.class);
    /**
     * 距最近一次成功连接超过该时长（毫秒）后开始报警
     */
    private static int CONFIRM_DOWN_REMIND_MICRO_SECONDS = 5 * 60 * 1000;

    /**
     * licenes文件没有设置可用时长时，默认可用时长
     */
    private static int DEFAULT_AVAILABLE_TIME_MIN = 10 * 60;

    /**
     * Created eagerly when the class loads; the constructor is private, so every caller shares
     * this state.
     */
    private static LicenseStatusListener INSTANCE = new LicenseStatusListener();

    /**
     * Time in milliseconds of the most recent successful connection, as passed to setStatus; stays
     * 0 until a nonzero value arrives.
     */
    private long latest = 0;
    
    /**
     * licenseServer服务不可用是否已超过报警阈值
     */
    private boolean licenseServerDwonRemind = false;
    
    /*
     * 发送邮件的次数，licenseServer服务恢复正常，次数立即重置为0。
     * 0：尚未发送；
     * 1：已发送第一封；
     * 2：已发送第二封，之后不再发送；
     */
    private int numbersOfsendMail = 0;
    
    /**
     * Time in milliseconds of the last successful mail send, or 0 when none has been sent; it
     * spaces the second mail from the first.
     */
    private long dateOfLastSendMail = 0;
    
    
    private LicenseStatusListener() {
    }

    public static LicenseStatusListener getInstance() {
        return INSTANCE;
    }
    
    @Override
    public void setStatus(boolean status, long latest) {
        if (latest == 0) {
            LOG.error("licenseServer\u6700\u8fd1\u90fd\u6ca1\u6709\u8fde\u63a5\u6210\u529f,\u7cfb\u7edf\u542f\u52a8\u5931\u8d25\uff01");
            return;
        }
        this.latest = latest;
        if (status) {
            if (licenseServerDwonRemind) {
                LOG.info("licenseServer\u5f02\u5e38\u95ee\u9898\u4fee\u590d\u6210\u529f\uff01");
            }
            licenseServerDwonRemind = false;
            numbersOfsendMail = 0;
            dateOfLastSendMail = 0;
        } else {
            LOG.error("license\u670d\u52a1\u5668\u72b6\u6001\u5931\u8d25\uff0c\u6700\u8fd1\u4e00\u6b21\u6210\u529f\u8fde\u63a5\u65f6\u95f4\u4e3a\uff1a{}", DateFormatUtils.format(new Date(latest),
                    "yyyy-MM-dd HH:mm:ss"));
            long now = new Date().getTime();
            // Example: last success at 10:00 and a failure reported at 10:06 gives 6 minutes, more
            // than the 5-minute threshold, so a reminder is raised. A failure reported at 10:04
            // only logs the failure line.
            long diffTime = now - latest;
            if (diffTime > CONFIRM_DOWN_REMIND_MICRO_SECONDS) {
                licenseServerDwonRemind = true;
                
                //发送邮件
                String remindMessage = getRemindMessage();
                LOG.error(remindMessage);
                String sendSubject = getSubject();
                // On the first mail, any exception from building or sending is caught and logged
                // so status handling continues. send returns true or throws, so the count rises
                // only when no exception occurs.
                if(numbersOfsendMail == 0) {
                    try {
                        boolean send = send(sendSubject,buildHtmlMsg(remindMessage));
                        if(send) {
                            numbersOfsendMail ++;
                            dateOfLastSendMail = System.currentTimeMillis();
                        }
                    } catch (Exception e) {
                        LOG.error(e.getMessage(), e);
                    }
                }else if(numbersOfsendMail == 1) {
                    if(System.currentTimeMillis() - dateOfLastSendMail > 30*60*1000) {
                        boolean send = send(sendSubject,buildHtmlMsg(remindMessage));
                        if(send) {
                            numbersOfsendMail ++;
                            dateOfLastSendMail = System.currentTimeMillis();
                        }
                    }
                }
            }
        }
    }
    /**
     * 获取邮件标题
     */
    protected String getSubject() {
        // The subject is the product name, then " LicenseServer ", then the two localized words
        // joined directly with no space between them.
        String serverMsg = StringUtil.getLanguageValue("Server");
        String exceptionMsg = StringUtil.getLanguageValue("Anexception");
        String subject = BIConfigService.getInstance().getProductName() + String.format(" LicenseServer %s%s", serverMsg, exceptionMsg);
        return subject;
    }
    /**
     * 构造邮件内容模板
     * 
     * <pre>
     *   quararix/freequery/license/mail_template.html
     * </pre>
     * 
     * @param remindMessage
     * @return
     */
    protected String buildHtmlMsg(String remindMessage) {
        // The template is read from the classpath as UTF-8 on every call. A read failure is logged
        // and rethrown unchecked.
        InputStream is = this.getClass().getClassLoader().getResourceAsStream("quararix/freequery/license/mail_template.html"); 
        String htmlTemplate;
        try {
            htmlTemplate = StringUtil.readFromStream(is,"UTF-8");
        } catch (IOException e) {
            LOG.error(e.getMessage(),e); 
            throw new RuntimeException(e);
        }
        
        LOG.debug("\u90ae\u4ef6\u6a21\u677f\u5185\u5bb9\uff1a{}",htmlTemplate);
        String quararixServerIp = BIConfigService.getInstance().getProductName() + " Server IP : ";
        StringBuilder ipHtml = new StringBuilder();
        
        // IP，网卡
        JSONArray items;
        try {
            // Each entry contributes a line break, eight non-breaking spaces and its ip. An
            // IOException is ignored, leaving the IP block empty or partly filled.
            items = CommonUtil.getInstance().getIPAndMacInfos();
        
            for(int i = 0; i< items.length();i++) {
                ipHtml.append("<br>");
                JSONObject item = items.getJSONObject(i);
                String ip = item.getString("ip");
                ipHtml.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;").append(ip);
            }
        } catch (IOException e) {
        }
        // MessageFormat fills {0} with the subject, {1} with the reminder, {2} with the server
        // label and {3} with the IP lines. Single quotes in the template are treated as quoting by
        // MessageFormat, so literal apostrophes there must be doubled.
        String html = MessageFormat.format(htmlTemplate, getSubject(),remindMessage,quararixServerIp,ipHtml.toString());
        return html;
    }
    /**
     * 临时发送邮件，不存档
     * 邮件发送
     * @param title 邮件标题
     * @param content 邮件内容
     */
    public  boolean send(String title,String content) {
        LOG.debug("\u53d1\u9001\u90ae\u4ef6,\u90ae\u4ef6\u6807\u9898 subject \uff1a{}",title);
        LOG.debug("\u90ae\u4ef6\u6807\u9898 subject \uff1a{}",content);
        //读取邮件相关的系统参数
        String mailServer = "";
        String fromAddress = "";
        String mailName = "";
        String mailAlias = "";
        String password = "";
        String port = "";
        String encryptPassword = "";
        boolean emailSSLEnabled = false;
        boolean emailTLSEnabled = false;
        String toAddressStr = "";
        // When a key occurs more than once, the later entry wins. The port is trimmed, and SSL or
        // TLS is enabled only by the exact value "true".
        List<ISystemConfig> systemConfigs = SystemConfigService.getInstance().getSystemConfigs();
        for (ISystemConfig config : systemConfigs) {
            if(config !=null){
                if(config.getKey().equals("EMAIL_SMTP_SERVER")){
                    mailServer = config.getValue();
                }else if(config.getKey().equals("EMAIL_USER_ADDRESS")){
                    fromAddress = config.getValue();
                }else if(config.getKey().equals("EMAIL_USER_NAME")){
                    mailName = config.getValue();
                }else if(config.getKey().equals("EMAIL_USER_ALIAS")){
                    mailAlias = config.getValue();
                }else if(config.getKey().equals("EMAIL_USER_PASSWORD")){
                    password = config.getValue();
                }else if(config.getKey().equals("EMAIL_USER_PASSWORD_ENCRYPT")){
                    encryptPassword = config.getValue();
                }else if(config.getKey().equals("EMAIL_SMTP_PORT")){
                    if(!StringUtil.isNullOrEmpty(config.getValue())){
                        port = config.getValue().trim();
                    }
                }else if(config.getKey().equals("EMAIL_SSL_ENABLED")){
                    if(!StringUtil.isNullOrEmpty(config.getValue())&& config.getValue().equals("true")){
                        emailSSLEnabled = true;
                    }
                }else if(config.getKey().equals("EMAIL_TLS_ENABLED")){
                    if(!StringUtil.isNullOrEmpty(config.getValue())&& config.getValue().equals("true")){
                        emailTLSEnabled = true;
                    }
                }else if(config.getKey().equals("RECEIVE_SYS_INFO_EMAIL_ADDR")){
                    toAddressStr = config.getValue();
                }
            }
        }
        // Both the SMTP server and the sender address are required, and so is a recipient list; a
        // missing one raises the email-setting error.
        if (StringUtil.isNullOrEmpty(mailServer)
                || StringUtil.isNullOrEmpty(fromAddress)) {
            LOG.error("\u6ca1\u6709\u8bbe\u7f6e\u90ae\u4ef6\u53d1\u9001\u4fe1\u606f");
            throw new QuararixException(
                    ScheduleTaskErrorCode.EMAIL_SETTING_ERROR);
        }

        if (StringUtil.isNullOrEmpty(toAddressStr)) {
            LOG.error("\u6ca1\u6709\u8bbe\u7f6e\u90ae\u4ef6\u63a5\u6536\u4fe1\u606f");
            throw new QuararixException(
                    ScheduleTaskErrorCode.EMAIL_SETTING_ERROR);
        }
        // The stored password is decrypted only when the encrypt flag is exactly "true"; otherwise
        // it is used as stored.
        if (StringUtil.equals(encryptPassword, "true")) {
            password = AESCryption.decrypt(password);
        }
        if (StringUtil.isNullOrEmpty(mailName))
            mailName = fromAddress;
        QuararixMultiPartEmail multiPartEmail;

        try {
            //创建邮件实例
            multiPartEmail = new QuararixMultiPartEmail();
            multiPartEmail.setHostName(mailServer);// 邮件服务器
            // Authentication is set only when the password is non-empty, and the sender address is
            // used as the user name.
            if (!StringUtil.isNullOrEmpty(password)) {
                multiPartEmail.setAuthentication(fromAddress,
                        password);
            }
            if(emailSSLEnabled){
                multiPartEmail.setSSL(true);
            }
            if(emailTLSEnabled){
                multiPartEmail.setTLS(true);
            }
            // With SSL enabled, the port is passed as a string to the SSL port setter; otherwise
            // it is parsed as an int for the plain SMTP port.
            if (!StringUtil.isNullOrEmpty(port)) {
                if(emailSSLEnabled){//针对开启ssl进行分支处理
                    multiPartEmail.setSslSmtpPort(port);
                }else{
                    multiPartEmail.setSmtpPort(Integer.parseInt(port));
                }
            }
            if (!StringUtil.isNullOrEmpty(mailAlias)) {
               multiPartEmail.setFrom(fromAddress, mailAlias);
            } else {
                multiPartEmail.setFrom(fromAddress);// 邮件发送地址
            }
            // Recipients are separated by semicolons and empty pieces are skipped, so "a;;b;" adds
            // two recipients.
            String[] toAddress = toAddressStr.split(";");
            for (String address:toAddress) {
                if(!StringUtil.isNullOrEmpty(address))
                    multiPartEmail.addTo(address);
            }
            //设置发送信息的内容
            multiPartEmail.setCharset("UTF-8");
            multiPartEmail.setSubject(title);
            // 整个邮件的图文内容
            String htmlMsg = content;
            multiPartEmail.setHtmlMsg(htmlMsg);

            //发送邮件
            multiPartEmail.send();
        } catch (EmailException e) {
            LOG.error(e.getMessage(), e);
            // The password is masked in this log line; the other settings are logged as read.
            LOG.error("\u90ae\u4ef6\u53d1\u9001\u5931\u8d25\uff0c\u914d\u7f6e\u4fe1\u606f\u4e3a "
                            +"\u90ae\u4ef6\u670d\u52a1\u5668\uff1a{},SSL\uff1a{},TLS:{},\u7aef\u53e3\uff1a{},\u53d1\u9001\u8d26\u53f7\uff1a{},\u5bc6\u7801\uff1a{},\u7cfb\u7edf\u8fd0\u7ef4\u4fe1\u606f\u6536\u4ef6\u5730\u5740\uff1a{}",mailServer,emailSSLEnabled,emailTLSEnabled,port,fromAddress,
                            "******",toAddressStr );
            // An authentication failure is recognized by the cause's class name and mapped to the
            // auth error code; any other EmailException maps to the general email error.
            if(e.getCause() != null && e.getCause().getClass().getName().equals("javax.mail.AuthenticationFailedException")){
                throw new QuararixException(
                        ScheduleTaskErrorCode.EMAIL_AUTH_ERROR,e);
            }
            throw new QuararixException(
                    ScheduleTaskErrorCode.EMAIL_ERROR,e);
        }
        return true;

    }

    /**
     * Returns an empty string unless a reminder has been raised. The deadline is the last success
     * plus the allowed minutes, and the remaining time is the allowed minutes minus the minutes
     * elapsed, which can go negative. Example: 600 allowed minutes, last success at 10:00 and now
     * 10:45 give 45 elapsed, 555 remaining and a 20:00 deadline. The message arguments are the
     * license file, elapsed time, remaining time and deadline, in that order.
     */
    public String getRemindMessage() {
        if (!licenseServerDwonRemind) {
            return "";
        }
        long now = new Date().getTime();
        int totalAvailableMin = getAvailableMin();
        Calendar c = new GregorianCalendar();
        c.setTimeInMillis(latest);
        c.add(Calendar.MINUTE, totalAvailableMin);
        String formatDate = DateFormatUtils.format(c.getTime(), "yyyy-MM-dd HH:mm");
        long diffTime = now - latest;
        // Integer division floors the result, so 119,999 ms counts as 1 minute.
        int diffMin = (int) (diffTime / 1000 / 60);
        int availableMin = totalAvailableMin - diffMin;
        String licenseFile = FrameworkConfiguration.getInstance().getLicenseFile();
        
        String msg = StringUtil.getLanguageValue("LicenseServerErrorRemindMsg");
        
        String result = String.format(msg, licenseFile, formatMinutes(diffMin), formatMinutes(availableMin), formatDate);
        return result;
    }

    /**
     * Reads the allowed minutes from the license map under a fixed key. A missing, zero or
     * negative value falls back to the 600-minute default.
     */
    private int getAvailableMin() {
        Map<Integer, Integer> licenseMap = FrameworkConfiguration.getInstance().getLicenseMap();
        Integer min = licenseMap.get(466534103);
        if (min == null || min <= 0) {
            min = DEFAULT_AVAILABLE_TIME_MIN;
        }
        return min;
    }

    /**
     * Example: 1,505 minutes is 1 day with 65 left over, giving 1 day, 1 hour and 5 minutes. For
     * 120 the result is 2 hours, because zero parts are omitted. Negative input falls to the last
     * branch and is printed as is, such as -30 minutes.
     */
    private String formatMinutes(int minutes) {
        String dayStr = StringUtil.getLanguageValue("Days");
        String hoursStr = StringUtil.getLanguageValue("Hours");
        String minutesStr = StringUtil.getLanguageValue("Minutes");
        
        int dayMinutes = 24 * 60;
        int hoursMinutes = 60;
        String result = null;
        if (minutes >= dayMinutes) {
            int d = minutes / dayMinutes;
            int h = (minutes % dayMinutes) / hoursMinutes;
            int m = (minutes % dayMinutes) % hoursMinutes;
            result = d + dayStr + (h > 0 ? h + hoursStr : "") + (m > 0 ? m + minutesStr : "");
        } else if (minutes >= hoursMinutes) {
            int h = minutes / hoursMinutes;
            int m = minutes % hoursMinutes;
            result = h + hoursStr + (m > 0 ? m + minutesStr : "");
        } else {
            result = minutes + minutesStr;
        }
        return result;

    }


    public boolean isLicenseServerDwonRemind() {
        return licenseServerDwonRemind;
    }

   
}
