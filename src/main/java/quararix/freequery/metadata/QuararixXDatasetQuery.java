/*
 * Turns a SQL dataset, fetched by ID through a static provider, into the main text query of a
 * business view and fills the view from it. The constructor first resolves and stores the data
 * source ID, then sets the SQL and identifier quote, and registers the query in the view's query
 * map. It then sets the output fields as name/alias pairs, merges the dataset's cached flag into
 * the client config as autoCache, and copies each dataset field's ID, data type and format onto
 * the output field at the same index. setSQLDatasetProvider must run before any constructor or
 * getSQLDataset call, or the null static provider throws a NullPointerException.
 */
package quararix.freequery.metadata;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.util.QueryRelationType;
import quararix.net.sf.json.JSONObject;
import quararix.util.DBType;
import quararix.util.DbUtil;
import quararix.util.StringUtil;

/**
 * QuararixX数据集在解析时的Query写法
 *
 */
public class QuararixXDatasetQuery extends TextQuery {

    /**
     * SMARTBIX_DATASET
     */
    public static final String SMARTBIX_DATASET = "SMARTBIX_DATASET";

    /**
     * 构造
     *
     * @param datasetid
     *            数据集ID
     * @param businessViewBO
     *            自助数据集
     */
    public QuararixXDatasetQuery(String datasetid, BusinessViewBO businessViewBO) {
        super(businessViewBO);

        this.datasetid = datasetid;
        ISQLDatasetProvider.ISQLDataSet dataset = datasetProvider.getDataset(datasetid);

        // 处理数据源
        String datasourceId = dataset.getDatasourceId();
        DataSource dataSource = FreeQueryDAOFactory.getDataSourceDAO().load(datasourceId);
        // When no data source is found, every "_x_" in the ID becomes "-" (for example "a_x_b"
        // becomes "a-b"), and the result is stored without being loaded again.
        if (dataSource == null) {
            // 找不到数据源时，将ID中的"_x_"替换为"-"
            datasourceId = datasourceId.replace("_x_", "-");
        }
        businessViewBO.setDataSourceID(datasourceId);

        String sql = dataset.getSQL();
        // The driver type is read from businessViewBO.getDataSource() only after the data source
        // ID above has been set on the view.
        DBType dbType = businessViewBO.getDataSource().getDriverType();
        super.setIdentityQuote(DbUtil.getIdentifierQuote(dbType));
        setExpressionText(sql);
        setQueryRelation(QueryRelationType.MAIN);

        // The query is stored under its own getId(), so a later query with the same ID replaces
        // this one in the map.
        businessViewBO.getQueries().put(getId(), this);

        // 处理模型字段
        List<ISQLDatasetProvider.IField> fields = dataset.getFields();
        // The set keeps the order of the dataset's fields (the types below are matched by index)
        // and drops duplicates.
        Set<String> outputFields = new LinkedHashSet<String>();
        for (ISQLDatasetProvider.IField f : fields) {
            String name = f.getName();
            String alias = f.getAlias();
            // Each entry joins name and alias with the separator "!@#$%", so name "amt" with alias
            // "Amount" gives "amt!@#$%Amount"; only an identical name and alias pair collapses
            // into one entry.
            outputFields.add(name + "!@#$%" + alias);
        }
        businessViewBO.setOutputFields(outputFields);

        // 处理autoCache
        String clientConfig = businessViewBO.getClientConfig();
        // A null or empty config starts from an empty object; otherwise the existing keys are kept
        // and only autoCache is set or overwritten.
        JSONObject config = StringUtil.isNullOrEmpty(clientConfig) ? new JSONObject()
                : JSONObject.fromString(clientConfig);
        config.put("autoCache", dataset.getCached());
        businessViewBO.setClientConfig(config.toString());

        // 处理数据类型和格式
        List<BusinessViewOutputFieldBO> outputFieldList = businessViewBO.getOutputFieldList();
        // The loop runs over the view's output field list but reads the dataset field list by the
        // same index, so a longer output list makes fields.get(i) throw IndexOutOfBoundsException.
        for (int i = 0; i < outputFieldList.size(); i++) {
            BusinessViewOutputFieldBO outputFieldBO = outputFieldList.get(i);
            ISQLDatasetProvider.IField iField = fields.get(i);// 按下标对应数据集字段
            String fidFromId = BusinessViewOutputFieldBO.getFidFromId(iField.getId());
            outputFieldBO.setFid(fidFromId);
            outputFieldBO.setDataType(iField.getDataType());
            outputFieldBO.setDataFormat(iField.getDataFormat());
        }
    }

    private String datasetid;

    public String getDatasetid() {
        return datasetid;
    }

    /**
     * One provider is shared by every instance and by the static lookup, and it stays null until
     * the setter is called.
     */
    private static ISQLDatasetProvider datasetProvider;

    /**
     * 设置自助数据集Provider
     *
     * @param datasetProvider
     *            自助数据集Provider
     */
    public static void setSQLDatasetProvider(ISQLDatasetProvider datasetProvider) {
        QuararixXDatasetQuery.datasetProvider = datasetProvider;
    }

    /**
     * 调用provider获取自助数据集信息
     *
     * @param datasetid
     *            ID
     * @return 自助数据集
     */
    public static ISQLDatasetProvider.ISQLDataSet getSQLDataset(String datasetid) {
        // Each call goes to the provider again; nothing is cached here.
        return datasetProvider.getDataset(datasetid);
    }
}
