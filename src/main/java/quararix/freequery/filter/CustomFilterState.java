/*
 * Names the custom checker's int results, codes 0 to 2.
 */
package quararix.freequery.filter;

public enum CustomFilterState {
	HAS_PERMISSION(0),
	HASNOT_PERMISSION(1),
	UNKNOW(2);

	private int state;
	
	CustomFilterState(int state){
		this.state = state ;
	}
	
	public int getState(){
		return state;
	}
}
