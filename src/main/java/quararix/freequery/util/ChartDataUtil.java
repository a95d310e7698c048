/*
 * Picks the data format a chart field uses and turns it into the chart library's own format
 * object. getDataFormatFromDB first asks the DataFormat DAO for the named format. If that finds
 * nothing, it falls back to getDefaultDataFormat, which looks through the formats stored for the
 * value type for one whose name matches a localized default name, or else takes the first.
 * toChartDataFormat then copies the chosen format's settings onto a new chart format built for the
 * value type.
 */
package quararix.freequery.util;

import java.util.List;

import org.apache.log4j.Logger;

import quararix.freequery.repository.DataFormat;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * 图形界面转换工具类
 */
public class ChartDataUtil {
    
    private static final Logger logger = Logger.getLogger(ChartDataUtil.class);
    
    /**
     * 获取格式化对象（先指定格式、其次默认格式、否则默认值）
     */
    public static DataFormat getDataFormatFromDB(String formatName, ValueType valueType) {
        
        DataFormat dataFormat = null;
        
        // 按名称获取
        if (!StringUtil.isNullOrEmpty(formatName)) {
            dataFormat = FreeQueryDAOFactory.getDataFormatDAO().load(formatName);
        }
        
        // 否则，按默认名称获取
        if (dataFormat == null) {
            // Reached both when no name is given and when the named format is not found in the
            // repository.
            dataFormat = getDefaultDataFormat(valueType);
        }
        
        return dataFormat;
    }
    
    /**
     * 获取默认数据格式（按名称匹配、匹配失败使用该类型下第一个）
     */
    public static DataFormat getDefaultDataFormat(ValueType valueType) {

        DataFormat dataFormat = null;
        
        String name = null;
        // Types with no case here, such as LONG, leave name null, so the loop below takes the
        // first format of that type.
        switch (valueType) {
            case INTEGER:
                name = StringUtil.getLanguageValue("DefaultFormatNameInteger");
                break;
            case DOUBLE:
                name = StringUtil.getLanguageValue("DefaultFormatNameDouble");
                break;
            case STRING:
                name = StringUtil.getLanguageValue("DefaultFormatNameString");
                break;
            case TIME:
                name = StringUtil.getLanguageValue("DefaultFormatNameTime");
                break;
            case DATE:
                name = StringUtil.getLanguageValue("DefaultFormatNameDate");
                break;
            case DATETIME:
                name = StringUtil.getLanguageValue("DefaultFormatNameDatetime");
                break;                
        }
        List< DataFormat> dfs = FreeQueryDAOFactory.getDataFormatDAO().getByType(valueType);                
        if (dfs != null){
            for (DataFormat df : dfs) {
                if(name == null || name.equals(df.getName())){
                    dataFormat = df;
                    break;                    
                }
            }
            // An empty list leaves the result null; a non-empty list with no name match yields its
            // first entry.
            if(dataFormat == null && dfs.size()>0){
                dataFormat = dfs.get(0);
            }            
            return dataFormat;
        }else{
            return dataFormat;
        }        
        
    }
    
    /**
     * 将资源库中的数据格式转换为图形使用的数据格式
     */
    public static quararix.chart.data.DataFormat toChartDataFormat(DataFormat df, ValueType valueType) {
        
        // A null df still yields a chart format that carries only the value type.
        quararix.chart.data.DataFormat chartDf = new quararix.chart.data.DataFormat(valueType);
        if (df != null) { 
            chartDf.setDateFormat(df.getDate());
            chartDf.setDecimal(df.getDecimal());
            chartDf.setPrefix(df.getPrefix());
            chartDf.setScale(df.getScale());
            chartDf.setSuffix(df.getSuffix());
            chartDf.setTimeFormat(df.getTime());
            chartDf.setType(df.getType());
            
            DataFormatViewType vt = df.getViewType();
            if (vt != null) {
                // valueOf throws IllegalArgumentException if the chart enum has no constant with
                // this name.
                chartDf.setViewType(quararix.chart.data.DataFormatViewType.valueOf(vt.toString()));
            }
        }

        return chartDf;
    }
}
