/*
 * Map-chart settings read from and written to a DOM element. The map id, current id, drill-down
 * flag and colour range are attributes of the element itself. The extended colour ranges sit under
 * a nested extColorRanges element, one extColorRange child each, and are delegated to
 * MapChartSettingExtColorRange. The constructor and saveToXml use the same names, so saved
 * settings can be read back.
 */
package quararix.freequery.report;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 地图图形设置
 */
public class MapChartDefine {
    /**
     * 度量的颜色范围
     */
    private static final String EL_COLORRANGE = "colorRange";
    
    /**
     * 颜色元素
     */
    private static final String EL_COLOR = "color";
    
    /**
     * 地图的id
     */
    private static final String ATTR_ID = "id";
    
    /**
     * 当前地图id
     */
    private static final String ATTR_CURRENTID = "currentId";
    
    /**
     * 是否允许下钻
     */
    private static final String ATTR_DRILLDOWNENABLED = "drillDownEnabled";

    /**
     * 地图扩展颜色范围
     */
    private static final String EL_EXTCOLORRANGES = "extColorRanges";
    private static final String EL_EXTCOLORRANGE = "extColorRange";

    /**
     * 地图ID
     */
    private String id = "";

    /**
     * 当前地图ID
     */
    private String currentId = "";

    /**
     * 是否允许下钻
     */
    private boolean drillDownEnabled = false;

    /**
     * 度量的色阶范围
     */
    private String colorRange = "";

    /**
     * 地图扩展颜色范围
     */
    private List<MapChartSettingExtColorRange> extColorRanges = new ArrayList<MapChartSettingExtColorRange>();

    /**
     * 默认构造
     */
    public MapChartDefine() {
    }

    /**
     * 构造
     * @param element
     */
    public MapChartDefine(Element element) {
        // DOM getAttribute returns "" for a missing attribute, so absent ids and colour range
        // become empty strings.
        id = element.getAttribute(ATTR_ID);
        currentId = element.getAttribute(ATTR_CURRENTID);
        // Boolean.valueOf gives true only for "true" in any letter case; a missing or empty
        // attribute gives false.
        drillDownEnabled = Boolean.valueOf(element.getAttribute(ATTR_DRILLDOWNENABLED));
        colorRange = element.getAttribute( EL_COLORRANGE );

        // getElementsByTagName searches all descendants; the element must contain an
        // extColorRanges element, and only the first one found supplies the ranges.
        NodeList nodeList = element.getElementsByTagName(EL_EXTCOLORRANGES);
        Element extColorRangesEl = (Element)nodeList.item(0);
        nodeList = extColorRangesEl.getElementsByTagName(EL_EXTCOLORRANGE);
        for (int i = 0; i < nodeList.getLength(); i++) {
            extColorRanges.add(new MapChartSettingExtColorRange((Element)nodeList.item(i)));
        }
    }

    /**
     * 获取地图ID
     * @return
     */
    public String getId() {
		return id;
	}

    /**
     * 设置地图ID
     * @param id
     */
	public void setId(String id) {
		this.id = id;
	}

    /**
     * 当前地图ID
     * @return
     */
	public String getCurrentId() {
        return currentId;
    }

    /**
     * 设置当前地图ID
     * @param currentId
     */
    public void setCurrentId(String currentId) {
        this.currentId = currentId;
    }

    /**
     * 获取钻取标识
     * @return
     */
    public boolean isDrillDownEnabled() {
        return drillDownEnabled;
    }

    /**
     * 设置钻取标识
     * @param drillDownEnabled
     */
    public void setDrillDownEnabled(boolean drillDownEnabled) {
        this.drillDownEnabled = drillDownEnabled;
    }

    /**
     * 获取色阶颜色范围
     * @return colorRange
     */
    public String getColorRange() {
        return colorRange;
    }

    /**
     * 设置色阶颜色范围
     * @param colorRange
     */
    public void setColorRange( String colorRange ) {
        this.colorRange = colorRange;
    }

    /**
     * 地图扩展颜色范围
     * @return
     */
    public List<MapChartSettingExtColorRange> getExtColorRanges() {
        return extColorRanges;
    }

    /**
     * 设置地图扩展颜色范围
     * @param extColorRanges
     */
    public void setExtColorRanges(List<MapChartSettingExtColorRange> extColorRanges) {
        // Stores the given list itself, and getExtColorRanges returns it as is, so later changes
        // through either reference are shared.
        this.extColorRanges = extColorRanges;
    }


    /**
     * 将设置写入给定的元素
     */
    void saveToXml(Element parent) {
        Document doc = parent.getOwnerDocument();
        parent.setAttribute(ATTR_ID, id);
        parent.setAttribute(ATTR_CURRENTID, currentId);
        parent.setAttribute(ATTR_DRILLDOWNENABLED, Boolean.toString(drillDownEnabled));
        parent.setAttribute(EL_COLORRANGE, colorRange);
        // A new extColorRanges child is appended on each call, so saving twice into the same
        // element leaves two such children.
        Element extColorRangesEl = doc.createElement(EL_EXTCOLORRANGES);
        parent.appendChild(extColorRangesEl);
        for (MapChartSettingExtColorRange extColorRange : extColorRanges) {
            Element extColorRangeEl = doc.createElement(EL_EXTCOLORRANGE);
            extColorRange.saveToXml(extColorRangeEl);
            extColorRangesEl.appendChild(extColorRangeEl);
        }
    }


}
