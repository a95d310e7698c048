/*
 * Parses dot-separated field, parameter and query IDs, where the first segment picks a type and
 * later segments carry other parts such as a business view ID. parseFieldTypeFromID classifies
 * field IDs for getBusinessViewIdByFieldId, and getParamTypeByParamId does the same for parameter
 * IDs.
 */
package quararix.freequery.util;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;

public class TableFieldUtil
{
	public static FieldType parseFieldTypeFromID(String ID)
	{
		// The type is the text before the first dot, so "CALCFIELD.a.b" gives CALC_FIELD; an ID
		// with no dot throws FIELD_UNKNOWN_TYPE, and an unmatched type returns null.
		int index = ID.indexOf('.');
		if (index < 0){
			throw new QuararixException(FreeQueryErrorCode.FIELD_UNKNOWN_TYPE).setDetail(ID);
		}
		String type = ID.substring(0, index);
		// Any type starting with FIELDREF, e.g. "FIELDREF2", is a basic field, just as any
		// starting with PROCFIELD is a procedure field; the other types must match exactly.
		if (type.equals("FIELD") || type.startsWith("FIELDREF"))
			return FieldType.BASIC_FIELD;
		else if (type.equals("CALCFIELD"))
			return FieldType.CALC_FIELD;
		else if (type.equals("BIZATTR"))
			return FieldType.BUSINESS_ATTRIBUTE;
		else if (type.equals("BizViewCalcField"))
			return FieldType.BUSINESSVIEW_CALC_FIELD;
		else if (type.equals("BizViewOutField"))
			return FieldType.BUSINESSVIEW_OUTPUT_FIELD;
		else if (type.equals("TEXT_FIELD"))
			return FieldType.TEXT_FIELD;
		else if (type.startsWith("PROCFIELD"))
			return FieldType.PROC_FIELD;
		else if (type.equals("JAVAFIELD"))
			return FieldType.JAVA_QUERY_DEFINE_FIELD;
		else if(type.equals("INSIGHT_OUPUT_FIELD"))
			return FieldType.INSIGHT_OUPUT_FIELD;
		else if(FieldType.SMARTBIX_DATASET_FIELD.name().equals(type))//自助数据集字段ID
			return FieldType.SMARTBIX_DATASET_FIELD;
		else if (type.equals(FieldType.REFCLAC.name()))//多语言字段ID
			return FieldType.BUSINESSVIEW_CALC_FIELD;	
		else
			return null;
	}

	public static String getBusinessViewIdByFieldId(String Id)
	{
		String[] ids = Id.split("\\.");
		FieldType fieldType = parseFieldTypeFromID(Id);
		// Only business-view calc, output and dataset field IDs yield their second segment, e.g.
		// "BizViewOutField.bv1.f" gives "bv1"; other types give null.
		if (FieldType.BUSINESSVIEW_CALC_FIELD.equals(fieldType) || FieldType.BUSINESSVIEW_OUTPUT_FIELD.equals(fieldType) || FieldType.SMARTBIX_DATASET_FIELD.equals(fieldType))
			return ids[1];
		else
			return null;
	}
	
	public static String getThemeNameByBizAttrId(String Id)
	{
		String[] ids = Id.split("\\.");
		// Returns the third segment, so the ID must have at least three dot-separated parts.
		return ids[2];
	}

	public static ParameterType getParamTypeByParamId(String Id)
	{
		String[] ids = Id.split("\\.");
		if (ids[0].equals("OutputParameter"))
			return ParameterType.OUTPUT;
		else if(ids[0].equals("BusinessViewCustomParameter"))
			return ParameterType.CUSTOM;
		else
			return ParameterType.COMMON;
	}

	public static String getBusinessViewIdByParamId(String Id)
	{
		String[] ids = Id.split("\\.");
		if (getParamTypeByParamId(Id).equals(ParameterType.CUSTOM) || getParamTypeByParamId(Id).equals(ParameterType.OUTPUT))
			return ids[1];
		else
			return null;
	}
	
	public static String getBusinessViewIdByQueryId(String Id)
	{
		String[] ids = Id.split("\\.");
		return ids[1];
	}
	
	public static String getTableIdByFieldId(String id)
	{
		int endIndex = id.lastIndexOf(".");
		id = id.substring(0, endIndex);
		// Drops the last segment, then replaces the five-character FIELD prefix with TAB:
		// "FIELD.t1.c" becomes "FIELD.t1", then "TAB.t1".
		return "TAB" + id.substring("FIELD".length());
	}
	
	public static String getProcedureIdByFieldId(String id)
	{
		int endIndex = id.lastIndexOf(".");
		id = id.substring(0, endIndex);
		// Same scheme with the nine-character PROCFIELD prefix: "PROCFIELD.p1.c" becomes
		// "PROC.p1".
		return "PROC" + id.substring("PROCFIELD".length());
	}

}
