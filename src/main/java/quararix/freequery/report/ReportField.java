/*
 * ReportField wraps a "field" XML element and, unless its id starts with "PROCFIELD", looks that
 * id up in the metadata runtime context to find a business-view output field. Alias and name are
 * kept in the element only when they differ from that field's values, and the getters fall back to
 * it. Data type, format and masking rule live in Java fields rather than in the element, so a new
 * wrapper over the same element loses them; clone copies them across. Data format, transform rule,
 * description and table are read through the business-view field and are null without one.
 */
package quararix.freequery.report;

import org.w3c.dom.Element;

import quararix.freequery.metadata.AbstractFieldBO;
import quararix.freequery.metadata.BusinessViewOutputFieldBO;
import quararix.freequery.repository.IField;
import quararix.freequery.repository.ITable;
import quararix.freequery.statemanager.MetaDataRuntimeContext;
import quararix.freequery.util.AggregateMethod;
import quararix.freequery.util.SessionUUIDGenerator;
import quararix.util.StringUtil;
import quararix.util.ValueType;
import quararix.util.XmlUtility;

/**
 * A field of a report, stored in a "field" XML element.
 */
public class ReportField extends XmlObject implements IField
{
  
  String format;
  String tempId;
  String refId;
  /**
   * When set, this overrides every other source in getDataType.
   */
  ValueType refType;
  String maskingRule;
  
  /**
   *属性字段，是和这个ReportField引用的属性进行关联的一个对象
   */
  BusinessViewOutputFieldBO businessViewField;
  
  public ReportField()
  {
    super(null);
  }
  
  public boolean equals(Object obj)
  {
    if (obj != null && obj instanceof ReportField)
    {
      ReportField f = (ReportField) obj;
      // Fields without a refId (PROCFIELD ids, unresolved ids or deleted references) equal only
      // themselves. getAlias can write to the element here, so comparing may change the XML.
      return (obj == this)
          || (f.getRefId() != null && f.getRefId().equals(getRefId())
              && StringUtil.equals(f.getAlias(), getAlias())
              && StringUtil.equals(f.getDesc(), getDesc())
              && StringUtil.equals(f.getDataFormat(), getDataFormat())
              && f.getDataType().equals(getDataType())
              && StringUtil.equals(f.getTransformRule(), getTransformRule())
              && f.getAggregateMethod().equals(getAggregateMethod())
              && StringUtil.equals(f.getMaskingRule(), getMaskingRule()));
    }
    return false;
  }
  
  public int hashCode()
  {
    // This agrees with equals: equal fields share a refId, and a field without one equals only
    // itself, so identity hashing suits it.
    return refId != null ? refId.hashCode() : System.identityHashCode(this);
  }
  
  public ReportField clone()
  {
    // Without a business-view field the clone shares the same element, so XML edits show in both.
    // Otherwise the element is deep-copied into a new document, and the constructor resolves the
    // id again.
    if (businessViewField == null)
    {
      ReportField reportField = new ReportField();
      reportField.setDataType(getDataType());
      reportField.setFormat(getDataFormat());
      reportField.setMaskingRule(getMaskingRule());
      reportField.elem = elem;
      return reportField;
    }
    else
    {
      ReportField reportField = new ReportField((Element) XmlUtility.newDocument().importNode(elem, true));
      reportField.setDataType(refType);
      reportField.setFormat(format);
      reportField.setMaskingRule(maskingRule);
      return reportField;
    }
  }
  
  public String getCacheIdentity()
  {
    StringBuffer buf = new StringBuffer();
    // Parts are joined without separators and null parts append as "null", so different fields
    // could in principle give the same string.
    buf.append(getRefId()).append(getAlias()).append(getDataFormat()).append(getTransformRule())
        .append(getAggregateMethod());
    return buf.toString();
  }
  
  public ReportField(Element elem)
  {
    super(elem);
    // DOM getAttribute returns an empty string, not null, for a missing attribute, so startsWith
    // is called on a non-null value.
    String id = getId();
    if (id.startsWith("PROCFIELD"))
    {
      return;
    }
    if (!StringUtil.isNullOrEmpty(id))
    {
      this.businessViewField = (BusinessViewOutputFieldBO) MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(id);
      if (this.businessViewField == null)
      {
        String alias = getAlias();
        // An alias already on the element is kept, so only unnamed fields are marked as deleted.
        if (StringUtil.isNullOrEmpty(alias))
        {
          elem.setAttribute("alias", "Deleted Field");
        }
      }
      else
      {
        AbstractFieldBO referencedField = this.businessViewField.getReferencedField();
        if (referencedField != null)
        {
          String alias = referencedField.getAlias();
          if (StringUtil.isNullOrEmpty(alias))
          {
            alias = referencedField.getName();
          }
          // The referenced field's alias, or its name if the alias is empty, decides this branch.
          // In the two marker branches refId stays null, so equals treats the field as equal only
          // to itself.
          if (StringUtil.isNullOrEmpty(alias) || "DeletedAttribute".equals(alias))
          {
            elem.setAttribute("alias", "DeletedAttribute");
          }
          else if (StringUtil.isNullOrEmpty(alias) || "DeletedProcField".equals(alias))
          {
            elem.setAttribute("alias", "DeletedProcField");
          }
          else
          {
            // refId is set only when the referenced field exists and is not marked deleted.
            this.refId = this.businessViewField.getReferencedFieldId();
          }
        }
        else
        {
          this.refId = this.businessViewField.getReferencedFieldId();
        }
      }
    }
  }
  
  public String getAlias()
  {
    String tmpAlias = elem.getAttribute("alias");
    // When the element has no alias, the business-view alias or name is used and written back
    // through setAlias. Example: business-view alias empty and name "AMOUNT" gives "AMOUNT", and
    // setAlias stores it because it differs from the empty alias.
    if (StringUtil.isNullOrEmpty(tmpAlias) && this.businessViewField != null)
    {
      tmpAlias = this.businessViewField.getAlias();
      if (StringUtil.isNullOrEmpty(tmpAlias))
      {
        tmpAlias = this.businessViewField.getName();
      }
      setAlias(tmpAlias);
    }
    return tmpAlias;
  }
  
  public void setAlias(String alias)
  {
    // An alias equal to the business-view alias is removed, not stored, so the element holds only
    // overrides.
    if (this.businessViewField != null && StringUtil.equals(this.businessViewField.getAlias(), alias))
    {
      elem.removeAttribute("alias");
    }
    else
    {
      elem.setAttribute("alias", alias);
    }
  }
  
  public String getName()
  {
    String tmpName = elem.getAttribute("name");
    if (StringUtil.isNullOrEmpty(tmpName) && this.businessViewField != null)
    {
      tmpName = this.businessViewField.getName();
      return tmpName;
    }
    else
      return tmpName;
  }
  
  public void setName(String name)
  {
    if (this.businessViewField != null && StringUtil.equals(this.businessViewField.getName(), name))
    {
      elem.removeAttribute("name");
    }
    else
    {
      elem.setAttribute("name", name);
    }
  }
  
  public void setAliasFromRawQuery(String alias)
  {
    // Unlike setAlias, this always writes the attribute, even when it matches the business-view
    // alias.
    elem.setAttribute("alias", alias);
  }
  
  public String getId()
  {
    return elem.getAttribute("id");
  }
  
  public void setId(String fieldID)
  {
    elem.setAttribute("id", fieldID);
    // Unlike the constructor, an unresolved id here always overwrites the alias with "Deleted
    // Field". refId is not cleared on any path, so a value from an earlier id remains.
    if (fieldID.startsWith("PROCFIELD"))
    {
      return;
    }
    
    String id = fieldID;
    if (!StringUtil.isNullOrEmpty(id))
    {
      this.businessViewField = (BusinessViewOutputFieldBO) MetaDataRuntimeContext.getInstance().searchAbstractFieldBO(id);
      if (this.businessViewField == null)
      {
        elem.setAttribute("alias", "Deleted Field");
      }
      else
      {
        AbstractFieldBO referencedField = this.businessViewField.getReferencedField();
        if (referencedField != null)
        {
          String alias = referencedField.getAlias();
          if (StringUtil.isNullOrEmpty(alias))
          {
            alias = referencedField.getName();
          }
          if (StringUtil.isNullOrEmpty(alias) || "DeletedAttribute".equals(alias))
          {
            elem.setAttribute("alias", "DeletedAttribute");
          }
          else if (StringUtil.isNullOrEmpty(alias) || "DeletedProcField".equals(alias))
          {
            elem.setAttribute("alias", "DeletedProcField");
          }
          else
          {
            this.refId = this.businessViewField.getReferencedFieldId();
          }
        }
        else
        {
          this.refId = this.businessViewField.getReferencedFieldId();
        }
      }
    }
  }
  
  public void setRawSqlFieldId(String fieldID)
  {
    // No metadata lookup is done; the raw id becomes the refId, so equals and hashCode work from
    // it.
    elem.setAttribute("id", fieldID);
    this.refId = fieldID;
  }
  
  public String getRefId()
  {
    return this.refId;
  }
  
  public String getFormat()
  {
    return format;
  }
  
  public void setFormat(String format)
  {
    this.format = format;
  }
  
  public String getTempId()
  {
    if (tempId == null)
    {
      // The value is computed once from the id and cached; a later setId does not change it.
      tempId = "F" + SessionUUIDGenerator.getTempID(getId());
    }
    return tempId;
  }
  
  public AggregateMethod getAggregateMethod()
  {
    String value = elem.getAttribute("aggregate-method");
    // A missing attribute reads as an empty string and maps to NULL; an unknown name makes valueOf
    // throw IllegalArgumentException.
    if (value == null || "".equals(value))
    {
      return AggregateMethod.NULL;
    }
    else
    {
      return AggregateMethod.valueOf(value);
    }
  }
  
  public void setAggregateMethod(AggregateMethod aggregateMethod)
  {
    elem.setAttribute("aggregate-method", aggregateMethod.toString());
  }
  
  public ValueType getDataType()
  {
    if (this.refType != null)
    {
      return this.refType;
    }
    else if (this.businessViewField != null)
    {
      // COUNT and DISTINCT_COUNT always give INTEGER, whatever the business-view field's own type.
      if (this.getAggregateMethod() == AggregateMethod.COUNT || this.getAggregateMethod() == AggregateMethod.DISTINCT_COUNT)
      {
        return ValueType.INTEGER;
      }
      else
      {
        return this.businessViewField.getDataType();
      }
    }
    else
    {
      return ValueType.UNKNOWN;
    }
  }
  
  public void setDataType(ValueType refType)
  {
    this.refType = refType;
  }
  
  public String getDataFormat()
  {
    if (this.businessViewField != null)
    {
      AggregateMethod method = getAggregateMethod();
      // Non-count methods use the business-view format. A count method that differs from the
      // business-view field's own aggregate method uses the default integer format. When both are
      // the same count method, the business-view format is kept.
      if (method != AggregateMethod.COUNT && method != AggregateMethod.DISTINCT_COUNT)
      {
        return this.businessViewField.getDataFormat();
      }
      else if (method != this.businessViewField.getAggregateMethod())
      {
        return StringUtil.getLanguageValue("DefaultFormatNameInteger");
      }
      else
      {
        return this.businessViewField.getDataFormat();
      }
    }
    else
    {
      return null;
    }
  }
  
  public String getTransformRule()
  {
    if (this.businessViewField != null)
    {
      return this.businessViewField.getTransformRule();
    }
    else
    {
      return null;
    }
  }
  
  public void setTransformRule(String transformRule)
  {
    // This changes the shared business-view object, not this element, and does nothing when there
    // is no such field.
    if (this.businessViewField != null)
    {
      this.businessViewField.setTransformRule(transformRule);
    }
  }
  
  public BusinessViewOutputFieldBO getBusinessViewField()
  {
    return businessViewField;
  }
  
  public void setBusinessViewField(BusinessViewOutputFieldBO businessViewField)
  {
    this.businessViewField = businessViewField;
  }
  
  public String getDesc()
  {
    if (this.businessViewField != null)
    {
      return this.businessViewField.getDesc();
    }
    else
    {
      return null;
    }
  }
  
  public ITable getTable()
  {
    return this.businessViewField == null ? null : this.businessViewField.getTable();
  }
  
  public String getMaskingRule()
  {
    return maskingRule;
  }
  
  public void setMaskingRule(String maskingRule)
  {
    this.maskingRule = maskingRule;
  }
  
}
