package quararix.freequery.metadata;

import java.util.List;
import java.util.Map;

import quararix.freequery.expression.Expression;
import quararix.freequery.querydata.GridData;
import quararix.freequery.repository.IField;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.freequery.util.AggregateMethod;

/**
 * Data source implemented in Java; optional capabilities are offered by the nested interfaces.
 */
public interface IJavaQueryData {
	public void loadConfigs(String xml);
	
	/**
	 * 持久化java的配置项
	 * @return 配置项的xml字符串
	 */
	public String saveConfigs();
	
	/**
	 * 在configs中，value显示值存在String里，id值存在String里
	 * @return 取得所有的边界配置项，在页面配置时使用
	 */
	public List<JavaQueryConfig> getConfigs();
	public void setConfigValue(String name, String configString);
	public void setConfigValues(Map<String, String> configValues);
	
	public void init();
	
	public List<JavaQueryParameter> getParameters();
	/**
	 * 取得java定义的结果集字段
	 */
	public List<JavaQueryOutputField> getOutputFields();
	public void setParameterValue(String name, String operation, String value);
	
	public int getRowCount();
	/**
	 * startRow and rowCount select a page of the result.
	 */
	public GridData getGridData(int startRow, int rowCount);
	
	public void close();
	
	public interface IOrderSupport{
		public void setOrderBy(Map<String, String> map);
		}
	public interface IAggregateSupport{
			public void setAggregate(Map<String, AggregateMethod> map);
			}

	public interface ICalculateFieldSupport{//用于表达式 
			public void addCalcField(String exp, Expression name);
			}

	public interface ISimpleCalculateFieldSupport{}
		
	public interface IWhereSupport{//用于where表达式 
	public void setWhereExpression(Expression expression);
	}	
	public interface ICatalogFieldSupport{
		/**
		 * 根据目录的ID，取得该目录下的所有节点
		 * @param catalogId catalogID为null或者“”则为顶层节点
		 */
		public List<JavaQueryCatalogElement> getCatalogElements(String catalogId);
		/**
		 * 根据目录的ID，取得输出字段。catalogID为null或者“”表示输出所有字段
		 * @param catalogId
		 */
		public List<JavaQueryOutputField> getOutputFields(String catalogId);
		
		/**
		 * 读取选中的字段。字段放在返回值的exp中，catalog放在返回值的catalogId中
		 */
		public List<? extends IField> getSelectedFields();
		
		/**
		 * 设置选中的字段。字段放在返回值的exp中，catalog放在返回值的catalogId中
		 * @param fields
		 */
		public void setSelectedFields(List<? extends IField> fields);
	}
	
	/**
	 * The returned key identifies results that may be reused.
	 */
	public interface ICacheable extends IJavaQueryData{
		public Object getCacheKey();
	}
	
	public interface IDefineAware extends IJavaQueryData{	
		/**
		 * Bind the JavaQueryDefine to the data object
		 * @param define
		 */
		public void setJavaQueryDefine(JavaQueryDefine define);
	}
	
	public interface IDataSourceAware extends IJavaQueryData{
		/**
		 * set the data source for this data set.
		 * @param datasourceId
		 */
		public void setDataSourceId(String datasourceId);
	}
	
	public interface ISimpleData extends IJavaQueryData{
	}
	
	public interface ISimpleDataSupportable extends IJavaQueryData{
	
		/**
		 * If the data set is simple data set or not. A simple data set means the fieldNames and dataTypes
		 * are predefined before query.
		 */
		public boolean isSimpleData();
	}
}
