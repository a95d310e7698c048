/*
 * One extended colour range for a map chart, held as id, alias and a definition string. The
 * constructor reads these from attributes of a single element, and saveToXml writes them back
 * under the same names.
 */
package quararix.freequery.report;

import org.w3c.dom.Element;

/**
 * 地图扩展颜色范围
 */
public class MapChartSettingExtColorRange {

    private static final String ATTR_ID = "id";

    private static final String ATTR_ALIAS = "alias";

    private static final String ATTR_DEFINE = "define";

    /**
     * 扩展颜色范围ID
     */
    private String id = "";

    /**
     * 扩展颜色范围别名
     */
    private String alias = "";

    /**
     * 扩展颜色范围的定义
     */
    private String define = "";

    /**
     * 默认构造
     */
    public MapChartSettingExtColorRange() {
    }

    /**
     * 构造
     *
     * @param element
     */
    public MapChartSettingExtColorRange(Element element) {
        // DOM getAttribute yields "" for a missing attribute, so each field stays non-null.
        this.id = element.getAttribute(ATTR_ID);
        this.alias = element.getAttribute(ATTR_ALIAS);
        this.define = element.getAttribute(ATTR_DEFINE);
    }

    /**
     * 获取扩展颜色范围ID
     *
     * @return
     */
    public String getId() {
        return id;
    }

    /**
     * 设置扩展颜色范围ID
     *
     * @param id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * 获取扩展颜色范围名称
     *
     * @return
     */
    public String getAlias() {
        return alias;
    }

    /**
     * 设置扩展颜色范围名称
     *
     * @param alias
     */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * 获取扩展颜色范围的定义
     * @return
     */
    public String getDefine() {
        return define;
    }

    /**
     * 设置扩展颜色范围的定义
     *
     * @param define
     */
    public void setDefine(String define) {
        this.define = define;
    }


    /**
     * 将属性写入给定的元素
     */
    void saveToXml(Element parent) {
        // Sets or overwrites the three attributes on the given element; the caller creates the
        // element and appends it to its parent.
        parent.setAttribute(ATTR_ID, id);
        parent.setAttribute(ATTR_ALIAS, alias);
        parent.setAttribute(ATTR_DEFINE, define);
    }
}
