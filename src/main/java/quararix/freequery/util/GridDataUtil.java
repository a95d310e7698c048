/*
 * Turns a JDBC ResultSet into a GridData of CellData rows for a report. Columns are matched to
 * reportFields by position, so column i uses reportFields.get(i-1). Each named column yields one
 * typed cell. Its display text comes from the field's transform rule when that rule gives a
 * non-null result, and otherwise from the field's data format. Columns with no name add no cell;
 * instead they can raise a warning flag on the current row. The cursor is advanced here, and this
 * code does not close the ResultSet.
 */
package quararix.freequery.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.metadata.TransformRuleBO;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.report.ReportField;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class GridDataUtil {
	
	/**
	 * Reads every remaining row, because Integer.MAX_VALUE is passed as the row cap.
	 */
	public static GridData resultSetToGridData(ResultSet rs, List<ReportField> reportFields, String charset) throws SQLException {

		return resultSetToGridData(rs, reportFields, charset, Integer.MAX_VALUE);
	}
	public static GridData resultSetToGridData(ResultSet rs, List<ReportField> reportFields, String charset, int maxRow) throws SQLException {
		GridData result = new GridData();
		result.setHeaders(reportFields);

		ResultSetMetaData meta = rs.getMetaData();

		List<List<CellData>> data = new ArrayList<List<CellData>>();
		// One formatter and one rule evaluator are created per call and serve every cell.
		DataFormatBO format = new DataFormatBO();
		TransformRuleBO ruleBO=new TransformRuleBO();
		int i = 1;
		String rule="";

		int rows = 0;
		// rs.next() runs before the count test. With maxRow 2, rows one and two are read; a third
		// next() then moves the cursor, but rows is already 2, so the loop stops. With maxRow 0,
		// no rows are read.
		while (rs.next() && rows++ < maxRow) {
			List<CellData> row = new ArrayList<CellData>(reportFields.size());
			// The row is added before it is filled, so data.size()-1 is its index, which
			// setWarning uses below.
			data.add(row);
			
			// reportFields needs at least as many entries as the result has columns, since each
			// named column reads reportFields.get(i-1).
			for (i = 1; i <= meta.getColumnCount(); i++) {
				String colName = meta.getColumnName(i);
				if (!StringUtil.isNullOrEmpty(colName)) {
					// 访问数据
					CellData cell = new CellData();
					
					//OLAP的字段为'COUNT' AS '_expression_1_' ,  '_expression_1_' 要当作number字段处理，以免格式化报错
					ValueType dataType = null;
					switch(reportFields.get(i-1).getAggregateMethod()){
						case COUNT:
						case DISTINCT_COUNT:
						{
							dataType = ValueType.INTEGER;
							break;
						}
						default:{
							dataType = reportFields.get(i-1).getDataType(); 
							break;
						}
					}

					switch (dataType) {
					case INTEGER:
						
						// Character columns are parsed as text. A SQL NULL string leaves the int
						// value unset, and unparsable text raises SQL_TYPE_ERROR naming the
						// field's alias.
						switch (meta.getColumnType(i)) {
						case Types.CHAR:
						case Types.LONGVARCHAR:
						case Types.NVARCHAR:
						case Types.VARCHAR:
							try{
								String str=rs.getString(i);
								if (str!=null)
									cell.setIntValue(Integer.parseInt(rs.getString(i)));
							}catch(NumberFormatException ex){
								throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR)
								.setDetail(StringUtil.getLanguageValue("Put")+" '"+reportFields.get(i-1).getAlias()+"' " +StringUtil.getLanguageValue("Convertfromstringtointeger"));
							}
							break;
						default:
							cell.setIntValue(rs.getInt(i));
							break;
						}
						
						// wasNull refers to the value just read for this column, so a NULL cell is
						// still added to the row but gets no display value.
						if (rs.wasNull())
							break;

						// rule/format得在此处处理
						rule = reportFields.get(i - 1).getTransformRule();

						if (ruleBO.hasTransformRule(rule)&&ruleBO.transformInteger(cell.getIntValue(),rule,null)!= null)// 当且仅当规则不为空并且转换结果不为空的时候，采用转换结果进行显示
							cell.setDisplayValue(ruleBO.transformInteger(cell.getIntValue(),rule,null));
						else
						cell.setDisplayValue(format.formatInteger(cell.getIntValue(), reportFields.get(i - 1).getDataFormat()));
						break;
					case DOUBLE:
						switch (meta.getColumnType(i)) {
						case Types.FLOAT:
						case Types.REAL:
							// The float goes through Float.toString so the double keeps the short
							// decimal form: 0.1f becomes 0.1 rather than 0.10000000149011612.
							float floatValue = rs.getFloat(i);
							double doubleValue = Double.valueOf(Float.toString(floatValue));
							cell.setDoubleValue(doubleValue);
							break;
						case Types.CHAR:
						case Types.LONGVARCHAR:
						case Types.NVARCHAR:
						case Types.VARCHAR:
							try{
								String str=rs.getString(i);
								if (str!=null)
									cell.setDoubleValue(Double.parseDouble(rs.getString(i)));
							}catch(NumberFormatException ex){
								throw new QuararixException(FreeQueryErrorCode.SQL_TYPE_ERROR)
								.setDetail(StringUtil.getLanguageValue("Put")+" '"+reportFields.get(i-1).getAlias()+"' " +StringUtil.getLanguageValue("Convertfromstringtointeger"));
							}
							break;
						default:
							cell.setDoubleValue(rs.getDouble(i));
							break;

						}
						if (rs.wasNull())
							break;

						// rule/format得在此处处理
						rule = reportFields.get(i - 1).getTransformRule();

						if (ruleBO.hasTransformRule(rule)&&ruleBO.transformDouble(cell.getDoubleValue(),rule,null)!=null)// 当且仅当规则不为空并且转换结果不为空的时候，采用转换结果进行显示
							cell.setDisplayValue(ruleBO.transformDouble(cell.getDoubleValue(),rule,null));
						else
						cell.setDisplayValue(format.formatDouble(cell.getDoubleValue(), reportFields.get(i - 1).getDataFormat()));
						break;
					case STRING:
						String oldStr=rs.getString(i);
						String newStr=oldStr;
						// With a null charset, the string from the database is stored unchanged.
						if (charset != null) {
							newStr=StringUtil.changeCharsetFrom(oldStr, charset);
						}
						cell.setStringValue(newStr);

						// rule/format得在此处处理
						rule = reportFields.get(i - 1).getTransformRule();
						// 当且仅当规则不为空并且转换结果不为空的时候，采用转换结果进行显示
						if (ruleBO.hasTransformRule(rule)&&ruleBO.transformString(newStr, rule, null) != null)
							cell.setDisplayValue(ruleBO.transformString(newStr, rule, null));
						else
						cell.setDisplayValue(format.formatString(newStr, reportFields.get(i - 1).getDataFormat()));
						break;
					case DATE:
						// A NULL date leaves the cell without a display value; TIME and DATETIME
						// below follow the same rule.
						cell.setDateValue(ValueType.DATE, rs.getDate(i));
						if (cell.getDateValue() != null) {
							// rule/format得在此处处理
							rule = reportFields.get(i - 1).getTransformRule();
							if (ruleBO.hasTransformRule(rule)&&ruleBO.transformDate(cell.getDateValue(), rule, null)!= null)// 当且仅当规则不为空并且转换结果不为空的时候，采用转换结果进行显示
								cell.setDisplayValue(ruleBO.transformDate(cell.getDateValue(), rule, null));
							else
							cell.setDisplayValue(format.formatDate(cell.getDateValue(), reportFields.get(i - 1).getDataFormat()));
						}
						break;
					case TIME:
						cell.setDateValue(ValueType.TIME, rs.getTime(i));
						if (cell.getDateValue() != null) {
							// rule/format得在此处处理
							rule = reportFields.get(i - 1).getTransformRule();
							if (ruleBO.hasTransformRule(rule)&&ruleBO.transformTime(cell.getDateValue(), rule, null)!= null)// 当且仅当规则不为空并且转换结果不为空的时候，采用转换结果进行显示
								cell.setDisplayValue(ruleBO.transformTime(cell.getDateValue(), rule, null));
							else
							cell.setDisplayValue(format.formatTime(cell.getDateValue(), reportFields.get(i - 1).getDataFormat()));
						}
						break;
					case DATETIME:
						
						cell.setDateValue(ValueType.DATETIME, rs.getTimestamp(i));
						if (cell.getDateValue() != null) {
							// rule/format得在此处处理
							rule = reportFields.get(i - 1).getTransformRule();
							if (ruleBO.hasTransformRule(rule)&&ruleBO.transformTimestamp(cell.getDateValue(), rule, null)!= null)// 当且仅当规则不为空并且转换结果不为空的时候，采用转换结果进行显示
								cell.setDisplayValue(ruleBO.transformTimestamp(cell.getDateValue(), rule, null));
							else
							cell.setDisplayValue(format.formatTimestamp(cell.getDateValue(),
									reportFields.get(i - 1).getDataFormat()));
						}
						break;
					default:
						// Any other declared type gets an empty string value and shows the type's
						// name in angle brackets.
						cell.setStringValue("");
						cell.setDisplayValue("<" + reportFields.get(i - 1).getDataType().name() + ">");
						break;
					}
					row.add(cell);
				} else {
					// 无列名的字段用于取警告信息
					switch (meta.getColumnType(i)) {
					case Types.BIGINT:
					case Types.INTEGER:
					case Types.SMALLINT:
					case Types.TINYINT:
						if(rs.getInt(i)>0){
							result.setWarning(data.size()-1, meta.getColumnName(i).substring(1));
						}
						break;
					case Types.NUMERIC:
					case Types.DOUBLE:
					case Types.DECIMAL:
					case Types.FLOAT:
						if(rs.getDouble(i)>0){
							result.setWarning(data.size()-1, meta.getColumnName(i).substring(1));
						}
						break;
					case Types.REAL:
						if(rs.getFloat(i)>0){
							result.setWarning(data.size()-1, meta.getColumnName(i).substring(1));
						}
						break;
					case Types.BOOLEAN:
						if(rs.getBoolean(i)){
							result.setWarning(data.size()-1, meta.getColumnName(i).substring(1));
						}
						break;
					default:
						break;
					}
				}
			}
		}
		
		// Rows are attached only after the loop ends; headers were already set from reportFields
		// at the start.
		result.setData(data);
		return result;
	}
}
