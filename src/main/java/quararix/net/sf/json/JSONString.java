package quararix.net.sf.json;

/**
 * 通过 JSONString 接口，可以对 toString() 的结果进行完全控制。 任何 JSONString 转换为 JSON 文本， 应为有效的 JSON
 * 的文本。
 * 
 * 
 */
public interface JSONString {

    /**
     * The returned text is written as is and must be valid JSON.
     */
    public String toJSONString();
}
