/*
 * Contract for computing one panel's parameter values. The panel service creates one provider per
 * registered ParamType for each panel, passes that panel to init, and the panel's close closes it
 * again. Results are lists of string rows. Separate methods cover tree parameters (roots first,
 * then children of a given parent), keyword search with paging, and OLAP hierarchy members and
 * levels.
 */
package quararix.param;

import java.util.ArrayList;
import java.util.List;

/**
 * 参数取值提供者：为参数面板中一种参数（ParamType）计算备选值、默认值、树形参数的根和子节点等。
 * 参数面板为每种参数创建一个提供者，init 时交给它所属的面板，面板关闭时 close。
 */
public interface IParamValueProvider {

	/**
	 * Called once, right after the provider is created and before the service stores it in the
	 * panel's provider map; the panel has no parameters at that point.
	 */
	void init(IParameterPanel parameterPanel);

	/**
	 * Called by ParameterPanel.close for each of the panel's providers, before the panel's
	 * parameters are cleared.
	 */
	void close();

	/**
	 * The choices of the parameter, each row {value, displayValue}.
	 */
	ArrayList<ArrayList<String>> getParamStandbyValue(IParameter param);

	/**
	 * The default {value, displayValue} of the parameter.
	 */
	ArrayList<String> getParamDefaultValue(IParameter param);

	ArrayList<ArrayList<String>> getParamRootValue(IParameter param);

	/**
	 * Children of one tree node: parentField names the field whose value is parentId. The service
	 * forwards both unchanged from the client.
	 */
	ArrayList<ArrayList<String>> getParamChildValue(IParameter param, String parentField, String parentId);

	List<String> getRelatedOutputParameterIdList(IParameter param);

	void setParamCurrentValueFromDefaultValue(IParameter param);

	ArrayList<ArrayList<String>> searchTreeParamValueByKeyword(IParameter param, String parentField, String keyword);

	/**
	 * pageNum and perpage select one page of keyword matches; the total from
	 * getParamStandTotalRowsByConditions for the same queryKey gives the number of pages.
	 */
	ArrayList<ArrayList<String>> getParamStandbyKeyWords(IParameter param, int pageNum, int perpage, String queryKey);

	int getParamStandTotalRowsByConditions(IParameter param, String queryKey);

	ArrayList<ArrayList<String>> getOlapParamDefaultValue(IParameter param);

	ArrayList<ArrayList<String>> searchOlapParamValue(IParameter param, Object filter, int from, int size);

	ArrayList<ArrayList<String>> searchOlapParamByKeywords(IParameter param, Object filter, int from, int size,
			int pageNum, String keywords);

	/**
	 * from and count page through the members of one hierarchy.
	 */
	List<List<String>> getOlapParamMemberChildren(IParameter param, String hierarchyId, String memberName, int from,
			int count);

	List<List<String>> getOlapParamHierarchyRootMembers(IParameter param, String hierarchyId, String levelName,
			int from, int count);

	List<List<String>> getOlapParamLevelMembers(IParameter param, String hierarchyId, String levelName, int from,
			int count);
}
