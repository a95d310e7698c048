/*
 * Whole query state: an ordered list of axis definitions plus a separate dice axis. The setters
 * keep the passed objects by reference, so later changes to them show up here.
 */
package quararix.olap.query.querydefine;

import java.util.List;

public class OlapQueryDefine {
	/**
	 * 所有的轴对象
	 */
	List<OlapQueryAxisDefine> axisList;
	/**
	 * Dice轴对象
	 */
	OlapQueryAxisDefine dice;

	public List<OlapQueryAxisDefine> getAxisList() {
		return axisList;
	}

	public void setAxisList(List<OlapQueryAxisDefine> axisList) {
		this.axisList = axisList;
	}

	public OlapQueryAxisDefine getDice() {
		return dice;
	}

	public void setDice(OlapQueryAxisDefine dice) {
		this.dice = dice;
	}

	/**
	 * Dumps each axis and then the dice axis between two banner lines; a null axis list or a null
	 * dice is skipped, so with both null only the banners are printed.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("--------------OlapQueryDefine Begin------------------\n");
		if (axisList != null) {
			for (OlapQueryAxisDefine axisDefine : axisList) {
				sb.append(axisDefine.toString());
			}
		}
		
		if (dice != null) {
			sb.append(dice.toString());
		}
		sb.append("--------------OlapQueryDefine End--------------------\n");
		return sb.toString();
	}
}
