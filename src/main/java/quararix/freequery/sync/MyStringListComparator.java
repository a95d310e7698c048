/*
 * Orders lists of strings by their entries at the positions held in orders, trying the positions
 * in turn until one entry differs. A missing or empty list, a position past a list's end, or a
 * null or empty entry sorts before a present one. If both sides are absent at the same step, the
 * lists count as equal at once.
 */
package quararix.freequery.sync;

import java.util.Comparator;
import java.util.List;

import quararix.util.StringUtil;

/**
 *  @clsshortdesc 根据自定义的属性顺序比较两个字符串List，按顺序比较每个字符串
 */
class MyStringListComparator implements Comparator<List<String>> {

	/**
	 * Empty by default, so any two non-empty lists compare as equal until positions are set.
	 */
	private int[] orders = new int[0];
	
	/**
	 * Sentinel meaning neither side has ended, chosen outside checkEnd's -1, 0 and 1 results.
	 */
	private final int NOT_END_VALUE = 1000;
	
	/**
	 * 构造方法
	 */
	public MyStringListComparator() {
		
	}

	/**
	 * @return the orders
	 */
	public int[] getOrders() {
		return orders;
	}


	/**
	 * @param orders the orders to set
	 */
	public void setOrders(int[] orders) {
		this.orders = orders;
	}


	@Override
	public int compare(List<String> o1, List<String> o2) {
		int result = checkEnd(o1 == null || o1.size() == 0, o2 == null || o2.size() == 0);
		if (result != NOT_END_VALUE) {
			return result;
		}
		int lastIndex1 = o1.size() - 1;
		int lastIndex2 = o2.size() - 1;
		for (int i = 0; i < this.orders.length; i++) {
			int index = this.orders[i];
			// 判断字符串List是否结束
			result = checkEnd(index > lastIndex1, index > lastIndex2);
			if (result != NOT_END_VALUE) {
				return result;
			}
			String s1 = o1.get(index);
			String s2 = o2.get(index);
			// 判断字符串是否结束
			result = checkEnd(StringUtil.isNullOrEmpty(s1),
					StringUtil.isNullOrEmpty(s2));
			if (result != NOT_END_VALUE) {
				return result;
			}
			// 比较两个字符串
			result = s1.compareTo(s2);
			if (result != 0) {
				return result;
			}
		}
		// 字符串List相等
		return 0;
	}
	
	
	private int checkEnd(boolean b1, boolean b2) {
		if (b1) {
			return b2 ? 0 : -1;
		} else {
			if (b2) {
				return 1;
			}
		}
		return NOT_END_VALUE;
	}
}
