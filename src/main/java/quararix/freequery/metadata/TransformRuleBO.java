/*
 * Maps raw values to display values, and display values back to raw values, following transform
 * rules loaded by id from the metadata service. A rule of SQL type runs its SQL once per request,
 * and the result grid and the lookup maps built from it are cached in request attributes, so every
 * instance created during the same request shares them. Any other rule type holds a JSON array of
 * [from, to] pairs. initTransformRuleMap can preload rules; until it is called, each call fetches
 * the rule again. transformString maps forward and returns null when nothing matches, while
 * transformString4Expr maps backward and falls back to the input value.
 */
package quararix.freequery.metadata;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import quararix.freequery.basicdata.MetaDataServiceImpl;
import quararix.freequery.expression.Expression;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.querydata.SQLExecutor;
import quararix.freequery.report.BusinessViewState;
import quararix.freequery.repository.TransformRule;
import quararix.freequery.util.ParamExprType;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.util.StringUtil;

public class TransformRuleBO {
	private static final Logger log = Logger.getLogger(TransformRuleBO.class);
	
	/**
	 * Null until initTransformRuleMap runs; while it is null, every lookup asks the metadata
	 * service.
	 */
	private ConcurrentHashMap<String, TransformRule> transformRuleMap = null;

	/**
	 * Read from the request when the field is initialized, before the constructor runs; the
	 * constructor creates and stores the map when the request has none. It is keyed by rule id.
	 */
	private Map<String, GridData> sqlRuleGridDataMap = (Map)FreeQueryModule.getInstance().getStateModule().getRequestAttribute("sqlRuleGridDataMap");
	
	/**
	 * Rule id to a map from normalized raw value to display value, built once per rule per
	 * request.
	 */
	private Map<String, Map<String, String>> sqlRuleMapDataMap;
	
	/**
	 * The reverse lookup used by transformString4Expr, kept apart so the two directions never
	 * share cached maps.
	 */
	private Map<String, Map<String, String>> sqlRuleMapDataMap4Expr;
	
	
	public TransformRuleBO() {
		if(sqlRuleGridDataMap == null) {
			sqlRuleGridDataMap = new HashMap<String, GridData>();
			FreeQueryModule.getInstance().getStateModule().setRequestAttribute("sqlRuleGridDataMap", sqlRuleGridDataMap);
		}
		
		sqlRuleMapDataMap = (Map<String, Map<String, String>>)FreeQueryModule.getInstance().getStateModule().
        												getRequestAttribute("sqlRuleMapDataMap");
	    if(sqlRuleMapDataMap == null) {
	    	sqlRuleMapDataMap = new HashMap<String, Map<String,String>>();
	    	FreeQueryModule.getInstance().getStateModule().setRequestAttribute("sqlRuleMapDataMap", sqlRuleMapDataMap);
	    }
	    
	    sqlRuleMapDataMap4Expr = (Map<String, Map<String, String>>)FreeQueryModule.getInstance().getStateModule().
	        												getRequestAttribute("sqlRuleMapDataMap4Expr");
	    if(sqlRuleMapDataMap4Expr == null) {
	    	sqlRuleMapDataMap4Expr = new HashMap<String, Map<String,String>>();
	    	FreeQueryModule.getInstance().getStateModule().setRequestAttribute("sqlRuleMapDataMap4Expr", sqlRuleMapDataMap4Expr);
	    }
	}
	
	/**
	 * Replaces any earlier map, and ids whose rule is not found are skipped, so afterwards
	 * hasTransformRule reports false for them.
	 */
	public void initTransformRuleMap(List<String> transformRuleIds) {
		transformRuleMap = new ConcurrentHashMap<String, TransformRule>();
		for(String ruleId : transformRuleIds) {
			TransformRule rule = getTransformRule(ruleId);
			if(rule != null) {
				transformRuleMap.put(ruleId, rule);
			}
		}
	}
	
	public boolean hasTransformRule(String transformRuleId) {
		if(transformRuleId == null) {
			return false;
		}
		// Once preloaded, only preloaded ids count and the service is not consulted.
		if(transformRuleMap != null) {
			return (transformRuleMap.get(transformRuleId) != null);
		}
		TransformRule rule = getTransformRule(transformRuleId);
		return (null == rule ? false : true);
	}
	
	TransformRule getTransformRule(String transformRuleId) {
		if (null == transformRuleId) {
			return null;
		}
		// A null or blank id gives null without calling the service.
		if ("".equals(transformRuleId.trim())) {
			return null;
		}
		return MetaDataServiceImpl.getInstance().getTransformRule(transformRuleId);
	}

	public String transformInteger(int value, String transformRuleId, BusinessViewState state ) {
		return transformString("" + value, transformRuleId, state);
	}
	
	/**
	 * Double.toString gives text such as "5.0"; for a DOUBLE-typed SQL rule it is later normalized
	 * to "5".
	 */
	public String transformDouble(double value, String transformRuleId, BusinessViewState state) {
		String doubleValue = Double.toString(value);
		return transformString(doubleValue, transformRuleId, state);
	}
	
	public String transformDate(Date value, String transformRuleId, BusinessViewState state) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String date = dateFormat.format(value);
		return transformString(date, transformRuleId, state);
	}
	
	public String transformTime(Date value, String transformRuleId, BusinessViewState state) {
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		String time = timeFormat.format(value);
		return transformString(time, transformRuleId, state);
	}
	
	public String transformTimestamp(Date value, String transformRuleId, BusinessViewState state) {
		// The pattern matches the DATETIME keys built from SQL results, so timestamps can match
		// them directly.
		SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateTime= datetimeFormat.format(value);
		return transformString(dateTime, transformRuleId, state);
	}
	
	@SuppressWarnings("deprecation")
	public String transformString(String value, String transformRuleId, BusinessViewState state) {
		TransformRule rule = transformRuleMap == null ? getTransformRule(transformRuleId) : transformRuleMap.get(transformRuleId);
		// An unknown rule leaves the value unchanged.
		if(rule == null) {
			return value;
		}
		if(ParamExprType.SQL.equals(rule.getRuleType())) {
			// The grid is cached per rule id, so the SQL and its parameter values from state are
			// applied only on the first call in a request.
			GridData gdata = sqlRuleGridDataMap.get(transformRuleId);
			if(gdata == null) {
				Expression expr = new Expression(rule.getRuleValue(), null);
				if(state != null) {
					SQLBuilder.setParametersValue(expr, state);
				}
				long t1 = System.currentTimeMillis();
				String sql = expr.getSQLPart().getSqlStr();
				gdata = SQLExecutor.execute(rule.getDataSource().getId(), sql, transformRuleId);
				log.debug("Transform Rule SQL:" + sql + "@" + (System.currentTimeMillis() - t1) +"ms");
				// A failed query returns the input and caches nothing, so the next call runs the
				// query again.
				if(gdata == null) {
					log.error("execute SQL transformRule error");
					return value;
				}
				sqlRuleGridDataMap.put(transformRuleId, gdata);
			}
			int fromValueIndex = -1, toValueIndex = -1;
			JSONObject jsonObject = new JSONObject(rule.getRuleDefine());
			// sql_value names the raw-value column and sql_alias the display column.
			String fromValueName = jsonObject.getString("sql_value");
			String toValueName = jsonObject.getString("sql_alias");
			// c counts matched columns and stops the loop at two; with else-if, one column cannot
			// fill both roles, so a rule naming the same column twice never reaches two.
			int c = 0;
			List<String> labels = gdata.getColumnLabels();
			List<String> headers = labels == null ? gdata.getColumnNames() : labels;
			for(int i = 0; i < headers.size() && c < 2; i++) {
				if(fromValueName.equalsIgnoreCase(headers.get(i))) {
					fromValueIndex = i;
					c++;
				}
				else if(toValueName.equalsIgnoreCase(headers.get(i))) {
					toValueIndex = i;
					c++;
				}
			}
			// If labels did not yield both columns, the match is retried against the plain column
			// names.
			if(c < 2 && labels != null) {
				c = 0;
				headers = gdata.getColumnNames();
				for(int i = 0; i < headers.size() && c < 2; i++) {
					if(fromValueName.equalsIgnoreCase(headers.get(i))) {
						fromValueIndex = i;
						c++;
					}
					else if(toValueName.equalsIgnoreCase(headers.get(i))) {
						toValueIndex = i;
						c++;
					}
				}
			}
			// When either column is missing, rows is zero, the cached map stays empty and the
			// method ends by returning null.
			int rows = c < 2 ? 0 : gdata.getRowsCount() ;
			Map<String, String> mapData = sqlRuleMapDataMap.get(transformRuleId);
			if(mapData == null) {
				mapData = new HashMap<String, String>();
				sqlRuleMapDataMap.put(transformRuleId, mapData);
				for(int i = 0; i < rows; i++) {
					CellData fromCell = gdata.get(i, fromValueIndex);
					String displayValue = gdata.get(i, toValueIndex).getDisplayValue();
					String compareValue = "";
					// Keys are normalized by the raw cell's type; a DOUBLE is rounded half-even to
					// whole-number text, so 3.7 becomes "4" and 2.5 becomes "2". Rows whose
					// conversion throws are dropped, and a later row with the same key overwrites
					// an earlier one.
					switch(fromCell.getType()) {
						case INTEGER:
							try{
								compareValue = Integer.toString(fromCell.getIntValue());
								mapData.put(compareValue, displayValue);
							}catch(Exception e){}
							break;
						case DOUBLE:
							try{
								DecimalFormat df=new DecimalFormat("0");
								BigDecimal bda=new BigDecimal(Double.toString(fromCell.getDoubleValue()));
								bda.setScale(4);
								compareValue = df.format(fromCell.getDoubleValue());
								mapData.put(compareValue, displayValue);
							}catch(Exception e){}
							break;
						case DATETIME:
							SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date dateTime = fromCell.getDateValue();
							compareValue = datetimeFormat.format(dateTime);
							mapData.put(compareValue, displayValue);
							break;
						default:
							compareValue = fromCell.getDisplayValue();
							mapData.put(compareValue, displayValue);
							 break;
					}
				}
			}
			// The input is normalized by the type of the first row's raw cell: for INTEGER "007"
			// becomes "7", for DOUBLE "12.0" becomes "12", and unparsable text leaves the key
			// empty; other types use the value as is.
			if(rows > 0 && mapData != null) {
				CellData firstCell = gdata.get(0, fromValueIndex);
				String compareValue = "";
				switch(firstCell.getType()) {
					case INTEGER:
						try{
							int intValue = Integer.parseInt(value);
							compareValue = Integer.toString(intValue);
						}catch(Exception e){}
						break;
					case DOUBLE:
						try{
							DecimalFormat df=new DecimalFormat("0");
							BigDecimal bdb=new BigDecimal(value);
							bdb.setScale(4);
							compareValue = df.format(bdb.doubleValue());
						}catch(Exception e){}
						break;
					default:
						compareValue = value;
						break;
				}
				return mapData.get(compareValue);
			}
		}
		else {
			// The first pair whose element 0 equals the value gives element 1; with no match the
			// method returns null.
			JSONArray jsonMatrix = new JSONArray(rule.getRuleValue());
			for(int i = 0; i < jsonMatrix.length(); i++) {
				JSONArray jsonArray = jsonMatrix.getJSONArray(i);
				for(int j = 0; j < jsonArray.length(); j++) {
					String fromValueString = jsonArray.getString(0);
					String toValueString = jsonArray.getString(1);
					if(StringUtil.equals(value, fromValueString)) {
						return toValueString;
					}
				}
			}
		}
		return null;
	}
	@SuppressWarnings("deprecation")
	public String transformString4Expr(String value, String transformRuleId, BusinessViewState state) {
		TransformRule rule = transformRuleMap == null ? getTransformRule(transformRuleId) : transformRuleMap.get(transformRuleId);
		if(rule == null) {
			return value;
		}
		// Runs the same query and grid cache as transformString, but builds its key map in the
		// other direction and keeps it in the reverse cache.
		if(ParamExprType.SQL.equals(rule.getRuleType())) {
			GridData gdata = sqlRuleGridDataMap.get(transformRuleId);
			if(gdata == null) {
				Expression expr = new Expression(rule.getRuleValue(), null);
				if(state != null) {
					SQLBuilder.setParametersValue(expr, state);
				}
				long t1 = System.currentTimeMillis();
				String sql = expr.getSQLPart().getSqlStr();
				gdata = SQLExecutor.execute(rule.getDataSource().getId(), sql, transformRuleId);
				log.debug("Transform Rule SQL:" + sql + "@" + (System.currentTimeMillis() - t1) +"ms");
				if(gdata == null) {
					log.error("execute SQL transformRule error");
					return value;
				}
				sqlRuleGridDataMap.put(transformRuleId, gdata);
			}
			int fromValueIndex = -1, toValueIndex = -1;
			JSONObject jsonObject = new JSONObject(rule.getRuleDefine());
			//下面两个变量与键名是反的：由显示值反查真实值
			String toValueName = jsonObject.getString("sql_value");
			String fromValueName = jsonObject.getString("sql_alias");
			int c = 0;
			List<String> labels = gdata.getColumnLabels();
			List<String> headers = labels == null ? gdata.getColumnNames() : labels;
			for(int i = 0; i < headers.size() && c < 2; i++) {
				if(fromValueName.equalsIgnoreCase(headers.get(i))) {
					fromValueIndex = i;
					c++;
				}
				else if(toValueName.equalsIgnoreCase(headers.get(i))) {
					toValueIndex = i;
					c++;
				}
			}
			if(c < 2 && labels != null) {
				c = 0;
				headers = gdata.getColumnNames();
				for(int i = 0; i < headers.size() && c < 2; i++) {
					if(fromValueName.equalsIgnoreCase(headers.get(i))) {
						fromValueIndex = i;
						c++;
					}
					else if(toValueName.equalsIgnoreCase(headers.get(i))) {
						toValueIndex = i;
						c++;
					}
				}
			}
			int rows = c < 2 ? 0 : gdata.getRowsCount() ;
			// Keys here are display values, normalized by the type of the display column's cells,
			// and the entries hold raw values.
			Map<String, String> mapData = sqlRuleMapDataMap4Expr.get(transformRuleId);
			if(mapData == null) {
				mapData = new HashMap<String, String>();
				sqlRuleMapDataMap4Expr.put(transformRuleId, mapData);
				for(int i = 0; i < rows; i++) {
					CellData fromCell = gdata.get(i, fromValueIndex);
					String displayValue = gdata.get(i, toValueIndex).getDisplayValue();
					String compareValue = "";
					switch(fromCell.getType()) {
						case INTEGER:
							try{
								compareValue = Integer.toString(fromCell.getIntValue());
								mapData.put(compareValue, displayValue);
							}catch(Exception e){}
							break;
						case DOUBLE:
							try{
								DecimalFormat df=new DecimalFormat("0");
								BigDecimal bda=new BigDecimal(Double.toString(fromCell.getDoubleValue()));
								bda.setScale(4);
								compareValue = df.format(fromCell.getDoubleValue());
								mapData.put(compareValue, displayValue);
							}catch(Exception e){}
							break;
						case DATETIME:
							SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date dateTime = fromCell.getDateValue();
							compareValue = datetimeFormat.format(dateTime);
							mapData.put(compareValue, displayValue);
							break;
						default:
							compareValue = fromCell.getDisplayValue();
							mapData.put(compareValue, displayValue);
							 break;
					}
				}
			}
			if(rows > 0 && mapData != null) {
				CellData firstCell = gdata.get(0, fromValueIndex);
				String compareValue = "";
				switch(firstCell.getType()) {
					case INTEGER:
						try{
							int intValue = Integer.parseInt(value);
							compareValue = Integer.toString(intValue);
						}catch(Exception e){}
						break;
					case DOUBLE:
						try{
							DecimalFormat df=new DecimalFormat("0");
							BigDecimal bdb=new BigDecimal(value);
							bdb.setScale(4);
							compareValue = df.format(bdb.doubleValue());
						}catch(Exception e){}
						break;
					default:
						compareValue = value;
						break;
				}
				// Unlike transformString, an unmatched value comes back unchanged instead of null.
				return mapData.get(compareValue) == null ? value : mapData.get(compareValue);
			}
		}
		else {
			JSONArray jsonMatrix = new JSONArray(rule.getRuleValue());
			for(int i = 0; i < jsonMatrix.length(); i++) {
				JSONArray jsonArray = jsonMatrix.getJSONArray(i);
				for(int j = 0; j < jsonArray.length(); j++) {
					String fromValueString = jsonArray.getString(0);
					String toValueString = jsonArray.getString(1);
					// Pairs are matched on element 1, and element 0 is returned; with no match, or
					// with unmatched SQL columns, the input value is returned.
					if(StringUtil.equals(value, toValueString)) {
						return fromValueString;
					}
				}
			}
		}
		return value;
	}
}
