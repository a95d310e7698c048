/*
 * Turns a cursor of BSON documents into MongoDocument rows. It uses up the array-driven rows of
 * the current document before reading the next source document.
 */
package quararix.jdbc;

import java.util.Iterator;

import org.bson.Document;

public class MongoDocumentIterator implements Iterator<MongoDocument> {
	private Iterator<Document> iterator;
	private MongoDocument mongoDocument;

	public MongoDocumentIterator(Iterator<Document> iterator) {
		this.iterator = iterator;
	}

	@Override
	public boolean hasNext() {
		if((mongoDocument!=null&&mongoDocument.hasNext())||iterator.hasNext()){
			return true;
		}
		return false;
	}

	@Override
	public MongoDocument next() {
		if(mongoDocument!=null&&mongoDocument.hasNext()){
			// MongoDocument.next returns itself, so this is the same object with one array cursor
			// advanced.
			mongoDocument  = mongoDocument.next();
			return mongoDocument;
		}
		mongoDocument = new MongoDocument(iterator.next());
		return mongoDocument;
	}

	@Override
	public void remove() {
		iterator.remove();
	}

}
