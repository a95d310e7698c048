package quararix.freequery.intercept;

/**
 * The check setting of one data source, one row of t_detect: whether its operations are checked (flag
 * "1"), the database the check query runs on, the query, a description and the tip shown when the check
 * fails.
 */
public class DetectItem {
	private String name;
	private String flag;
	private String dbserver;
	/**
	 * The database type is kept as plain text.
	 */
	private String dbtype;
	private String dbname;
	private String dbuser;
	private String dbpass;
	private String querysql;
	private String desc;
	private String tipInfo;

	/**
	 * Every field starts null and is filled through the setters.
	 */
	public DetectItem() {
	}

	/**
	 * For a source known only by its name and flag; the database settings, query and tips stay
	 * null until set.
	 */
	public DetectItem(String name, String flag) {
		this.name = name;
		this.flag = flag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getDbserver() {
		return dbserver;
	}

	public void setDbserver(String dbserver) {
		this.dbserver = dbserver;
	}

	public String getDbtype() {
		return dbtype;
	}

	public void setDbtype(String dbtype) {
		this.dbtype = dbtype;
	}

	public String getDbname() {
		return dbname;
	}

	public void setDbname(String dbname) {
		this.dbname = dbname;
	}

	public String getDbuser() {
		return dbuser;
	}

	public void setDbuser(String dbuser) {
		this.dbuser = dbuser;
	}

	public String getDbpass() {
		return dbpass;
	}

	public void setDbpass(String dbpass) {
		this.dbpass = dbpass;
	}

	public String getQuerysql() {
		return querysql;
	}

	public void setQuerysql(String querysql) {
		this.querysql = querysql;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getTipInfo() {
		return tipInfo;
	}

	public void setTipInfo(String tipInfo) {
		this.tipInfo = tipInfo;
	}
}
