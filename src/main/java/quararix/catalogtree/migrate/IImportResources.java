package quararix.catalogtree.migrate;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import quararix.catalogtree.ImportResourceItem;

/**
 * 导入资源接口
 */
public interface IImportResources {
    /**
     * 解析导入文件中的资源
     */
    List<ImportResourceItem> parse(InputStream zipstream);

    /**
     *
     * @param fileStream
     * @param srcDsUUID2CurrentDsUUID 原数据源UUID->当前数据源UUID
     * @param dataSetName2UUID 数据集的名字和UUID的映射关系
     * @param folder 需要导入到某个目录下
     */
    void importResources(InputStream fileStream, Map<String, String> srcDsUUID2CurrentDsUUID,
                         Map<String, String> dataSetName2UUID, String folder);

}
