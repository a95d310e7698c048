/*
 * Keeps a registry of provider classes by parameter type and opens panels, each with fresh
 * instances of every registered class. Each panel is stored as a session attribute under its
 * generated client id through the state module. Every panel operation looks the panel up in the
 * session, requires a ParameterPanel there, and forwards to it; tree lookups go straight to the
 * panel's provider. The state module must be set before a panel is opened or looked up.
 */
package quararix.param;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.framework.IModule;
import quararix.freequery.FreeQueryErrorCode;
import quararix.state.IStateModule;
import quararix.util.UUIDGenerator;

/**
 * 参数面板服务（远程服务名 ParameterPanelService）：参数面板保存在会话中，以客户端ID为键；
 * 每个面板为每种已注册的参数（ParamType）创建一个取值提供者。
 */
public class ParameterPanelService implements IParameterPanelService, IModule {
	private static final Logger log = Logger.getLogger(ParameterPanelService.class);

	/**
	 * ParameterPanel.close removes panels from the session through this instance.
	 */
	private static final ParameterPanelService instance = new ParameterPanelService();

	/**
	 * A concurrent map, so registration can happen while panels are being opened. A registration
	 * affects only panels opened afterwards, since each panel creates its own provider instances
	 * at opening.
	 */
	private final Map<ParamType, Class<? extends IParamValueProvider>> providerClasses = new ConcurrentHashMap<ParamType, Class<? extends IParamValueProvider>>();
	private IStateModule stateModule;

	protected ParameterPanelService() {
	}

	public static ParameterPanelService getInstance() {
		return instance;
	}

	public void activate() {
	}

	public IStateModule getStateModule() {
		return stateModule;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	public void registerProvider(ParamType type, Class<? extends IParamValueProvider> providerClass) {
		providerClasses.put(type, providerClass);
	}

	public IParameterPanel openParameterPanel() {
		Map<ParamType, IParamValueProvider> providers = new LinkedHashMap<ParamType, IParamValueProvider>();
		// The provider map is handed to the panel before it is filled, so each provider's init
		// receives a panel whose map is still being built.
		ParameterPanel panel = new ParameterPanel(UUIDGenerator.generate(), providers);
		for (Map.Entry<ParamType, Class<? extends IParamValueProvider>> entry : providerClasses.entrySet()) {
			try {
				// Each registered class needs an accessible no-argument constructor. A reflection
				// failure aborts the opening with REPORT_CLIENT_ERROR, and the panel is never
				// stored in the session.
				IParamValueProvider provider = entry.getValue().newInstance();
				provider.init(panel);
				providers.put(entry.getKey(), provider);
			} catch (ReflectiveOperationException e) {
				log.error("Parameter value provider " + entry.getValue().getName(), e);
				throw new QuararixException(FreeQueryErrorCode.REPORT_CLIENT_ERROR, e);
			}
		}
		// The panel is stored only after all providers are ready, so getParameterPanel never
		// returns a partly initialised panel.
		stateModule.setSessionAttribute(panel.getClientId(), panel);
		return panel;
	}

	public IParameterPanel getParameterPanel(String panelId) {
		// A null id, or an attribute of another type under that key, yields null rather than a
		// ClassCastException.
		Object panel = panelId == null ? null : stateModule.getSessionAttribute(panelId);
		return panel instanceof IParameterPanel ? (IParameterPanel) panel : null;
	}

	void removeParameterPanel(String panelId) {
		// Removes the attribute only while it is still a panel, so a value of another type under
		// the same key is left alone.
		if (stateModule.getSessionAttribute(panelId) instanceof IParameterPanel)
			stateModule.removeSessionAttribute(panelId);
	}

	private ParameterPanel getPanel(String panelId) {
		IParameterPanel panel = getParameterPanel(panelId);
		// Requires the concrete class because the tree lookups use ParameterPanel's package-level
		// methods. A missing panel fails with REPORT_CLIENT_ERROR carrying the id.
		if (!(panel instanceof ParameterPanel))
			throw new QuararixException(FreeQueryErrorCode.REPORT_CLIENT_ERROR).setDetail(panelId);
		return (ParameterPanel) panel;
	}

	public void setParamValue(String panelId, String paramId, String value, String displayValue) {
		getPanel(panelId).setParameterValue(paramId, value, displayValue);
	}

	public ArrayList<ArrayList<String>> getParamStandbyValue(String panelId, String paramId) {
		return getPanel(panelId).getParamStandbyValue(paramId);
	}

	public ArrayList<String> getParamDefaultValue(String panelId, String paramId) {
		return getPanel(panelId).getParamDefaultValue(paramId);
	}

	public ArrayList<ArrayList<String>> getParamRootValue(String panelId, String paramId) {
		ParameterPanel panel = getPanel(panelId);
		// Goes through the panel so that an unknown parameter, or a type without a provider, fails
		// the same way as for defaults and choices.
		IParameter param = panel.getExisting(paramId);
		return panel.getProvider(param).getParamRootValue(param);
	}

	public ArrayList<ArrayList<String>> getParamChildValue(String panelId, String paramId, String parentField,
			String parentId) {
		ParameterPanel panel = getPanel(panelId);
		IParameter param = panel.getExisting(paramId);
		return panel.getProvider(param).getParamChildValue(param, parentField, parentId);
	}
}
