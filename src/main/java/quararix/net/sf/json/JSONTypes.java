package quararix.net.sf.json;

/**
 * 常量，可以用作表示 JSON 数据类型的名称。
 * 
 * 
 */
public interface JSONTypes {
    /**
     * JSON 数组
     */
    public static final String ARRAY = "array";

    /**
     * Java 布尔值
     */
    public static final String BOOLEAN = "boolean";

    /**
     * Java 浮点值
     */
    public static final String FLOAT = "float";

    /**
     * Java 函数
     */
    public static final String FUNCTION = "function";

    /**
     * Java 整数
     */
    public static final String INTEGER = "integer";

    /**
     * Java 整数或浮点数
     */
    public static final String NUMBER = "number";

    /**
     * JSON 对象
     */
    public static final String OBJECT = "object";

    /**
     * Java 字符串
     */
    public static final String STRING = "string";
}
