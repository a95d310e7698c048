/*
 * Maps a relational data source onto t_datasource and serves it in four roles: an editable
 * repository resource, the IDataSource and IConnectionInfo the connection pool reads its settings
 * from, and an IObjectPoolNotifier whose pool name is its id. The password is persisted as two
 * columns, the stored text and its encryption type, and only getPassword and setPassword translate
 * between them. The dynamic user and password are never stored: each call reads them from the
 * current session through StateModule. The entity also holds lazy lists of its tables and
 * procedures, and equality goes by id.
 */
package quararix.freequery.repository;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

import quararix.connectionpool.IConnectionInfo;
import quararix.oltp.IDataSource;
import quararix.repository.IEditableResource;
import quararix.repository.IObjectPoolNotifier;
import quararix.state.StateModule;
import quararix.util.AESCryption;
import quararix.util.DBType;
import quararix.util.JSONFields;
import quararix.util.StringUtil;

/**
 * A relational data source (t_datasource): the connection settings the connection pool opens it
 * with. The password is stored encrypted (c_password with the encryption type in c_encrypt, "AES"
 * since 2.2.92; a row without type holds it plain): getPassword gives it plain, setPassword stores
 * it encrypted. With authentication type "DYNAMIC" the pool logs in with the credentials of the
 * current session instead of the stored ones. The password is not sent to clients.
 */
@Entity
@Table(name = "t_datasource")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@NamedQueries({
	// getByNameIgnoreCase lowercases both sides, so "Sales" finds a row named "SALES"; getByName
	// and getByAlias compare exactly.
	@NamedQuery(name = "DataSource.getByName", query = "from DataSource d where d.name = ?"),
	@NamedQuery(name = "DataSource.getByNameIgnoreCase", query = "from DataSource d where lower(d.name) = lower(?)"),
	@NamedQuery(name = "DataSource.getByAlias", query = "from DataSource d where d.alias = ?")
})
@JSONFields(fields = { "id", "name", "alias", "desc", "user", "driverType", "driver", "url", "dbCharset", "dbToCharset",
		"maxConnection", "validationQuery", "transactionIsolation", "validationQueryMethod", "authenticationType",
		"identifierQuoteString", "extendProp", "driverCatalog" })
public class DataSource implements IEditableResource, IDataSource, IConnectionInfo, IObjectPoolNotifier, Serializable {
	private static final long serialVersionUID = 1L;

	/** Encryption type of passwords stored since 2.2.92. */
	private static final String AES = "AES";

	private String id;
	private String name;
	private String alias = "";
	private String desc;
	private String user;
	// Holds the c_password text as it is: cipher text when encryptType is "AES", plain text when
	// encryptType is anything else, null included.
	private String encryptedPassword;
	private String encryptType;
	private DBType driverType;
	private String driver;
	private String url;
	private int maxConnection;
	private String validationQuery;
	private String dbCharset;
	private String dbToCharset;
	private int transactionIsolation = -1;
	private int validationQueryMethod;
	private String authenticationType;
	private String identifierQuoteString;
	private String extendProp;
	private String driverCatalog;
	private List<BasicTable> tables;
	private List<BasicProcedure> procedures;

	@Override
	@Id
	@Column(name = "c_datasrcid")
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	@Column(name = "c_datasrcname")
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	@Column(name = "c_datasrcalias")
	public String getAlias() {
		return alias;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	@Column(name = "c_datasrcdesc")
	public String getDesc() {
		return desc;
	}

	@Override
	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Override
	@Column(name = "c_user")
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * The password as stored, encrypted by the type getEncryptType names.
	 */
	@Column(name = "c_password")
	public String getEncryptedPassword() {
		return encryptedPassword;
	}

	public void setEncryptedPassword(String encryptedPassword) {
		this.encryptedPassword = encryptedPassword;
	}

	@Column(name = "c_encrypt")
	public String getEncryptType() {
		return encryptType;
	}

	public void setEncryptType(String encryptType) {
		this.encryptType = encryptType;
	}

	@Override
	@Transient
	public String getPassword() {
		// Decrypts only when text is present and the type equals "AES" exactly, case included.
		// With type null and text "secret" the text comes back unchanged; with null text the
		// result is null whatever the type. This getter is @Transient, so the plain password is
		// never written to a column.
		if (encryptedPassword != null && AES.equals(encryptType))
			return AESCryption.decrypt(encryptedPassword);
		return encryptedPassword;
	}

	@Override
	public void setPassword(String password) {
		// A null password stays null instead of being encrypted, and the type becomes "AES" either
		// way; after setPassword(null), getPassword returns null through its null check.
		this.encryptedPassword = password == null ? null : AESCryption.encrypt(password);
		// Set together with the text so the two columns always describe the same encryption; a row
		// that held a plain password is saved with type "AES" after its next setPassword.
		this.encryptType = AES;
	}

	@Override
	@Column(name = "c_drivertype")
	@Type(type = "org.hibernate.type.EnumType", parameters = { @Parameter(name = "enumClass", value = "quararix.util.DBType"), @Parameter(name = "type", value = "12") })
	public DBType getDriverType() {
		return driverType;
	}

	public void setDriverType(DBType driverType) {
		this.driverType = driverType;
	}

	@Override
	@Column(name = "c_driver")
	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	@Override
	@Column(name = "c_url")
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	@Column(name = "c_maxconnum")
	public int getMaxConnection() {
		return maxConnection;
	}

	public void setMaxConnection(int maxConnection) {
		this.maxConnection = maxConnection;
	}

	@Override
	@Column(name = "c_validation")
	public String getValidationQuery() {
		return validationQuery;
	}

	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}

	@Override
	@Column(name = "c_dbcharset")
	public String getDbCharset() {
		return dbCharset;
	}

	public void setDbCharset(String dbCharset) {
		this.dbCharset = dbCharset;
	}

	@Override
	@Column(name = "c_dbtocharset")
	public String getDbToCharset() {
		return dbToCharset;
	}

	public void setDbToCharset(String dbToCharset) {
		this.dbToCharset = dbToCharset;
	}

	/**
	 * -1 keeps the driver's default isolation.
	 */
	@Override
	@Column(name = "c_isolation")
	public int getTransactionIsolation() {
		return transactionIsolation;
	}

	public void setTransactionIsolation(int transactionIsolation) {
		this.transactionIsolation = transactionIsolation;
	}

	@Override
	@Column(name = "c_val_method")
	public int getValidationQueryMethod() {
		return validationQueryMethod;
	}

	public void setValidationQueryMethod(int validationQueryMethod) {
		this.validationQueryMethod = validationQueryMethod;
	}

	/**
	 * "STATIC" (the stored user and password) or "DYNAMIC" (those of the current session).
	 */
	@Override
	@Column(name = "c_auth_type")
	public String getAuthenticationType() {
		return authenticationType;
	}

	public void setAuthenticationType(String authenticationType) {
		this.authenticationType = authenticationType;
	}

	@Override
	@Column(name = "c_quote_string")
	public String getIdentifierQuoteString() {
		return identifierQuoteString;
	}

	public void setIdentifierQuoteString(String identifierQuoteString) {
		this.identifierQuoteString = identifierQuoteString;
	}

	@Override
	@Column(name = "c_extend_prop")
	@Type(type = "quararix.repository.StringClobType")
	public String getExtendProp() {
		return extendProp;
	}

	public void setExtendProp(String extendProp) {
		this.extendProp = extendProp;
	}

	@Override
	@Column(name = "c_drivercatalog")
	public String getDriverCatalog() {
		return driverCatalog;
	}

	public void setDriverCatalog(String driverCatalog) {
		this.driverCatalog = driverCatalog;
	}

	/**
	 * The user name the current session logged in with.
	 */
	@Override
	@Transient
	public String getDynamicUser() {
		// Read from the session attribute "user" on every call, so two sessions using the same
		// data source can get different users.
		return getSessionValue("user");
	}

	/**
	 * The password the current session logged in with.
	 */
	@Override
	@Transient
	public String getDynamicPassword() {
		// Read from the session attribute "password" on every call; it is @Transient and never
		// stored with the data source.
		return getSessionValue("password");
	}

	private static String getSessionValue(String name) {
		// A missing attribute gives null; any other value is turned into text with toString, so a
		// non-string attribute still comes back as a string.
		Object value = StateModule.getInstance().getSessionAttribute(name);
		return value == null ? null : value.toString();
	}

	/**
	 * One pool per data source, named by its id.
	 */
	@Override
	@Transient
	public String getPoolName() {
		// Null until an id is assigned, so a data source that was never saved has no pool name.
		return id;
	}

	// mappedBy makes BasicTable the owning side: the link lives in each table's dataSource, and
	// changing this list alone does not move a table to another data source.
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "dataSource")
	public List<BasicTable> getTables() {
		return tables;
	}

	public void setTables(List<BasicTable> tables) {
		this.tables = tables;
	}

	// Same as the tables: BasicProcedure owns the link through its dataSource, and this list only
	// reflects it.
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "dataSource")
	public List<BasicProcedure> getProcedures() {
		return procedures;
	}

	public void setProcedures(List<BasicProcedure> procedures) {
		this.procedures = procedures;
	}

	@Override
	public boolean equals(Object obj) {
		// Only the id is compared, so a cached copy and an edited copy of the same data source are
		// equal even when their URL or user differ.
		return obj instanceof DataSource && StringUtil.equals(id, ((DataSource) obj).getId());
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0 instead of throwing; otherwise the id's own hash, matching equals.
		return id == null ? 0 : id.hashCode();
	}
}
