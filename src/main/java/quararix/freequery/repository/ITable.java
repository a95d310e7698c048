/*
 * Read-only view of a table-like resource, giving its identity, its display text and its list of
 * IField entries.
 */
package quararix.freequery.repository;

import java.util.List;

import quararix.repository.IObjectPoolNotifier;
import quararix.repository.IResource;

public interface ITable extends IResource, IObjectPoolNotifier {

	@Override
	String getId();

	String getName();

	@Override
	String getAlias();

	@Override
	String getDesc();

	List<? extends IField> getFields();

}
