/*
 * Exposes the top-level fields of one BSON document through ValueMap. Keys are looked up
 * literally, so dotted paths are not split.
 */
package quararix.jdbc;

import org.bson.Document;

public class MongoDocumentRow implements ValueMap{
	private Document doc;
	public MongoDocumentRow(Document doc) {
		this.doc = doc;
	}
	@SuppressWarnings("unchecked")
	public Object get(String key){
		return doc.get(key);
	}
}
