/*
 * Pairs the request and response records of one logged remote call.
 */
package quararix.logs.rmi;

public interface IRMILog {
    
    /** 
     * 获取请求日志
     * @return
     */
    public IRequestLog getRequest();
    
    /** 
     * 获取响应日志
     * @return
     */
    public IResponseLog getResponse(); 

}
