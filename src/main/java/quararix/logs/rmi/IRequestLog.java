package quararix.logs.rmi;

import java.util.Map;

/**
 * Read-only view of a recorded request.
 */
public interface IRequestLog {
    
    /** 
     * 获取请求方法
     * @return
     */
    public String getMethod();
    
    /** 
     * 获取请求Scheme
     * @return
     */
    public String getScheme();
    
    /** 
     * 获取请求协议
     * @return
     */
    public String getProtocol();
    
    /** 
     * 获取请求URI
     * @return
     */
    public String getURI();
    
    /** 
     * 获取远程地址
     * @return
     */
    public String getRemoteAddr();
    
    /** 
     * 获取远程端口
     * @return
     */
    public int getRemotePort();
    
    /** 
     * 获取服务器地址
     * @return
     */
    public String getServerName();
    
    /** 
     * 获取服务器端口
     * @return
     */
    public int getServerPort();
    
    /**
     * get request local address
     * @return
     */
    public String getLocalAddr();
    
    /**
     * get request local port
     * @return
     */
    public int getLocalPort();
    
    /** 
     * 获取请求编码
     * @return
     */
    public String getCharacterEncoding();
    
    /** 
     * 获取请求开始时间
     * @return
     */
    public long getStart();
    
    /** 
     * 获取请求头及其值
     * @return
     */
    public Map<String, String> getHeaders();
    
    /** 
     * 获取请求参数及其值
     * @return 
     */
    public Map<String, String> getParams();
    
}
