/*
 * Builds a script result set either over a temporary collection filled by MongoStatement or over
 * an in-memory list of documents. For a collection, column names and types come from the first
 * document, with nested fields flattened into dotted names, and rows are read through
 * MongoDocumentIterator. Closing the result set drops that collection.
 */
package quararix.jdbc;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bson.Document;

public class MongoResultSet extends ScriptResultSet {
	private MongoCollection<Document> collection;
	public MongoResultSet(MongoStatement stat, MongoDatabase database, String tableId) {
		super(stat);
		collection = database.getCollection(tableId);
		Document doc = collection.find().limit(1).first();
		// An empty collection gives a single _id column, with no column types and no row iterator.
		if(doc == null){
			columnNames = new String[] {"_id"};
			return;
		}
		List<String> columns = new ArrayList<String>();
		List<Integer> types = new ArrayList<Integer>();
		for (String key : doc.keySet()) {
			addColumn(columns,types,key,doc.get(key));
		}
		columnNames = columns.toArray(new String[columns.size()]);
		
		columnTypes = new int[types.size()];
		for(int i=0;i<columnTypes.length;i++){
			columnTypes[i] = types.get(i);
		}
		// A fresh find is used for the rows, so the whole collection is read and not just the one
		// sample document.
		FindIterable<Document> find = collection.find();
		valuesIterator = new MongoDocumentIterator(find.iterator());
	}
	
	@SuppressWarnings("unchecked")
	private void addColumn(List<String> columns, List<Integer> types,String key, Object val) {
		
		// Nested documents expand recursively: {a:{b:1,c:'x'}} adds a.b as INTEGER and a.c as
		// VARCHAR.
		if(val instanceof Document){
			Document doc = (Document) val;
			for(String sub : doc.keySet()){
				addColumn(columns,types,key+"."+sub,doc.get(sub));
			}
		}else if(val instanceof List){
			List l = (List)val;
			// Only the first element of an array contributes, under the array's key, so
			// items:[{n:1}] gives the column items.n. An empty array adds nothing.
			for (int i = 0; i < l.size()&&i<1; i++) {
				addColumn(columns,types,key,l.get(i));
			}
		}else{
			// Only an exact top-level _id key is skipped; nested keys such as a._id remain as
			// columns.
			if(key.equals("_id"))
				return;
			columns.add(key);
			if (val instanceof Integer) 
				types.add(Types.INTEGER);
			else if (val instanceof Double)
				types.add(Types.DOUBLE);
			else if (val instanceof Date)
				types.add(Types.TIMESTAMP);
			else if (val instanceof String)
				types.add(Types.VARCHAR);
			else if (val instanceof Boolean)
				types.add(Types.VARCHAR);
			else 
				types.add(Types.OTHER);
		}
	}

	/**
	 * Wraps a list that a script returned directly. Column names come from the keys of the first
	 * element, and no types are set. A non-list value or an empty list leaves both columns and
	 * rows unset.
	 */
	public MongoResultSet(MongoStatement stat,Object retval){
		super(stat);
		if(retval instanceof List){
			List<Document> list = (List<Document>)retval;
			if(list.size()==0)
				return;
			Document doc = list.get(0);
			Set<String> keySet = doc.keySet();
			columnNames = keySet.toArray(new String[keySet.size()]);
			valuesIterator = new MongoDocumentIterator(list.iterator());
		}
	}

	public void close()throws SQLException{
		if(collection!=null){
			// In MongoStatement, this is the collection created for one query under a generated
			// id, so dropping it discards the stored results. Result sets built from a list have
			// no collection to drop.
			collection.drop();
		}
		super.close();
	}
}
