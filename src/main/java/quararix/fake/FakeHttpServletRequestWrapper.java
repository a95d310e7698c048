/*
 * Request wrapper whose parameters live in an editable copy of the wrapped request's map, and
 * whose URI and URL can be replaced by a set url.
 */
package quararix.fake;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import quararix.util.StringUtil;

/*
 * 可设置参数和请求URL的请求包装
 */
public class FakeHttpServletRequestWrapper extends HttpServletRequestWrapper
{
	private Map<String, String> _map;
	private String url = "";
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
    public FakeHttpServletRequestWrapper(HttpServletRequest request)
    {
        super(request);
        // Edits go to this copy, not the wrapped request; copied values are String arrays, but
        // setParameter adds plain Strings, so the getters accept both.
        _map = new HashMap(request.getParameterMap());
    }

    public String getParameter(String name)
    {
    	Object value = _map.get(name);
    	if(value instanceof String[])
    	{
    		return ((String[])value)[0];
    	}
    	else
    		return (String)value;
    }

    public void setParameter(String name, String value)
    {
    	_map.put(name, value);
    }

    public Map getParameterMap(){
    	return  _map;
    }
    
    public Enumeration getParameterNames(){
    	return new Vector<String>(_map.keySet()).elements();
    }
    
    public String[] getParameterValues(String name){
    	Object value = _map.get(name);
    	if(value instanceof String[])
    		return (String[])value;
    	// A missing name gives a one-element array holding null rather than null.
    	return new String[]{(String)value};
    }
    
    public String getRequestURI()
    {
    	if(StringUtil.isNullOrEmpty(url))
    		return super.getRequestURI();
    	else
    		return url;
    }
    
    public StringBuffer getRequestURL()
    {
    	if(StringUtil.isNullOrEmpty(url))
    		return super.getRequestURL();
    	else
    		return new StringBuffer(url);
    }
    
    public String getServletPath()
    {
    	// Unlike the two methods above, this never falls back to the wrapped request: with url
    	// unset it returns the empty string, and "/a/b?x=1" gives "/a/b".
    	int index = url.indexOf('?');
    	return index>0?url.substring(0, index):url;
    }
}
