package quararix.freequery.util;

/**
 * 可二次发布的终端类型
 *
 */
public enum PublishThemeDeviceType {

	/**
	 * ordinal() follows declaration order: PC 0, PAD 1, PHONE 2.
	 */
	PC, //电脑
	PAD,
	PHONE; //(移动)手机
	
}
