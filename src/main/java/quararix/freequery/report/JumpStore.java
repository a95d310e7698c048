/*
 * Stores rows passed between drill-through pages, keyed by the values of the linked fields.
 * relatedFieldIdMap maps each source-page field id to its target-page field id. transmitFieldList
 * holds [fieldId, alias] pairs for the fields carried over, and dataMap maps a joined key to a row
 * of values in transmitFieldList order. Both maps are filled through their getters before any row
 * is stored. putRowData builds the key from source ids and getDataMapKey builds it from target
 * ids; both walk relatedFieldIdMap in sorted key order, so the two sides produce the same string.
 */
package quararix.freequery.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;

/**
 * <p>Description: 钻取页面间传输数据存储类</p>
 */
public class JumpStore {

  /**
   * Appended after every value, including the last, so values "1" and "2" give
   * "1__deli__2__deli__".
   */
  private final String delimiter = "__deli__";

//Key:来源页面的ID fieldId  ; Value:目的页面的ID fieldId
  private SortedMap<String, String> relatedFieldIdMap = new TreeMap<String, String>();    //关联字段的ID
  private List<List<String>> transmitFieldList = new ArrayList<List<String>>();                   //要传输的字段List<<fieldId, fieldAlias>, ...>
  private Map<String, List<String>> dataMap = new HashMap<String, List<String>>();                //Key:来源页面关联字段的值拼接而成   Value:要传递的字段的值    

  public JumpStore() {}

  //关联字段ID对应的Map
  public SortedMap<String, String> getRelatedFieldIdMap() {
    return relatedFieldIdMap;
  }

  //要传输的字段ID与别名对应的List
  public List<List<String>> getTransmitFieldList() {
    return transmitFieldList;
  }

  //要传输的字段ID的List
  public List<String> getTransmitFieldIdList() {
    return getTransmitFieldDataList(0);
  }

  //要传输的字段别名的List
  public List<String> getTransmitFieldAliasList() {
    return getTransmitFieldDataList(1);
  }
  
  //要传输的字段(传ID/别名)的List
  public List<String> getTransmitFieldDataList(int index) {
    // Builds a new list on each call: index 0 yields field ids and index 1 yields aliases.
    List<String> list = new ArrayList<String>();
    for (List<String> fieldData : transmitFieldList) {
      list.add(fieldData.get(index));
    }
    return list;
  }
  
  /**
   * 依据参数,向dataMap里添加一行数据
   * @param srcKeyIds 传入的关联字段id对应的字符串List
   * @param srcKeyVals 传入的关联字段对应的字符串List, 其值请严格按来源页面传入的关联字段id对应的顺序排列
   * @param datas 传入的要传递的数据List, 其值请严格按要传输的字段的顺序排列
   */
  public void putRowData(List<String> srcKeyIds, List<String> srcKeyVals, List<String> datas) {
    int keyLen = this.relatedFieldIdMap.size();
    int valLen = this.transmitFieldList.size();
    // Needs at least one linked field, key lists of that size, and a data list the size of
    // transmitFieldList; otherwise PARAM_VALUE_ERROR is thrown.
    if (keyLen < 1 || srcKeyIds.size() != keyLen || srcKeyVals.size() != keyLen || datas.size() != valLen) {
      throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR);
    }
    StringBuffer sb = new StringBuffer();
    for (String key : this.relatedFieldIdMap.keySet()) {
      // With map {A→X, B→Y}, ids [B, A] and values ["2", "1"], the walk visits A then B and gives
      // "1__deli__2__deli__". A second row with the same key replaces the first.
      int index = srcKeyIds.indexOf(key);
      sb.append(srcKeyVals.get(index)).append(delimiter);
    }
    this.dataMap.put(sb.toString(), datas);
  }
  
  /**
   * 依据参数, 来获得dataMap里的key值
   * @param destKeyIds 传入的关联字段id对应的List
   * @param destKeyVals 传入的关联字段对应的字符串List, 其值请严格按destKeyIds的顺序排列
   * @return dataMap里的key值
   */
  public String getDataMapKey(List<String> destKeyIds, List<String> destKeyVals) {
    int keyLen = this.relatedFieldIdMap.size();
    if (keyLen < 1 || destKeyIds.size() != keyLen || destKeyVals.size() != keyLen) {
      throw new QuararixException(FreeQueryErrorCode.PARAM_VALUE_ERROR);
    }
    StringBuffer sb = new StringBuffer();
    for (String key : this.relatedFieldIdMap.keySet()) {
      // Looks up the target id mapped from each source key. With ids [Y, X] and values ["2", "1"],
      // A→X finds "1" and B→Y finds "2", giving the same key that putRowData built.
      int index = destKeyIds.indexOf(this.relatedFieldIdMap.get(key));
      sb.append(destKeyVals.get(index)).append(delimiter);
    }
    return sb.toString();
  }

  /**
   * 依据关联字段生成的key值, 取出dataMap里的要传递的字段的值
   * @param destKeyIds  传入的关联字段id对应的List
   * @param destKeyVals  传入的关联字段对应的字符串List, 其值请严格按destKeyIds的顺序排列
   * @return dataMap里的一行数据 
   */
  public List<String> getRowData(List<String> destKeyIds, List<String> destKeyVals) {
    return this.dataMap.get(getDataMapKey(destKeyIds, destKeyVals));
  }
  
  /**
   * 依据key值, 判断dataMap里是否包含该key的行
   */
  public boolean dataMapKeyContains(String key) {
    return this.dataMap.keySet().contains(key);
  }
  
  /**
   * 依据关联字段, 及取传递字段的fieldId, 取出dataMap里的要传递的字段的值
   * @param destKeyIds  传入的关联字段id对应的List
   * @param destKeyVals  传入的关联字段对应的字符串List, 其值请严格按destKeyIds的顺序排列
   * @param fieldId 要传输的字段ID
   * @return dataMap里的要传递的字段对应的值
   */
  public String getDataByFieldId(List<String> destKeyIds, List<String> destKeyVals, String fieldId) {
    List<String> row = getRowData(destKeyIds, destKeyVals);
    if (row != null) {
      // Matches fieldId against the id in each pair; the position found is used to index the
      // stored row.
      for (int i = 0; i < this.transmitFieldList.size(); i++) {
        if (this.transmitFieldList.get(i).get(0).equals(fieldId)) {
          return row.get(i);
        }
      }
    }
    // Returns "" both when no row has the key and when fieldId is not a carried field.
    return "";
  }
}
