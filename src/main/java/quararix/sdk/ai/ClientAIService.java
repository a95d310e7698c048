/*
 * Thin client for the server's AIModule: autoUpdateLearning calls its updateLearning method with
 * no arguments over the given connector and logs the raw reply at debug level.
 */
package quararix.sdk.ai;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quararix.sdk.ClientConnector;
import quararix.sdk.InvokeResult;

public class ClientAIService {

    /**
     * 日志
     */
    protected static final Logger LOGGER = LoggerFactory.getLogger(ClientAIService.class);
    /**
     * 客户端连接器
     */
    protected ClientConnector connector;

    public ClientAIService(ClientConnector connector) {
        this.connector = connector;
    }

    /**
     * 更新数据自学习
     */
    public void autoUpdateLearning(){
        InvokeResult result = connector.remoteInvoke("AIModule", "updateLearning", new Object[0]);
        // Logs the original reply rather than getResult, so retCode and any error content of a
        // failed call are recorded too.
        LOGGER.debug("remoteInvoke AIModule.updateLearning  ,result:" + result.getOriginalResult());
    }
}
