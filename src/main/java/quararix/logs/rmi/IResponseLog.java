package quararix.logs.rmi;

/**
 * Read-only view of a recorded response. UserLogHandler casts it to ResponseLog so it can swap the
 * response text.
 */
public interface IResponseLog {
    
    /** 
     * 获取响应状态
     * @return
     */
    public int getStatus();
    
    /** 
     * 获取响应内容
     * @return
     */
    public String getResponseText();
    
    /** 
     * 获取响应类型
     * @return
     */
    public String getContentType();
    
    /** 
     * 获取响应内容长度
     * @return
     */
    public int getContentLength();
    
    /** 
     * 获取响应编码
     * @return
     */
    public String getCharacterEncoding();
    
    /** 
     * 获取响应持续时间
     * @return
     */
    public long getDuration();

}
