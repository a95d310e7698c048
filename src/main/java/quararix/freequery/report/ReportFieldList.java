package quararix.freequery.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The field list of a report table
 */
public class ReportFieldList extends XmlObject implements Serializable
{
  /**
   * A negative value means new fields are appended at the end. Otherwise it gives the index where
   * the next created field is placed, and it is reset after one use.
   */
  private int nextFieldOrder = -1;
  
  public ReportFieldList(Element elem)
  {
    super(elem);
  }
  
  /**
   * Get all fields, without duplicates.
   */
  public List<ReportField> toList()
  {
    // This uses ReportField.equals, so fields with the same refId and display settings are
    // collapsed into one.
    List<ReportField> rtn = new ArrayList<ReportField>();
    for (int i = 0, size = size(); i < size; i++)
    {
      if (!rtn.contains(getReportField(i)))
      {
        rtn.add(getReportField(i));
      }
    }
    return rtn;
  }
  
  /**
   * Get the field which has the id.
   * 
   * @param id
   * @return The field.
   */
  public ReportField getReportField(String id)
  {
    for (int i = 0, size = size(); i < size; i++)
    {
      if (id.equals(getReportField(i).getId()))
      {
        return getReportField(i);
      }
    }
    return null;
  }
  
  /**
   * Get the field contain the 'index' element.
   */
  public ReportField getReportField(int index)
  {
    // Each call wraps the element in a new ReportField, which repeats the metadata lookup and may
    // rewrite the alias.
    return new ReportField((Element) elem.getElementsByTagName("field").item(index));
  }
  
  /**
   * Get the size of the fields.
   */
  public int size()
  {
    // getElementsByTagName searches all descendants, not only direct children.
    return elem.getElementsByTagName("field").getLength();
  }
  
  /**
   * Create a new field, inserted at nextFieldOrder if that is set.
   * 
   */
  public ReportField createReportField()
  {
    Element tmpElem = elem.getOwnerDocument().createElement("field");
    if (nextFieldOrder < 0)
    {
      elem.appendChild(tmpElem);
    }
    else
    {
      // The elements are copied first so that their indexes line up with those of the live list.
      NodeList elems = elem.getElementsByTagName("field");
      int len = elems.getLength();
      List<Element> list = new ArrayList<Element>();
      for (int i = 0; i < len; i++)
      {
        list.add((Element) elems.item(i));
      }
      // Elements are removed from the end because the NodeList is live and shrinks as nodes are
      // removed.
      for (int i = len - 1; i >= nextFieldOrder; i--)
      {
        elem.removeChild(elems.item(i));
      }
      elem.appendChild(tmpElem);
      for (int i = nextFieldOrder; i < len; i++)
      {
        elem.appendChild(list.get(i));
      }
      nextFieldOrder = -1;
    }
    return new ReportField(tmpElem);
  }
  
  /**
   * Add a field.
   * 
   */
  public void addReportField(ReportField field)
  {
    elem.appendChild(field.elem);
  }
  
  /**
   * Remove a report field.
   * 
   * @param id
   */
  public void removeReportField(String id)
  {
    NodeList elems = elem.getElementsByTagName("field");
    int len = elems.getLength();
    for (int i = 0; i < len; i++)
    {
      Element tmpElem = (Element) elems.item(i);
      // The match uses endsWith, so the first field whose id is a suffix of the given id is
      // removed. An empty id attribute matches any id.
      if (id.endsWith(tmpElem.getAttribute("id")))
      {
        elem.removeChild(tmpElem);
        break;
      }
    }
  }
  
  /**
   * 删除所有字段。
   * 
   */
  public void removeAllFields()
  {
    NodeList elems = elem.getElementsByTagName("field");
    int len = elems.getLength();
    for (int i = len - 1; i >= 0; i--)
    {
      Element tmpElem = (Element) elems.item(i);
      elem.removeChild(tmpElem);
    }
  }
  
  /**
   * 交换列的位置
   * 
   * @param fieldIds
   */
  public void swapFields(List<String> fieldIds)
  {
    // Only ids that are listed are put back. Ids that are not listed are dropped, and an unknown
    // id gives null to addReportField, which then throws.
    List<ReportField> fields = this.toList();
    this.removeAllFields();
    HashMap<String, ReportField> map = new HashMap<String, ReportField>();
    for (ReportField tmpField : fields)
    {
      map.put(tmpField.getId(), tmpField);
    }
    
    for (int i = 0; i < fieldIds.size(); i++)
    {
      addReportField(map.get(fieldIds.get(i)));
    }
  }
  
  public int getNextFieldOrder()
  {
    return nextFieldOrder;
  }
  
  public void setNextFieldOrder(int nextFieldOrder)
  {
    this.nextFieldOrder = nextFieldOrder;
  }
}
