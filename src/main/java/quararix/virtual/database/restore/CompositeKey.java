/*
 * Identifies a cached query result by pool name, SQL text and parameter values, so lookups built
 * from separate parameter lists land on the same map entry. Parameters are compared through a text
 * form ordered by index, so their list order does not affect equality or hashing.
 */
package quararix.virtual.database.restore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import quararix.virtual.database.ParameterInfo;

class CompositeKey {
	private String poolName;
	private String sql;
	List<ParameterInfo> parameterInfos;
	
	/**
	 * Sorts the held list in place by index, then joins the values as bracketed items; e.g. index
	 * 2 "b" and index 1 "a" give "[a];[b];", and an empty list gives an empty string.
	 */
	private String getparamText(){
		StringBuffer sb = new StringBuffer();
		Comparator<ParameterInfo> comparator = new Comparator<ParameterInfo>() {  
            public int compare(ParameterInfo o1, ParameterInfo o2) {  
                return o1.getIndex() - o2.getIndex();  
            }  
        };
        Collections.sort(parameterInfos, comparator);
		for(ParameterInfo param : parameterInfos){
			sb.append("["+param.getValue()+"];");
		}
		return sb.toString();
	}
	
	public CompositeKey(String poolName, String sql){
		this(poolName, sql, new ArrayList<ParameterInfo>());
	}
	
	public CompositeKey(String poolName, String sql, List<ParameterInfo> parameterInfos){
		this.poolName = poolName;
		this.sql = sql;
		this.parameterInfos = parameterInfos;
	}
	
	@Override
	public int hashCode() {
		return poolName.hashCode() + sql.hashCode() + getparamText().hashCode();
	}
	
	@Override
	public boolean equals(Object other) {
		if(other == null || !(other instanceof CompositeKey))
			return false;
		CompositeKey key = (CompositeKey)other;
		if(key == this)
			return true;
		return key.poolName.equals(this.poolName) && key.sql.equals(this.sql) && key.getparamText().equals(this.getparamText());
	}
	
	@Override
	public String toString() {
		// Parameter values are left out, so keys that differ only in parameters print alike.
		return "["+poolName+"] " + sql ;
	}
}
