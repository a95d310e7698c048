/*
 * Logs in through a CAS single sign-on server before running the ordinary connector login. open
 * first GETs the CAS login page to scrape the hidden lt, execution and _eventId form values and
 * the page's cookie. It then POSTs the credentials with those values to the same URL and appends
 * the cookies returned. Finally it walks the Quararix server's redirect chain by hand with
 * redirects disabled, sending either the CAS cookies or the Quararix cookies on each hop. The
 * inherited cookie field carries state between these steps, and casLoginUrl must be set before
 * open is called.
 */
package quararix.sdk;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import quararix.QuararixException;
import quararix.util.CommonErrorCode;
import quararix.util.StringUtil;

/**
 * 通过CAS（单点登录系统）的统一登录连接器，实现单点登录方式的连接器
 */
public class CASClientConnector extends ClientConnector {

	/**
	 * CAS系统的登录URL
	 */
	private String casLoginUrl;

	/**
	 * Hidden form values that parseToken scrapes from the CAS login page and loginCas echoes back
	 * in the credential POST; they stay null until parseToken has run.
	 */
	private String lt;
	private String execution;
	private String _eventId;

	/**
	 * 构造一个根据服务端URL连接的CAS统一登录
	 * @param quararixUrl 智能BI网站的服务端地址
	 */
	public CASClientConnector(String quararixUrl){
		super(quararixUrl);
	}

	/**
	 * 获得CAS登录服务器的URL
	 * @return Smartbi对应的CAS服务端登录地址
	 */
	public String getCasLoginUrl() {
		return casLoginUrl;
	}

	/**
	 * 设置CAS登录服务器的URL
	 * @param casLoginUrl Smartbi对应的CAS服务端登录地址
	 */
	public void setCasLoginUrl(String casLoginUrl) {
		this.casLoginUrl = casLoginUrl;
	}

	@Override
	public boolean open(String user,String password){
		// Order matters: parseToken sets the tokens and first cookie that loginCas posts, and
		// loginCas adds the CAS cookies that loginQuararix sends on the second hop.
		try{
			//解析CAS登录页面中的TOKEN
			parseToken();
			//登录CAS系统
			loginCas(user,password);
			//登录智能BISE
			return loginQuararix(user,password);
		} catch (IOException e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR ,e);
		}
	}

	private boolean loginQuararix(String user,String password) throws IOException {
		//单点登录到BISE
		String url = quararixUrl;
		if(!quararixUrl.endsWith("/")){
			url = url + "/";
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are turned off so this hop's Location and Set-Cookie headers can be read here
		// instead of being consumed by automatic following.
		conn.setInstanceFollowRedirects(false);
		conn.getResponseCode();
		int i = 0;
		String quararixCookie = "";
		try{
			// Scans header positions 0 to 99 and keeps each Set-Cookie up to and including its
			// first ';', prefixed by a space; e.g. 'JSESSIONID=abc; Path=/' adds '
			// JSESSIONID=abc;', while a value without ';' adds only the space.
			for(;i<100;i++){
				String key = conn.getHeaderFieldKey(i);
				if("Set-Cookie".equals(key)){
					String header = conn.getHeaderField(i);
					quararixCookie += " "+header.substring(0, header.indexOf(';')+1);
				}
			}
		}catch (ArrayIndexOutOfBoundsException e) {
		}
		String location = conn.getHeaderField("Location");

		conn.disconnect();

		// The second hop goes to the Location target with the CAS cookies. The third hop follows
		// that reply with the Quararix cookies.
		conn = (HttpURLConnection) new URL(location).openConnection();
		conn.setRequestProperty("Cookie", cookie);
		conn.setInstanceFollowRedirects(false);
		conn.getResponseCode();
		location = conn.getHeaderField("Location");
		conn.disconnect();

		conn = (HttpURLConnection) new URL(location).openConnection();
		conn.setInstanceFollowRedirects(false);
		conn.setRequestProperty("Cookie", quararixCookie);
		conn.getResponseCode();
		conn.disconnect();

		// The Quararix session cookies replace the CAS ones before the parent login runs.
		cookie = quararixCookie;
		return super.open(user,password);
	}

	private void loginCas(String user,String password) throws IOException,
			MalformedURLException, UnsupportedEncodingException {
		HttpURLConnection conn;
		// Writing to the output stream below turns this into a POST to the same URL parseToken
		// read, carrying the cookie that page set.
		conn = (HttpURLConnection) new URL(casLoginUrl).openConnection();
		conn.setRequestProperty("Cookie", cookie);
		conn.setDoInput(true);
		conn.setDoOutput(true);

		OutputStream connOut = null;
		try{
			connOut = conn.getOutputStream();
			// All five fields are form-encoded as UTF-8, so the resulting string is plain ASCII
			// and the default charset used by getBytes does not change it.
			String postData = "username="+URLEncoder.encode(user,"UTF-8")+"&password="+URLEncoder.encode(password,"UTF-8")+
					"&execution="+URLEncoder.encode(this.execution,"UTF-8")+"&lt="+URLEncoder.encode(this.lt,"UTF-8")+"&_eventId="+URLEncoder.encode(this._eventId,"UTF-8");
			connOut.write(postData.getBytes());
		}finally{
			if (connOut != null){
				connOut.flush();
				connOut.close();
			}
		}
		// Reading the status code completes the POST; cookies from this reply are appended to the
		// inherited cookie, so e.g. 'a=1;' becomes 'a=1; b=2;' for the redirect hop in
		// loginQuararix.
		conn.getResponseCode();
		int i = 0;
		try{
			for(;i<100;i++){
				String key = conn.getHeaderFieldKey(i);
				if("Set-Cookie".equals(key)){
					String header = conn.getHeaderField(i);
					cookie += " "+header.substring(0, header.indexOf(';')+1);
				}
			}
		}catch (ArrayIndexOutOfBoundsException e) {
		}
		conn.disconnect();
	}

	/**
	 * 解析TOKEN
	 * @throws IOException
	 */
	private void parseToken() throws IOException {
		URL url = new URL(casLoginUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		String html = StringUtil.readFromStream(conn.getInputStream(),"UTF-8");

		// Each token is the text between the literal prefix name="..." value=" and the next double
		// quote, so the page must write the name attribute directly before value with one space
		// between them.
		int index = html.indexOf("name=\"lt\" value=\"");
		index = index + "name=\"lt\" value=\"".length();
		int endIndex = html.indexOf('"', index);
		this.lt = html.substring(index, endIndex);

		index = html.indexOf("name=\"execution\" value=\"");
		index = index + "name=\"execution\" value=\"".length();
		endIndex = html.indexOf('"', index);
		this.execution = html.substring(index, endIndex);

		index = html.indexOf("name=\"_eventId\" value=\"");
		index = index + "name=\"_eventId\" value=\"".length();
		endIndex = html.indexOf('"', index);
		this._eventId = html.substring(index, endIndex);

		// Looked up by name, getHeaderField returns the last Set-Cookie value; it replaces any
		// earlier cookie and is cut after its first ';', and the login page must send one for the
		// substring to work.
		this.cookie = conn.getHeaderField("Set-Cookie");
		this.cookie = this.cookie.substring(0, this.cookie.indexOf(';')+1);
		conn.disconnect();
	}
}
