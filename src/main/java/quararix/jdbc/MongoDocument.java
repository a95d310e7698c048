/*
 * Reads dotted field paths from one BSON document. When a path crosses an array, it steps through
 * that array's elements so that one document can yield several rows. The first get through an
 * array builds and caches a cursor for that top-level field. hasNext and next move those cursors,
 * and MongoDocumentIterator uses them to return the same object again before reading the next
 * source document.
 */
package quararix.jdbc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

public class MongoDocument implements ValueMap{
	private Document doc;
	private Map<String,MongoSubDocumentIterator> subDocs;

	public MongoDocument(Document doc) {
		this.doc = doc;
	}

	@SuppressWarnings("unchecked")
	public Object secondGet(Document d,String key){
		int index = key.indexOf('.');
		if(index<0)
			return d.get(key);
		String name = key.substring(0,index);
		String subName = key.substring(index+1);
		Object o = d.get(name);
		if(o instanceof Document){
			Document sub = (Document)o;
			int sindex = subName.indexOf('.');
			// A remainder starting with '.' (from "a..b") gives sindex 0, so it is looked up
			// literally as ".b" inside a.
			if(sindex>0){
				Object object = sub.get(subName.substring(0,sindex));
				if(object instanceof Document){
					Document secondSub = (Document)object;
					return secondGet(secondSub,subName.substring(sindex+1));
				}
			}
			return sub.get(subName);
		}else{
			return o;
		}
	}
	
	@SuppressWarnings("unchecked")
	public Object get(String key){
		int index = key.indexOf('.');
		if(index<0)
			return doc.get(key);
		String name = key.substring(0,index);
		String subName = key.substring(index+1);
		Object o = doc.get(name);
		if(o instanceof Document){
			Document sub = (Document)o;
			int sindex = subName.indexOf('.');
			if(sindex>0){
				Object object = sub.get(subName.substring(0,sindex));
				if(object instanceof Document){
					Document secondSub = (Document)object;
					return secondGet(secondSub,subName.substring(sindex+1));
				}
			}
			return sub.get(subName);
		}else if(o instanceof List){
			MongoSubDocumentIterator subDocIt = null;
			if(subDocs==null){
				subDocs = new HashMap<String,MongoSubDocumentIterator>();
			}else{
				subDocIt = subDocs.get(name);
			}
			if(subDocIt==null){
				List l = (List)o;
				List<MongoDocument> subDocs = new ArrayList<MongoDocument>(l.size());
				for (int i = 0; i < l.size(); i++) {
					Object s = l.get(i);
					if(s instanceof Document){
						subDocs.add(new MongoDocument((Document)s));
					}else{
						Document d = new Document();
						d.put("value", s);
						subDocs.add(new MongoDocument(d));
					}
				}
				subDocIt = new MongoSubDocumentIterator(subDocs);
				this.subDocs.put(name, subDocIt);
			}
			// The rest of the path is resolved against the element at the cursor's index. An empty
			// array makes getCurrent throw IndexOutOfBoundsException.
			MongoDocument d = subDocIt.getCurrent();
			return d.get(subName);
		}else{
			// For a scalar top-level field, only the remainder is looked up, and in the root
			// document: "x.y" with x a number returns the root's y.
			return doc.get(subName);
		}
	}
	
	public boolean hasNext(){
		if(subDocs!=null){
			for(MongoSubDocumentIterator it:subDocs.values()){
				if(it.hasNext()){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Advances the first cursor that has more elements and returns this same object; it returns
	 * null once every cursor is at its last element. Each call moves only one cursor, so two
	 * arrays of two elements yield three rows, not four.
	 */
	public MongoDocument next(){
		if(subDocs!=null){
			for(MongoSubDocumentIterator it:subDocs.values()){
				if(it.hasNext()){
					it.next();
					return this;
				}
			}
		}
		return null;
	}
}
