package quararix.freequery.client.urllink;

import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.CatalogTreeModule;
import quararix.framework.IModule;
import quararix.freequery.fileresource.FileResourceBO;
import quararix.freequery.repository.FileResource;
import quararix.freequery.repository.FileResourceDAO;
import quararix.freequery.repository.URLLink;
import quararix.freequery.repository.URLLinkDAO;
import quararix.net.sf.json.JSONObject;
import quararix.util.StringUtil;

/**
 * Module for URL link and file resource records. Most methods pass straight through to the DAO or
 * business object.
 */
public class URLLinkService implements IModule {
	
	protected URLLinkService(){		
	}
	
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static URLLinkService urlLinkService = new URLLinkService();

	public static URLLinkService getInstance() {
		return urlLinkService;
	}

	/**
	 * 创建URL链接
	 * 
	 * @param parentFolderId
	 *            父节点id
	 * @param urlName
	 *            链接名称
	 * @param urlAlias
	 *            链接别名
	 * @param urlDesc
	 *            链接描述
	 * @param url
	 *            url地址
	 * @param setting
	 *            设置
	 */
	public String createURLLink(String parentFolderId, String urlName, String urlAlias, String urlDesc, String url, String setting) {
		return URLLinkDAO.getInstance().createURLLink(parentFolderId, urlName, urlAlias, urlDesc, url, setting);
	}

	/**
	 * 更新URL链接
	 * 
	 * @param urlID
	 *            url链接id
	 * @param urlAlias
	 *            链接别名
	 * @param urlDesc
	 *            链接描述
	 * @param url
	 *            url地址
	 * @param setting
	 *            设置
	 */
	public void updateURLLink(String urlID, String urlAlias, String urlDesc, String url, String setting) {
		// A null or empty alias is replaced by the stored link's name, which costs one extra
		// lookup. A missing link throws here.
		if (StringUtil.isNullOrEmpty(urlAlias)) {
			URLLink link = getURLLink(urlID);
			urlAlias = link.getName();
		}
		URLLinkDAO.getInstance().updateURLLink(urlID, urlAlias, urlDesc, url, setting);
	}

	/**
	 * 删除URL链接
	 * 
	 * @param urlID
	 *            url链接id
	 */
	public void deleteURLLink(String urlID) {
		URLLinkDAO.getInstance().deleteURLLink(urlID);
	}

	/**
	 * 在service方法中调用DAO方法 查询URL链接对象
	 * 
	 * @param urlID
	 *            主键id
	 */
	public URLLink getURLLink(String urlID) {
		return URLLinkDAO.getInstance().getURLLink(urlID);
	}
	
	/**
	 * 取得URL链接信息
	 * 
	 * @param urlID
	 *            主键id
	 */
	public JSONObject getURLLinkInfo(String urlID) {
		URLLink urlLink = URLLinkDAO.getInstance().getURLLink(urlID);
		String url = urlLink.getUrl();
		// Only the part before the first "&" is kept, and the resource id is the text after its
		// last "=". For "a?resid=42&x=1" this gives "42"; with no "=" the whole prefix is used.
		url = url.split("&")[0];
		String resid = url.substring(url.lastIndexOf("=")+1);
		JSONObject jo = JSONObject.fromObject(urlLink);
		CatalogElement ce = CatalogTreeModule.getInstance().getCatalogElementById(resid);
		// The type is added only when the id matches a catalog element; otherwise the key is left
		// out.
		if ( ce!= null){
			String type = ce.getType();
			jo.put("type", type);
		}
		return jo;
	}

	/**
	 * 查询文件资源的设置
	 * 
	 * @param fileResourceID
	 *            文件资源id
	 */
	public String getFileResourceSetting(String fileResourceID) {
		return FileResourceBO.getInstance().getFileResourceSetting(fileResourceID);		
	}
	
	/**
	 * 在service方法中调用DAO方法 查询文件资源对象
	 * 
	 * @param fileResourceID
	 *            文件资源id
	 */
	public FileResource getFileResource(String fileResourceID) {
		return FileResourceDAO.getInstance().getFileResource(fileResourceID);		
	}

	/**
	 * 模块激活方法实现
	 */
	public void activate() {
	}
}
