/*
 * Counts how many times an object has been modified. Each call to modify adds one to a counter
 * that starts at zero.
 */
package quararix.freequery.report;

import java.io.Serializable;

/**
 * 记录一个对象被修改的次数
 *
 */
public class Modifier implements Serializable {

	private int modifyCount = 0;

	public int getModifyCount() {
		return modifyCount;
	}

	public void modify() {
		this.modifyCount++;
	}
	
	

}
