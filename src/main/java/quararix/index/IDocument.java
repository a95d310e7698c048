package quararix.index;

import java.io.Serializable;
import java.util.List;

/**
 * 索引文档的接口
 */
public interface IDocument extends Serializable{
	/**
	 * 获取文件的工程编码
	 * @return
	 */
	public String getId();
	/**
	 * 获取文件的名称
	 * @return
	 */
	public String getName();
	/**
	 * 获取文件的别名
	 * @return
	 */
	public String getAlias();
	/**
	 * 获取文件的描述信息
	 * @return
	 */
	public String getDesc();
	/**
	 * 获取文件的种类
	 * @return
	 */
	public String getType();
	
	/**
	 * 获取文件所在的路径
	 * @return
	 */
	public String getPath();
	/**
	 * 获取文件的内容
	 * @return
	 */
	public String getContent();
	/**
	 * 取得引用了哪些对象。
	 * @return
	 */
	public List<String> getRefid();
	/**
	 * 取得被哪些对象依赖。
	 * 
	 * @return
	 */
	public List<String> getAffid();
	/**
	 * 获取文件class，引用还是被引用的
	 * @return
	 */
	public String getFlag();

	/**
	 * Ordering key for the document; only the int type is fixed by this interface, so callers
	 * should not assume a range or start value.
	 */
	public int getDocOrder();
	
	/**
	 * 获取该对象最后的一次修改时间
	 */
	public String getLastModified();
	
	/**
	 * 文档额外信息
	 */
	public String getExtended();
}
