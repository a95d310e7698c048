/*
 * Mutable bean for one map region's measure: the measure id, name, raw and display values, the
 * region id that is matched inside the map, and a prefix and suffix for display. Every field
 * starts as an empty string rather than null, so getters on a new instance return "".
 */
package quararix.freequery.report;

/**
 * 地图图形数据
 * 
 */
public class MapChartData {


    private String msrId = "";

    private String msrValue = "";

    private String mapInnerId = "";     //地图内部id

    private String showPrefix = "";        //前缀

    private String showPostfix = "";        //后缀


    private String msrName = "";

    private String msrDisplayValue = "";

    public String getMsrDisplayValue() {
        return msrDisplayValue;
    }

    public void setMsrDisplayValue(String msrDisplayValue) {
        this.msrDisplayValue = msrDisplayValue;
    }

    public String getMsrName() {
        return msrName;
    }

    public void setMsrName(String msrName) {
        this.msrName = msrName;
    }


    /**
     * 度量字段id
     */
    public String getMsrId() {
        return msrId;
    }

    public void setMsrId(String msrId) {
        this.msrId = msrId;
    }

    /**
     * 度量字段的值
     */
    public String getMsrValue() {
        return msrValue;
    }

    public void setMsrValue(String msrValue) {
        this.msrValue = msrValue;
    }

    /**
     * 维度字段的值, 要与地图内部匹配的id
     */
    public String getMapInnerId() {
        return mapInnerId;
    }

    public void setMapInnerId(String mapInnerId) {
        this.mapInnerId = mapInnerId;
    }

    /**
     * 前缀
     */
    public String getShowPrefix() {
        return showPrefix;
    }

    public void setShowPrefix(String showPrefix) {
        this.showPrefix = showPrefix;
    }


    /**
     * 后缀
     */
    public String getShowPostfix() {
        return showPostfix;
    }

    public void setShowPostfix(String showPostfix) {
        this.showPostfix = showPostfix;
    }


}
