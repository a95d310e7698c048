/*
 * Turns colour settings into the CSS-style strings and gradient objects a chart configuration
 * uses. hex2RGB reads a six-digit hex colour plus an alpha given in percent and yields an rgb() or
 * rgba() string. toRGB also accepts rgb()/rgba() strings, only swapping in the alpha, and hands
 * anything else to hex2RGB. gradientColorConverter pairs a direction vector computed from an angle
 * with two colour stops, each built by hex2RGB. All methods are static and keep no state.
 */
package quararix.chart.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.apache.log4j.Logger;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.StringUtil;

/**
 * 转换各个颜色格式 添加渐变色的支持
 */
public final class ColorTool {
    /** 日志 */
    private static final Logger LOG = Logger.getLogger(ColorTool.class);

    /** 私有构造 */
    private ColorTool() {
    }

    /**
     * 把渐变色转换为JSON格式
     * 
     * @param startColor
     *            startColor
     * @param endColor
     *            endColor
     * @param alphaString
     *            alphaString
     * @param angle
     *            angle
     * @return JSONObject
     */
    public static JSONObject gradientColorConverter(String startColor, String endColor, String alphaString, int angle) {
        // The object holds "linearGradient", a vector [x1, y1, x2, y2] mixing plain 0 with
        // percentage strings, and "stops".
        JSONObject gradientColor = new JSONObject();

        JSONArray linear = null;
        // 坐标的格式为[f, f, f, f]
        // 设置坐标系统
        // The pattern multiplies by 100 itself, so fractions are formatted: 0.5774 gives "57.74%".
        NumberFormat formatter = new DecimalFormat("#0.00%");
        // Angles are in degrees, clockwise from the left-to-right direction (y grows downward), and
        // only the range 0 to 359 is handled. Any other value leaves linear null, so
        // "linearGradient" is stored as null. The vector starts at the corner the angle points away
        // from and ends where it leaves the box; for example, 30 degrees ends at [100%, 57.74%] and
        // 120 degrees runs from [100%, 0] to [42.26%, 100%].
        if (angle == 0) {
            linear = JSONArray.fromArray(new Object[] { 0, 0, "100%", 0 });
        } else if (angle <= 45 && angle > 0) {
            linear = JSONArray.fromArray(new Object[] { 0, 0, "100%", formatter.format(Math.tan(Math.toRadians(angle))) });
        } else if (angle < 90 && angle > 45) {
            // The cotangent gives where the vector meets the bottom edge: 60 degrees yields [0, 0,
            // "57.74%", "100%"].
            linear = JSONArray.fromArray(new Object[] { 0, 0, formatter.format(1 / Math.tan(Math.toRadians(angle))), "100%" });
        } else if (angle == 90) {
            linear = JSONArray.fromArray(new Object[] { 0, 0, 0, "100%" });
        } else if (angle <= 135 && angle > 90) {
            // The cotangent is negative in this range, so 1 + cot is below 1.
            linear = JSONArray.fromArray(new Object[] { "100%", 0, formatter.format(1 + 1 / Math.tan(Math.toRadians(angle))), "100%" });
        } else if (angle < 180 && angle > 135) {
            // Negating keeps the value positive: tan(150) is -0.5774, so the vector runs from
            // ["100%", 0] to [0, "57.74%"].
            linear = JSONArray.fromArray(new Object[] { "100%", 0, 0, formatter.format(-Math.tan(Math.toRadians(angle))) });
        } else if (angle == 180) {
            linear = JSONArray.fromArray(new Object[] { "100%", 0, 0, 0 });
        } else if (angle <= 225 && angle > 180) {
            linear = JSONArray.fromArray(new Object[] { "100%", "100%", 0, formatter.format(1 - Math.tan(Math.toRadians(angle))) });
        } else if (angle < 270 && angle > 225) {
            linear = JSONArray.fromArray(new Object[] { "100%", "100%", formatter.format(1 - 1 / Math.tan(Math.toRadians(angle))), 0 });
        } else if (angle == 270) {
            linear = JSONArray.fromArray(new Object[] { 0, "100%", 0, 0 });
        } else if (angle <= 315 && angle > 270) {
            linear = JSONArray.fromArray(new Object[] { 0, "100%", formatter.format(-1 / Math.tan(Math.toRadians(angle))), 0 });
        } else if (angle < 360 && angle > 315) {
            linear = JSONArray.fromArray(new Object[] { 0, "100%", "100%", formatter.format(1 + Math.tan(Math.toRadians(angle))) });
        }

        gradientColor.put("linearGradient", linear);

        // Each stop is a pair [offset, colour], start at offset 0 and end at 1; both colours take
        // the same alphaString, so one alpha covers the whole gradient.
        JSONArray startColorJson = new JSONArray();
        startColorJson.put(0);
        startColorJson.put(hex2RGB(startColor, alphaString));

        JSONArray endColorJson = new JSONArray();
        endColorJson.put(1);
        endColorJson.put(hex2RGB(endColor, alphaString));

        JSONArray stopsJson = new JSONArray();
        stopsJson.put(startColorJson);
        stopsJson.put(endColorJson);

        gradientColor.put("stops", stopsJson);
        return gradientColor;
    }

    /**
     * 把16进制颜色格式转成rgb字符串的形式
     * 
     * @param color
     *            color
     * @param alphaString
     *            alphaString
     * @return String
     */
    public static String hex2RGB(String color, String alphaString) {
        // Starts as white, so a color of any other length, such as "red", comes out white rather
        // than black; color must not be null because startsWith is called on it.
        String hexColor = "#FFFFFF";
        double alpha = 100;
        if (!color.startsWith("#") && color.length() == 6) {
            hexColor = "#" + color;
        } else if (color.startsWith("#") && color.length() == 7) {
            hexColor = color;
        }
        // Only a correctly sized value with non-hex digits, such as "#GG0000", reaches the black
        // fallback at the end.
        if (hexColor.matches("#([a-fA-F0-9]{2})([a-fA-F0-9]{2})([a-fA-F0-9]{2})")) {

            // With no alpha, three decimal components are written: "#ff3300" becomes
            // "rgb(255,51,0)".
            if (StringUtil.isNullOrEmpty(alphaString)) {
                StringBuffer sb = new StringBuffer("rgb(");
                sb.append(Integer.valueOf(hexColor.substring(1, 3), 16));
                sb.append("," + Integer.valueOf(hexColor.substring(3, 5), 16).toString());
                sb.append("," + Integer.valueOf(hexColor.substring(5, 7), 16).toString());
                sb.append(")");

                return sb.toString();
            } else {
                // An unparsable alpha is logged and alpha keeps its initial 100, so the colour
                // stays fully opaque.
                try {
                    alpha = Double.parseDouble(alphaString);
                } catch (NumberFormatException e) {
                    LOG.warn(e.getMessage(), e);
                }

                StringBuffer sb = new StringBuffer("rgba(");
                sb.append(Integer.valueOf(hexColor.substring(1, 3), 16));
                sb.append("," + Integer.valueOf(hexColor.substring(3, 5), 16).toString());
                sb.append("," + Integer.valueOf(hexColor.substring(5, 7), 16).toString());
                // Alpha is in percent and divided by 100: "50" gives 0.5 and "100.0" gives 1.0,
                // while the exact text "100" is written as "1".
                sb.append("," + ("100".equals(alphaString) ? "1" : String.valueOf(alpha / 100)));
                sb.append(")");

                return sb.toString();
            }
        }
        // 返回黑色的rgb值
        return "rgb(0,0,0)";
    }

    /**
     * 统一color为rgba(255, 0, 0, 1)的格式
     * 
     * @param color
     *            color
     * @param alphaString
     *            alphaString
     * @return String
     */
    public static String toRGB(String color, String alphaString) {
        if (StringUtil.isNullOrEmpty(color)) {
            return color;
        }

        // NaN marks that no alpha was given; a given alpha is turned from percent into a fraction,
        // and text that does not parse becomes 0, fully transparent.
        double alpha = Double.NaN;
        if (!StringUtil.isNullOrEmpty(alphaString)) {
            try {
                alpha = Double.parseDouble(alphaString) / 100;
            } catch (Exception e) {
                alpha = 0;
            }
        }

        if (color.startsWith("rgb")) {
            if (Double.isNaN(alpha)) {
                return color;
            }

            // At least three comma-separated parts are needed; for "rgba(255,0,255, 1)" with "50"
            // the first three are kept and the old alpha replaced, giving "rgba(255,0,255,0.5)".
            String[] colors = color.split(",");
            if (color.startsWith("rgba")) {
                return colors[0] + "," + colors[1] + "," + colors[2] + "," + String.valueOf(alpha) + ")";
            }
            // The "rgb" prefix is cut and the closing parenthesis dropped, so "rgb(255,0,0)" with
            // "50" becomes "rgba(255,0,0,0.5)".
            return "rgba" + colors[0].substring(3) + "," + colors[1] + "," + colors[2].replace(")", "") + "," + String.valueOf(alpha) + ")";
        }
        // Anything not starting with "rgb" is treated as hex, and hex2RGB reads the original
        // alphaString itself.
        return hex2RGB(color, alphaString);
    }

    /**
     * 主方法，用于单元测试
     * 
     * @param args
     *            args
     */
    public static void main(String[] args) {

        // Logs sample conversions; the calls without an alpha return their rgb/rgba input
        // unchanged.
        Logger.getLogger(ColorTool.class).info(hex2RGB("#ff3300", "100"));
        Logger.getLogger(ColorTool.class).info(toRGB("rgb(255,0,0)", "50"));
        Logger.getLogger(ColorTool.class).info(toRGB("rgb(255,0,0)", null));
        Logger.getLogger(ColorTool.class).info(toRGB("rgba(255,0,255, 1)", null));
        Logger.getLogger(ColorTool.class).info(toRGB("rgba(255,0,255, 1)", "50"));
    }
}
