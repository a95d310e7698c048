/*
 * Declares the metadata side of an OLAP service. It tests connections, maintains data sources and
 * the cubes selected in them, and reads hierarchies, levels, members and level properties. It also
 * keeps per-cube custom members, named sets, purview filters, formatters, member and level
 * settings, and aliases. Most operations are keyed by string ids for a data source, cube,
 * hierarchy or folder, and they exchange model objects from the meta package. The connection-based
 * lookups take a ConnectionInfo directly and need no saved data source.
 */
package quararix.olap;

import java.util.List;

import quararix.olap.meta.ConnectionInfo;
import quararix.olap.meta.Cube;
import quararix.olap.meta.CubeFormatter;
import quararix.olap.meta.CubeInfo;
import quararix.olap.meta.CustomMember;
import quararix.olap.meta.DimensionHierarchy;
import quararix.olap.meta.Filter;
import quararix.olap.meta.LevelInfo;
import quararix.olap.meta.LevelSetting;
import quararix.olap.meta.Member;
import quararix.olap.meta.MemberSetting;
import quararix.olap.meta.NamedSet;
import quararix.olap.meta.OlapDataSource;
import quararix.olap.meta.OlapParameter;
import quararix.olap.meta.PropertyInfo;
import quararix.olap.meta.PurviewFilterClientInfo;

public interface IOlapMetadataService {
    /**
     * testConnection, getCatalogInfoList and getCubeInfoList work from a ConnectionInfo alone,
     * unlike the ById and ByDatasource variants further down.
     */
    boolean testConnection(ConnectionInfo connectionInfo);
    /**
     * Creating a data source places it in a folder and returns a String; update and delete report
     * a boolean.
     */
    String createDataSource(OlapDataSource dataSource, String folderId);
    OlapDataSource getDataSource(String dataSourceId);
    boolean updateDataSource(OlapDataSource dataSource);
    boolean deleteDataSource(String dataSourceId);
    /**
     * Cube membership is changed with CubeInfo lists for adding and for updateSelectCube, but
     * removeCubes takes full Cube objects.
     */
    boolean addCubesToDataSource(String dataSourceId, List<CubeInfo> cubeInfos);
    Cube getCube(String cubeId);
    List<String> getCatalogInfoList(ConnectionInfo connectionInfo);
    List<CubeInfo> getCubeInfoList(ConnectionInfo connectionInfo);

    List<CubeInfo> getCubeInfoListByDSId(String dataSourceId);
    List<Cube> getCubes(String dataSourceId);
    void removeCubes(String dataSourceId, List<Cube> cubes);
    boolean updateSelectCube(String dataSourceId, List<CubeInfo> cubeInfos);

    boolean syncCube(String cubeId);
    List<LevelInfo> getLevelInfoList(String hierarchyId);
    /**
     * Member lookups are paged by startIndex and count; the WithoutPurview variants below take the
     * same window arguments.
     */
    List<Member> getLevelMembers(String cubeId, String levelName, int startIndex, int count);
    /**
     * Each overload pair differs only by the checkPurview flag; the shorter form leaves that
     * choice to the implementation.
     */
    OlapParameter createOlapParameter(String folderId, String cubeId, OlapParameter parameter);
    OlapParameter createOlapParameter(String folderId, String cubeId, OlapParameter parameter, boolean checkPurview);

    OlapParameter updateOlapParameter(OlapParameter parameter);
    OlapParameter updateOlapParameter(OlapParameter parameter, boolean checkPurview);

    OlapParameter openOlapParameter(String parameterId);
    DimensionHierarchy getHierarchyById(String hierarchyId);
    /**
     * Cube-level custom members and named sets: create returns a String, update returns nothing,
     * and reads go by cube id or by item id.
     */
    String createCubeCustomMember(String cubeId, CustomMember customMember);
    void updateCubeCustomMember(CustomMember customMember);
    List<CustomMember> getCubeCustomMembers(String cubeId);
    CustomMember getCubeCustomMemberById(String customMemberId);
    String createCubeNamedSet(String cubeId, NamedSet namedSet);
    void updateCubeNamedSet(NamedSet namedSet);
    NamedSet getCubeNamedSetById(String namedSetId);
    List<NamedSet> getCubeNamedSets(String cubeId);
    List<PropertyInfo> getLevelProperties(String cubeId, String levelName);

    /**
     * Search methods pair a Filter with a dimension, hierarchy, level or parent member. All except
     * the dimension search also take a startIndex and count window.
     */
    List<Member> searchDimensionMembers(String dimensionId, Filter filter);
    List<Member> searchHierarchyMembers(String hierarchyId, Filter filter, int startIndex, int count);
    List<Member> searchLevelMembers(String cubeId, String levelName, Filter filter, int startIndex, int count);
    List<Member> searchMemberChildren(String cubeId, String memberName, Filter filter, int startIndex, int count);
    List<LevelInfo> getLevelInfoListByCubeAndHierarchyName(String cubeId, String hierarchyName);

    /**
     * Returns a single LevelInfo, not a list, despite the List in its name.
     */
    LevelInfo getLevelInfoListByCubeAndMemberName(String cubeId, String memberName);

    /**
     * Purview filters are stored per hierarchy. getHasFilterHierarchyIds lists, for a cube, the
     * hierarchy ids that have them.
     */
    boolean createPurviewFilter(String hierarchyId, List<PurviewFilterClientInfo> filterInfos);

    List<PurviewFilterClientInfo> getFilterInfo(String hierarchyId);

    List<String> getHasFilterHierarchyIds(String cubeId);
    boolean clearFiltersByHierarchyId(String hierarchyId);
    LevelInfo getLevelInfoListByHierarchyIdAndMemberName(String hierarchyId, String memberName);
    /**
     * Formatter access is split into get by cube id, set from the formatter object, and clear by
     * cube id.
     */
    CubeFormatter getCubeFormatter(String cubeId);
    void setCubeFormatter(CubeFormatter cubeFormatter);
    void clearCubeFormatter(String cubeId);
    DimensionHierarchy getHierarchyByCubeIdAndName(String cubeId, String hierarchyName);
    List<Object> getCustomMembersAndFolderByFolderId(String folderId);
    List<Object> getNamedsetsAndFolderByFolderId(String folderId);
    String getCubeIdByTreeId(String treeId);
    List<PropertyInfo> getAllLevelProperties(String cubeId, String levelName);
    /**
     * Member settings and level settings follow the same pattern. They are read by cube and name
     * or by cube, updated from the object, and cleared by cube and name with a String returned.
     */
    MemberSetting getMemberSettingByCubeIdAndName(String cubeId, String name);
    List<MemberSetting> getMemberSettingByCubeId(String cubeId);
    void updateMemberSetting(MemberSetting memberSetting);
    void clearCubeAliasSetting(String cubeId);
    String clearCubeMemberSettingByCubeAndName(String cubeId, String name);

    List<String> getDataSourceListByDatasource(OlapDataSource dataSource);

    List<Member> getChildrenWithoutPurview(String cubeId, String memberName, int startIndex, int count);

    List<Member> getLevelMembersWithoutPurview(String cubeId, String levelName, int startIndex, int count);
    LevelSetting getLevelSettingByCubeIdAndName(String cubeId, String name);
    List<LevelSetting> getLevelSettingByCubeId(String cubeId);
    void updateLevelSetting(LevelSetting levelSetting);
    String clearCubeLevelSettingByCubeAndName(String cubeId, String name);

    /**
     * Alias clearing is offered at three scopes, cube, dimension and hierarchy, each returning a
     * String.
     */
    String clearCubeAlias(String cubeId);
    String clearDimensionAlias(String cubeId, String dimensionName);

    String clearHierarchyAlias(String cubeId, String hierarchyName);

    /**
     * Takes an OlapDataSource object rather than an id, like getDataSourceListByDatasource above.
     */
    List<String> getCatalogInfoListByDatasource(OlapDataSource dataSource);
    boolean checkExpValid(String cubeId, String expression);
    /**
     * Returns all hierarchies of a cube packed into a single String, not a list.
     */
    String getAllHierarchy(String cubeId);
}
