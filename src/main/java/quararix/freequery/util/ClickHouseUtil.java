/*
 * Supplies ClickHouse-specific replacement values: whether NULLs are auto-converted, which is
 * decided by a system config flag; the non-null value used in place of NULL for each value type;
 * and the SQL literal used as a placeholder "others" value for a data type name.
 */
package quararix.freequery.util;

import quararix.config.SystemConfigService;
import quararix.util.DBType;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class ClickHouseUtil {
    public static boolean isAutoConvertNULL(DBType dbType) {
        if (DBType.CLICK_HOUSE == dbType) {
            String value = SystemConfigService.getInstance().getValue("CLICK_HOUSE_AOTU_CONVERT_NULL");
            // Only the exact lowercase string "true" enables conversion; a missing value or "TRUE"
            // does not.
            if ("true".equals(value)) {
                return true;
            }
        }
        return false;
    }

    public static Object getConvertedNULLValue(ValueType valueType) {
        Object convertedValue = null;
        switch (valueType) {
        case DATE:
            convertedValue = "1970-01-02";
            break;
        case DATETIME:
            convertedValue = "1970-01-02 00:00:00";
            break;
        case DOUBLE:
            convertedValue = 0.0d;
            break;
        case INTEGER:
        case LONG:
            convertedValue = 0;
            break;
        // Strings and every other type, such as TIME, get an empty string.
        default:
            convertedValue = "";
        }
        return convertedValue;
    }
    
    /**
     * 根据不同类型自动返回相应的others虚拟数据
     */
    public static String getClickHouseOtherValue(String dataType) {
    	if(StringUtil.equals(dataType, "INTEGER") || StringUtil.equals(dataType, "DOUBLE")) {
    		return "0";
    	} else if(StringUtil.equals(dataType, "DATE")) {
    		return "toDate('1980-01-02')";
    	} else if(StringUtil.equals(dataType, "DATETIME")) {
    		return "toDateTime('1970-01-02 00:00:00')";
    	} else {
    		return "'other'";
    	}
    }
}
