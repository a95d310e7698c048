/*
 * Key lookup used to read a row's values by column name; MongoDocument and MongoDocumentRow
 * implement it.
 */
package quararix.jdbc;

public interface ValueMap{
	Object get(String key);
}
