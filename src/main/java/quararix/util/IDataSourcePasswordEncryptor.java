package quararix.util;

/**
 * Implementations choose reversible encryption for stored passwords, or a one-way hash.
 */
public interface IDataSourcePasswordEncryptor {

	/**
	 * 对密码进行可逆加密
	 * @param decryptStr 没有加密的密码
	 * @return 加密密文
	 */
	String encrypt(String decryptStr);
	
	/**
	 * @param secureStr 加密字符串
	 * @return 没有加密的明文
	 */
	String decrypt(String secureStr);
	/**
	 * 对密码进行不可逆加密
	 * @param inputPlainText 没有加密的密码
	 * @return 加密文本
	 */
	String hashCode(String inputPlainText);
	
	/**
	 * 获取加密类型
	 */
	String getEncrypType();

}
