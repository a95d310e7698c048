/*
 * Index command carrying a command type plus an int, a string and a document-list payload.
 */
package quararix.index;

import java.io.Serializable;
import java.util.List;

public interface IIndexCommand extends Serializable{
  public IndexCommandType getIndexCommandType();
  
  public int getIntValue();
  
  public String getStringValue();
  
  public List<IDocument> getDocumnetList();

}
