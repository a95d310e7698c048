/*
 * Mutable holder for one call's request and response logs, rendered as JSON by toString.
 */
package quararix.logs.rmi;

import quararix.net.sf.json.JSONObject;

public class RMILog implements IRMILog {
    
    private IRequestLog request;
    private IResponseLog response;

    @Override
    public IRequestLog getRequest() {
        return request;
    }
    
    public void setRequest(IRequestLog request){
        this.request = request;
    }

    @Override
    public IResponseLog getResponse() {
        return response;
    }
    
    public void setResponse(IResponseLog response){
        this.response = response;
    }
    
    @Override
    public String toString() {
        // JSON is built from the bean's getter properties, so the output reflects the response
        // text set at the time of the call.
        JSONObject result = JSONObject.fromBean(this);
        return result.toString();
    }

}
