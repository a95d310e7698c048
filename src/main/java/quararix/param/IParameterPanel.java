/*
 * Contract of a parameter panel. Parameters are looked up by id, and their current values are set
 * and read here. Choice and default values come from the value provider of each parameter's type.
 * A panel can name a parent panel by its client id.
 */
package quararix.param;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import quararix.freequery.expression.ParamValue;

/**
 * 参数面板：一个报表（或一组相关报表）的参数及其当前值。面板由参数面板服务按客户端ID创建和查找，
 * 参数的备选值、默认值由面板的取值提供者计算。
 */
public interface IParameterPanel {

	/**
	 * 面板的客户端ID，参数面板服务按它找到面板
	 */
	String getClientId();

	/**
	 * 父面板的客户端ID；没有父面板时为 null
	 */
	String getParentPanelClientId();

	void setParentPanelClientId(String parentPanelClientId);

	/**
	 * 参数ID到参数的映射
	 */
	Map<String, IParameter> getParams();

	IParameter getParameter(String paramId);

	void addParameter(IParameter param);

	void removeParameter(String paramId);

	/**
	 * 参数ID到参数值的映射，用于表达式计算
	 */
	Map<String, ParamValue> getParamValues();

	/**
	 * In ParameterPanel an unknown id raises an error here, while the plain getters return null or
	 * false.
	 */
	void setParameterValue(String paramId, String value, String displayValue);

	/**
	 * 参数的值和显示值：{value, displayValue}；没有这个参数时为 null
	 */
	String[] getParameterValue(String paramId);

	boolean hasParameterValue(String paramId);

	ArrayList<String> getParamDefaultValue(String paramId);

	/**
	 * 参数的备选值，每行为 {value, displayValue}
	 */
	ArrayList<ArrayList<String>> getParamStandbyValue(String paramId);

	/**
	 * 与这个参数关联（随它变化）的输出参数的ID
	 */
	List<String> getRelatedOutputParameterIdList(String paramId);

	void close();
}
