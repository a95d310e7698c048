/*
 * Pairs a ReportField with an orderByType string used for custom ordering. Every getter except
 * getOrderByType delegates to the wrapped field. A wrapper built with a null ReportField therefore
 * throws NullPointerException on those getters, while getOrderByType still works. The fields are
 * package-private and not final, so classes in this package can reassign them.
 */
package quararix.freequery.client.simplereport;

import quararix.freequery.report.ReportField;
import quararix.freequery.util.AggregateMethod;
import quararix.util.ValueType;

/**
 * 对ReportField的封装，多加了orderByType属性，用于处理自定义排序
 *
 */
public class ReportFieldWrapper {
    ReportField reportField;
    String orderByType;
    public ReportFieldWrapper(ReportField reportField, String orderByType){
        this.reportField = reportField;
        this.orderByType = orderByType;
    }
    public String getOrderByType() {
        return orderByType;
    }

    public String getAlias(){
        return this.reportField.getAlias();
    }
    public String getId(){
        return this.reportField.getId();
    }
    public String getFormat(){
        return this.reportField.getFormat();
    }
    public AggregateMethod getAggregateMethod() {
        return this.reportField.getAggregateMethod();
    }
    public ValueType getDataType() {
        return this.reportField.getDataType();
    }
    public String getDataFormat() {
        return this.reportField.getDataFormat();
    }
    public String getDesc() {
        return this.reportField.getDesc();
    }
}
