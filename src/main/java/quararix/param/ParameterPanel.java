/*
 * Holds a panel's parameters under their ids in insertion order, plus one value provider per
 * parameter type, fixed when the panel is opened. Value reads and writes go straight to the
 * parameter objects. Default, choice and related-output lookups first require the parameter to
 * exist, then pick the provider by the parameter's type and delegate to it. Closing releases the
 * providers, empties the parameters and drops the panel from the session through the service
 * singleton.
 */
package quararix.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.ParamValue;

/**
 * 参数面板：按参数ID保存参数及其当前值，备选值、默认值等由该种参数的取值提供者计算。
 * 面板由 ParameterPanelService 打开并保存在会话中。
 */
public class ParameterPanel implements IParameterPanel, Serializable {
	private static final long serialVersionUID = -6118622437961096516L;

	private final String clientId;
	private String parentPanelClientId;
	/**
	 * A LinkedHashMap keeps the order in which ids were first added, and getParams and
	 * getParamValues follow that order. Replacing an existing id keeps its original position.
	 */
	private final Map<String, IParameter> params = new LinkedHashMap<String, IParameter>();
	/**
	 * ParameterPanelService.openParameterPanel fills this map after the constructor runs, as each
	 * provider is initialised. The panel keeps the map it was given, not a copy.
	 */
	private final Map<ParamType, IParamValueProvider> providers;

	/**
	 * Package-private: code outside quararix.param obtains panels from the service, which also
	 * stores them in the session.
	 */
	ParameterPanel(String clientId, Map<ParamType, IParamValueProvider> providers) {
		this.clientId = clientId;
		this.providers = providers;
	}

	public String getClientId() {
		return clientId;
	}

	public String getParentPanelClientId() {
		return parentPanelClientId;
	}

	public void setParentPanelClientId(String parentPanelClientId) {
		this.parentPanelClientId = parentPanelClientId;
	}

	/**
	 * Returns the live map, so changes made through it act on the panel directly.
	 */
	public Map<String, IParameter> getParams() {
		return params;
	}

	public IParameter getParameter(String paramId) {
		return params.get(paramId);
	}

	/**
	 * Adds the parameter, or puts it in the place of the one of the same id.
	 */
	public void addParameter(IParameter param) {
		params.put(param.getId(), param);
	}

	public void removeParameter(String paramId) {
		params.remove(paramId);
	}

	/**
	 * The values of the parameters that have one, by parameter id.
	 */
	public Map<String, ParamValue> getParamValues() {
		// Parameters without a value are left out, so the result can hold fewer entries than
		// getParams. For example, three parameters, one of which has a null ParamValue, give a map
		// of two.
		Map<String, ParamValue> rtn = new LinkedHashMap<String, ParamValue>();
		for (IParameter param : params.values()) {
			ParamValue value = param.getParamValue();
			if (value != null)
				rtn.put(param.getId(), value);
		}
		return rtn;
	}

	public void setParameterValue(String paramId, String value, String displayValue) {
		// An unknown id fails with REPORT_PARAM_NOT_EXIST instead of adding a parameter.
		getExisting(paramId).setValue(value, displayValue);
	}

	public String[] getParameterValue(String paramId) {
		IParameter param = params.get(paramId);
		// Returns null for an unknown id, whereas the provider lookups below throw.
		return param == null ? null : new String[] { param.getValue(), param.getDisplayValue() };
	}

	public boolean hasParameterValue(String paramId) {
		IParameter param = params.get(paramId);
		return param != null && param.hasValue();
	}

	public ArrayList<String> getParamDefaultValue(String paramId) {
		IParameter param = getExisting(paramId);
		return getProvider(param).getParamDefaultValue(param);
	}

	public ArrayList<ArrayList<String>> getParamStandbyValue(String paramId) {
		IParameter param = getExisting(paramId);
		return getProvider(param).getParamStandbyValue(param);
	}

	public List<String> getRelatedOutputParameterIdList(String paramId) {
		IParameter param = getExisting(paramId);
		return getProvider(param).getRelatedOutputParameterIdList(param);
	}

	/**
	 * Closes the providers; the panel is no longer kept.
	 */
	public void close() {
		// Order: providers are closed first, while the panel still holds its parameters; then the
		// parameters are cleared; then the session entry is removed.
		for (IParamValueProvider provider : providers.values())
			provider.close();
		params.clear();
		ParameterPanelService.getInstance().removeParameterPanel(clientId);
	}

	IParameter getExisting(String paramId) {
		IParameter param = params.get(paramId);
		if (param == null)
			throw new QuararixException(FreeQueryErrorCode.REPORT_PARAM_NOT_EXIST).setDetail(paramId);
		return param;
	}

	/**
	 * The provider of the parameter's type; a type that no provider is registered for has no values.
	 */
	IParamValueProvider getProvider(IParameter param) {
		// A type that had no registered provider when the panel was opened fails here with
		// PARAM_TYPE_ERROR. The detail is the type name, or "null" for a parameter without a type.
		IParamValueProvider provider = providers.get(param.getParamType());
		if (provider == null)
			throw new QuararixException(FreeQueryErrorCode.PARAM_TYPE_ERROR).setDetail(String.valueOf(param
					.getParamType()));
		return provider;
	}
}
