/*
 * Holds one setting as a plain mutable bean: each setter stores its argument as given, with no
 * checking, so any of the three fields may be null.
 */
package quararix.sdk.service.systemconfig;

/**
 * 系统配置项：名键、值和长文本值
 */
public class SystemConfig {
	private String key;

	private String value;

	private String longValue;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLongValue() {
		return longValue;
	}

	public void setLongValue(String longValue) {
		this.longValue = longValue;
	}
}
