/*
 * Binds one report parameter, stored as a DOM element with id, value and display-value attributes,
 * to a shared Parameter definition looked up by that id. Most properties read and write through to
 * the shared definition, while the value and display value stay on the element. getParamValue
 * turns the stored string into a typed ParamValue, choosing quoting, number parsing or a
 * database-specific date form from the value type and the report's business view. clone
 * deep-copies the element but shares the definition and the report.
 */
package quararix.freequery.report;

import java.io.Serializable;

import org.w3c.dom.Element;

import quararix.QuararixException;
import quararix.catalogtree.PurviewType;
import quararix.config.ISystemConfigService;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.DateValue;
import quararix.freequery.expression.MultiValue;
import quararix.freequery.expression.NumValue;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.expression.StrValue;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.Parameter;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.ComponentType;
import quararix.freequery.util.DropDownTreeExtendType;
import quararix.freequery.util.ParamExprType;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.param.IParameter;
import quararix.param.ParamType;
import quararix.util.DBType;
import quararix.util.JSONFields;
import quararix.util.StringUtil;
import quararix.util.ValueType;

@JSONFields(fields = {
			"alias", "cacheable", "cdValue", "checkDescendents", "checkedInStandby", "componentDefine", "componentType",
			"cValue", "desc", "display", "defaultType", "defaultValue", "displayValue", "extension", "id",
			"lazyLoadChild", "manual", "multSelect", "name", "referencedParameter", "paramType", "paramValue",
			"rootType", "rootValue", "standByType", "standByValue", "publicParam", "treeExtType", "type", "value",
			"dataSourceId", "useDefaultValue", "cacheableStr" })
public class ReportParameterBO extends XmlObject implements IParameter, Serializable {
	// Resolved by initParameter and null when the constructor saw no id or the search found
	// nothing; every delegating getter and setter dereferences it, so it must be resolved before
	// they are called.
	private Parameter parameter; // 引用的参数
	private SimpleReportBO report;

	// cdValue and cValue are filled only by their setters and by clone, which copies them from the
	// display-value and value attributes; later changes to the element do not update them.
	String cdValue; // 参数值
	String cValue; // 参数值
	String nameText;
	String extension;

	// The lookup is skipped when the id attribute is null or empty, leaving parameter null; report
	// is assigned after the lookup, so the lookup does not depend on it.
	public ReportParameterBO(Element elem, SimpleReportBO report) {
		super(elem);
		String id = this.getId();
		if (id != null && !"".equals(id)) {
			initParameter(this.getId());
		}
		this.report = report;
	}

	public ReportParameterBO() {
		// Passes a null element to the superclass; clone assigns elem directly right after this
		// constructor.
		super(null);
	}

	public Parameter getReferencedParameter() {
		return parameter;
	}

	public SimpleReportBO _getReport() {
		return report;
	}

	public String getAlias() {
		return parameter.getAlias();
	}

	public void setAlias(String alias) {
		parameter.setAlias(alias);
	}

	public String getId() {
		return elem.getAttribute("id");
	}

	public void setId(String id) {
		// The access check runs before initParameter and the attribute write, so if it throws,
		// neither the referenced parameter nor the id changes.
		FreeQueryModule.getInstance().getCatalogTreeModule().assertAccessible(id, PurviewType.REF);
		initParameter(id);
		elem.setAttribute("id", id);
	}

	public void setIdNoCheck(String id) {
		// Same as setId but without the access check.
		initParameter(id);
		elem.setAttribute("id", id);
	}

	/**
	 * @param fixedId
	 *            新的参数id
	 * @param originalId
	 *            原始参数的id
	 */
	public void setFixedId(String fixedId, String originalId) {
		// The element takes fixedId and is checked for access under it, but the metadata is
		// resolved from originalId, so getId and getReferencedParameter can name different
		// parameters.
		FreeQueryModule.getInstance().getCatalogTreeModule().assertAccessible(fixedId, PurviewType.REF);
		initParameter(originalId);
		elem.setAttribute("id", fixedId);
	}

	private void initParameter(String id) {
		parameter = MetaDataRuntimeContext.getInstance().searchParameter(id);
		if (parameter != null && parameter.getDataSource() != null) {
			parameter.getDataSource().getName();
		}
	}

	public String getValue() {
		return elem.getAttribute("value");
	}

	public void setValue(String value) {
		elem.setAttribute("value", value);
		// Records that a value was assigned, even an empty one; hasValue reports this flag rather
		// than inspecting the attribute.
		valueSet = true;
	}

	public String getDisplayValue() {
		return elem.getAttribute("display-value");
	}

	public void setDisplayValue(String value) {
		elem.setAttribute("display-value", value);
	}

	public String getComponentDefine() {
		return parameter.getComponentDefine();
	}

	public ComponentType getComponentType() {
		return parameter.getComponentType();
	}

	public DataSource getDataSource() {
		return parameter.getDataSource();
	}

	public ParamExprType getDefaultType() {
		return parameter.getDefaultType();
	}

	public String getDefaultValue() {
		return parameter.getDefaultValue();
	}

	public String getDesc() {
		return parameter.getDesc();
	}

	public String getName() {
		return parameter.getName();
	}

	public ParamExprType getStandByType() {
		return parameter.getStandByType();
	}

	public String getStandByValue() {
		return parameter.getStandByValue();
	}

	public ValueType getType() {
		return parameter.getType();
	}

	public int hashCode() {
		// The hash follows the referenced definition, not this object's value, so two instances
		// that share a definition hash alike.
		return parameter.hashCode();
	}

	public boolean isDisplay() {
		return parameter.isDisplay();
	}

	public boolean isManual() {
		return parameter.isManual();
	}

	public void setComponentDefine(String componentDefine) {
		parameter.setComponentDefine(componentDefine);
	}

	public void setComponentType(ComponentType componentType) {
		parameter.setComponentType(componentType);
	}

	public void setDataSource(DataSource dataSource) {
		parameter.setDataSource(dataSource);
	}

	public void setDefaultType(ParamExprType defaultType) {
		parameter.setDefaultType(defaultType);
	}

	public void setDefaultValue(String defaultValue) {
		parameter.setDefaultValue(defaultValue);
	}

	public void setDesc(String desc) {
		parameter.setDesc(desc);
	}

	public void setDisplay(boolean display) {
		parameter.setDisplay(display);
	}

	public void setManual(boolean manual) {
		parameter.setManual(manual);
	}

	public void setName(String name) {
		parameter.setName(name);
	}

	public void setStandByType(ParamExprType standByType) {
		parameter.setStandByType(standByType);
	}

	public void setStandByValue(String standByValue) {
		parameter.setStandByValue(standByValue);
	}

	public void setType(ValueType type) {
		parameter.setType(type);
	}

	public ParamExprType getRootType() {
		return parameter.getRootType();
	}

	public void setRootType(ParamExprType rootType) {
		parameter.setRootType(rootType);
	}

	public String getCheckedInStandby() {
		return parameter.getCheckedInStandby();
	}

	public void setCheckedInStandby(String checkedInStandby) {
		parameter.setCheckedInStandby(checkedInStandby);
	}

	public String getRootValue() {
		return parameter.getRootValue();
	}

	public void setRootValue(String rootValue) {
		parameter.setRootValue(rootValue);
	}

	public DropDownTreeExtendType getTreeExtType() {
		return parameter.getTreeExtType();
	}

	public void setTreeExtType(DropDownTreeExtendType treeExtType) {
		parameter.setTreeExtType(treeExtType);
	}

	public boolean isMultSelect() {
		return parameter.isMultSelect();
	}

	public void setMultSelect(boolean multSelect) {
		parameter.setMultSelect(multSelect);
	}

	public boolean isCheckDescendents() {
		return parameter.isCheckDescendents();
	}

	public boolean isLazyLoadChild() {
		return parameter.isLazyLoadChild();
	}

	/**
	 * 返回参数的值 Integer 和 Double 这两种类型的参数可以没有值, 如果没有值, 则不参与表达式计算
	 */
	public ParamValue getParamValue() {
		// An empty value returns null, so it takes no part in the expression, unless one of the
		// two noNull cases below supplies a literal.
		ParamValue o = null;
		if (StringUtil.isNullOrEmpty(getValue())) {
			// 如果该参数类型为字符串,并且是存储过程,则强制为空字符串
			if (report.getBusinessView().isProcedureView() && ValueType.STRING.equals(this.getType())) {
				// componentDefine is parsed as JSON; only the string "true" under noNull, in any
				// case, turns an empty string parameter of a procedure view into the literal ''.
				JSONObject json = new JSONObject(this.getComponentDefine());
				if (json.has("noNull")) { // 用于获取componentDefine，判断当前组件中的noNull值是否为空
					String noNull = json.getString("noNull");
					if ("true".equalsIgnoreCase(noNull)) {
						o = new StrValue("''");
					}

				}
			}
			// For ids containing _InsightFilter2_, a blank value with noNull true is wrapped in
			// quotes as is, so an empty value becomes ''; this runs second, so it overrides the
			// result of the first case when both match.
			if (this.getId().indexOf("_InsightFilter2_") > -1 && this.getValue() != null
					&& this.getValue().trim().equals("")) {
				JSONObject json = new JSONObject(this.getComponentDefine());
				if (json.has("noNull")) { // 用于获取componentDefine，判断当前组件中的noNull值是否为空
					String noNull = json.getString("noNull");
					if ("true".equalsIgnoreCase(noNull)) {
						o = new StrValue("'" + this.getValue() + "'");
					}

				}
			}
			return o;
		}
		switch (this.getType()) {
		case STRING:
			if (StringUtil.isNullOrEmpty(getValue())) {
				throw new QuararixException(FreeQueryErrorCode.REPORT_STRING_PARAM_NO_VALUE);
			} else {
				if (this.isMultSelect()) {
					// Multi-select strings get their quotes doubled but are not wrapped;
					// MultiValue receives the escaped list as is.
					String temp = StringUtil.replace(getValue(), "'", "''");
					o = new MultiValue(temp, this.getType());
				} else {
					// A value that is already a valid quoted literal, such as 'abc' or 'it''s', is
					// passed through unchanged so it is not quoted twice.
					if (isQuotedLiteral(getValue().trim())) {
						// 已带引号的值按原样使用
						o = new StrValue(getValue());
					} else {
						// Doubling quotes and wrapping turns O'Brien into 'O''Brien'.
						String temp = StringUtil.replace(getValue(), "'", "''");
						o = new StrValue("'" + temp + "'");
					}
				}
			}
			break;
		case INTEGER:
		case DOUBLE:
			if (StringUtil.isNullOrEmpty(getValue())) {
				throw new QuararixException(FreeQueryErrorCode.REPORT_NUMBER_PARAM_NO_VALUE);
			} else {
				if (this.isMultSelect()) {
					o = new MultiValue(getValue(), this.getType());
				} else {
					try {
						// INTEGER values are also parsed as Double: "3" becomes 3.0 tagged
						// INTEGER, and "abc" fails with detail "INTEGER:abc".
						Double d = Double.valueOf(getValue());
						o = new NumValue(d, this.getType());
					} catch (NumberFormatException e) {
						throw new QuararixException(FreeQueryErrorCode.PARAM_TYPE_ERROR)
								.setDetail(this.getType().name() + ":" + getValue());
					}
				}
			}
			break;
		case TIME:
		case DATE:
		case DATETIME:
			// 每次 sleep 5毫秒等待getDataSource，最多重试10次
			DataSource ds = report.getBusinessView().getDataSource();
			// With up to ten retries, the wait is bounded at roughly 50 ms; if the data source is
			// still null, the repository database type is used below.
			int time = 0;
			while (ds == null && time < 10) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
				}
				ds = report.getBusinessView().getDataSource();
				time++;
			}

			DBType dbType = ds == null ? null : ds.getDriverType();

			// The two system log time parameters use the repository database type even when the
			// view has a data source.
			if (ds == null || getName().equals("SYSTEM操作日志开始时间") || getName().equals("SYSTEM操作日志结束时间")) {
				dbType = FreeQueryModule.getInstance().getDaoModule().getRepository().getDatabaseType();
			}

			if (this.isMultSelect()) {
				o = new MultiValue(getValue(), this.getType());
				// Multi-select dates get the database type through setDBType, while single dates
				// receive it in the DateValue constructor.
				o.setDBType(dbType);
			} else {
				o = new DateValue(getValue(), this.getType(), dbType);
			}
			break;
		default:
			// Other value types pass the raw string with no quoting or escaping.
			o = new StrValue(getValue());
			break;
		}
		return o;
	}

	private static boolean isQuotedLiteral(String s) {
		// Returns true only for a value at least two characters long that starts and ends with a
		// quote and whose inner quotes all come in doubled pairs: "''" and "'it''s'" pass, while
		// "'a'b'" fails at the lone inner quote and "'''" fails because its middle quote has no
		// partner before the closing one.
		int last = s.length() - 1;
		if (last < 1 || s.charAt(0) != '\'' || s.charAt(last) != '\'') {
			return false;
		}
		for (int i = 1; i < last; i++) {
			if (s.charAt(i) == '\'') {
				if (i + 1 < last && s.charAt(i + 1) == '\'') {
					// Skips the second quote of a doubled pair so that it is not checked again as
					// an opening quote.
					i++;
				} else {
					return false;
				}
			}
		}
		return true;
	}

	public void setValue(String value, String displayValue) {
		setValue(value);
		setDisplayValue(displayValue);
	}

	public ParamType getParamType() {
		return ParamType.OLTP;
	}

	public ReportParameterBO clone() {
		ReportParameterBO rp = new ReportParameterBO();
		// The deep copy lets the clone's value and id change without touching the original, but
		// parameter and report are shared, so delegating setters on the clone change the
		// original's definition too.
		rp.elem = (Element) (this.elem.cloneNode(true));
		// The snapshot fields capture name, value and display value at clone time; valueSet and
		// useDefaultValue are not copied and start false.
		rp.setNameText(this.getName());
		rp.setCValue(this.getValue());
		rp.setCdValue(this.getDisplayValue());
		rp.parameter = this.parameter;
		rp.report = this.report;
		return rp;
	}

	public String getCdValue() {
		return cdValue;
	}

	public void setCdValue(String cdValue) {
		this.cdValue = cdValue;
	}

	public String getCValue() {
		return cValue;
	}

	public void setCValue(String value) {
		cValue = value;
	}

	public String getNameText() {
		return nameText;
	}

	public void setNameText(String idText) {
		nameText = idText;
	}

	// 判断使用默认参数值还是报表参数值
	boolean useDefaultValue = false;

	public boolean isUseDefaultValue() {
		return useDefaultValue;
	}

	public void setUseDefaultValue(boolean useDefaultValue) {
		this.useDefaultValue = useDefaultValue;
	}

	@Override
	public boolean hasValue() {
		return valueSet;
	}

	private boolean valueSet;

	public boolean isCacheable() {
		// A null setting or "system" falls back to the PARAM_AUTOCACHE system setting, and to true
		// when that is absent; parseBoolean then treats only "true", in any case, as true, so
		// "yes" gives false.
		String type = getReferencedParameter().getCacheable();
		if (type == null || type.equals("system")) {
			ISystemConfigService configService = FreeQueryModule.getInstance().getSystemConfigService();
			String value = configService.getValue("PARAM_AUTOCACHE");
			if (value == null)
				type = "true";
			else
				type = value;
		}
		return Boolean.parseBoolean(type);
	}

	public String getExtension() {
		return getReferencedParameter().getExtension();
	}

	public void setExtension(String extension) {
		getReferencedParameter().setExtension(extension);
	}

	public String getCacheableStr() {
		// Returns the raw setting, which may be null or "system", unlike isCacheable, which
		// resolves it.
		return getReferencedParameter().getCacheable();
	}

	public void setCacheableStr(String cacheable) {
		getReferencedParameter().setCacheable(cacheable);
	}

	public String getDataSourceId() {
		// Returns null when the referenced definition has no data source rather than failing.
		if (getDataSource() != null) {
			return getDataSource().getId();
		} else {
			return null;
		}
	}
}
