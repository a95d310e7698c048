/*
 * Gives configuration files by name, as URL or input stream, a parsed XML DOM Document, and two
 * license maps keyed by integer and by string.
 */
package quararix.framework;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.w3c.dom.Document;

public abstract interface IFrameworkConfiguration
{
  public abstract URL getConfigFileURL(String paramString);
  
  public abstract InputStream getConfigFile(String paramString);
  
  public abstract Document getDocument();

  public abstract Map<Integer, Integer> getLicenseMap();

  public abstract Map<String, Integer> getLicenseKeyMap();

}
