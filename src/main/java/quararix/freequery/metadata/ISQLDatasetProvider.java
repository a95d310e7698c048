/*
 * Finds SQL datasets by id. Each dataset reports its data source id, fields, SQL text, quote
 * string and cache setting. Its fields implement the repository field contract, with no table and
 * no transform rule by default.
 */
package quararix.freequery.metadata;

import java.util.List;

import quararix.freequery.repository.ITable;
import quararix.freequery.util.AggregateMethod;
import quararix.util.ValueType;

public interface ISQLDatasetProvider {
	public ISQLDataSet getDataset(String id);
	public interface ISQLDataSet {
		public String getDatasourceId();
		public List<IField> getFields();
		public String getSQL();
		public String getDataSetQuote();
		public String getCached();
	}
	public abstract static class IField implements quararix.freequery.repository.IField{
		public abstract String getId();
		public abstract String getName();
		public abstract String getAlias();
		public abstract String getDesc();
		public abstract String getDataFormat();
		public abstract ValueType getDataType();
		public abstract AggregateMethod getAggregateMethod();

		/**
		 * Defaults to null, so dataset fields are not tied to a repository table unless a subclass
		 * overrides this.
		 */
		public ITable getTable() {
			return null;
		}
		public String getTransformRule(){
			return null;
		}
	}
}
