package quararix.freequery.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The parameter list of a report
 */
public class ReportParamList extends XmlObject implements Serializable
{
  /**
   * Each parameter is created with this report so it can reach the owning report.
   */
  private SimpleReportBO report;
  
  public ReportParamList(Element elem, SimpleReportBO report)
  {
    super(elem);
    this.report = report;
  }
  
  /**
   * Get all paramters.
   */
  public List<ReportParameterBO> toList()
  {
    // Unlike the field list, duplicates are kept.
    List<ReportParameterBO> rtn = new ArrayList<ReportParameterBO>();
    for (int i = 0, size = size(); i < size; i++)
    {
      rtn.add(getReportParam(i));
    }
    return rtn;
  }
  
  /**
   * Get the parameter which has the id.
   * 
   * @param id
   * @return The parameter.
   */
  public ReportParameterBO getReportParam(String id)
  {
    for (int i = 0, size = size(); i < size; i++)
    {
      if (id.equals(getReportParam(i).getId()))
      {
        return getReportParam(i);
      }
    }
    return null;
  }
  
  /**
   * Get the parameter contain the 'index' element.
   */
  public ReportParameterBO getReportParam(int index)
  {
    // Every call builds a new ReportParameterBO for the element, so objects returned by different
    // calls are separate instances.
    return new ReportParameterBO((Element) elem.getElementsByTagName("param").item(index), report);
  }
  
  /**
   * Get the size of the parameters.
   */
  public int size()
  {
    return elem.getElementsByTagName("param").getLength();
  }
  
  /**
   * Create a new parameter.
   * 
   */
  public ReportParameterBO createReportParam()
  {
    Element tmpElem = elem.getOwnerDocument().createElement("param");
    elem.appendChild(tmpElem);
    return new ReportParameterBO(tmpElem, report);
  }
  
  /**
   * Remove a report parameter.
   * 
   * @param id
   */
  public void removeReportParam(String id)
  {
    NodeList elems = elem.getElementsByTagName("param");
    int len = elems.getLength();
    for (int i = 0; i < len; i++)
    {
      Element tmpElem = (Element) elems.item(i);
      // The match uses endsWith, so the first parameter whose id is a suffix of the given id is
      // removed. An empty id attribute matches any id.
      if (id.endsWith(tmpElem.getAttribute("id")))
      {
        elem.removeChild(tmpElem);
        break;
      }
    }
  }
}
