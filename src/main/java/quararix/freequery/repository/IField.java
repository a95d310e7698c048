/*
 * Read-only view of a column-like field: identity and display text, format, value type, owning
 * table, and optional transform, aggregation and masking settings. @JSONFields names only the
 * first six properties.
 */
package quararix.freequery.repository;

import quararix.freequery.util.AggregateMethod;
import quararix.repository.IObjectPoolNotifier;
import quararix.repository.IResource;
import quararix.util.JSONFields;
import quararix.util.ValueType;

@JSONFields(fields = { "id", "name", "alias", "desc", "dataFormat", "dataType" })
public interface IField extends IResource, IObjectPoolNotifier {


	@Override
	String getId();

	String getName();

	@Override
	String getAlias();

	@Override
	String getDesc();

	String getDataFormat();

	ValueType getDataType();

	ITable getTable();

	String getTransformRule();

	AggregateMethod getAggregateMethod();
	
	String getMaskingRule();

}
