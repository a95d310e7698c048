/*
 * Authenticates users against Active Directory through JNDI LDAP, using settings from an
 * ad.properties file. The static initializer creates that file from a bundled template when it is
 * missing, and config only records where it is. getUser rereads the file on every call, encrypts a
 * plain login password in place, binds as the service account and turns the first search match
 * into a UserInfo. isPasswordValidate binds as the user being checked.
 */
package quararix.usermanager.auth.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

import quararix.config.BIConfigService;
import quararix.config.ConfigDataBean;
import quararix.usermanager.auth.GroupInfo;
import quararix.usermanager.auth.IAuthentication;
import quararix.usermanager.auth.UserInfo;
import quararix.usermanager.auth.UserNotExistException;
import quararix.util.EncryptUtil;
import quararix.util.StringUtil;

/**
 * implement IAuthentication through AD(Active Directory) just recompile the code to change the behavior of your project
 */
public class ADAuthentication implements IAuthentication {
	private static final Logger LOG = Logger.getLogger(ADAuthentication.class);
	private String initialContextFactory;
	private String providerUrl; // "ldap://{hostname}:{port}/"
	private String prefix; // principal prefix
	private String suffix; // principal suffix
	private String loginUser; // the user to login AD
	private String loginPassword; // password of user for login
	private String baseName; // base name
	private String filterPrefix; // prefix filter
	private String filterSuffix; // suffix filter
	/**
	 * Set by config and opened by loadAdProperties, so config must run before getUser.
	 */
	private File adProp;

	/**
	 * The value "AES" selects AES with aeskey and provider; any other value, empty included,
	 * selects DES.
	 */
	private String encrypttype; // DES/AES encrypt type
	private String provider = "SunJCE";// crypto provider
	private String aeskey;// aes key for encypting

	/**
	 * This marker is put in front of stored ciphertext so that a later load can tell an encrypted
	 * login_password from a plain one.
	 */
	private static final String ENCRYPTED_IDENTIFIER = new String(new char[] { 9, 6 });// the standare ansi char is
																						// unreadable for encrypted
																						// password
	/**
	 * init adProp
	 */
	static {
		// Runs once at class load. It falls back to the working directory when no directory is
		// configured, and copies the classpath template if the file is absent. A failure is only
		// logged, so later opens of the file throw FileNotFoundException.
		ConfigDataBean configDataBean = BIConfigService.getInstance()
				.loadConfig(null);
		String adPropDir = configDataBean.getAdPropDir();
		if (StringUtil.isNullOrEmpty(adPropDir)) {
			adPropDir = ".";
		}
		File adProp = new File(adPropDir, "ad.properties");
		if (!adProp.exists()) {
			try {
				generateAdProperties(adProp);
			} catch (IOException e) {
				IOException e1 = new IOException(
						"Cannot create ad.properties in " + adPropDir + ", "
								+ "check validation of ad.properties directory in config.jsp",
						e);
				LOG.error(e1);
			}
		}
	}

	/**
	 * Nothing is read here, so edits to the file take effect on the next getUser call.
	 */
	@Override
	public void config(ServletContext ctx) throws IOException {
		ConfigDataBean configDataBean = BIConfigService.getInstance()
				.loadConfig(null);
		String adPropDir = configDataBean.getAdPropDir();
		if (StringUtil.isNullOrEmpty(adPropDir)) {
			adPropDir = ".";
		}
		File adProp = new File(adPropDir, "ad.properties");
		this.adProp = adProp;
	}

	/**
	 * load ad properties from ad.properties in the configured directory, throw IOException when loading configure file
	 * failed. A plain login password is encrypted and written back to the file.
	 */
	private void loadAdProperties() throws IOException {
		InputStream is = new FileInputStream(adProp);
		if (is != null) {
			Properties prop = new Properties();
			prop.load(is);
			// initial_context_factory, provider_url and login_user are required, because trim on a
			// missing key throws NullPointerException; the optional keys go through nullToEmpty
			// first.
			initialContextFactory = prop.getProperty("initial_context_factory")
					.trim();
			providerUrl = prop.getProperty("provider_url").trim();
			prefix = StringUtil.nullToEmpty(
					prop.getProperty("principal_prefix")).trim();
			suffix = StringUtil.nullToEmpty(
					prop.getProperty("principal_suffix")).trim();
			loginUser = prop.getProperty("login_user").trim();
			loginPassword = prop.getProperty("login_password");
			baseName = StringUtil
					.nullToEmpty(prop.getProperty("baseName")).trim();
			filterPrefix = StringUtil.nullToEmpty(
					prop.getProperty("filterPrefix")).trim();
			filterSuffix = StringUtil.nullToEmpty(
					prop.getProperty("filterSuffix")).trim();
			encrypttype = StringUtil.nullToEmpty(
					prop.getProperty("encrypttype")).trim();

			aeskey = StringUtil.nullToEmpty(prop.getProperty("aeskey")).trim();
			provider = StringUtil
					.nullToEmpty(prop.getProperty("provider")).trim();

			is.close();

			// On the first load with a plain password, the password is encrypted and the property
			// set is stored back, so the next load finds the marker and skips this block. A
			// generated UUID key goes into the same Properties object, so it is saved in the same
			// store call and later decryption can find it.
			if (!isEncryptedPassword(loginPassword)) {
				if ("AES".equals(encrypttype)) {
					if (StringUtil.isNullOrEmpty(aeskey)) {
						aeskey = UUID.randomUUID().toString();
						prop.setProperty("aeskey", aeskey);
					}
					if (StringUtil.isNullOrEmpty(provider)) {
						provider = "SunJCE";
					}
					loginPassword = encryptPasswordByAES(loginPassword, aeskey,
							provider);
				} else {
					loginPassword = encryptPassword(loginPassword);
				}
				prop.setProperty("login_password", loginPassword);
				OutputStream os = new FileOutputStream(adProp);
				try {
					prop.store(os, null);
				} finally {
					os.close();
				}
			}
		}
	}

	/**
	 * user name with password up to AD. the session context will be closed after validation. return true if validated,
	 * return false if password is wrong or fails when connecting to AD server
	 */
	public boolean isPasswordValidate(String userName, String password)
			throws IOException {
		// Rejected before any bind, because an LDAP simple bind with an empty password can succeed
		// as an unauthenticated bind.
		if (StringUtil.isNullOrEmpty(password)) {
			return false;
		}
		try {
			// Uses the fields last loaded by loadAdProperties, which only getUser calls. Opening
			// the context is the bind itself, and any NamingException, a connection failure
			// included, returns false.
			Hashtable<String, String> env = initEnv(userName, password);
			LdapContext context = new InitialLdapContext(env, null);
			context.close();
			return true;
		} catch (NamingException e) {
			return false; // password is wrong
		}
	}

	/**
	 * initiate InitialContextFactory, providerUrl, userName and password
	 */
	private Hashtable<String, String> initEnv(String userName, String password) {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
		// specify address of connect AD server
		env.put(Context.PROVIDER_URL, providerUrl);

		// With prefix "CORP\", user "jdoe" and an empty suffix, the principal is "CORP\jdoe".
		env.put(Context.SECURITY_PRINCIPAL, prefix + userName + suffix);

		env
				.put(Context.SECURITY_CREDENTIALS, password);
		return env;
	}

	public UserInfo getUser(String userName) throws IOException,
			UserNotExistException {
		LdapContext context = null;
		try {
			// load the AD parameters from the configure file
			loadAdProperties();
			// The decryption type has to match the encrypttype that was in effect when the
			// password was encrypted.
			String pswd = null;// decrypt the login password
			if ("AES".equals(encrypttype)) {
				pswd = decryptPasswordByAES(loginPassword, aeskey, provider);
			} else {
				pswd = decryptPassword(loginPassword);
			}
			Hashtable<String, String> env = initEnv(loginUser,
					pswd);
			context = new InitialLdapContext(env, null);
			String base = baseName;
			// search user to AD
			String filter = filterPrefix + escapeLdapFilterValue(userName) + filterSuffix;
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls
					.setReturningAttributes(new String[] { "sAMAccountName", "displayName", "department", "memberOf" });
			NamingEnumeration<SearchResult> answer = context.search(base,
					filter, controls);
			// No match raises UserNotExistException, which is kept apart from the IOException used
			// for bind or search errors; when several entries match, only the first is used.
			if (!answer.hasMore()) {
				throw new UserNotExistException(userName);
			}
			SearchResult result = answer.next();
			Attributes attrs = result.getAttributes();
			Attribute attr = attrs.get("sAMAccountName");
			String name = attr != null && attr.get() != null ? attr.get()
					.toString() : null;
			attr = attrs.get("displayName");
			String alias = attr != null && attr.get() != null ? attr.get()
					.toString() : null;
			attr = attrs.get("department");
			String dept = attr != null && attr.get() != null ? attr.get()
					.toString() : null;
			// When there is no department attribute, the first memberOf value that starts with
			// "CN=" supplies it.
			if (StringUtil.isNullOrEmpty(dept)) {
				Attribute memberOfAttr = attrs.get("memberOf");
				if (memberOfAttr != null) {
					NamingEnumeration<?> memberOfAttrVals = memberOfAttr
							.getAll();
					if (memberOfAttrVals != null) {
						while (memberOfAttrVals.hasMore()) {
							Object obj = memberOfAttrVals.next();
							if (obj instanceof String) {
								String val = (String) obj;
								// The regex cuts everything from the first comma that comes before
								// another key=value pair, then substring(3) drops "CN=". For
								// example, "CN=Sales,OU=Groups,DC=corp" becomes "Sales".
								if (val.startsWith("CN=")) {
									// 取第一个分组名称
									dept = val.replaceAll(",[^,]*=.*$", "")
											.substring(3);
								}
								if (!StringUtil.isNullOrEmpty(dept)) {
									break;
								}
							}
						}
					}
				}
			}
			answer.close();

			// displayName is used as both alias and description; name and alias stay null when
			// their attributes are missing.
			UserInfo info = new UserInfo(name, alias, alias);
			// The department becomes one group, used as both name and org id, with no parent.
			if (!StringUtil.isNullOrEmpty(dept)) {
				GroupInfo group = new GroupInfo();
				group.setOrgId(dept);
				group.setName(dept);
				group.setParentGroup(null);

				List<GroupInfo> groups = new ArrayList<GroupInfo>();
				groups.add(group);
				info.setGroups(groups);
			}
			info.setRoles(null);
			return info;
		} catch (NamingException e) {
			// Bind and search failures come out as an IOException with a localized message, and
			// the cause is kept.
			IOException e1 = new IOException(
					StringUtil.getLanguageValue("AdPropError"), e);
			throw e1;
		} catch (FileNotFoundException e) {
			// initCause is used because this constructor takes no cause argument.
			FileNotFoundException e1 = new FileNotFoundException(
					StringUtil.getLanguageValue("AdPropNotExist"));
			e1.initCause(e);
			throw e1;
		} finally {
			// A failed close is only logged, so it cannot replace the result or the exception
			// already being thrown.
			if (context != null) {
				try {
					context.close();
				} catch (NamingException e) {
					LOG.warn(e);
				}
			}
		}
	}

	public boolean shallUserValidateInAuthentication(String userName)
			throws IOException {
		// Returns false only for the exact, case-sensitive name "admin"; every other name, null
		// included, returns true.
		return !"admin".equals(userName);
	}

	/**
	 * this operation is not performed through API of AD
	 */
	public boolean changePassword(String userName, String oldPassword,
			String newPassword) throws IOException,
			UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Copies the template resource in 512-byte chunks until read returns -1.
	 */
	private static void generateAdProperties(File adProp) throws IOException {
		InputStream src = ADAuthentication.class
				.getClassLoader()
				.getResourceAsStream(
						"quararix/usermanager/auth/impl/ad.properties");
		OutputStream dst = new FileOutputStream(adProp);
		int len = 0;
		byte b[] = new byte[512];
		while ((len = src.read(b)) != -1) {
			dst.write(b, 0, len);
		}
		dst.flush();
		src.close();
		dst.close();
		LOG.info("ad.properties generated in " + adProp.getParent());
	}

	/**
	 * escape special characters of a value used inside an LDAP search filter
	 */
	private static String escapeLdapFilterValue(String value) {
		// Backslash, asterisk, parentheses and NUL become a backslash plus their two-digit hex
		// code, and other characters are kept. For example, "a(b)" becomes "a\28b\29".
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '*':
				sb.append("\\2a");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\0':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static boolean isEncryptedPassword(String password) {
		// A null password counts as encrypted, so nothing is written back when login_password is
		// missing.
		return password == null || password.startsWith(ENCRYPTED_IDENTIFIER);
	}

	private static String encryptPassword(String plain) {
		return ENCRYPTED_IDENTIFIER + EncryptUtil.encryptDES(plain);
	}

	private static String decryptPassword(String cipher) {
		// Strips one leading marker before decrypting, as the AES variant below also does.
		cipher = cipher.replaceFirst("^" + ENCRYPTED_IDENTIFIER, "");
		return EncryptUtil.decryptDES(cipher);
	}

	private static String encryptPasswordByAES(String plain, String key,
			String privider) {
		return ENCRYPTED_IDENTIFIER + EncryptUtil.encryptAES(plain, key,
				privider);
	}

	private static String decryptPasswordByAES(String cipher, String key,
			String privider) {
		cipher = cipher.replaceFirst("^" + ENCRYPTED_IDENTIFIER, "");
		return EncryptUtil.decryptAES(cipher, key, privider);
	}
}
