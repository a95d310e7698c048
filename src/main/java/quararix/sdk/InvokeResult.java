/*
 * Wraps the JSON reply of a remote call and exposes its result only when the reply reports
 * success: getResult checks isSucceed, which reads retCode, before returning the result field.
 */
package quararix.sdk;

import quararix.net.sf.json.JSONObject;

/**
 * 远程调用返回结果
 */
public class InvokeResult {
	
	private JSONObject originalResult;
	
	/**
	 * 构造远程调用结果
	 * @param obj 远程调用的原始JSON返回对象
	 */
	public InvokeResult(JSONObject obj){
		this.originalResult = obj;
	}
	
	/**
	 * 获得返回结果对象
	 * @return 对象的实际返回值
	 */
	public Object getResult(){
		if(this.isSucceed()){
			try{
				// Null comes back both for a failed call and for a successful reply that has no
				// result key; getOriginalResult still gives the full reply.
				return originalResult != null && originalResult.has("result") ? originalResult.get("result") : null;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * 获得原始返回的JSON对象
	 * @return 服务端返回的原始对象
	 */
	public JSONObject getOriginalResult(){
		return originalResult;
	}
	
	/**
	 * 是否成功调用远程服务，而不是调用服务时出现异常
	 * @return 成功调用则返回true,否则false
	 */
	public boolean isSucceed(){
		Object retCode = originalResult != null ? originalResult.get("retCode") : null;
		// Only an Integer 0 counts as success; a non-zero code, or a code held as another type
		// such as Long or String, yields false.
		if(retCode instanceof Integer && retCode.equals(new Integer(0))){//返回码为0代表调用成功
			return true;
		}else{
			return false;
		}
	}
}
