package quararix.session;

import javax.servlet.http.HttpSession;

/**
 * HTTP会话创建和销毁的监听接口
 */
public interface IQuararixHttpSessionListener {
	
	/**
	 * HTTP会话创建事件
	 * @param httpSession HTTP会话对象
	 */
    void sessionCreated(HttpSession httpSession);
    
    /**
     * HTTP会话销毁事件
     * @param httpSession HTTP会话对象
     */
    void sessionDestroyed(HttpSession httpSession);
}
