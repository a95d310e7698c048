/*
 * Single shared marker for a JSON null value: it equals itself and a null reference, has a
 * constant hash, and prints as "null".
 */
package quararix.net.sf.json;

/**
 * 代表 JSON 对象中的空值。 用 null 引用和 JSONNull 对象都可以表示。
 * 
 * 
 */
public final class JSONNull {

    /**
     * The only instance, since the constructor is private.
     */
    private static JSONNull instance = new JSONNull();

    public static JSONNull getInstance() {
        return instance;
    }

    private JSONNull() {
    }

    @Override
    public boolean equals(Object object) {
        return (object == null || object == this || object == instance);
    }

    @Override
    public int hashCode() {
        return 0x2a + "null".hashCode();
    }

    @Override
    public String toString() {
        return "null";
    }
}
