/*
 * Resolves metadata objects by id for the current request: business views, queries, tables, fields
 * and parameters. A business view is looked for first among the HttpSession attributes and copied
 * into a request-scoped map stored under BUSINESSVIEWPOOL; if neither has it, it is borrowed from
 * BusinessViewBOPool. Query, field and parameter searches derive the owning view's id from their
 * own id and then go through that same lookup. When no view-owned object applies, they fall back
 * to DAOs from FreeQueryDAOFactory or to session attributes. All request and session state is
 * reached through FreeQueryModule's state module, so results depend on the request and session
 * that module currently exposes.
 */
package quararix.freequery.statemanager;

import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import quararix.catalogtree.ICatalogElement;
import quararix.freequery.client.businesstheme.BusinessThemeService;
import quararix.freequery.metadata.AbstractFieldBO;
import quararix.freequery.metadata.AbstractQuery;
import quararix.freequery.metadata.AbstractTable;
import quararix.freequery.metadata.BasicTableBO;
import quararix.freequery.metadata.BusinessAttributeBO;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.TextFieldBO;
import quararix.freequery.repository.BasicTable;
import quararix.freequery.repository.BusinessAttribute;
import quararix.freequery.repository.Filter;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.Parameter;
import quararix.freequery.util.ComponentType;
import quararix.freequery.util.FieldType;
import quararix.freequery.util.ParamExprType;
import quararix.freequery.util.ParameterType;
import quararix.freequery.util.TableFieldUtil;
import quararix.oltp.FreeQueryModule;
import quararix.pool.BusinessViewBOPool;
import quararix.state.IStateModule;
import quararix.util.ValueType;

public class MetaDataRuntimeContext {
    /**
     * Created on the first getInstance call and shared by every caller afterwards.
     */
    private static MetaDataRuntimeContext _instance;

    public static MetaDataRuntimeContext getInstance() {
        if (_instance == null) {
            _instance = new MetaDataRuntimeContext();
        }
        return _instance;
    }

    /**
     * On the first call in a request, creates an empty map and registers it as a request
     * attribute. Later calls in the same request get that same map back, so puts and gets share
     * it.
     */
    private Map<String, BusinessViewBO> getRequestBusinessViewMap() {
        Map<String, BusinessViewBO> requestBizViewPool = (Map<String,BusinessViewBO>)FreeQueryModule.getInstance().getStateModule()
                .
                getRequestAttribute(BUSINESSVIEWPOOL);

        if (requestBizViewPool == null) {
            requestBizViewPool = new HashMap<String, BusinessViewBO>();
            FreeQueryModule.getInstance().getStateModule().setRequestAttribute
                    (BUSINESSVIEWPOOL, requestBizViewPool);
        }
        return requestBizViewPool;
    }

    private MetaDataRuntimeContext() {
    }

    /**
     * Keyed by the view's own id, and null values are ignored. Synchronized on the singleton, so
     * put and remove calls from all threads are serialized.
     */
    public synchronized void putRequestBusinessViewBO(BusinessViewBO value) {
        if (value == null) return;
        getRequestBusinessViewMap().put(value.getId(), value);
    }

    /**
     * The explicit key lets a view be stored under an id other than its own. A null value is
     * ignored here too.
     */
    public synchronized void putRequestBusinessViewBO(String key,
            BusinessViewBO value) {
        if (value == null) return;
        getRequestBusinessViewMap().put(key, value);
    }

    public synchronized void removeBusinessViewBOFromMap(String key) {
        getRequestBusinessViewMap().remove(key);
    }

    public synchronized void removeBusinessViewBOFromMap(BusinessViewBO value) {
        // value must be non-null, because its id is read to build the key.
        removeBusinessViewBOFromMap(value.getId());
    }

    public static final String BUSINESSVIEWPOOL = "businessViewPool";
    public static final String FILTER_MAP = "filterMap";

    /**
     * Returns the first session attribute that is a BusinessViewBO with an id equal to bizViewId,
     * or null if there is none.
     */
    private BusinessViewBO findBizViewBOFromSession(String bizViewId) {
        HttpSession session = FreeQueryModule.getInstance().getStateModule().getSession();
        if (session == null)
            return null;

        int i = 0;
        // Each ConcurrentModificationException restarts the scan from the beginning. After the
        // tenth in a row, i reaches 10 and the method gives up with null.
        final int count = 10;
        // the session may be modified concurrently; retry the scan a limited number of times
        while (true) {
            try {
                Enumeration<String> attributeNames = session
                        .getAttributeNames();
                if (attributeNames != null) {
                    while (attributeNames.hasMoreElements()) {
                        String name = attributeNames.nextElement();
                        Object value = session.getAttribute(name);
                        // A null bizViewId never matches, because equals(null) is false.
                        if (value != null && value instanceof BusinessViewBO && ((BusinessViewBO) value).getId()
                                .equals(bizViewId)) {
                            return (BusinessViewBO) value;
                        }
                    }
                    // A full scan with no match leaves the retry loop and returns null.
                    break;
                } else {
                    return null;
                }
            } catch (ConcurrentModificationException e) {
                Logger.getLogger(getClass()).warn(e.getMessage());
                if (++i == count) {
                    break;
                }
            }
        }
        return null;
    }

    private BusinessViewBO getBusinessViewBO(String id) {
        // A copy found in the session is written into the request map first, replacing any entry
        // with the same id. The lookup below therefore returns the session version.
        BusinessViewBO tmpViewBO = findBizViewBOFromSession(id);
        if (tmpViewBO != null) {
            getInstance().putRequestBusinessViewBO(tmpViewBO);
        }

        BusinessViewBO ret = null;
        ret = getRequestBusinessViewMap().get(id);
        if (ret == null) {
            // The pool is reached only when neither the session nor the request map has the id.
            // The borrowed view is returned without being added to the request map, so the next
            // call for the same id borrows again.
            ret = BusinessViewBOPool.getInstance().borrowObject(id);

        }
        return ret;
    }

    public AbstractQuery searchQuery(String ID) {
        // Example: the query id is mapped to its view's id, and that view is then asked for the
        // query. The view must be found, because getQueryById is called on it without a check.
        String tmpId = TableFieldUtil.getBusinessViewIdByQueryId(ID);
        BusinessViewBO tmpView = searchBusinessView(tmpId);
        return tmpView.getQueryById(ID);
    }

    public AbstractTable searchInnerTable(String ID) {
        // Ids starting with "TAB." or "TABREF" are loaded from the basic-table DAO and wrapped in
        // a new BasicTableBO on each call. All other ids are treated as business view ids.
        if (ID.startsWith("TAB.") || ID.startsWith("TABREF")) {
            BasicTable tmpOriginalTable = FreeQueryDAOFactory.
                    getBasicTableDAO().load(ID);
            if (tmpOriginalTable != null) {
                return new BasicTableBO(tmpOriginalTable);
            }
        } else {
            BusinessViewBO tmpInnerTable = searchBusinessView(ID);
            if (tmpInnerTable != null) {
                return tmpInnerTable;
            }
        }
        return null;
    }

    public AbstractFieldBO searchAbstractFieldBO(String ID) {
        // The field kind is parsed from the id itself. View-owned fields are resolved through
        // their view, text fields are built from the id, and business attributes are resolved
        // through the theme service.
        FieldType fieldType = TableFieldUtil.parseFieldTypeFromID(ID);
        String tmpId;
        BusinessViewBO tmpView;
        switch (fieldType) {
        case BUSINESSVIEW_CALC_FIELD:
            tmpId = TableFieldUtil.getBusinessViewIdByFieldId(ID);
            tmpView = searchBusinessView(tmpId);
            if (tmpView != null) {
                // Once the view is found, its answer is returned even if it is null. The DAO
                // fallback below is used only when the view itself is missing.
                return tmpView.getBusinessViewCalcField(ID);
            }
            break;
        case BUSINESSVIEW_OUTPUT_FIELD:
            tmpId = TableFieldUtil.getBusinessViewIdByFieldId(ID);
            tmpView = searchBusinessView(tmpId);
            if (tmpView != null) {
                return tmpView.getOutputFieldById(ID);
            }
            break;
        case TEXT_FIELD:
            // Example: "TEXT_FIELD.abc" gives a TextFieldBO built from "abc". No lookup is made.
            return new TextFieldBO(ID.substring("TEXT_FIELD.".length()));
        case BUSINESS_ATTRIBUTE:
            String themeName = TableFieldUtil.getThemeNameByBizAttrId(ID);
            // The theme name is read from the attribute id and mapped to a client id. A null
            // client id or a missing attribute falls through to the DAO.
            String themeClientId = BusinessThemeService.getInstance().getThemeClientIDByName(themeName);
            if (themeClientId!=null) {
                BusinessAttribute attr = BusinessThemeService.getInstance().getBusinessAttribute(themeClientId, ID);
                if (attr!=null)
                    return new BusinessAttributeBO(attr);
            }
            break;
        }
        // Reached for field types with no case above and for every case that breaks.
        return FreeQueryDAOFactory.getCommonDAO().searchAbstractFieldBO(ID);
    }

    public BusinessViewBO searchBusinessView(String ID) {


        // Delegates to the session, then request map, then pool lookup in getBusinessViewBO.
        return getBusinessViewBO(ID);
    }

    /**
     * Same session scan as findBizViewBOFromSession, but for Parameter attributes. A
     * ConcurrentModificationException restarts the scan with no retry count and no log entry.
     */
    private Parameter findParameterFromSession(String paramId) {
        HttpSession session =
                FreeQueryModule.getInstance().
                getStateModule().getSession();
        if (session == null)
            return null;
        while (true) {
            try {
                Enumeration<String> attributeNames = session
                        .getAttributeNames();
                if (attributeNames != null) {
                    while (attributeNames.hasMoreElements()) {
                        String name = attributeNames.nextElement();
                        Object value = session.getAttribute(name);
                        if (value != null && value instanceof Parameter &&
                                ((Parameter) value).getId().equals(paramId)) {
                            return (Parameter) value;
                        }
                    }
                    break;
                } else {
                    return null;
                }
            } catch (ConcurrentModificationException e) {
            }
        }
        return null;
    }

    public Parameter searchParameter(String ID) {
        Parameter rtn = null;
        ParameterType paramType = TableFieldUtil.getParamTypeByParamId(ID);
        String viewId = TableFieldUtil.getBusinessViewIdByParamId(ID);
        // OUTPUT parameters are owned by the view whose id is derived from the parameter id.
        if (paramType != null && paramType.equals(ParameterType.OUTPUT)) {
            BusinessViewBO businessViewBO = searchBusinessView(viewId);
            if (businessViewBO != null) {
                try {

                    // If the resolved view throws NullPointerException, a pooled copy is borrowed
                    // and asked again. A second exception there propagates to the caller.
                    return businessViewBO.searchParameter(ID);
                } catch (NullPointerException e) {
                    businessViewBO = BusinessViewBOPool.getInstance().
                            borrowObject(viewId);
                    return businessViewBO.searchParameter(ID);
                }

            }
        } else if (paramType != null && paramType.equals(ParameterType.CUSTOM)) {
            BusinessViewBO businessViewBO = searchBusinessView(viewId);

            if (businessViewBO != null) {
                // CUSTOM parameters are read from the view's workspace.
                return businessViewBO.getWorkspace().getCustomParam(ID);
            }

        } else {

            // "APPARAM." ids are never stored. A new Parameter is built on each call from the
            // catalog element with the same id, with fixed MDX and OLAP member settings, and null
            // is returned when no such element exists.
            if (ID.startsWith("APPARAM.")) {
                Parameter p = new Parameter();
                p.setId(ID);
                ICatalogElement element = FreeQueryModule.getInstance().
                        getCatalogTreeModule().getCatalogElementById(ID);
                if (element == null) {
                    return null;
                } else {
                    p.setName(element.getName());
                    p.setAlias(element.getAlias());
                    p.setDesc(element.getDesc());
                    p.setDefaultType(ParamExprType.MDX);
                    p.setStandByType(ParamExprType.MDX);
                    p.setComponentType(ComponentType.OLAPMEMBERPARAM);
                    p.setComponentDefine("{}");
                    p.setDisplay(true);
                    p.setType(ValueType.UNKNOWN);
                    return p;
                }
            } else {
                // Any other id is loaded from the parameter DAO first and looked for among session
                // attributes only when the DAO returns null.
                rtn = FreeQueryDAOFactory.getParameterDAO().load(
                        ID);
                if (rtn == null) {
                    rtn = findParameterFromSession(ID);
                }
                if (rtn != null) {
                    try {
                        // The name is read and discarded. Any exception, including one from a null
                        // data source, is logged, and the parameter is still returned.
                        rtn.getDataSource().getName();
                    } catch (Exception e) {
                        Logger.getLogger(this.getClass()).
                                error(e.getMessage(), e);
                    }
                }
            }
        }
        // Stays null for an OUTPUT or CUSTOM id whose view is not found.
        return rtn;
    }

    /**
     * Stored as a request attribute under "RequestParamIndexCounter" and created empty on first
     * use. Callers change the returned map directly.
     */
    public Map<String, Integer> getRequestParamIndexCounterMap() {
        String key = "RequestParamIndexCounter";
        IStateModule stateModule = FreeQueryModule.getInstance()
                .getStateModule();
        Map<String, Integer> paramIndexCounter = (Map<String, Integer>) stateModule
                .getRequestAttribute(key);
        if (paramIndexCounter == null) {
            paramIndexCounter = new HashMap<String, Integer>();
            stateModule.setRequestAttribute(key, paramIndexCounter);
        }
        return paramIndexCounter;
    }

    /**
     * Returns null when the FILTER_MAP session attribute is missing, is not a HashMap, or has no
     * entry for filterId.
     */
    public Filter getFilterFromSession(String filterId) {
        Filter result = null;
        IStateModule stateModule = FreeQueryModule.getInstance()
                .getStateModule();
        Object attr = stateModule.getSessionAttribute(FILTER_MAP);
        if (attr != null && attr instanceof HashMap<?, ?>) {
            HashMap<String, Filter> map = (HashMap<String, Filter>) attr;
            result = map.get(filterId);
        }
        return result;
    }
}
