/*
 * Runs a user-written JavaScript under Rhino as a query data source. The only setting is the
 * script text, stored as JSON under "javaScript"; until one is set, getConfigs offers a template
 * loaded from a classpath resource. init evaluates the script once in a new scope that has the
 * globals logger and use(id). It requires the script functions init and getGridData; it takes
 * parameters, fields and usePaging from init's result and keeps the optional getRowCount and close
 * functions. Each later call enters a new Rhino context, invokes the stored functions against that
 * same scope, and converts what they return into GridData.
 */
package quararix;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import quararix.debug.Tools;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.client.simplereport.SimpleParamInfo;
import quararix.freequery.metadata.IJavaQueryData;
import quararix.freequery.metadata.JavaQueryConfig;
import quararix.freequery.metadata.JavaQueryOutputField;
import quararix.freequery.metadata.JavaQueryParameter;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.net.sf.json.JSONObject;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class JavaScriptJavaQuery implements IJavaQueryData.ISimpleDataSupportable {
    /**
     * Exposed to scripts as the global logger, and forwards each call to log4j under the logger
     * for this inner class.
     */
    public class JavaScriptLogger {
        public void log(String message) {
            Logger.getLogger(getClass()).info(message);
        }

        public void debug(String message) {
            Logger.getLogger(getClass()).debug(message);
        }

        public void warn(String message) {
            Logger.getLogger(getClass()).warn(message);
        }

        public void error(String message) {
            Logger.getLogger(getClass()).error(message);
        }

        public void info(String message) {
            Logger.getLogger(getClass()).info(message);
        }

        /**
         * Request log messages are only written at debug level.
         */
        public void addRequestLogMessage(String message) {
            debug(message);
        }
    }

    @Override
    public void loadConfigs(String configs) {
        // A null or empty string leaves the current script unchanged.
        if (!StringUtil.isNullOrEmpty(configs)) {
            JSONObject json = JSONObject.fromString(configs);
            javaScript = json.getString("javaScript");
        }
    }

    @Override
    public String saveConfigs() {
        JSONObject json = new JSONObject();
        // Produces the single-key JSON object that loadConfigs reads.
        json.put("javaScript", javaScript);
        return json.toString();
    }

    @Override
    public List<JavaQueryConfig> getConfigs() {
        // Builds a new list and config object on each call, so changing them does not change the
        // stored script.
        List<JavaQueryConfig> configs = new ArrayList<JavaQueryConfig>();
        JavaQueryConfig config = new JavaQueryConfig();
        config.setName("javaScript");
        config.setAlias("JavaScript" + StringUtil.getLanguageValue("Script"));
        config.setNotNull(true);
        configs.add(config);
        // With no script set, the template is read as UTF-8 from a resource beside this class. It
        // is not stored in javaScript, so it is read again on each call until a value is set.
        if (javaScript == null) {
            try {
                InputStream in = getClass().getResourceAsStream("JavaScriptJavaQuery.txt");
                String script = StringUtil.readFromStream(in, "UTF-8");
                config.setValue(script);
                in.close();
            } catch (IOException e) {
                // Read failures surface as the query-definition error code with the IOException as
                // cause.
                throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR, e);
            }
        } else {
            config.setValue(javaScript);
        }
        return configs;
    }

    @Override
    public void setConfigValue(String key, String value) {
        // Keys other than "javaScript" are ignored.
        if (key.equals("javaScript"))
            javaScript = value;
    }

    @Override
    public void setConfigValues(Map<String, String> configValues) {
        // Unlike setConfigValue, this sets the script to null when the map has no "javaScript"
        // entry.
        this.javaScript = configValues.get("javaScript");
    }

    @Override
    public void init() {
        // The context entered here is released in the finally block below, so the context field is
        // usable only during init.
        context = Context.enter();
        try {
            context.setApplicationClassLoader(Tools.getContextClassLoader());
            // Optimization level -1 selects interpreted mode. Rhino's
            // callFunctionWithContinuations accepts only interpreted functions, and every script
            // call in this class uses it.
            context.setOptimizationLevel(-1);
            // ImporterTopLevel gives the script importClass and importPackage. initStandardObjects
            // then adds the standard JavaScript objects onto the same scope.
            scope = new ImporterTopLevel(context);
            scope = (ScriptableObject) context.initStandardObjects(scope);
            NativeJavaObject object = new NativeJavaObject(scope, new JavaScriptLogger(), JavaScriptLogger.class);
            ScriptableObject.putProperty(scope, "logger", object);
            // use(id): 执行另一个JavaScriptJavaQuery定义中的脚本
            BaseFunction useFunction = new BaseFunction() {

                private static final long serialVersionUID = 1L;

                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    // args[0] must be a string id. The other definition's script is evaluated in
                    // the scope passed to this call, so the functions it declares become visible
                    // to the caller, and its last expression value is returned.
                    String id = (String) args[0];
                    Scriptable childScope = new NativeObject();
                    childScope.setParentScope(scope);

                    JavaQueryDefine define = FreeQueryDAOFactory.getJavaQueryDefineDAO().load(id);
                    // Rejects ids that load nothing or that belong to a definition of a different
                    // class.
                    if (define == null || !define.getClassName().equals(JavaScriptJavaQuery.class.getName())) {
                        throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR)
                                .setDetail(id + " not JavaScriptJavaQuery");
                    }
                    String script = JSONObject.fromString(define.getConfigs()).getString("javaScript");
                    return cx.evaluateString(scope, script, "used", 1, null);
                }

            };
            ScriptableObject.putProperty(scope, "use", useFunction);
            // The top-level code runs once. Function declarations become properties of the scope,
            // which is how the lookups below find them.
            context.evaluateString(scope, javaScript, "javaScript", 1, null);
            Object fn = scope.get("getGridData", scope);
            // getGridData is required; without it init fails at once.
            if (fn instanceof Callable) {
                getGridData = (Callable) fn;
            } else {
                throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR)
                        .setDetail("method getGridData not found");
            }
            fn = scope.get("init", scope);
            if (fn instanceof Callable) {
                Callable init = (Callable) fn;
                // The script's init takes no arguments and must return a plain object; any other
                // non-null result makes the cast throw ClassCastException.
                NativeObject initResult = (NativeObject) context.callFunctionWithContinuations(init, scope, new Object[0]);
                if (initResult == null) {
                    throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR).setDetail("init return null");
                }
                NativeArray paramsArray = (NativeArray) initResult.get("params");
                NativeArray fieldsArray = (NativeArray) initResult.get("fields");
                // usePaging is optional, and a non-boolean value leaves the field's previous
                // value, which is false on a new instance.
                Object usePaging = initResult.get("usePaging");
                if (usePaging instanceof Boolean) {
                    this.usePaging = (Boolean) usePaging;
                }

                if (fieldsArray == null) {
                    throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR)
                            .setDetail("init return null fields");
                }
                // The parameter list is rebuilt on every init, and an absent params array gives an
                // empty list.
                params = new ArrayList<JavaQueryParameter>();
                if (paramsArray != null) {
                    for (int i = 0; i < paramsArray.size(); i++) {
                        NativeObject paramObj = (NativeObject) paramsArray.get(i);

                        String id = (String) paramObj.get("id");
                        String name = (String) paramObj.get("name");
                        String alias = (String) paramObj.get("alias");
                        String desc = (String) paramObj.get("desc");
                        Boolean nullable = (Boolean) paramObj.get("nullable");
                        String valueTypeStr = (String) paramObj.get("valueType");
                        // valueType is matched case-insensitively to a ValueType name: "double"
                        // gives DOUBLE, an empty value gives STRING, and an unknown name makes
                        // valueOf throw IllegalArgumentException.
                        ValueType valueType = StringUtil.isNullOrEmpty(valueTypeStr) ? ValueType.STRING : ValueType
                                .valueOf(valueTypeStr.toUpperCase());

                        JavaQueryParameter param = new JavaQueryParameter();
                        param.setId(id);
                        param.setName(name);
                        param.setAlias(alias);
                        param.setDesc(desc);
                        // When nullable is omitted, the parameter keeps JavaQueryParameter's own
                        // default.
                        if (nullable != null) {
                            param.setNullable(nullable.booleanValue());
                        }
                        param.setDataType(valueType);
                        params.add(param);
                    }
                }

                fields = new ArrayList<JavaQueryOutputField>();
                for (int i = 0; i < fieldsArray.size(); i++) {
                    NativeObject fieldObj = (NativeObject) fieldsArray.get(i);
                    String id = (String) fieldObj.get("id");
                    String name = (String) fieldObj.get("name");
                    String alias = (String) fieldObj.get("alias");
                    String desc = (String) fieldObj.get("desc");
                    String valueTypeStr = (String) fieldObj.get("valueType");
                    ValueType valueType = StringUtil.isNullOrEmpty(valueTypeStr) ? ValueType.STRING : ValueType
                            .valueOf(valueTypeStr.toUpperCase());

                    JavaQueryOutputField field = new JavaQueryOutputField();
                    field.setId(id);
                    field.setName(name);
                    field.setAlias(alias);
                    field.setDesc(desc);
                    field.setDataType(valueType);
                    fields.add(field);
                }
            } else {
                throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR).setDetail("method init not found");
            }
            // getRowCount and close are optional, and their absence is handled where they are
            // used.
            fn = scope.get("getRowCount", scope);
            if (fn instanceof Callable)
                getRowCount = (Callable) fn;
            fn = scope.get("close", scope);
            if (fn instanceof Callable)
                close = (Callable) fn;
        } finally {
            // Pairs with Context.enter above; later calls enter their own contexts through
            // enterContext.
            Context.exit();
        }
    }

    @Override
    public List<JavaQueryParameter> getParameters() {
        return params;
    }

    @Override
    public List<JavaQueryOutputField> getOutputFields() {
        return fields;
    }

    @Override
    public void setParameterValue(String id, String value, String displayValue) {
        // Values are kept by id, and a repeated id overwrites the earlier one. The whole map is
        // handed to the script on every getGridData call.
        SimpleParamInfo info = new SimpleParamInfo();
        info.setValue(value);
        info.setDisplayValue(displayValue);
        paramValues.put(id, info);
    }

    @Override
    public int getRowCount() {
        if (getRowCount != null) {
            Context cx = enterContext();
            try {
                // The script's result must be a Number; it is truncated to an int by intValue.
                return ((Number) cx.callFunctionWithContinuations(getRowCount, scope, new Object[0])).intValue();
            } finally {
                Context.exit();
            }
        } else {
            // Without a script getRowCount, the total is reported as unbounded.
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public synchronized GridData getGridData(int from, int count) {
        Context cx = enterContext();
        Object value = null;
        try {
            // The arguments are the parameter map as a Java object, then from and count.
            value = cx.callFunctionWithContinuations(getGridData, scope, new Object[] { paramValues, from, count });
        } finally {
            Context.exit();
        }
        // Accepted results are an array of row arrays, or a wrapped Java GridData; anything else
        // is an error.
        if (value instanceof NativeArray) {
            NativeArray valueArray = (NativeArray) value;
            GridData data = new GridData();
            List<String> headers = new ArrayList<String>();
            // The headers come from the fields declared by init, whatever the number of cells in
            // each returned row.
            for (JavaQueryOutputField field : fields) {
                headers.add(field.getName());
            }
            data.setStringHeaders(headers);
            List<List<CellData>> datas = new ArrayList<List<CellData>>(valueArray.size());
            data.setData(datas);

            for (int i = 0; i < valueArray.size(); i++) {
                Object rowValue = valueArray.get(i);
                if (!(rowValue instanceof NativeArray)) {
                    throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR)
                            .setDetail("getGridData not return two dim array object");
                }

                NativeArray rowArray = (NativeArray) rowValue;
                List<CellData> row = new ArrayList<CellData>(rowArray.size());
                datas.add(row);
                for (int j = 0; j < rowArray.size(); j++) {
                    Object v = rowArray.get(j);
                    // Each cell must be an object with a value property and an optional
                    // displayValue property.
                    if (!(v instanceof NativeObject)) {
                        throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR)
                                .setDetail("getGridData not return two dim array object");
                    }
                    NativeObject cell = (NativeObject) v;
                    Object val = cell.get("value");
                    CellData d = new CellData();
                    d.setValue(val);
                    Object displayVal = cell.get("displayValue");
                    // Without displayValue, the display text is the value's string form, or ""
                    // when the value is null. For example, {value: "a"} displays "a".
                    if (displayVal == null) {
                        displayVal = (val == null ? "" : val.toString());
                    }
                    d.setDisplayValue(displayVal.toString());
                    row.add(d);
                }
            }
            return data;
        } else if (value instanceof NativeJavaObject) {
            NativeJavaObject javaValue = (NativeJavaObject) value;
            // A GridData built in Java by the script is passed through unchanged; a wrapped object
            // of another type fails the cast.
            return (GridData) javaValue.unwrap();
        } else {
            throw new QuararixException(FreeQueryErrorCode.JAVA_QUERY_DEFINE_CLASS_ERROR)
                    .setDetail("getGridData not return two dim array object");
        }
    }

    @Override
    public void close() {
        // The script's close runs only if it was defined. The references are cleared afterwards,
        // so init must run again before any further queries.
        if (close != null) {
            Context cx = enterContext();
            try {
                cx.callFunctionWithContinuations(close, scope, new Object[0]);
            } finally {
                Context.exit();
            }
        }
        scope = null;
        getGridData = null;
        getRowCount = null;
        close = null;
    }

    @Override
    public boolean isSimpleData() {
        // A script that set usePaging to true is not treated as simple data.
        return !usePaging;
    }

    /**
     * Each caller must pair this with Context.exit in a finally block. The same settings as init
     * are used so that the interpreted functions stored there can be called with continuations.
     */
    private static Context enterContext() {
        Context cx = Context.enter();
        cx.setApplicationClassLoader(Tools.getContextClassLoader());
        cx.setOptimizationLevel(-1);
        return cx;
    }

    private String javaScript;
    private List<JavaQueryParameter> params;
    private List<JavaQueryOutputField> fields;
    private boolean usePaging;
    /**
     * Valid only while init is running.
     */
    private Context context;
    private ScriptableObject scope;
    private Callable getGridData;
    private Callable getRowCount;
    private Callable close;

    /**
     * Keeps values across getGridData calls; entries are only added or overwritten, never removed.
     */
    private Map<String, SimpleParamInfo> paramValues = new HashMap<String, SimpleParamInfo>();

}
