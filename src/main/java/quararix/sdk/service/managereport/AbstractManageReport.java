package quararix.sdk.service.managereport;

import java.util.List;

import quararix.managereport.IParam;
import quararix.managereport.ManageReportBean;
import quararix.sdk.service.simplereport.NameValuePair;
import quararix.sdk.service.simplereport.Parameter;

/**
 * 指标报表信息和操作的基类
 */
public abstract class AbstractManageReport {
	/**
	 * Holds the report session data; every getter below reads it, so calling them before
	 * setManageReportBean throws a NullPointerException.
	 */
	private ManageReportBean manageReportBean;

	/**
	 * @return ManageReportBean
	 */
	public ManageReportBean getManageReportBean() {
		return manageReportBean;
	}

	/**
	 * @param manageReportBean
	 */
	public void setManageReportBean(ManageReportBean manageReportBean) {
		this.manageReportBean = manageReportBean;
	}

	/**
	 * 获得报表（报表会话）的Id
	 * 
	 * @return 报表会话的Id
	 */
	public String getClientId() {
		// Subclasses pass this client id to every remote call, so it identifies the open session
		// rather than the stored report.
		return manageReportBean.getClientId();
	}

	/**
	 * 获得报表的Id
	 * 
	 * @return 报表的Id
	 */
	public String getId() {
		return manageReportBean.getId();
	}

	/**
	 * 获得报表的名称
	 * 
	 * @return 报表名称
	 */
	public String getName() {
		return manageReportBean.getName();
	}

	/**
	 * 获得报表的别名
	 * 
	 * @return 报表别名
	 */
	public String getAlias() {
		return manageReportBean.getAlias();
	}

	/**
	 * 获得报表的描述
	 * 
	 * @return 报表的描述
	 */
	public String getDesc() {
		return manageReportBean.getDesc();
	}
	
	/**
	 * 获得报表定义的参数信息
	 * 
	 * @return 列表，其中的对象为{@link Parameter}。如果报表没有参数定义，返回的列表为空列表（size()方法返回值为0）
	 */
	abstract public List<Parameter> getParameters();
	
	/**
	 * 获得指标报表定义的参数信息
	 * @return 列表，其中的对象为{@link IParam}。如果报表没有参数定义，返回的列表为空列表（size()方法返回值为0）
	 */
	abstract public List<? extends IParam> getParams();
	
	/**
	 * 根据传入的参数的Id，获得参数动态关联的参数可选值定义。
	 * 
	 * @param paramId
	 *              指定的参数Id
	 * @return 列表，其中的对象为{@link NameValuePair}。如果参数Id不存在，或返回的列表为空列表（size()方法返回值为0）
	 */
	abstract public List<NameValuePair> getParamStandbyValue(String paramId);
	
	/**
	 * 设置参数的值
	 * <br /><br />
	 * {@link #getParameters()} 只是获得了报表定义的参数信息，同一个报表，在不同的会话中，参数可以设置不同的值。无参报表用报表会话（{@link #getClientId()}）执行即可，而有参的报表则需要进行设置参数值的动作
	 * 
	 * @param id
	 *            参数的Id
	 * @param value
	 *            参数的值
	 * @param displayValue
	 *            参数的显示值，比value更易读
	 */
	abstract public void setParamValue(String id, String value, String displayValue);
}
