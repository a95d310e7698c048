/*
 * Declares query-session operations for OLAP analysis: building and running MDX queries, paging,
 * drilling, sorting, filtering, and saving results as reports or datasets. Most methods take a
 * String queryId first. createQuery, the open methods and createDataset start from a cube, report
 * or dataset id instead, and closeQuery takes a queryId. Navigation methods hand back an IResult,
 * while the many paired getters and setters hold per-query view options. getCurrentStep,
 * goBackward and goForward move through the recorded steps of a query.
 */
package quararix.olap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import quararix.chart.IChartBO;
import quararix.olap.expression.NodeData;
import quararix.olap.meta.CustomMember;
import quararix.olap.meta.Filter;
import quararix.olap.meta.GridFilter;
import quararix.olap.meta.HiddenSetting;
import quararix.olap.meta.Member;
import quararix.olap.meta.MemberPropertySetting;
import quararix.olap.meta.NamedSet;
import quararix.olap.meta.OlapDataset;
import quararix.olap.meta.OlapParameter;
import quararix.olap.meta.OlapQuery;
import quararix.olap.meta.TableDefine;
import quararix.olap.meta.WarningBO;
import quararix.olap.query.IMember;
import quararix.olap.query.IResult;
import quararix.olap.query.querydefine.HierarchyDefine;
import quararix.olap.query.querydefine.OlapQueryDefine;
import quararix.olap.query.querydefine.SubtotalInfo;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;

public interface IOlapQueryService {
    /**
     * Entry points: createQuery starts from a cube id. openOlapReport and
     * openOlapReportWithoutInit start from a saved report id, and openOlapDataset from a dataset
     * id. Each returns a String.
     */
    String createQuery(String cubeId);
   
    String openOlapReport(String reportId);

    String openOlapDataset(String datasetId);

    String openOlapReportWithoutInit(String reportId);

    /**
     * MDX text can be set and read directly; setParameterableMdx further down is a separate setter
     * on the same query.
     */
    void setMdx(String queryId, String mdx);

    String getMdx(String queryId);

    /**
     * executeQuery runs the query and directToPage jumps to a page number, both producing an
     * IResult.
     */
    IResult executeQuery(String queryId);

    IResult directToPage(String queryId, int page);

    /**
     * Row paging (setPaging, setPageRows, getStartIndex) and column paging (setColumnPaging,
     * setPageColumns, setColumnStartIndex) are set independently. The paging setters take an int,
     * while isPaging and isColumnPaging answer with a boolean.
     */
    void setPaging(String queryId, int paging);

    void setPageColumns(String queryId, int pageColumns);

    void setColumnPaging(String queryId, int columnPaging);

    void setColumnStartIndex(String queryId, int columnStartIndex);

    void setPageRows(String queryId, int pageRows);

    int getPaging(String queryId);

    boolean isPaging(String queryId);

    int getPageRows(String queryId);

    int getColumnPaging(String queryId);

    boolean isColumnPaging(String queryId);

    int getPageColumns(String queryId);

    /**
     * addSubtotalInfo reports success as a boolean. Subtotals can be removed by name, by hierarchy
     * name, or all at once.
     */
    boolean addSubtotalInfo(String queryId, SubtotalInfo subtotalInfo);

    void delSubtotalInfoByName(String queryId, String name);

    void delSubtotalInfoByHierarchyName(String queryId, String hierarchyName);

    void clearSubtotalInfos(String queryId);

    List<SubtotalInfo> getAllSubtotalInfos(String queryId);

    void closeQuery(String queryId);

    /**
     * Axes are addressed by an int index. Dice (slicer) placement has no axis argument, and
     * removal from the dice needs only member names.
     */
    void placeMembersOnAxis(String queryId, int axis, String dimensionName, String hierarchyName, String[] memberNames);

    void placeMembersOnDice(String queryId, String dimensionName, String hierarchyName, String[] memberNames);

    /**
     * Drill, expand and collapse operations each act on one member name and return the refreshed
     * IResult.
     */
    IResult drillDown(String queryId, String memberName);

    IResult drillUp(String queryId, String memberName);

    IResult drillLevel(String queryId, String memberName, String levelName, boolean down);

    IResult expandMember(String queryId, String memberName);

    IResult collapseMember(String queryId, String memberName);

    IResult collapseOrExpandMember(String queryId, String memberName);

    /**
     * Position operations identify a cell position by its array of member names, one per hierarchy
     * on the axis.
     */
    IResult expandPosition(String queryId, String[] positionMembers);

    IResult collapsePosition(String queryId, String[] positionMembers);

    /**
     * Sorting takes direction, axis and sortMode, either by position members or by hierarchy name.
     * getSortMode, isSorting and getSortPosMembers read the state back.
     */
    IResult sort(String queryId, boolean ascending, int axis, int sortMode, String[] positionMembers);

    IResult sortByHierarchy(String queryId, boolean ascending, int axis, int sortMode, String hierarchyName);

    OlapQueryDefine getCurrentQueryState(String queryId);

    void removeMembersFromAxis(String queryId, int axis, String dimensionName, String hierarchyName, String[] memberNames);

    void removeMembersFromDice(String queryId, String[] memberNames);

    /**
     * Report persistence: saveOlapReport stores into a folder, updateOlapReport rewrites the
     * opened report, overwriteOlapReport targets a given report id with a new name and alias, and
     * deleteOlapReport needs only the report id.
     */
    void saveOlapReport(String queryId, String folderId, OlapQuery olapQuery);

    void updateOlapReport(String queryId);

    /**
     * resetMembersOnAxis replaces an axis's hierarchy definitions. moveMembers takes one
     * definition from fromAxis and supplies the resulting list for toAxis.
     */
    void resetMembersOnAxis(String queryId, int axis, List<HierarchyDefine> hierarchyDefines);

    void moveMembers(String queryId, int fromAxis, HierarchyDefine hierarchyDefine, int toAxis, List<HierarchyDefine> hierarchyDefines);

    OlapQuery getOlapQueryById(String queryId, String reportId);

    void overwriteOlapReport(String queryId, String reportId, String name, String alias);

    void deleteOlapReport(String reportId);

    /**
     * createCustomMember returns a String, while createNamedSet returns nothing.
     */
    String createCustomMember(String queryId, String name, String parentName, String expression, String formatString);

    void createNamedSet(String queryId, String name, String expression, String description);

    /**
     * Warnings are created with a String id returned, then updated, removed or listed per query.
     * reloadWarnings refreshes them.
     */
    String createWarning(String queryId, WarningBO warning);

    void updateWarning(String queryId, WarningBO warning);

    void removeWarning(String queryId, String warningId);

    List<WarningBO> getWarnings(String queryId);

    void setParameterValue(String queryId, String paramId, String value, String displayValue);

    void setParameterUseDefaultValue(String queryId, String paramId, boolean useDefaultValue);

    /**
     * Query-level custom members and named sets each offer add, list, update and get, plus two
     * separate deletions, drop and remove, by id. addNamedSet returns a NamedSet rather than an
     * id.
     */
    String addCustomMember(String queryId, CustomMember customMember);

    List<CustomMember> getCustomMembers(String queryId);

    void dropCustomMember(String queryId, String customMemberId);

    void removeCustomMember(String queryId, String customMemberId);

    void updateCustomMember(String queryId, CustomMember customMember);

    CustomMember getCustomMember(String queryId, String customMemberId);

    NamedSet addNamedSet(String queryId, NamedSet namedSet);

    List<NamedSet> getNamedSets(String queryId);

    void removeNamedSet(String queryId, String namedSetId);

    void updateNamedSet(String queryId, NamedSet namedSet);

    NamedSet getNamedSet(String queryId, String namedSetId);

    void dropNamedSet(String queryId, String namedSetId);

    /**
     * Output parameters are listed here; getOutputParameterById, setOutputParamInfo and
     * updateOutputParam below work on single ones.
     */
    List<IParameter> getOutputParamemters(String queryId);

    List<NodeData> getExprNodeSequence(String queryId, String expression);

    /**
     * Filters are kept per query by filter id. removeFilter answers with a boolean, and
     * setFilterEnable switches one on or off without removing it.
     */
    void addFilter(String queryId, Filter filter);

    void updateFilter(String queryId, Filter filter);

    Filter getFilter(String queryId, String filterId);

    List<Filter> getFilters(String queryId);

    boolean removeFilter(String queryId, String filterId);

    List<Member> getMembersFromMdx(String queryId, String mdx);

    /**
     * Head and tail text have plain getters and setters; getFormatHead and getFormatTail are
     * separate reads.
     */
    String getAlias(String queryId);

    boolean isShowParent(String queryId);

    void setShowParent(String queryId, boolean showParent);

    String getHead(String queryId);

    void setHead(String queryId, String head);

    String getTail(String queryId);

    void setTail(String queryId, String tail);

    /**
     * Row compression has two flags, compressRow and compressRowEx, each with its own getter and
     * setter; column compression has one.
     */
    boolean isCompressRow(String queryId);

    boolean isCompressRowEx(String queryId);

    void setCompressRow(String queryId, boolean compressRow);

    void setCompressRowEx(String queryId, boolean compressRowEx);

    boolean isCompressColumn(String queryId);

    void setCompressColumn(String queryId, boolean compressColumn);

    /**
     * Used custom members are a separate collection from the query custom members above, with
     * their own update and lookup by id.
     */
    List<CustomMember> getUsedCustomMembers(String queryId);

    void updateUsedCustomMember(String queryId, CustomMember customMember);

    CustomMember getUsedCustomMemberById(String queryId, String customMemberId);

    IParameterPanel getParameterPanel(String queryId);

    void reloadWarnings(String queryId);

    String getParamLayout(String queryId);

    void setParamLayout(String queryId, String paramLayout);

    void setOutputParamInfo(String queryId, String paramId, String name, String alias);

    void updateOutputParam(String queryId, OlapParameter parameter);

    /**
     * setAutoRefresh takes a boxed Boolean, while getAutoRefresh returns a primitive boolean.
     */
    void setAutoRefresh(String queryId, Boolean autoRefresh);

    boolean getAutoRefresh(String queryId);

    String replaceAllFunc(String queryId, String expression);

    /**
     * Step history: goBackward and goForward return an IResult. getCurrentStep, getStepCount and
     * getStepAllowCount report position and limits.
     */
    IResult goBackward(String queryId);

    IResult goForward(String queryId);

    int getStepAllowCount(String queryId);

    int getCurrentStep(String queryId);

    int getStepCount(String queryId);

    String getFormatHead(String queryId);

    String getFormatTail(String queryId);

    /**
     * parseMDX answers with a boolean. parseMDXDefine takes explicit MDX text and returns a
     * String.
     */
    boolean parseMDX(String queryId);

    String parseMDXDefine(String queryId, String mdx);

    void setViewSetting(String queryId, String viewSetting);

    String getViewSetting(String queryId);

    IParameter getOutputParameterById(String queryId, String paramId);

    int getSortMode(String queryId);

    boolean isSorting(String queryId);

    String[] getSortPosMembers(String queryId);

    /**
     * Global named sets and custom members can be reloaded as a whole here, or updated one id at a
     * time further down.
     */
    void reloadGlobalNamedSet(String queryId);

    void reloadGlobalCustomMember(String queryId);

    void setFilterEnable(String queryId, String filterId, boolean enable);

    int getStartIndex(String queryId);

    int getColumnStartIndex(String queryId);

    void removeChart(String queryId, String chartId);

    /**
     * Dirty state and error messages are read per query.
     */
    boolean isOlapQueryDirty(String queryId);

    List<String> getErrorList(String queryId);

    /**
     * Grid filters are keyed by a member path array. addGridFilter and getGridFilterByMemberPath
     * use the same path form.
     */
    List<GridFilter> getGridFilters(String queryId);

    void addGridFilter(String queryId, String[] memberPath, GridFilter gridFilter);

    boolean isShowGridButton(String queryId);

    void setShowGridButton(String queryId, boolean showGridButton);

    IParameter getGlobalOutputParameterById(String queryId, String paramId);

    GridFilter getGridFilterByMemberPath(String queryId, String[] memberPath);

    void setUpdatedOlapParam(String queryId, String paramId);

   List<IParameter> loadOlapQueryParameter(String queryId);

    void setParamValueByParameterPanel(String queryId, String paramId, String value, String displayValue);

    /**
     * Map navigation works by map code: look up a member, move to a map, or move back to the
     * parent map.
     */
    IMember getMemberByMapCode(String queryId, String mapCode);

    void changeToParentMap(String queryId);

    void changeToMap(String queryId, String mapCode);

    /**
     * Hierarchize and distinct are separate boolean flags for axis 0 and axis 1, each with its own
     * getter and setter.
     */
    boolean isAxis0UsedHierarchize(String queryId);

    void setAxis0UsedHierarchize(String queryId, boolean used);

    boolean isAxis1UsedHierarchize(String queryId);

    void setAxis1UsedHierarchize(String queryId, boolean used);

    boolean isAxis0UsedDistinct(String queryId);

    void setAxis0UsedDistinct(String queryId, boolean used);

    boolean isAxis1UsedDistinct(String queryId);

    void setAxis1UsedDistinct(String queryId, boolean used);

    /**
     * Member property settings are replaced as a whole list.
     */
    List<MemberPropertySetting> getMemPropSettings(String queryId);

    void setMemPropSettings(String queryId, List<MemberPropertySetting> memPropSettings);

    /**
     * Alias changes to global custom members are collected, and
     * getModifiedGlobalCustomMemberAliasMap returns them as a map from member to alias.
     */
    void setGlobalCustomMemberAlias(String queryId, String customMemberId, String alias);

    Map<CustomMember, String> getModifiedGlobalCustomMemberAliasMap(String queryId);

    /**
     * Client configuration, chart alignment and warning alignment are stored as plain strings.
     */
    String getClientConfig(String queryId);

    void setClientConfig(String queryId, String clientConfig);

    String getChartAlign(String queryId);

    void setChartAlign(String queryId, String chartAlign);

    void setParameterValueAsDefault(String queryId, String paramId);

    TableDefine getTableDefine(String queryId);

    void setTableDefine(String queryId, TableDefine tableDefine);

    /**
     * Extend functions can be added one at a time, removed by hierarchy name, listed, or replaced
     * as a whole list.
     */
    void addExtendFunction(String queryId, String extendFunction);

    void removeExtendFunctionByHierarchy(String queryId, String hierarchyName);

    List<String> getAllExtendFunction(String queryId);

    void setExtendFunction(String queryId, List<String> extendFunctions);

    boolean isAlignCenter(String queryId);

    void setAlignCenter(String queryId, boolean alignCenter);

    /**
     * The view and discover auto refresh values are ints, unlike the boolean setting above.
     */
    int getViewAutoRefresh(String queryId);

    void setViewAutoRefresh(String queryId, int viewAutoRefresh);

    int getDiscoverAutoRefresh(String queryId);

    void setDiscoverAutoRefresh(String queryId, int discoverAutoRefresh);

    String getWarningAlign(String queryId);

    void setWarningAlign(String queryId, String warningAlign);

    /**
     * Frozen column and row headers are independent flags.
     */
    boolean isFrozenColumnHeader(String queryId);

    void setFrozenColumnHeader(String queryId, boolean frozenColumnHeader);

    boolean isFrozenRowHeader(String queryId);

    void setFrozenRowHeader(String queryId, boolean frozenRowHeader);

    /**
     * Hidden settings are added one at a time. They are cleared through four calls:
     * clearHiddenSettings, clearRowHiddenSettings, clearColumnHiddenSettings and
     * clearAllHiddenSettings.
     */
    void addHiddenSetting(String queryId, HiddenSetting hiddenSetting);

    void clearHiddenSettings(String queryId);

    void clearRowHiddenSettings(String queryId);

    void clearColumnHiddenSettings(String queryId);

    String getMemberCaption(String queryId, String memberName);

    void updateGlobalCustomMember(String queryId, String customMemberId);

    void updateGlobalNamedSet(String queryId, String namedSetId);

    /**
     * Member browsing within the query uses the same startIndex and count window as the metadata
     * service.
     */
    List<Member> getChildren(String queryId, String hierarchyName, String memberName, int startIndex, int count);

    List<Member> getHierarchyRootMembers(String queryId, String dimensionName, String hierarchyName, int startIndex, int count);

    List<Member> getLevelMembers(String queryId, String hierarchyName, String levelName, int startIndex, int count);

    /**
     * replaceExpressions swaps an old expression for a new one at the given position members.
     */
    void exchangeExpressions(String queryId);

    void replaceExpressions(String queryId, String oldExpression, String newExpression, String[] positionMembers);

    void clearAllHiddenSettings(String queryId);

    /**
     * Parameter panel access: read a parameter or its display value, default values as a list, and
     * standby values as nested string lists.
     */
    IParameter getParameterByParameterPanel(String queryId, String paramId);

    String getParameterDisplayValue(String queryId, String paramId);

    List<String> getParameterDefaultValue(String queryId, String paramId);

    List<IParameter> getParameters(String queryId);

    ArrayList<ArrayList<String>> getParamStandbyValue(String queryId, String paramId);

    /**
     * createChart returns an Object array and updateChart a String; charts are listed as IChartBO
     * objects and removed by chart id.
     */
    Object[] createChart(String queryId, String chartType, String chartOption, String chartName);

    String updateChart(String queryId, String chartId, String chartType, String chartOption, String chartName);

    List<IChartBO> getCharts(String queryId);

    List<String> getAllChartOptions(String queryId);

    String getOpenMode(String queryId);

    void setOpenMode(String queryId, String openMode);

    void setParameterableMdx(String queryId, String mdx);

    /**
     * Width adaptation and aggregate use are plain boolean flags per query.
     */
    void setAdaptWidth(String queryId, boolean adaptWidth);
    boolean isAdaptWidth(String queryId);

    void setUseAggregate(String queryId, boolean useAggregate);

    boolean isUseAggregate(String queryId);

    /**
     * createDataset starts from a cube id and returns a String array. createDatasetByReport does
     * the same from an open query and a report id.
     */
    String[] createDataset(String cubeId);

    /**
     * Saving a dataset carries its name, alias, folder, parameter list and description.
     * updateOlapDataset returns a String.
     */
    void saveOlapDataset(String queryId, String name, String alias, OlapDataset dataset, OlapQuery olapQuery, String folderId, List<OlapParameter> parameters, String description);

    String updateOlapDataset(String queryId, String datasetId, String name, List<OlapParameter> parameters);
    OlapDataset getOlapDatasetById(String queryId, String datasetId);
    String[] createDatasetByReport(String queryId, String reportId);
    /**
     * useMDXQuery is a boolean flag, while the cache setting is held as a String.
     */
    void setUseMDXQuery(String queryId, boolean useMDXQuery);
    boolean isUseMDXQuery(String queryId);
    void setUseCache(String queryId, String useCache);
    String getUseCache(String queryId);
}
