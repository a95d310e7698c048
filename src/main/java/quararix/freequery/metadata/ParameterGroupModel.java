/*
 * Declares a model that keeps first-level Parameter objects keyed by id, with entry points for
 * applying a map of ParamValue objects and for listing the parameters shown on screen.
 */
package quararix.freequery.metadata;

import java.util.HashMap;
import java.util.List;

import quararix.freequery.expression.ParamValue;
import quararix.freequery.repository.Parameter;

public class ParameterGroupModel {
	/**
	 * id和Parameter Info的映射
	 */
	private HashMap<String,Parameter> firstLevelParams;
	
	/**
	 * 更新当前所有的参数值<br>
	 * 这个方法自动处理参数的各种模式
	 * @param paramValues
	 */
	public void setParameterValues(HashMap<String,ParamValue> paramValues){
		throw new UnsupportedOperationException();
	}
	
	/**
	 * 获得所有在界面显示的一级参数
	 */
	public List<Parameter> getVisibleParameters(){
		throw new UnsupportedOperationException();
	}
	
}
