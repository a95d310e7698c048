/*
 * A single result cell carries its raw value and formatted value, typed Double and Long views, a
 * value type string, and the row and column positions that locate it; it is also renderable text.
 */
package quararix.olap.query;

public interface ICell extends IRenderableText {
  public final static String TYPE_DOUBLE = "DOUBLE";
  public final static String TYPE_STRING = "STRING";
  public final static String TYPE_LONG = "LONG";

  Object getValue();

  Object getFormattedValue();

  void setFormattedValue(Object formattedValue);

  /**
   * 取得单元格的double形式的值
   */
  Double getDouble();

  /**
   * 取得单元格的long形式的值
   */
  Long getLong();
  
  String getValueType();

  /**
   * 取得该单元格的列position
   */
  IPosition getColumnsPosition();

  /**
   * 取得该单元格的行position
   */
  IPosition getRowsPosition();
  
  void setValue(Object value);

}
