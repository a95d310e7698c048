/*
 * Mutable holder of free-query settings: a grid data filter chain and an HTML generator extend
 * chain as string lists, a list of EntityAttribute UI entries, and a default dialog title. The
 * setters store the caller's list references as given, so the caller and this object share the
 * same lists.
 */
package quararix.oltp;

import java.util.List;

import quararix.freequery.config.EntityAttribute;

public class FreeQueryConfiguration {
	private List<String> gridDataFilterChain;
	private List<EntityAttribute> uiConfig;
	/**
	 * Starts as an empty string, while the three list fields stay null until their setters are
	 * called.
	 */
	private String defaultDialogTitle = "";
	private List<String> htmlGeneratorExtendChain;

	public List<String> getGridDataFilterChain() {
		return gridDataFilterChain;
	}

	public void setGridDataFilterChain(List<String> gridDataFilterChain) {
		this.gridDataFilterChain = gridDataFilterChain;
	}

	public List<EntityAttribute> getUIConfig() {
		return uiConfig;
	}

	public void setUIConfig(List<EntityAttribute> uiconfigs) {
		this.uiConfig = uiconfigs;
	}

	public String getDefaultDialogTitle() {
		return defaultDialogTitle;
	}

	public void setDefaultDialogTitle(String defaultDialogTitle) {
		this.defaultDialogTitle = defaultDialogTitle;
	}

	public List<String> getHtmlGeneratorExtendChain() {
		return htmlGeneratorExtendChain;
	}

	public void setHtmlGeneratorExtendChain(List<String> htmlGeneratorExtendChain) {
		this.htmlGeneratorExtendChain = htmlGeneratorExtendChain;
	}
}
