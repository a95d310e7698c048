package quararix.param;

import java.util.ArrayList;

/**
 * 参数面板服务：按客户端ID打开、查找参数面板，并通过面板的取值提供者给出参数的备选值、默认值等。
 */
public interface IParameterPanelService {

	/**
	 * Makes the provider class the one that panels opened from now on use for parameters of the type.
	 */
	void registerProvider(ParamType type, Class<? extends IParamValueProvider> providerClass);

	/**
	 * A new empty panel, kept under its client id.
	 */
	IParameterPanel openParameterPanel();

	/**
	 * The panel of that client id, or null.
	 */
	IParameterPanel getParameterPanel(String panelId);

	/**
	 * Throws QuararixException when the panel or the parameter is not found.
	 */
	void setParamValue(String panelId, String paramId, String value, String displayValue);

	ArrayList<ArrayList<String>> getParamStandbyValue(String panelId, String paramId);

	ArrayList<String> getParamDefaultValue(String panelId, String paramId);

	/**
	 * The panel's provider for the parameter's type gives the roots. A type with no registered
	 * provider throws.
	 */
	ArrayList<ArrayList<String>> getParamRootValue(String panelId, String paramId);

	ArrayList<ArrayList<String>> getParamChildValue(String panelId, String paramId, String parentField,
			String parentId);
}
