/*
 * Holds a cursor over the element rows built from one array field. The index starts at 0 and
 * changes only through next or setIndex.
 */
package quararix.jdbc;

import java.util.List;

public class MongoSubDocumentIterator {
	private List<MongoDocument> documents;
	private int index;
	
	
	public MongoSubDocumentIterator(List<MongoDocument> documents) {
		this.documents = documents;
	}
	
	public List<MongoDocument> getDocuments() {
		return documents;
	}
	public void setDocuments(List<MongoDocument> docuemnts) {
		this.documents = docuemnts;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	
	public MongoDocument getCurrent(){
		return documents.get(index);
	}
	
	public void next(){
		index ++;
	}
	
	/**
	 * True while another element follows the current one: with 3 elements it is true at index 0
	 * and 1 and false at 2. getCurrent relies on List.get for bounds.
	 */
	public boolean hasNext(){
		return index+1<documents.size();
	}
}
