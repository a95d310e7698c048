/*
 * Plain mutable holder for the outcome of a call: the InvokeSetting that was used and whatever
 * object the call returned.
 */
package quararix.util;

public class InvokeResult {

	/**
	 * 执行函数的调用设置
	 */


	private InvokeSetting setting;

	public InvokeSetting getSetting() {
		return setting;
	}

	public void setSetting(InvokeSetting setting) {
		this.setting = setting;
	}

	/**
	 * 执行函数的返回对象，具体对象根据函数调用返回确定
	 */

	private Object returnObj;

	public Object getReturnObj() {
		return returnObj;
	}

	public void setReturnObj(Object returnObj) {
		this.returnObj = returnObj;
	}
	
	

}
